/*
 * Wraps one WebRTC peer connection for a call: it builds the factory and a local stream with
 * camera and microphone tracks, runs the offer/answer and ICE exchange, and reports results
 * through PeerConnectionEvents. Each public method posts its work to a single LooperExecutor, so
 * the connection, stream, video source, local SDP and candidate buffer change from that one queue.
 * The inner observers receive library callbacks and mostly hop back onto the same queue.
 * Negotiation runs in this order: createOffer, or setRemoteDescription then createAnswer;
 * SDPObserver stores and sets the local description; onSetSuccess decides when to send it and the
 * buffered candidates. close disposes everything including the factory, while
 * releasePeerConnection keeps the factory so createPeerConnection can build again.
 */
package com.lorvelin.roulette.webrtc.roulette

import android.content.Context

import com.lorvelin.roulette.webrtc.utils.CodecUtils
import com.lorvelin.roulette.webrtc.utils.LooperExecutor

import org.webrtc.CameraEnumerationAndroid
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoCapturer
import org.webrtc.VideoCapturerAndroid
import org.webrtc.VideoRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

import timber.log.Timber

/**
 * localRender gets the camera track from createVideoTrack, and remoteRender gets the single remote
 * video track accepted in onAddStream.
 */
class RoulettePeerConnectionClient(
    val context: Context,
    val events: PeerConnectionEvents,
    val b: Boolean,
    val localRender: VideoRenderer.Callbacks,
    val remoteRender:VideoRenderer.Callbacks
) {

    
    /**
     * Assigned inside the first task that init posts, so tasks queued later by the public methods
     * find it set.
     */
    private lateinit var factory: PeerConnectionFactory
    private var peerConnection: PeerConnection? = null
    /**
     * Set from outside before negotiation; it picks the branch in onSetSuccess and the order in
     * which switchCameraInternal reapplies the descriptions.
     */
    var initiator = false
    /**
     * Once true, most queued operations become no-ops and reportError stops notifying, so only the
     * first error reaches events.
     */
    internal var isError = false
    private val executor = LooperExecutor()
    /**
     * Holds the codec-adjusted SDP produced in onCreateSuccess; a non-null value makes a second
     * create an error and, together with a remote description, lets ICE candidates go out
     * directly.
     */
    internal var localSdp: SessionDescription? = null
    private var mediaStream: MediaStream? = null
    private var videoSource: VideoSource? = null
    /**
     * Pairs stop and restart so that repeated calls to either one do nothing.
     */
    private var videoSourceStopped: Boolean = false
    /**
     * ICE candidates gathered before both descriptions exist; sendLocalCandidates sends them, and
     * only releaseInternal empties the list.
     */
    internal val candidatesToSendOnRemoteDescription = ArrayList<IceCandidate>()
    private val peerConnectionObserver = PCObserver()
    internal val sdpObserver = SDPObserver()
    private var signalingParameters:SignalingParameters = SignalingParameters(false)
    private var useFrontFacingCamera = true
    /**
     * Nothing in this class changes this; when true and video constraints exist, a camera track is
     * added.
     */
    private var cameraAvailable = true

    

    /**
     * Used for both createOffer and createAnswer, so each side asks to receive audio and video.
     */
    private val sdpMediaConstraints: MediaConstraints

    
    init {
        sdpMediaConstraints = MediaConstraints()
        with(sdpMediaConstraints) {
            mandatory.add(
                MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
            )
            mandatory.add(
                MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true")
            )
        }
        // The executor is started before the first task is posted; the constructor therefore
        // returns before the factory and connection exist.
        executor.requestStart()
        executor.execute {
            createPeerConnectionFactoryInternal(context,false)
            createPeerConnectionInternal()
        }
    }

    /**
     * vp8HwAcceleration is passed through to the global init; init calls this with false.
     */
    private fun createPeerConnectionFactoryInternal(
        context: Context, vp8HwAcceleration: Boolean
    ) {

        // Cleared first, so a failed global init is the only thing that can block
        // createPeerConnectionInternal right after construction.
        isError = false
        if (!PeerConnectionFactory.initializeAndroidGlobals(
                context, true, true,
                vp8HwAcceleration
            )
        ) {
            events.onPeerConnectionError("Failed to initializeAndroidGlobals")
            isError = true
        }
        // The factory is built even when global init failed; isError then keeps later steps from
        // using it.
        factory = PeerConnectionFactory()

        Timber.d("Peer connection factory created.")
    }

    /**
     * Builds a new connection on the existing factory, which releaseInternal leaves alive.
     */
    fun createPeerConnection() {
        executor.execute { createPeerConnectionInternal() }
    }

    private fun createPeerConnectionInternal() {

        // isError is reset when the factory is created, so this only sees a failed global
        // initialisation and errors reported after that.
        if (isError) {
            Timber.e("Peer Connection factory is not created")
            return
        }

        Timber.d("Create peer connection.")

        peerConnection = factory.createPeerConnection(
            signalingParameters.rtcConfig, signalingParameters.pcConstraints,
            peerConnectionObserver
        )
        // The local stream carries up to one video and one audio track and is attached to the
        // connection as a whole.
        mediaStream = factory.createLocalMediaStream("ARDAMS")

        if (cameraAvailable && signalingParameters.videoConstraints != null) {
            // If no capturer opens, this returns before the audio track is created and before the
            // stream is attached to the connection.
            mediaStream!!.addTrack(
                createVideoTrack(
                    useFrontFacingCamera,
                    signalingParameters.videoConstraints!!
                ) ?: return
            )
        }

        mediaStream!!.addTrack(
            factory.createAudioTrack(
                AUDIO_TRACK_ID,
                factory.createAudioSource(signalingParameters.audioConstraints)
            )
        )
        // The stream must be attached before createOffer or createAnswer so that its tracks appear
        // in the local SDP.
        peerConnection!!.addStream(mediaStream)

        Timber.d("Peer connection created.")

    }

    fun close() {
        executor.execute  {
            closeInternal()
        }

        // The stop request is made after closeInternal has been queued.
        executor.requestStop()
    }

    /**
     * Disposes the connection before the video source and the factory, then tells events the
     * teardown has finished; the factory cannot be used after this.
     */
    private fun closeInternal() {
        Timber.d("Closing peer connection.")
        localSdp = null

        peerConnection?.dispose()
        peerConnection =null
        videoSource?.dispose()
        videoSource =null

        Timber.d("Closing peer connection factory.")
        factory.dispose()

        Timber.d("Closing peer connection done.")

        events.onPeerConnectionClosed()
    }

    fun releasePeerConnection() {
        executor.execute   {
            releaseInternal()
        }
    }

    /**
     * Unlike closeInternal, this keeps the factory and also drops buffered candidates, so a later
     * createPeerConnection starts a fresh negotiation.
     */
    private fun releaseInternal(){
        Timber.d("Releasing peer connection")
        localSdp = null
        peerConnection?.dispose()
        peerConnection =null
        videoSource?.dispose()

        videoSource =null
        candidatesToSendOnRemoteDescription.clear()
    }

    fun createOffer() {
        executor.execute {
            if (peerConnection != null && !isError) {
                Timber.d("PeerConnection creating offer")
                // The result arrives in sdpObserver.onCreateSuccess, which stores and sets it as
                // the local description.
                peerConnection!!.createOffer(sdpObserver, sdpMediaConstraints)
            }
        }
    }


    fun createAnswer() {
        executor.execute {
            if (peerConnection != null && !isError) {
                Timber.d("PC create ANSWER")
                peerConnection!!.createAnswer(sdpObserver, sdpMediaConstraints)
            }
        }
    }

    /**
     * Candidates that arrive with no connection, or after an error, are dropped without notice.
     */
    fun addRemoteIceCandidate(candidate: IceCandidate) {
        executor.execute {
            if (peerConnection != null && !isError) {
                peerConnection!!.addIceCandidate(candidate)
            }
        }
    }


    fun setRemoteDescription(sdp: SessionDescription) {
        executor.execute {
            if (peerConnection != null && !isError) {
                // On success, sdpObserver.onSetSuccess decides from initiator and the present
                // descriptions what to send next.
                peerConnection!!.setRemoteDescription(sdpObserver, sdp)
            }
        }
    }

    fun stopVideoSource() {
        executor.execute {
            Timber.d("Stop video source.")
            if (videoSource != null && !videoSourceStopped) {
                videoSource!!.stop()
                videoSourceStopped = true
            }
        }
    }

    fun startVideoSource() {
        executor.execute {
            Timber.d("Restart video source.")
            if (videoSource != null && videoSourceStopped) {
                videoSource!!.restart()
                videoSourceStopped = false
            }
        }
    }

    /**
     * Logs at once, but the notification runs on the executor; called from a queued task, isError
     * is set only after that task ends.
     */
    internal fun reportError(errorMessage: String) {
        Timber.e("Peerconnection error: %s", errorMessage)
        executor.execute {
            if (!isError) {
                events.onPeerConnectionError(errorMessage)
                isError = true
            }
        }
    }

    private fun getVideoCapturer(useFrontFacing: Boolean): VideoCapturer? {
        // Device 0 is the default; the front camera replaces it only when asked for and present,
        // so useFrontFacing false always opens device 0, whatever side it faces.
        var cameraDeviceName = CameraEnumerationAndroid.getDeviceName(0)
        val frontCameraDeviceName = CameraEnumerationAndroid.getNameOfFrontFacingDevice()
        if (frontCameraDeviceName != null && useFrontFacing) {
            cameraDeviceName = frontCameraDeviceName
        }
        Timber.d("Opening camera: %s", cameraDeviceName)
        val videoCapturer = VideoCapturerAndroid.create(cameraDeviceName, null)
        if (videoCapturer == null) {
            reportError("Failed to open capturer")
            return null
        }
        return videoCapturer
    }

    private fun createVideoTrack(
        frontFacing: Boolean,
        videoConstraints: MediaConstraints
    ): VideoTrack? {
        // Without a capturer no source can be made; getVideoCapturer has reported the error.
        val capturer = getVideoCapturer(frontFacing) ?: return null
        // A previous source is stopped and disposed before the new one replaces it, so only one
        // camera source is held at a time.
        if (videoSource != null) {
            videoSource!!.stop()
            videoSource!!.dispose()
        }

        videoSource = factory.createVideoSource(capturer, videoConstraints)
        videoSourceStopped = false
        val cameraSide = if (frontFacing) "frontFacing" else "backFacing"
        // The camera side is part of the ID, for example "ARDAMSv0frontFacing" versus
        // "ARDAMSv0backFacing"; switchCameraInternal relies on the two IDs differing to rewrite
        // the SDP.
        val videoTrack: VideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID + cameraSide, videoSource)
        videoTrack.addRenderer(VideoRenderer(localRender))
        return videoTrack
    }

    // Switch camera

    private fun switchCameraInternal() {
        if (signalingParameters.videoConstraints == null || peerConnection == null) {
            return
        }

        // The swap only runs in STABLE state, when no offer or answer is pending, so reapplying
        // the descriptions below cannot collide with a negotiation.
        if (peerConnection!!.signalingState() != PeerConnection.SignalingState.STABLE) {
            Timber.e("Switching camera during negotiation is not handled.")
            return
        }
        Timber.d("Switch camera")

        // The stream is detached while its video track is replaced, then attached again with the
        // new track.
        peerConnection!!.removeStream(mediaStream)

        val currentTrack = mediaStream!!.videoTracks[0]
        mediaStream!!.removeTrack(currentTrack)
        val trackId = currentTrack.id()
        currentTrack.dispose()

        useFrontFacingCamera = !useFrontFacingCamera
        val newTrack = createVideoTrack(useFrontFacingCamera, signalingParameters.videoConstraints!!) ?: return
        mediaStream!!.addTrack(newTrack)
        peerConnection!!.addStream(mediaStream)

        // Before negotiation there is no SDP to patch; the next offer or answer will already
        // include the new track.
        val remoteDesc = peerConnection!!.remoteDescription
        if (localSdp == null || remoteDesc == null) {
            Timber.d("Switching camera before the negotiation started.")
            return
        }

        // here we are replacing an existing video track with a new one
        localSdp = SessionDescription(
            localSdp!!.type,
            localSdp!!.description.replace(
                trackId,
                newTrack.id()
            )
        )

        // The descriptions are reapplied in offer/answer order: the initiator's local SDP is the
        // offer, while the callee's remote SDP is. SwitchCameraSdpObserver is used so that
        // onSetSuccess does not send the description or candidates again.
        if (initiator) {
            peerConnection!!.setLocalDescription(SwitchCameraSdpObserver(), localSdp)
            peerConnection!!.setRemoteDescription(SwitchCameraSdpObserver(), remoteDesc)
        } else {
            peerConnection!!.setRemoteDescription(SwitchCameraSdpObserver(), remoteDesc)
            peerConnection!!.setLocalDescription(SwitchCameraSdpObserver(), localSdp)
        }

        Timber.d("Switch camera done")
    }
    /**
     * Sends every buffered candidate without clearing the list, so each call resends all of them.
     */
    internal fun sendLocalCandidates() {
        Timber.d("Sending local candidates")
        for (iceCandidate in candidatesToSendOnRemoteDescription) {
            events.onIceCandidate(iceCandidate)
        }
    }

    // Switch camera
    fun switchCamera() {
        executor.execute {
            if (peerConnection != null && !isError) {
               switchCameraInternal()
            }
        }
    }

    inner class PCObserver : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            Timber.d("PCObserver on ice candidate")
            executor.execute {

                // A candidate that is still queued after a release or close has nowhere to go and
                // is discarded.
                if (peerConnection==null) return@execute

                // Send ice candidate to the other participant once both descriptions are set,
                // otherwise keep it until the remote description arrives.

                if (localSdp != null && peerConnection!!.remoteDescription != null) {
                    events.onIceCandidate(candidate)

                } else {

                    candidatesToSendOnRemoteDescription.add(candidate)
                }
            }
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) {
            Timber.d("SignalingState: %s", newState)
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            executor.execute {
                Timber.d("IceConnectionState: %s", newState)
                when (newState) {
                    // Only these three states have an effect; FAILED becomes an error, so later
                    // queued operations are skipped.
                    PeerConnection.IceConnectionState.CONNECTED -> events.onIceConnected()
                    PeerConnection.IceConnectionState.DISCONNECTED -> events.onIceDisconnected()
                    PeerConnection.IceConnectionState.FAILED -> reportError("ICE connection failed")
                    else -> Timber.d("Another ice connections state: %s", newState)
                }
            }
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            Timber.d("Ice connection receiving change: %s", receiving)
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
            Timber.d("IceGatheringState: %s", newState)
        }

        override fun onAddStream(stream: MediaStream) {
            executor.execute {
                if (peerConnection == null || isError) {
                    return@execute
                }

                // Only streams with at most one audio and one video track are accepted; an
                // audio-only stream is allowed and nothing is rendered for it.
                if (stream.audioTracks.size > 1 || stream.videoTracks.size > 1) {
                    reportError("Weird-looking stream: $stream")
                    return@execute
                }
                if (stream.videoTracks.size == 1) {
                    val remoteVideoTrack = stream.videoTracks[0]
                    remoteVideoTrack.addRenderer(
                        VideoRenderer(remoteRender)
                    )
                }

            }
        }

        override fun onRemoveStream(stream: MediaStream) {
            executor.execute {
                if (peerConnection == null || isError) return@execute
                // Disposes the first remote video track, if there is one, which ends its rendering
                // to remoteRender.
                stream.videoTracks.firstOrNull()?.dispose()
            }
        }

        override fun onDataChannel(dc: DataChannel) {
            // Any data channel from the remote side is treated as an error.
            reportError("AppRTC doesn't use data channels, but got: " + dc.label() + " anyway!")
        }

        override fun onRenegotiationNeeded() {

        }
    }


    inner class SDPObserver : SdpObserver {
        /**
         * This runs outside the executor, so localSdp is written here before setLocalDescription
         * is queued.
         */
        override fun onCreateSuccess(origSdp: SessionDescription) {
            Timber.d("Sdp create success")
            if (localSdp != null) {
                reportError("Multiple SDP create.")
                return
            }
            var sdpDescription = origSdp.description

            // The codec-adjusted text, not the original, is what gets set locally and later sent
            // through onLocalDescription.
            sdpDescription = CodecUtils.preferCodec(sdpDescription, preferredVideoCodec, false)
            val sdp = SessionDescription(origSdp.type, sdpDescription)
            localSdp = sdp
            executor.execute {
                if (peerConnection != null && !isError) {
                    Timber.d("Set local SDP from %s", sdp.type)
                    peerConnection!!.setLocalDescription(sdpObserver, sdp)
                }
            }
        }

        override fun onSetSuccess() {
            executor.execute {
                if (peerConnection == null || isError) return@execute
                // Which description was just set is inferred from the role and from which
                // descriptions the connection now holds, not from an argument.
                if (initiator) {
                    // For offering peer connection we first create offer and set
                    // local SDP, then after receiving answer set remote SDP.
                    if (peerConnection!!.remoteDescription == null) {
                        // We've just set our local SDP so time to send it.
                        Timber.d("Local SDP set successfully as initiator")
                        localSdp?.let { events.onLocalDescription(it) }
                    } else {
                        // We've just set remote description, so send
                        // local ICE candidates.
                        Timber.d("Remote SDP set successfully as initiator")
                        // Candidates buffered while the remote answer was missing go out now.
                        sendLocalCandidates()
                    }
                } else {
                    // For answering peer connection we set remote SDP and then
                    // create answer and set local SDP.
                    if (peerConnection!!.localDescription != null) {
                        // We've just set our local SDP so time to send it and
                        // send local ICE candidates.
                        Timber.d("Local SDP set successfully as callee")
                        localSdp?.let  { events.onLocalDescription(it) }
                        sendLocalCandidates()
                    } else {
                        Timber.d("Remote SDP set successfully as callee")
                    }
                }
            }
        }

        /**
         * Create and set failures both go through reportError, so only the first one is passed to
         * events.
         */
        override fun onCreateFailure(error: String) {
            reportError("createSDP error: $error")
        }

        override fun onSetFailure(error: String) {
            reportError("setSDP error: $error")
        }
    }

    /**
     * Used only by switchCameraInternal; set failures become errors, but create failures are only
     * logged because this observer is never used to create SDP.
     */
    private inner class SwitchCameraSdpObserver : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}

        override fun onSetSuccess() {
            Timber.d("Camera switch SDP set successfully")
        }

        override fun onCreateFailure(error: String) {
            Timber.e("Camera created failure: %s", error)
        }

        override fun onSetFailure(error: String) {
            reportError("setSDP error while switching camera: $error")
        }
    }


    companion object {
        private const val VIDEO_TRACK_ID = "ARDAMSv0"
        private const val AUDIO_TRACK_ID = "ARDAMSa0"
        private const val VIDEO_CODEC_VP8 = "VP8"
        private const val VIDEO_CODEC_VP9 = "VP9"
        private const val VIDEO_CODEC_H264 = "H264"
        /**
         * Passed to CodecUtils.preferCodec in onCreateSuccess, so VP8 is the video codec moved
         * first in every local SDP.
         */
        private const val preferredVideoCodec = VIDEO_CODEC_VP8
        private const val AUDIO_CODEC_ISAC = "ISAC"
        private const val AUDIO_CODEC_OPUS = "opus"
        private const val AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate"
        private const val VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate"
        private const val PREFER_ISAC = false
    }

}
