/*
 * Exercises the navigation drawer of a signed-in MainActivity against the stub server: the
 * settings screen's minimum-rating, privacy-policy, rate and feedback entries, the invite entry,
 * the tablet layout and the header. Before each test a user is created on the server and its token
 * saved, and only then is the activity built. The helpers open settings through the drawer, fire a
 * preference's click listener, or imitate its edit dialog. settings() therefore has to run before
 * click or type can find a preference.
 */
package com.lorvelin.roulette.ui.main

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.preference.EditTextPreference
import android.preference.Preference
import android.support.design.widget.NavigationView
import android.support.design.widget.TextInputEditText
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.lorvelin.roulette.R
import com.lorvelin.roulette.RouletteApplication
import com.lorvelin.roulette.auth.AuthManager
import com.lorvelin.roulette.ui.main.roulette.createUserOnServer
import com.lorvelin.roulette.ui.main.settings.SettingsFragment
import com.lorvelin.roulette.ui.views.ComplainDialog
import com.lorvelin.roulette.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DrawerEntriesTest {

    private val application = RuntimeEnvironment.getApplication() as RouletteApplication
    private lateinit var main: MainActivity

    @Before
    fun signIn() {
        // The token is saved before the activity is built, so MainActivity starts signed in as a
        // user that exists on the server.
        AuthManager(application).saveToken(createUserOnServer().getString("apiToken"))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun select(id: Int) {
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)
        // The settings fragment lives in the platform fragmentManager, so its pending transaction
        // is flushed there before it is looked up.
        main.fragmentManager.executePendingTransactions()
    }

    private fun settings(): SettingsFragment {
        select(R.id.action_settings)
        // The cast fails the test if the drawer entry put any other fragment into R.id.content.
        return main.fragmentManager.findFragmentById(R.id.content) as SettingsFragment
    }

    /**
     * Calls the preference's click listener directly rather than clicking a list row, so the
     * result is whatever that listener returns.
     */
    private fun click(fragment: SettingsFragment, key: String) =
        fragment.findPreference(key).let { it.onPreferenceClickListener.onPreferenceClick(it) }

    /** What the preference's dialog does with a value typed in: asks the listener, then stores it. */
    private fun type(preference: EditTextPreference, value: String): Boolean =
        preference.onPreferenceChangeListener.onPreferenceChange(preference, value).also { if (it) preference.text = value }

    private fun feedbackDialog(): ComplainDialog {
        click(settings(), "settings_key_send_feedback")
        // The feedback dialog is a support-library fragment, unlike the settings screen, so it is
        // flushed in supportFragmentManager. single() fails if zero or several are showing.
        main.supportFragmentManager.executePendingTransactions()
        return main.supportFragmentManager.fragments.filterIsInstance<ComplainDialog>().single()
    }

    @Test
    fun minimumRatingIsSavedAndARefusedOrInvalidOneIsRolledBack() {
        val minRating = settings().findPreference("settings_key_min_rating") as EditTextPreference

        // "5" passes the listener and is stored. The sleep and the wait give the rating update
        // time to run on its thread while the main looper keeps turning.
        assertTrue(type(minRating, "5"))
        Thread.sleep(300)
        waitUntil { minRating.text == "5" }
        // "-3" is a number, so the listener accepts it and it is stored at first. The wait only
        // ends once the app has put "5" back.
        assertTrue(type(minRating, "-3"))
        waitUntil { minRating.text == "5" }
        // A non-number is refused on the spot with a toast, and the stored text never leaves "5".
        assertFalse(type(minRating, "five"))
        assertEquals(application.getString(R.string.you_entered_invalid_rating), ShadowToast.getTextOfLatestToast())
        assertEquals("5", minRating.text)
    }

    @Test
    fun privacyPolicyOpensInACustomTabAndRateOpensTheStorePage() {
        val fragment = settings()

        click(fragment, "settings_key_privacy_policy")
        val policy = shadowOf(main).nextStartedActivity
        assertEquals(Uri.parse(application.getString(R.string.privacy_policy_url)), policy.data)
        // The session extra marks a custom-tabs intent rather than a plain view intent.
        assertTrue(policy.hasExtra("android.support.customtabs.extra.SESSION"))

        click(fragment, "settings_key_rate_app")
        // Activity checks are off by default, so the market: intent is recorded even though no
        // store app is installed.
        assertEquals(Uri.parse("market://details?id=air.com.lorvelin.demo.videochat"), shadowOf(main).nextStartedActivity.data)
        assertTrue(application.tracker.hits.any { it["&ea"] == "User rate app" })
    }

    @Test
    fun withoutAStoreAppRateOpensTheStorePageOnTheWeb() {
        val web = Uri.parse("https://play.google.com/store/apps/details?id=air.com.lorvelin.demo.videochat")
        // With checkActivities(true), an intent that resolves to nothing cannot start. Only the
        // web URL is given a resolver, so the web page is the one start that can succeed.
        shadowOf(application).checkActivities(true)
        shadowOf(application.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, web),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })

        click(settings(), "settings_key_rate_app")

        assertEquals(web, shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun feedbackIsSentAndTheDialogCloses() {
        val dialog = feedbackDialog()

        dialog.view!!.findViewById<TextInputEditText>(R.id.complainField).setText("Rude opponent")
        dialog.view!!.findViewById<Button>(R.id.sendComplainBtn).performClick()

        waitUntil { ShadowToast.getTextOfLatestToast() == application.getString(R.string.feedback_was_sent) }
        // Closing follows the send's answer from the server, so it too is waited for rather than
        // asserted.
        waitUntil { !dialog.isAdded }
    }

    @Test
    fun emptyFeedbackSendsNothingAndTheDialogStays() {
        val dialog = feedbackDialog()

        dialog.view!!.findViewById<Button>(R.id.sendComplainBtn).performClick()
        // The sleep and the wait leave time for any send to run. The dialog must still be added
        // afterwards, and no toast may have appeared.
        Thread.sleep(300)
        waitUntil { dialog.isAdded }

        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun inviteOpensTheShareChooser() {
        select(R.id.action_invite)

        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(application.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(application.tracker.hits.any { it["&ea"] == "User share app" })
    }

    @Test
    @Config(qualifiers = "sw600dp-land-xhdpi")
    fun onATabletTheContentStartsWhereTheOpenDrawerEnds() {
        // The drawer's width stays 0 until a layout pass, and that only happens while the main
        // looper idles; sw600dp-land-xhdpi selects the tablet resources.
        waitUntil { main.findViewById<NavigationView>(R.id.navigationView).width > 0 }

        val margin = (main.findViewById<View>(R.id.rootContentLayout).layoutParams as ViewGroup.MarginLayoutParams).leftMargin
        // The content's left margin equals the drawer's width, so the open drawer and the content
        // sit side by side.
        assertEquals(main.findViewById<NavigationView>(R.id.navigationView).width, margin)
    }

    @Test
    fun theDrawerHeaderShowsTheVersion() {
        val header = main.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        // Collects the text of the header's direct TextView children in order and looks for the
        // version line among them; the list doubles as the failure message.
        val texts = (0 until (header as android.view.ViewGroup).childCount).mapNotNull { (header.getChildAt(it) as? TextView)?.text?.toString() }
        assertTrue(texts.toString(), "Version 1.1.9 (2017040718)" in texts)
    }
}
