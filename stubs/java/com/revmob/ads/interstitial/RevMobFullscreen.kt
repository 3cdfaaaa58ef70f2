/*
 * Stand-in for the RevMob ad SDK (see RevMob.kt): a fullscreen ad, a dialog with a close button.
 */
package com.revmob.ads.interstitial

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.revmob.RevMobAdsListener

class RevMobFullscreen(private val activity: Activity, private val listener: RevMobAdsListener) {

    /** May be called from any thread; the ad opens on the main thread. */
    fun show() {
        Handler(Looper.getMainLooper()).post { open() }
    }

    private fun open() {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(activity).apply {
                text = "Ad"
                textSize = 48f
                setTextColor(Color.WHITE)
            })
            addView(Button(activity).apply {
                text = "Close"
                setOnClickListener { dialog.dismiss() }
            })
        }
        dialog.setContentView(layout)
        dialog.setOnDismissListener { listener.onRevMobAdDismissed() }
        dialog.show()
    }
}
