package com.lorvelin.roulette.webrtc.utils

import android.os.Handler
import android.os.Looper
import timber.log.Timber
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

/**
 * Runs tasks one after another on a looper thread of its own. Tasks given from that thread run at
 * once; requestStop lets the tasks already queued finish first.
 */
class LooperExecutor : Thread(), Executor {

    private val started = CountDownLatch(1)
    private var handler: Handler? = null
    @Volatile private var running = false

    override fun run() {
        Looper.prepare()
        handler = Handler(Looper.myLooper()!!)
        started.countDown()
        Looper.loop()
        Timber.d("Looper thread finished")
    }

    @Synchronized
    fun requestStart() {
        if (running) {
            return
        }
        running = true
        start()
        started.await()
    }

    @Synchronized
    fun requestStop() {
        if (!running) {
            return
        }
        running = false
        handler!!.post { Looper.myLooper()!!.quit() }
    }

    override fun execute(command: Runnable) {
        if (!running) {
            Timber.w("Running looper executor without calling requestStart()")
            return
        }
        if (currentThread() === this) {
            command.run()
        } else {
            handler!!.post(command)
        }
    }
}
