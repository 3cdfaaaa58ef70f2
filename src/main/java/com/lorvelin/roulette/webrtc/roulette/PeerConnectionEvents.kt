package com.lorvelin.roulette.webrtc.roulette

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Peer connection events
 */
interface PeerConnectionEvents {
    /**
     * Callback fired once local SDP is created and set.
     */
    fun onLocalDescription(sdp: SessionDescription)

    /**
     * Callback fired once local Ice candidate is generated.
     */
    fun onIceCandidate(candidate: IceCandidate)

    /**
     * Callback fired once ice connection's connected.
     */
    fun onIceConnected()

    /**
     * Callback fired once ice connection's disconnected.
     */
    fun onIceDisconnected()

    /**
     * Callback fired once peer connection is closed.
     */
    fun onPeerConnectionClosed()

    /**
     * Callback fired once peer connection error happened
     */
    fun onPeerConnectionError(description: String)
}
