/*
 * Holds one analytics tracker for the whole process. It is built lazily from the global_tracker
 * XML config and set up at start to report exceptions and collect the advertising id.
 */
package com.lorvelin.roulette

import android.app.Application
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

class RouletteApplication : Application() {

    val tracker: Tracker by lazy {
        GoogleAnalytics
            .getInstance(this)
            .newTracker(R.xml.global_tracker)
    }

    override fun onCreate() {
        super.onCreate()
        tracker.enableExceptionReporting(true)
        tracker.enableAdvertisingIdCollection(true)
    }
}
