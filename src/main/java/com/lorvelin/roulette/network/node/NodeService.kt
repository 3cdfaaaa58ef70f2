/*
 * Keeps a Socket.IO signaling connection to the roulette server inside a bound Android service and
 * exposes it to clients through RouletteBinder. A client binds with bindTo, gets the binder from
 * onBind, registers a RouletteEvents listener with setSignalingEvents and then calls start to
 * connect. Outgoing requests are queued on the binder's LooperExecutor and emitted as socket
 * events. Incoming server events are parsed from JSON into WebRTC SessionDescription and
 * IceCandidate objects or a User and passed to the listener. When the last client unbinds,
 * onUnbind stops the executor, disconnects and removes every socket handler.
 */
package com.lorvelin.roulette.network.node

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import com.lorvelin.roulette.BuildConfig
import com.lorvelin.roulette.domain.User
import com.lorvelin.roulette.webrtc.roulette.EVENT_INIT
import com.lorvelin.roulette.webrtc.roulette.EVENT_JOIN_ROULETTE
import com.lorvelin.roulette.webrtc.roulette.EVENT_LEAVE_ROULETTE
import com.lorvelin.roulette.webrtc.roulette.EVENT_NEXT_OPPONENT
import com.lorvelin.roulette.webrtc.roulette.EVENT_OPPONENT_FOUND
import com.lorvelin.roulette.webrtc.roulette.EVENT_OPPONENT_LEFT
import com.lorvelin.roulette.webrtc.roulette.EVENT_OPPONENT_LOST_CONNECTION
import com.lorvelin.roulette.webrtc.roulette.EVENT_RATING_CHANGED
import com.lorvelin.roulette.webrtc.roulette.EVENT_RECEIVE_ICE_CANDIDATE
import com.lorvelin.roulette.webrtc.roulette.EVENT_RECEIVE_SDP_ANSWER
import com.lorvelin.roulette.webrtc.roulette.EVENT_RECEIVE_SDP_OFFER
import com.lorvelin.roulette.webrtc.roulette.EVENT_SEND_ANSWER
import com.lorvelin.roulette.webrtc.roulette.EVENT_SEND_ICE_CANDIDATE
import com.lorvelin.roulette.webrtc.roulette.EVENT_SEND_OFFER
import com.lorvelin.roulette.webrtc.roulette.EVENT_SHOW_OFFLINE
import com.lorvelin.roulette.webrtc.roulette.RouletteClient
import com.lorvelin.roulette.webrtc.roulette.RouletteEvents
import com.lorvelin.roulette.webrtc.utils.LooperExecutor
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import timber.log.Timber
import java.net.URISyntaxException

class NodeService : Service() {


    /**
     * Set by the connect and disconnect handlers below, which run on the socket's callbacks rather
     * than on the executor.
     */
    private var socketConnected = false

    /**
     * Built once per service instance as a field initializer, so its init block runs when the
     * service is constructed and every bind receives this same object.
     */
    private val binder = RouletteBinder()

    /**
     * Returning the concrete binder type lets a client in the same process cast the IBinder it
     * receives and call RouletteBinder methods directly.
     */
    override fun onBind(intent: Intent?): RouletteBinder {
        return binder
    }


