/*
 * Checks that CommonUtils.openUrl adds http only to an address without a scheme, by reading the
 * data of the intent each call starts.
 */
package com.lorvelin.roulette.utils

import android.app.Activity
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {

    @Test
    fun openUrlAddsHttpOnlyWhereTheSchemeIsMissing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        CommonUtils.openUrl(activity, "roulette.example/privacy")
        // nextStartedActivity takes the intent off the shadow's queue, so the next assertion sees
        // the second call's intent.
        assertEquals(Uri.parse("http://roulette.example/privacy"), shadowOf(activity).nextStartedActivity.data)
        CommonUtils.openUrl(activity, "https://roulette.example/privacy")
        assertEquals(Uri.parse("https://roulette.example/privacy"), shadowOf(activity).nextStartedActivity.data)
    }
}
