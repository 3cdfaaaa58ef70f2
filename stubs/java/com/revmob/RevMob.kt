/*
 * Stand-in for the RevMob ad SDK (com.revmob), an ad service that is not rebuilt here: a session
 * that starts at once, a fullscreen ad the user can close and a banner view, each with a plain
 * "Ad" placeholder. Only the members this app calls.
 */
package com.revmob

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.revmob.ads.banner.RevMobBanner
import com.revmob.ads.interstitial.RevMobFullscreen

class RevMob private constructor() {

    fun createFullscreen(activity: Activity?, listener: RevMobAdsListener): RevMobFullscreen =
        RevMobFullscreen(activity!!, listener)

    fun preLoadBanner(activity: Activity): RevMobBanner = RevMobBanner(activity)

    companion object {
        /**
         * The session-started callback comes later on the main thread, as from the SDK.
         */
        @JvmStatic
        fun startWithListener(activity: Activity, listener: RevMobAdsListener): RevMob {
            Handler(Looper.getMainLooper()).post { listener.onRevMobSessionStarted() }
            return RevMob()
        }
    }
}
