package com.lorvelin.roulette.webrtc.roulette

import com.lorvelin.roulette.domain.User
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Interface for roulette related events retrieving
 */
interface RouletteEvents {
    /**
     * Callback fired when socket connected successfully
     */
    fun onSocketConnected()

    /**
     * Callback fired once opponent found in roulette pool
     */
    fun onOpponentFound(opponent: User, opponentRouletteId: String, initiator: Boolean, rating: String)

    /**
     * Callback for get need to show offline
     */
    fun onNeedToShowOffline(opponent: User, rating: String)

    /**
     * Callback for opponent left event
     */
    fun onOpponentLeft()

    /**
     * Callback for remote SDP
     */
    fun onRemoteDescription(opponentRouletteId: String, sdp: SessionDescription)

    /**
     * Callback for remote ICE
     */
    fun onRemoteIceCandidate(opponentRouletteId: String, candidate: IceCandidate)

    /**
     * Callback for rating changed
     */
    fun onRatingChanged(newRating: Int)

    /**
     * Callback fired once error happened with channel client
     */
    fun onChannelError(description: String)

    /**
     * Callback fired once channel closed
     */
    fun onChannelClose()
}
