/*
 * Stand-in for the WebRTC engine (org.webrtc, io.pristine:libjingle 11139): that engine is a
 * native Android library that cannot load on this JVM. Same signatures as the library for the
 * members this app calls; media are plain objects, no audio or video is captured or sent.
 */
package org.webrtc

import android.hardware.Camera
import java.util.LinkedList

class MediaConstraints {
    val mandatory: MutableList<KeyValuePair> = LinkedList()
    val optional: MutableList<KeyValuePair> = LinkedList()

    class KeyValuePair(val key: String, val value: String)
}

open class MediaSource {
    open fun dispose() {}
}

class AudioSource : MediaSource()

class VideoSource : MediaSource() {
    fun stop() {}

    fun restart() {}
}

open class MediaStreamTrack(private val id: String) {
    fun id(): String = id

    open fun dispose() {}
}

class AudioTrack(id: String) : MediaStreamTrack(id)

class VideoTrack(id: String) : MediaStreamTrack(id) {
    val renderers = mutableListOf<VideoRenderer>()

    fun addRenderer(renderer: VideoRenderer) {
        renderers.add(renderer)
    }

    override fun dispose() {
        renderers.clear()
    }
}

class MediaStream(private val label: String) {
    val audioTracks = LinkedList<AudioTrack>()
    val videoTracks = LinkedList<VideoTrack>()

    fun addTrack(track: AudioTrack): Boolean = audioTracks.add(track)

    fun addTrack(track: VideoTrack): Boolean = videoTracks.add(track)

    fun removeTrack(track: VideoTrack): Boolean = videoTracks.remove(track)

    fun label(): String = label

    override fun toString() = "[$label:A=${audioTracks.size}:V=${videoTracks.size}]"
}

class VideoRenderer(val callbacks: Callbacks) {
    interface Callbacks {
        fun renderFrame(frame: I420Frame)
    }

    class I420Frame
}

open class VideoCapturer(val deviceName: String)

/**
 * Opens the named camera; here that is only a check that the camera exists.
 */
class VideoCapturerAndroid private constructor(deviceName: String) : VideoCapturer(deviceName) {

    interface CameraEventsHandler

    companion object {
        fun create(name: String?, eventsHandler: CameraEventsHandler?): VideoCapturerAndroid? =
            if (name != null && name in CameraEnumerationAndroid.getDeviceNames()) VideoCapturerAndroid(name) else null
    }
}

/**
 * Names the device's cameras from android.hardware.Camera, the way the library does.
 */
object CameraEnumerationAndroid {

    fun getDeviceNames(): List<String> = (0 until Camera.getNumberOfCameras()).map { deviceName(it) }

    fun getDeviceName(index: Int): String? =
        if (index in 0 until Camera.getNumberOfCameras()) deviceName(index) else null

    fun getNameOfFrontFacingDevice(): String? = nameOfDevice(Camera.CameraInfo.CAMERA_FACING_FRONT)

    private fun nameOfDevice(facing: Int): String? = (0 until Camera.getNumberOfCameras())
        .firstOrNull { Camera.CameraInfo().also { info -> Camera.getCameraInfo(it, info) }.facing == facing }
        ?.let { deviceName(it) }

    private fun deviceName(index: Int): String {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(index, info)
        val facing = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) "front" else "back"
        return "Camera $index, Facing $facing, Orientation ${info.orientation}"
    }
}
