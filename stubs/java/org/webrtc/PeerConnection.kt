/*
 * Stand-in for the WebRTC engine (see Media.kt): the peer connection's offer/answer state
 * machine. It writes SDP with an audio and a video m= line for the local tracks, gathers one host
 * candidate per m= line once the local description is set, adds a remote stream once the remote
 * description is set, reports ICE connected once both descriptions and a remote candidate are in,
 * and ICE disconnected when the device loses its network. Observers are called on the engine's
 * own signaling thread, as in the library.
 */
package org.webrtc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String) {
    override fun toString() = "$sdpMid:$sdpMLineIndex:$sdp"
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class DataChannel(private val label: String) {
    fun label(): String = label
}

class PeerConnectionFactory {

    /**
     * rtcConfig and constraints are ignored here, unlike the library, which uses the ICE servers
     * and policies; every connection gets the context kept by initializeAndroidGlobals.
     */
    fun createPeerConnection(
        rtcConfig: PeerConnection.RTCConfiguration,
        constraints: MediaConstraints,
        observer: PeerConnection.Observer
    ): PeerConnection = PeerConnection(observer, appContext)

    fun createLocalMediaStream(label: String) = MediaStream(label)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    /** A source needs an opened camera, as in the library. */
    fun createVideoSource(capturer: VideoCapturer?, constraints: MediaConstraints): VideoSource {
        requireNotNull(capturer) { "No capturer" }
        return VideoSource()
    }

    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)

    /**
     * Frees nothing in this stub; the library releases its native factory.
     */
    fun dispose() {}

    companion object {
        @Volatile private var appContext: Context? = null

        /**
         * Keeps the application context, whose connectivity the connections watch.
         */
        fun initializeAndroidGlobals(
            context: Any, initializeAudio: Boolean, initializeVideo: Boolean, vp8HwAcceleration: Boolean
        ): Boolean {
            appContext = (context as Context).applicationContext
            return true
        }
    }
}

class PeerConnection internal constructor(private val observer: Observer, private val context: Context?) {

    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class TcpCandidatePolicy { ENABLED, DISABLED }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class KeyType { RSA, ECDSA }

