/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics): its classes live in
 * play-services-analytics-impl, which no registry here serves. Only the members this app calls.
 * Hits are kept in the tracker, in the order sent, instead of being dispatched to Google.
 */
package com.google.android.gms.analytics

import android.content.Context

class GoogleAnalytics private constructor() {

    fun newTracker(configResId: Int): Tracker = Tracker()

    companion object {
        private val instance = GoogleAnalytics()

        @JvmStatic
        fun getInstance(context: Context): GoogleAnalytics = instance
    }
}

class Tracker {
    val hits = mutableListOf<Map<String, String>>()

    /** Nothing is reported off the device here, so these settings have no effect. */
    fun enableExceptionReporting(enable: Boolean) {}

    fun enableAdvertisingIdCollection(enable: Boolean) {}

    fun send(params: Map<String, String>) {
        hits.add(params)
    }
}

class HitBuilders {
    /**
     * Builds an event hit with the measurement protocol's parameter names.
     */
    class EventBuilder {
        private val params = hashMapOf("&t" to "event")

        fun setCategory(category: String): EventBuilder = apply { params["&ec"] = category }

        fun setAction(action: String): EventBuilder = apply { params["&ea"] = action }

        fun build(): Map<String, String> = HashMap(params)
    }
}