    /**
     * Runs after all clients have unbound; returning false means onRebind is not called for later
     * binds.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        binder.stop()
        return false
    }


    /**
     * With START_NOT_STICKY the system does not recreate the service after killing it unless it is
     * explicitly started again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d("Node service on start command")
        return START_NOT_STICKY
    }


    /**
     * Binder class for signaling connection
     */
    inner class RouletteBinder : Binder(), RouletteClient {

        /**
         * Runs every outgoing emit and reportError's listener call one at a time on its own looper
         * thread.
         */
        private val executor = LooperExecutor()
        /**
         * Created eagerly in init with all handlers attached, but it does not connect until start
         * is called.
         */
        private val socket: Socket
        /**
         * Stays null until setSignalingEvents is called; any server event that arrives before then
         * is dropped by the null-safe calls.
         */
        private var signalingEvents: RouletteEvents? = null

        init {
            // The executor is started before the socket is built, so reportError, which posts to
            // it, has a running loop by the time any handler fires.
            executor.requestStart()
            socket = createSignalingEventListener()
        }
        /**
         * Opens the signaling connection
         */
        fun start(): Socket {
            // connect returns the same socket, and because every handler is registered in init,
            // events that arrive right after connecting are still handled.
            return socket.connect()
        }

        /**
         * Stops the executor and closes the signaling connection
         */
        fun stop() {
            executor.requestStop()
            Timber.d("Stopping socket")
            socket.disconnect()
            // off() with no arguments removes every handler registered in
            // createSignalingEventListener, and nothing here registers them again.
            socket.off()
        }

        /**
         * A malformed SERVER_URL makes IO.socket throw; since this runs from init, the exception
         * escapes binder construction and therefore service construction.
         */
        @Throws(URISyntaxException::class)
        private fun createSignalingEventListener(): Socket {
            val signaling = IO.socket(BuildConfig.SERVER_URL)

            signaling.on(
                Socket.EVENT_CONNECT
            ) {
                Timber.d("Socket connected")
                // The listener is told before the flag is set to true.
                signalingEvents?.onSocketConnected()
                socketConnected = true
            }

            signaling.on(
                Socket.EVENT_DISCONNECT
            ) {
                Timber.d("Socket disconnected")
                socketConnected = false
            }

            signaling.on(
                EVENT_RECEIVE_SDP_OFFER
            ) { args: Array<Any?> ->
                Timber.d("Received event sdp offer")
                Timber.d("sdp data: %s", args.contentToString()
                )
                // The payload is expected to hold the SDP text under "data" and the peer id under
                // "opponentRouletteId"; getString throws JSONException if either is missing, and
                // this handler does not catch it.
                val eventData = args[0] as JSONObject
                val sdp = SessionDescription(
                    SessionDescription.Type.OFFER,
                    eventData.getString("data")
                )
                signalingEvents?.onRemoteDescription(
                    eventData.getString("opponentRouletteId"),
                    sdp
                )
            }

            signaling.on(
                EVENT_RECEIVE_SDP_ANSWER
            ) { args: Array<Any?> ->
                Timber.d("Received event sdp answer")
                Timber.d("sdp data: %s", args.contentToString()
                )
                val eventData = args[0] as JSONObject
                // Same shape as the offer handler, but typed ANSWER; both reach
                // onRemoteDescription, so the listener tells them apart by the description's type.
                val sdp = SessionDescription(
                    SessionDescription.Type.ANSWER,
                    eventData.getString("data")
                )
                signalingEvents?.onRemoteDescription(
                    eventData.getString("opponentRouletteId"),
                    sdp
                )
            }

            signaling.on(
                EVENT_OPPONENT_FOUND
            ) { args: Array<Any?> ->
                Timber.d("Received event opponent found with data: %s", args.contentToString()
                )
                val eventData = args[0] as JSONObject
                // The opponent arrives as a JSON string that Gson decodes into a User; a new Gson
                // instance is made for each event.
                val opponent = Gson().fromJson(
                    eventData.optString("opponent"),
                    User::class.java
                )
                // Falls back to "none" when the server omits the rated field.
                val rated = eventData.optString("rated", "none")

                signalingEvents?.onOpponentFound(
                    opponent,
                    eventData.getString("opponentRouletteId"),
                    eventData.getBoolean("isInitiator"),
                    rated
                )
            }

            signaling.on(
                EVENT_SHOW_OFFLINE
            ) { args: Array<Any?> ->
                Timber.d("Received event show offline with data: %s", args.contentToString()
                )
                // Parsed like the opponent-found payload, but without a roulette id or initiator
                // flag.
                val eventData = args[0] as JSONObject
                val opponent = Gson().fromJson(
                    eventData.optString("opponent"),
                    User::class.java
                )
                val rated = eventData.optString("rated", "none")

                signalingEvents?.onNeedToShowOffline(
                    opponent,
                    rated
                )
            }


            signaling.on(
                EVENT_RECEIVE_ICE_CANDIDATE
            ) { args: Array<Any> ->
                Timber.d("Received event receive ice candidate: %s", args.contentToString()
                )
                // This is the only handler that catches JSONException; parse failures go through
                // reportError and reach the listener as onChannelError.
                try {
                    val eventData = args[0] as JSONObject
                    val jsonCandidate = eventData.getJSONObject("data")
                    // The keys mirror sendLocalIceCandidate: "id" becomes sdpMid, "label"
                    // sdpMLineIndex and "candidate" the SDP line, so the nested "data" object
                    // looks like {"id":"0","label":0,"candidate":"..."}.
                    val candidate = IceCandidate(
                        jsonCandidate.getString("id"),
                        jsonCandidate.getInt("label"),
                        jsonCandidate.getString("candidate")
                    )
                    signalingEvents?.onRemoteIceCandidate(
                        eventData.getString("opponentRouletteId"), candidate
                    )
                } catch (e: JSONException) {
                    reportError("Error parsing Ice candidate: " + e.message)
                    e.printStackTrace()
                }
            }

            signaling.on(
                EVENT_OPPONENT_LEFT
            ) {
                Timber.d("Received event opponent left")
                signalingEvents?.onOpponentLeft()
            }

            signaling.on(
                EVENT_RATING_CHANGED
            ) { args: Array<Any> ->
                Timber.d("Received event rating changed with new data: %s", args.contentToString()
                )
                // The first argument is cast straight to Int, so a payload of any other type
                // throws ClassCastException inside the handler.
                signalingEvents?.onRatingChanged(args[0] as Int)
            }

            return signaling
        }

        /**
         * Set listener for events from this binder
         * @param signalingEvents listener
         */
        fun setSignalingEvents(signalingEvents: RouletteEvents) {
            // Replaces any previous listener, so only one listener receives events at a time.
            this.signalingEvents = signalingEvents
        }

        /**
         * Sends the INIT event with the given token to the server
         * @param token token sent with the INIT event
         */
        override fun initSocket(token: String) {
            executor.execute {
                Timber.d("Emitting event INIT")
                // The token is emitted as a plain string argument, not wrapped in JSON.
                socket.emit(EVENT_INIT, token)
            }
        }

        /**
         * Sends an event to the server to join the roulette
         */
        override fun joinRoulette() {
            executor.execute {
                Timber.d("Joining roulette")
                socket.emit(EVENT_JOIN_ROULETTE)
            }
        }

        /**
         * Sends the local sdp offer to the server
         * @param sessionDescription sdp offer
         */
        override fun sendOfferSdp(sessionDescription: SessionDescription) {
            executor.execute {
                Timber.d(
                    "Sending offer description: %s",
                    sessionDescription
                )
                // Only the SDP text is sent, not its type; the event name tells the server it is
                // an offer.
                socket.emit(EVENT_SEND_OFFER, sessionDescription.description)
            }
        }

        /**
         * Sends the local sdp answer to the server
         * @param sessionDescription sdp answer
         */
        override fun sendAnswerSdp(sessionDescription: SessionDescription) {
            executor.execute {
                Timber.d(
                    "SENDING ANSWER SDP: %s",
                    sessionDescription
                )
                socket.emit(EVENT_SEND_ANSWER, sessionDescription.description)
            }
        }

        /**
         * Sends an ice candidate to the server
         * @param iceCandidate local ice candidate
         */
        override fun sendLocalIceCandidate(iceCandidate: IceCandidate) {
            executor.execute {
                Timber.d(
                    "Sending local ice candidate: %s",
                    iceCandidate
                )
                Timber.d("Actually sending local ice candidate")
                val jsonIceCandidate = JSONObject()
                // These keys match the ones read by the receive-ICE handler, so candidates have
                // the same JSON shape in both directions.
                jsonIceCandidate.put("label", iceCandidate.sdpMLineIndex)
                jsonIceCandidate.put("id", iceCandidate.sdpMid)
                jsonIceCandidate.put("candidate", iceCandidate.sdp)
                socket.emit(EVENT_SEND_ICE_CANDIDATE, jsonIceCandidate)
            }
        }

        /**
         * Sends the next opponent event to the server
         */
        override fun nextOpponent() {
            executor.execute {
                Timber.d("Sending event next opponent")
                socket.emit(EVENT_NEXT_OPPONENT)
            }
        }

        /**
         * Reports to the server that the opponent lost connection
         */
        override fun opponentLostConnection() {
            executor.execute {
                Timber.d("Sending event opponent lost connection")
                socket.emit(EVENT_OPPONENT_LOST_CONNECTION)
            }
        }

        /**
         * Sends the event 'leaving roulette' to the server
         */
        override fun leaveRoulette() {
            executor.execute {
                Timber.d("Leaving roulette")
                socket.emit(EVENT_LEAVE_ROULETTE)
            }
        }

        /**
         * Logs at once, but calls the listener on the executor thread, unlike the other listener
         * calls, which run on the socket's callback.
         */
        private fun reportError(errorMessage: String) {
            Timber.e(errorMessage)
            executor.execute { signalingEvents?.onChannelError(errorMessage) }
        }
    }

    companion object {
        fun bindTo(context: Context, serviceConnection: ServiceConnection) {
            val socketBindingIntent = Intent(context, NodeService::class.java)
            // BIND_AUTO_CREATE creates the service if it is not running, and the ServiceConnection
            // receives the RouletteBinder in onServiceConnected.
            context.bindService(socketBindingIntent, serviceConnection, BIND_AUTO_CREATE)
        }
    }
}
