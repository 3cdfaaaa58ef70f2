/*
 * Builds the WebRTC setup for one roulette call: ICE servers parsed from a fixed list,
 * peer-connection constraints with DTLS-SRTP key agreement, video constraints and an
 * RTCConfiguration. The companion helpers supply the defaults for the one-argument constructor,
 * and the init block then adjusts the constraints and configuration in place.
 */
package com.lorvelin.roulette.webrtc.roulette

import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

/**
 * Struct holding the signaling parameters of an Roulette.
 */
data class SignalingParameters(
    var iceServers: List<PeerConnection.IceServer>,
    val initiator: Boolean,
    val pcConstraints: MediaConstraints,
    val videoConstraints: MediaConstraints?,
    val audioConstraints: MediaConstraints
) {
    /**
     * Passes 0 for width and height, so prepareVideoConstraints adds only the frame-rate pairs:
     * minFrameRate=30 and maxFrameRate=30.
     */
    constructor(isInitiator: Boolean): this(
        getIceServers(),
        isInitiator,
        MediaConstraints(),
        prepareVideoConstraints(0, 0, DEFAULT_VIDEO_FPS),
        MediaConstraints()
    )
    /**
     * Built once from iceServers during construction, so assigning a new list to iceServers later
     * leaves this configuration unchanged. It must stay declared above the init block, because
     * property initializers and init blocks run in source order and init writes to rtcConfig.
     */
    val rtcConfig: PeerConnection.RTCConfiguration = PeerConnection.RTCConfiguration(iceServers)

    /**
     * Appends to the pcConstraints object the caller passed in, so reusing one MediaConstraints
     * instance for two objects adds the DTLS pair twice.
     */
    init {
        // Enable DTLS key agreement.
        pcConstraints.optional.add(
            MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true")
        )

        // Use ECDSA encryption.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
        // MAXBUNDLE sends all media over one transport, and REQUIRE on the next line makes RTCP
        // share that transport too.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        // Selects ECDSA for the DTLS certificate the peer connection generates.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA
    }

    companion object {
        private const val DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT: String = "DtlsSrtpKeyAgreement"
        // Entries are "url" or "url,username,password"
        private val ICE_SERVERS: Array<String> = arrayOf(
            "stun:stun.xten.com",
            "stun:stun.l.google.com:19302",
            "turn:turn.example:3478,TURN_USERNAME,TURN_PASSWORD"
        )
        private const val MAX_VIDEO_WIDTH: Int = 1280
        private const val MIN_VIDEO_WIDTH_CONSTRAINT: String = "minWidth"
        private const val MAX_VIDEO_WIDTH_CONSTRAINT: String = "maxWidth"
        private const val MIN_VIDEO_HEIGHT_CONSTRAINT: String = "minHeight"
        private const val MAX_VIDEO_HEIGHT: Int = 1280
        private const val MAX_VIDEO_HEIGHT_CONSTRAINT: String = "maxHeight"
        private const val MIN_VIDEO_FPS_CONSTRAINT: String = "minFrameRate"
        private const val MAX_VIDEO_FPS_CONSTRAINT: String = "maxFrameRate"
        private const val MAX_VIDEO_FPS: Int = 30
        private const val DEFAULT_VIDEO_FPS: Int = 30

        /**
         * Min and max are given the same value, which pins an exact size and rate. For example,
         * 1920x1080 at 60 fps gives width 1280, height 1080 and 30 fps. A width or height of zero
         * or less skips the resolution pairs, and an fps of zero or less skips the rate pairs.
         */
        private fun prepareVideoConstraints(videoWidth: Int, videoHeight: Int, videoFps: Int) : MediaConstraints {
            val videoConstraints = MediaConstraints()

            // Add resolution constraints only when the capture size is known.
            if (videoWidth > 0 && videoHeight > 0) {
                val resultVideoWidth: Int = Math.min(videoWidth, MAX_VIDEO_WIDTH)
                val resultVideoHeight: Int = Math.min(videoHeight, MAX_VIDEO_HEIGHT)
                videoConstraints.mandatory.add(
                    MediaConstraints.KeyValuePair(MIN_VIDEO_WIDTH_CONSTRAINT, resultVideoWidth.toString())
                )
                videoConstraints.mandatory.add(
                    MediaConstraints.KeyValuePair(MAX_VIDEO_WIDTH_CONSTRAINT, resultVideoWidth.toString())
                )
                videoConstraints.mandatory.add(
                    MediaConstraints.KeyValuePair(MIN_VIDEO_HEIGHT_CONSTRAINT, resultVideoHeight.toString())
                )
                videoConstraints.mandatory.add(
                    MediaConstraints.KeyValuePair(MAX_VIDEO_HEIGHT_CONSTRAINT, resultVideoHeight.toString())
                )
            }

            // Add fps constraints.
            if (videoFps > 0) {
                val resultVideoFps: Int = Math.min(videoFps, MAX_VIDEO_FPS)
                videoConstraints.mandatory.add(
                    MediaConstraints.KeyValuePair(MIN_VIDEO_FPS_CONSTRAINT, resultVideoFps.toString())
                )
                videoConstraints.mandatory.add(
                    MediaConstraints.KeyValuePair(MAX_VIDEO_FPS_CONSTRAINT, resultVideoFps.toString())
                )
            }

            return videoConstraints
        }

        /**
         * Splits each entry on commas. One part is used as the URL, and three parts become URL,
         * username and password. Entries with any other part count are dropped without error, and
         * a comma inside a password would change the count.
         */
        private fun getIceServers(): List<PeerConnection.IceServer> {
            val result = ArrayList<PeerConnection.IceServer>()
            for (iceServer in ICE_SERVERS) {
                val parsedIceServer = iceServer.split(",")

                if (parsedIceServer.size == 1) {
                    result.add(PeerConnection.IceServer(iceServer))
                } else if (parsedIceServer.size == 3) {
                    result.add(PeerConnection.IceServer(parsedIceServer[0], parsedIceServer[1], parsedIceServer[2]))
                }
            }
            return result
        }
    }
}
