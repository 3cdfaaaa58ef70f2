/*
 * Plays whole roulette calls between the app, hosted by RouletteHost, and an OtherUser driven over
 * its own socket against the stub server, with the stub WebRTC engine underneath. When a match is
 * wanted, the other user searches before the app starts, so the app is matched second and makes
 * the offer. Each test then checks what the app did through the host's fragment, its views and
 * PeerConnection.openConnections(). Checks go through waitUntil because signaling arrives on
 * socket and engine threads. The inherited tearDown closes host, so every test must assign it.
 */
package com.lorvelin.roulette.ui.main.roulette

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import com.lorvelin.roulette.R
import com.lorvelin.roulette.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer

@RunWith(RobolectricTestRunner::class)
class RouletteCallTest : TwoUsersTest() {

    @Test
    fun twoUsersMeetAndTheRemoteVideoShowsOnceIceConnects() {
        other.emit("joinRoulette")
        host = RouletteHost()

        val found = other.await("opponentFound") as JSONObject
        // The other user is told it does not initiate, so the app is the side that creates the
        // offer.
        assertEquals(false, found.getBoolean("isInitiator"))
        waitUntil { (view(R.id.opponentNameView) as TextView).text == "Anonymous User" }
        assertEquals(host.application.getString(R.string.found_opponent_header), (view(R.id.loadingHeader) as TextView).text)

        val offer = other.await("receiveSdpOffer") as JSONObject
        assertEquals(found.getString("opponentRouletteId"), offer.getString("opponentRouletteId"))
        val offerSdp = offer.getString("data")
        // The stub engine writes the video payload types as 107 100 101, so seeing 100 (VP8 in its
        // rtpmap) first shows the app reordered the offer before sending it.
        assertTrue(offerSdp, offerSdp.contains("m=video 9 UDP/TLS/RTP/SAVPF 100 107 101"))

        // What comes from anyone but the current opponent is dropped.
        val connection = PeerConnection.openConnections().last()
        host.fragment.onRemoteDescription("someone-else", SessionDescription(SessionDescription.Type.ANSWER, offerSdp))
        host.fragment.onRemoteIceCandidate("someone-else", IceCandidate("video", 1, "candidate:9"))
        // The sleep lets anything the fragment posted to the engine's signaling thread run before
        // the check.
        Thread.sleep(200)
        assertNull(connection.remoteDescription)

        // The offer text goes back as the answer; the stub decides the signaling step by the
        // description's type alone.
        other.emit("sendSdpAnswer", offerSdp)
        val candidate = (other.await("receiveIceCandidate") as JSONObject).getJSONObject("data")
        // The stub gathers one candidate per a=mid line in SDP order, so audio comes first.
        assertEquals("audio", candidate.getString("id"))
        // Both descriptions are already set, so this remote candidate is the last thing the stub
        // needs to report ICE connected.
        other.emit("sendIceCandidate", JSONObject().put("id", "video").put("label", 1).put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host"))

        waitUntil { view(R.id.remoteVideoView).visibility == View.VISIBLE }
        assertEquals(SessionDescription.Type.ANSWER, connection.remoteDescription!!.type)
        // The app is still on the front camera, so the local view is mirrored.
        assertTrue((view(R.id.localVideoView) as SurfaceViewRenderer).mirrored)
    }

    @Test
    fun withoutACameraTheAppStaysUpAndIsMatched() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from every thread are collected instead of ending the run; the
        // finally block restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> crashes.add(throwable) }
        try {
            other.emit("joinRoulette")
            // With no camera info registered, the stub's VideoCapturerAndroid.create gives null
            // and createVideoSource throws on null, so this passes only if no thread dies over the
            // missing camera.
            host = RouletteHost(cameras = false)
            other.await("opponentFound")
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Comparing with an empty list makes a failure print the collected throwables.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun whenTheOpponentLeavesTheCallIsRecycledAndTheSearchShows() {
        meet()
        val connection = PeerConnection.openConnections().last()

        other.emit("leaveRoulette")

        waitUntil { ShadowToast.getTextOfLatestToast() == host.application.getString(R.string.opponent_left) }
        waitUntil { (view(R.id.loadingHeader) as TextView).text == host.application.getString(R.string.loading_opponent_header) }
        assertEquals(View.VISIBLE, view(R.id.loadingAnimationLayout).visibility)
        assertEquals(View.GONE, view(R.id.remoteVideoView).visibility)
        // Identity comparison: the wait ends once a different connection object is the newest.
        waitUntil { PeerConnection.openConnections().last() !== connection }
    }

    @Test
    fun iceDisconnectedWithNetworkTellsTheServerTheOpponentLostConnection() {
        meet()

        // DISCONNECTED is set while the network is still up; the test passes once the server
        // relays opponentLeft to the other user.
        PeerConnection.openConnections().last().changeIceConnectionStateFromTest(PeerConnection.IceConnectionState.DISCONNECTED)

        other.await("opponentLeft")
    }

    @Test
    fun withoutNetworkTheProblemsScreenShowsUntilTheNetworkReturns() {
        meet()
        val connectivityManager = host.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(connectivityManager)
        // Kept so the connected state can be restored later.
        val connected = connectivityManager.activeNetworkInfo

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        // The stub RxNetwork stream and the stub PeerConnection re-read the network state only on
        // this broadcast, so setting the info alone notifies neither.
        host.application.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { host.content() is NetworkProblemsFragment }

        connectivity.setActiveNetworkInfo(connected)
        host.application.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { host.content() is RouletteFragment }
    }

    @Test
    fun switchCameraUsesTheBackCameraAndStopsMirroring() {
        host = RouletteHost()
        // No match is set up; the test relies on the app opening a connection with its local
        // stream while it searches.
        waitUntil { PeerConnection.openConnections().isNotEmpty() }
        val stream = PeerConnection.openConnections().last().localStreams.first()
        assertEquals("ARDAMSv0frontFacing", stream.videoTracks.first.id())

        assertTrue(shadowOf(host.activity.get()).clickMenuItem(R.id.action_switch_camera))

        // firstOrNull keeps the wait polling, where LinkedList.first would throw if the list were
        // empty at that moment.
        waitUntil { stream.videoTracks.firstOrNull()?.id() == "ARDAMSv0backFacing" }
        assertFalse((view(R.id.localVideoView) as SurfaceViewRenderer).mirrored)
    }
}