    class IceServer(val uri: String, val username: String = "", val password: String = "")

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
        var bundlePolicy = BundlePolicy.BALANCED
        var rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE
        var keyType = KeyType.ECDSA
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dc: DataChannel)
        fun onRenegotiationNeeded()
    }

    private val signalingThread = Executors.newSingleThreadExecutor { Thread(it, "signaling").apply { isDaemon = true } }
    private val sessionId = sessionIds.incrementAndGet()
    /** The streams added and not removed, which the SDP describes. */
    val localStreams = CopyOnWriteArrayList<MediaStream>()
    private val remoteCandidates = mutableListOf<IceCandidate>()
    @Volatile private var closed = false
    @Volatile private var signalingState = SignalingState.STABLE
    private var iceConnectionState = IceConnectionState.NEW
    private var remoteStreamAdded = false

    @Volatile var localDescription: SessionDescription? = null
        private set
    @Volatile var remoteDescription: SessionDescription? = null
        private set

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            post { if (!networkConnected()) changeIceConnectionState(IceConnectionState.DISCONNECTED) }
        }
    }

    init {
        context?.registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        open.add(this)
    }

    fun signalingState(): SignalingState = signalingState

    fun addStream(stream: MediaStream?): Boolean = localStreams.add(stream)

    fun removeStream(stream: MediaStream?) {
        localStreams.remove(stream)
    }

    /**
     * Constraints are ignored and the offer is the fixed text from writeSdp, where the library
     * builds it from the constraints and the real media.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, writeSdp()))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            observer.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.")
        } else {
            observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, writeSdp()))
        }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription?) = post {
        if (setDescription(observer, sdp!!, local = true)) {
            gatherCandidates(sdp.description)
            checkIceConnected()
        }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        if (setDescription(observer, sdp, local = false)) {
            if (!remoteStreamAdded && sdp.description.contains("m=video")) {
                remoteStreamAdded = true
                this.observer.onAddStream(MediaStream("ARDAMS").apply {
                    addTrack(AudioTrack("ARDAMSa0"))
                    addTrack(VideoTrack("ARDAMSv0"))
                })
            }
            checkIceConnected()
        }
    }

    /**
     * Applies the description where the signaling state allows it; the observer hears either way.
     */
    private fun setDescription(observer: SdpObserver, sdp: SessionDescription, local: Boolean): Boolean {
        val next = nextSignalingState(sdp.type, local)
        if (next == null) {
            observer.onSetFailure("Called in wrong state: $signalingState")
            return false
        }
        if (local) localDescription = sdp else remoteDescription = sdp
        changeSignalingState(next)
        observer.onSetSuccess()
        return true
    }

    /**
     * False while there is no remote description, as in the library.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remoteDescription == null) {
            return false
        }
        post {
            remoteCandidates.add(candidate)
            checkIceConnected()
        }
        return true
    }

    /**
     * Lets a test move ICE to a state that only a real network path would reach.
     */
    fun changeIceConnectionStateFromTest(newState: IceConnectionState) = post { changeIceConnectionState(newState) }

    fun dispose() {
        closed = true
        open.remove(this)
        signalingThread.shutdown()
        context?.unregisterReceiver(networkReceiver)
    }

    private fun post(task: () -> Unit) {
        if (!closed) signalingThread.execute { if (!closed) task() }
    }

    /**
     * Only offers and answers move the state here, and a PRANSWER is always refused, which the
     * library accepts.
     */
    private fun nextSignalingState(type: SessionDescription.Type, local: Boolean): SignalingState? = when {
        type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE ->
            if (local) SignalingState.HAVE_LOCAL_OFFER else SignalingState.HAVE_REMOTE_OFFER
        type == SessionDescription.Type.ANSWER && local && signalingState == SignalingState.HAVE_REMOTE_OFFER -> SignalingState.STABLE
        type == SessionDescription.Type.ANSWER && !local && signalingState == SignalingState.HAVE_LOCAL_OFFER -> SignalingState.STABLE
        else -> null
    }

    private fun changeSignalingState(newState: SignalingState) {
        signalingState = newState
        observer.onSignalingChange(newState)
    }

    private fun changeIceConnectionState(newState: IceConnectionState) {
        if (iceConnectionState != newState) {
            iceConnectionState = newState
            observer.onIceConnectionChange(newState)
        }
    }

    /**
     * ICE goes straight through CHECKING to CONNECTED with no connectivity check, unlike the
     * library, which probes candidate pairs.
     */
    private fun checkIceConnected() {
        if (localDescription != null && remoteDescription != null && remoteCandidates.isNotEmpty() &&
            iceConnectionState == IceConnectionState.NEW && networkConnected()
        ) {
            changeIceConnectionState(IceConnectionState.CHECKING)
            changeIceConnectionState(IceConnectionState.CONNECTED)
        }
    }

    private fun networkConnected(): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return true
        return connectivityManager.activeNetworkInfo?.isConnected ?: false
    }

    /**
     * One host candidate per m= line, named by the line's a=mid.
     */
    private fun gatherCandidates(sdp: String) {
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        // The candidates are fixed loopback ones produced at once, whereas the library gathers
        // real host, STUN and TURN candidates.
        sdp.split("\r\n").filter { it.startsWith("a=mid:") }.forEachIndexed { index, line ->
            observer.onIceCandidate(
                IceCandidate(line.removePrefix("a=mid:"), index, "candidate:$index 1 udp 2122260223 127.0.0.1 ${9000 + index} typ host generation 0")
            )
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    /**
     * The SDP has a fixed codec list and no ice-ufrag, ice-pwd or fingerprint lines, which the
     * library's SDP carries.
     */
    private fun writeSdp(): String {
        val audioTracks = localStreams.flatMap { stream -> stream.audioTracks.map { stream.label() to it.id() } }
        val videoTracks = localStreams.flatMap { stream -> stream.videoTracks.map { stream.label() to it.id() } }
        val lines = mutableListOf(
            "v=0", "o=- $sessionId 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE audio video",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9 0 8", "c=IN IP4 0.0.0.0", "a=mid:audio",
            if (audioTracks.isEmpty()) "a=recvonly" else "a=sendrecv",
            "a=rtpmap:111 opus/48000/2", "a=rtpmap:103 ISAC/16000", "a=rtpmap:9 G722/8000",
            "a=rtpmap:0 PCMU/8000", "a=rtpmap:8 PCMA/8000"
        )
        audioTracks.forEachIndexed { i, (label, id) -> lines.add("a=ssrc:${1000 + i} msid:$label $id") }
        lines.addAll(listOf(
            "m=video 9 UDP/TLS/RTP/SAVPF 107 100 101", "c=IN IP4 0.0.0.0", "a=mid:video",
            if (videoTracks.isEmpty()) "a=recvonly" else "a=sendrecv",
            "a=rtpmap:107 H264/90000", "a=rtpmap:100 VP8/90000", "a=rtpmap:101 VP9/90000"
        ))
        videoTracks.forEachIndexed { i, (label, id) -> lines.add("a=ssrc:${2000 + i} msid:$label $id") }
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    /**
     * openConnections, like changeIceConnectionStateFromTest, exists only in this stub for tests;
     * the library has neither.
     */
    companion object {
        private val sessionIds = AtomicInteger()
        private val open = CopyOnWriteArrayList<PeerConnection>()

        /**
         * The connections not yet disposed, oldest first.
         */
        fun openConnections(): List<PeerConnection> = open.toList()
    }
}
