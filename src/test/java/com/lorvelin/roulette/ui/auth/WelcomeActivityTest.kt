/*
 * Drives the launcher activity under Robolectric in two cases. With no saved token it shows a
 * three-page welcome pager whose radio dots follow the page in both directions. With a saved token
 * it starts MainActivity and finishes. launch resolves the activity class from the manifest's
 * launch intent, so the tests follow whatever activity the manifest declares as the launcher.
 */
package com.lorvelin.roulette.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.widget.RadioGroup
import com.lorvelin.roulette.R
import com.lorvelin.roulette.RouletteApplication
import com.lorvelin.roulette.auth.AuthManager
import com.lorvelin.roulette.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does: the manifest's application, then its launcher activity.
 */
@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    private val application = RuntimeEnvironment.getApplication() as RouletteApplication

    private fun launch(): Activity {
        // A null launch intent would mean the package has no launcher activity; the !! turns that
        // into a test failure.
        val launcher = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.component!!.className) as Class<Activity>
        // NEW_TASK is added as in a launch by the system; setup() takes the activity through
        // create, start and resume and makes it visible before it is returned.
        return Robolectric.buildActivity(activityClass, launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
    }

    @Test
    fun withoutTokenTheWelcomePagerShowsThreePagesWithDotsInStep() {
        val activity = launch()

        val pager = activity.findViewById<ViewPager>(R.id.helloViewPager)
        val dots = activity.findViewById<RadioGroup>(R.id.bottomDotsGroup)
        assertEquals(3, pager.adapter!!.count)
        // Moving to the last page (index 2) and idling the main looper lets the page-change
        // handling check the third dot.
        pager.currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.radioBtnThree, dots.checkedRadioButtonId)
        // The reverse direction: checking the second dot moves the pager to index 1 without any
        // idle.
        dots.check(R.id.radioBtnTwo)
        assertEquals(1, pager.currentItem)
        assertTrue(application.tracker.hits.any { it["&ea"] == "Welcome screen loaded" })
    }

    @Test
    fun withSavedTokenItOpensMainAndFinishes() {
        // The token is written before launch, so the launcher's start-up check finds it.
        AuthManager(application).saveToken("saved-token")

        val activity = launch()

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
