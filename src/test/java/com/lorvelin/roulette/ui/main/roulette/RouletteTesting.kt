package com.lorvelin.roulette.ui.main.roulette

import android.Manifest
import android.content.ComponentName
import android.hardware.Camera
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.lorvelin.roulette.R
import com.lorvelin.roulette.BuildConfig
import com.lorvelin.roulette.auth.AuthManager
import com.lorvelin.roulette.network.node.NodeService
import com.lorvelin.roulette.ui.main.MainActivity
import com.lorvelin.roulette.waitUntil
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/** Posts a form to the stub server's REST API; the answer's envelope. */
fun post(path: String, form: String, token: String? = null): JSONObject {
    val connection = URL(BuildConfig.SERVER_URL + "api/v1/" + path).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    token?.let { connection.setRequestProperty("Authorization", it) }
    connection.outputStream.use { it.write(form.toByteArray()) }
    return JSONObject(connection.inputStream.bufferedReader().readText())
}

/** Signs a new user in on the stub server, anonymous unless told; its login result (apiToken, user). */
fun createUserOnServer(path: String = "users/createAnonymous", form: String = "data="): JSONObject =
    post(path, form).getJSONObject("result")

/**
 * The user at the other end, driven by the test through its own socket.io client.
 */
class OtherUser {
    val login = createUserOnServer()
    val token: String = login.getString("apiToken")
    val id: Long = login.getJSONObject("user").getLong("id")
    private val events = LinkedBlockingQueue<Pair<String, Any?>>()
    // WebSocket from the start: no transport upgrade holds back what it sends.
    private val socket: Socket = IO.socket(BuildConfig.SERVER_URL, IO.Options().apply { transports = arrayOf(WebSocket.NAME) })

    init {
        for (event in listOf("opponentFound", "opponentLeft", "receiveSdpOffer", "receiveSdpAnswer",
                "receiveIceCandidate", "ratingChanged", "showOffline")) {
            socket.on(event) { args -> events.add(event to args.firstOrNull()) }
        }
        socket.connect()
        // Connected before anything is sent, so what it sends reaches the server ahead of the app.
        waitUntil { socket.connected() }
        emit("init", token)
    }

    fun emit(event: String, vararg args: Any) {
        socket.emit(event, *args)
    }

    /** The payload of the next event of that name; other events before it are dropped. */
    fun await(event: String): Any? {
        var found: Pair<String, Any?>? = null
        waitUntil { found = events.poll()?.takeIf { it.first == event }; found != null }
        return found!!.second
    }

    /** Leaves the server, giving it time to drop this user from the pool before the next test. */
    fun close() {
        socket.disconnect()
        Thread.sleep(300)
    }
}

/**
 * MainActivity signed in on a device with a back and a front camera unless told it has none, with
 * both permissions unless told otherwise (then the roulette screen shows), and NodeService hosted
 * as Android would bind it.
 */
class RouletteHost(granted: Boolean = true, val login: JSONObject = createUserOnServer(), cameras: Boolean = true) {
    val application = RuntimeEnvironment.getApplication()
    val service: ServiceController<NodeService> = Robolectric.buildService(NodeService::class.java).create()
    val activity: ActivityController<MainActivity>

    init {
        if (cameras) {
            ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
            ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        }
        if (granted) grantPermissions()
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, NodeService::class.java), service.get().onBind(null)
        )
        AuthManager(application).saveToken(login.getString("apiToken"))
        // Frames run at once, so the options menu exists before the first signaling event, as
        // after the first frame on a device.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun grantPermissions() = shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /** Waits out the 5 s after a match in which skip is ignored. */
    fun awaitSkipEnabled() = waitUntil { fragment.view!!.findViewById<View>(R.id.skipOpponentButton).alpha == 1f }

    val fragment: RouletteFragment
        get() = content() as RouletteFragment

    /** What fills the main screen's content. */
    fun content(): Fragment? = activity.get().supportFragmentManager.findFragmentById(R.id.content)

    /**
     * Unbinding ends the signaling first, so no event reaches the screen once it is gone; the
     * events already under way are run before the activity is destroyed.
     */
    fun close() {
        service.unbind().destroy()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        activity.pause().stop().destroy()
    }
}

/**
 * The app in [host] and the [other] user, driven by the test, on the stub server.
 */
abstract class TwoUsersTest {
    protected val other = OtherUser()
    protected lateinit var host: RouletteHost

    @After
    fun tearDown() {
        host.close()
        other.close()
    }

    protected fun view(id: Int): View = host.fragment.view!!.findViewById(id)

    protected fun menuItem(id: Int): MenuItem = host.activity.get().findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    /** Pairs the app with the other user, who searched first, so the app makes the offer. */
    protected fun meet(login: JSONObject = createUserOnServer()) {
        other.emit("joinRoulette")
        host = RouletteHost(login = login)
        other.await("opponentFound")
        waitUntil { menuItem(R.id.action_like).isVisible }
    }
}
