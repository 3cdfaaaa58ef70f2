/*
 * Stand-in for the WebRTC engine (see Media.kt): the GL context and the video view. No frames
 * are drawn; the view keeps whether it mirrors.
 */
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class EglBase private constructor() {
    val eglBaseContext = Context()

    fun release() {}

    class Context

    companion object {
        fun create(): EglBase = EglBase()
    }
}

class RendererCommon {
    interface RendererEvents
}

class SurfaceViewRenderer : SurfaceView, VideoRenderer.Callbacks {
    var mirrored = false
        private set

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun init(sharedContext: EglBase.Context, rendererEvents: RendererCommon.RendererEvents?) {}

    fun setMirror(mirror: Boolean) {
        mirrored = mirror
    }

    fun release() {}

    override fun renderFrame(frame: VideoRenderer.I420Frame) {}
}
