package com.lorvelin.roulette.webrtc.roulette

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

// Signaling event names
const val EVENT_INIT = "init"
/**
 * These strings are the event names on the wire, so each must match the signaling server exactly;
 * renaming a constant is safe, changing its value is not.
 */
const val EVENT_JOIN_ROULETTE = "joinRoulette"
const val EVENT_LEAVE_ROULETTE = "leaveRoulette"
const val EVENT_NEXT_OPPONENT = "nextOpponent"
const val EVENT_OPPONENT_FOUND = "opponentFound"
const val EVENT_OPPONENT_LEFT = "opponentLeft"
const val EVENT_OPPONENT_LOST_CONNECTION = "opponentLostConnection"
const val EVENT_RATING_CHANGED = "ratingChanged"
/**
 * Incoming events use the receive prefix and outgoing ones the send prefix, so an SDP answer is
 * sent as sendSdpAnswer but arrives as receiveSdpAnswer.
 */
const val EVENT_RECEIVE_ICE_CANDIDATE = "receiveIceCandidate"
const val EVENT_RECEIVE_SDP_ANSWER = "receiveSdpAnswer"
const val EVENT_RECEIVE_SDP_OFFER = "receiveSdpOffer"
const val EVENT_SEND_ANSWER = "sendSdpAnswer"
const val EVENT_SEND_ICE_CANDIDATE = "sendIceCandidate"
const val EVENT_SEND_OFFER = "sendSdpOffer"
const val EVENT_SHOW_OFFLINE = "showOffline"

/**
 * Interface for roulette related events sending
 */
interface RouletteClient {
    /**
     * Initialize socket and send init signal
     */
    fun initSocket(token: String)

    /**
     * Add current user into roulette opponents pool
     */
    fun joinRoulette()

    /**
     * Remove current user from roulette opponents pool
     */
    fun leaveRoulette()

    /**
     * Choose next opponent if it will be found
     */
    fun nextOpponent()

    /**
     * Send SDP offer
     */
    fun sendOfferSdp(sessionDescription: SessionDescription)

    /**
     * Send SDP answer
     */
    fun sendAnswerSdp(sessionDescription: SessionDescription)

    /**
     * Send local ICE candidate
     */
    fun sendLocalIceCandidate(iceCandidate: IceCandidate)

    /**
     * Signal to server that opponent lost connection
     */
    fun opponentLostConnection()
}
