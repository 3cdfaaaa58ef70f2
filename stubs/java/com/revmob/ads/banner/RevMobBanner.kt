/*
 * Stand-in for the RevMob ad SDK (see RevMob.kt): a banner, a view with an "Ad" placeholder.
 */
package com.revmob.ads.banner

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class RevMobBanner(activity: Activity) : FrameLayout(activity) {

    init {
        setBackgroundColor(Color.DKGRAY)
        addView(TextView(activity).apply {
            text = "Ad"
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }, LayoutParams(LayoutParams.MATCH_PARENT, (50 * resources.displayMetrics.density).toInt()))
        visibility = View.GONE
    }

    /** The placeholder never changes, so there is nothing to reload. */
    fun setAutoReload(autoReload: Boolean) {}

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    fun release() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
