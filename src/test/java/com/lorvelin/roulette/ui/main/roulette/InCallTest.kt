/*
 * Tests the roulette screen during and around a call between the app's user and a second account
 * the test drives through the server. It builds on TwoUsersTest's meet, view, menuItem, post, host
 * and other. The tests cover the skip button's lock after a match, leaving for settings while it
 * is locked, ads for anonymous users, like and dislike votes with their icons and rating updates,
 * and the card shown for an offline opponent. Events reaching the other side are waited for with
 * other.await, and main-thread work with waitUntil or an idle of the main looper.
 */
package com.lorvelin.roulette.ui.main.roulette

import android.os.Looper
import android.support.design.widget.NavigationView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.lorvelin.roulette.R
import com.lorvelin.roulette.domain.User
import com.lorvelin.roulette.domain.UserManager
import com.lorvelin.roulette.ui.main.settings.SettingsFragment
import com.lorvelin.roulette.waitUntil
import com.revmob.ads.banner.RevMobBanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InCallTest : TwoUsersTest() {

    /**
     * Returns the drawable resource id the menu item's icon was created from, so icons compare as
     * ids.
     */
    private fun iconOf(id: Int) = shadowOf(menuItem(id).icon).createdFromResId

    /**
     * Depth-first search for the first Button in this view tree, the view itself included; it
     * returns null when there is none.
     */
    private fun View.findButton(): Button? =
        this as? Button ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).mapNotNull { group.getChildAt(it).findButton() }.firstOrNull() }

    @Test
    fun skipIsIgnoredForFiveSecondsAfterAMatchThenLeadsToTheNextOpponent() {
        meet(createUserOnServer("users/createFromGoogle", "id=skipper&firstName=Ann&lastName=Lee"))
        val skip = view(R.id.skipOpponentButton)

        // Half alpha marks skip as locked. A click then is ignored, and the loading layout stays
        // visible.
        assertEquals(0.5f, skip.alpha)
        skip.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, view(R.id.loadingAnimationLayout).visibility)

        // Once host.awaitSkipEnabled returns, a click makes the other side see opponentLeft and
        // then a new opponentFound.
        host.awaitSkipEnabled()
        skip.performClick()
        other.await("opponentLeft")
        other.await("opponentFound")
        assertEquals(host.application.getString(R.string.searching_next_opponent), ShadowToast.getTextOfLatestToast())
        // Skipping here brings neither an ad dialog nor a banner.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(0, (view(R.id.bannerContainer) as ViewGroup).childCount)
    }

    @Test
    fun leavingForSettingsWithinFiveSecondsOfAMatchKeepsTheAppOnSettings() {
        meet()
        host.activity.get().findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.action_settings, 0)
        other.await("opponentLeft")

        // The skip guard's timer fires 5 s after the match, with the roulette screen gone.
        Thread.sleep(5500)
        shadowOf(Looper.getMainLooper()).idle()
        // The timer firing must not bring the roulette back: settings stays in R.id.content and
        // host.content() is null.
        assertTrue(host.activity.get().fragmentManager.findFragmentById(R.id.content) is SettingsFragment)
        assertNull(host.content())
    }

    @Test
    fun anonymousUsersGetAnAdOnTheFirstCallAndTheSearchResumesWhenItCloses() {
        meet()
        // The banner is the first child of bannerContainer and is waited for until it is visible.
        waitUntil { ((view(R.id.bannerContainer) as ViewGroup).getChildAt(0) as? RevMobBanner)?.visibility == View.VISIBLE }

        host.awaitSkipEnabled()
        view(R.id.skipOpponentButton).performClick()
        other.await("opponentLeft")
        // Leaving the first call shows a dialog ad. Clicking the first button in its window closes
        // it, and the search then goes on until a new opponent is found.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val ad = ShadowDialog.getLatestDialog()
        ad.window!!.decorView.findButton()!!.performClick()
        other.await("opponentFound")

        // The second call brings no ad: the next comes on the fourth.
        host.awaitSkipEnabled()
        view(R.id.skipOpponentButton).performClick()
        other.await("opponentLeft")
        // The latest dialog is still the first ad, so no second one was shown.
        assertSame(ad, ShadowDialog.getLatestDialog())
    }

    @Test
    fun likeSwitchesTheIconsAndTheLikedUsersHeaderShowsTheNewRating() {
        meet()

        // clickMenuItem returns true only when the item's click was handled.
        assertTrue(shadowOf(host.activity.get()).clickMenuItem(R.id.action_like))
        // The other side's ratingChanged event carries its new rating, which is 1 after one like.
        assertEquals(1, other.await("ratingChanged"))
        // The icons change on the main thread, so the white thumb-up is waited for, and thumb-down
        // must then be the dark blue one.
        waitUntil { iconOf(R.id.action_like) == R.drawable.thumb_up_white }
        assertEquals(R.drawable.thumb_down_dark_blue, iconOf(R.id.action_dislike))

        // The other account likes this user back by id; the header must reach Rating: 1, and the
        // stored user must hold it.
        val me = host.login.getJSONObject("user").getLong("id")
        post("roulette/like", "opponentId=$me", other.token)
        val header = host.activity.get().findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        waitUntil { header.findViewById<TextView>(R.id.userRatingView).text.toString() == "Rating: 1" }
        assertEquals(1, UserManager(host.application).getMe()!!.rating)
    }

    @Test
    fun anOfflineUserIsShownToVoteOnAndSkipHidesTheCard() {
        val offline = createUserOnServer()
        // The host is built after the offline user exists, with no second account in a call, and
        // the roulette shows that user's card.
        host = RouletteHost()

        waitUntil { view(R.id.opponentOfflineContainer).visibility == View.VISIBLE }
        assertEquals("Anonymous User", (view(R.id.opponentOfflineName) as TextView).text.toString())
        assertTrue(menuItem(R.id.action_like).isVisible)
        shadowOf(host.activity.get()).clickMenuItem(R.id.action_dislike)
        // The dislike is checked on the server, where the offline user's rating must reach -1.
        waitUntil { post("users/get", "", offline.getString("apiToken")).getJSONObject("result").getInt("rating") == -1 }

        view(R.id.skipOpponentButton).performClick()
        // Skip hides the card at once, without any wait.
        assertEquals(View.GONE, view(R.id.opponentOfflineContainer).visibility)
    }

    @Test
    fun theRatingStateShowsTheEarlierVoteOrNone() {
        host = RouletteHost()
        waitUntil { view(R.id.opponentOfflineContainer).visibility == View.VISIBLE }
        // A made-up opponent passed straight to the fragment. Each rated value maps to the
        // expected like and dislike icons, in that order.
        val opponent = User(1, "Ann", "Lee", 0, "", false)
        val icons = mapOf(
            "like" to listOf(R.drawable.thumb_up_white, R.drawable.thumb_down_dark_blue),
            "dislike" to listOf(R.drawable.thumb_up_dark_blue, R.drawable.thumb_down_white),
            "none" to listOf(R.drawable.thumb_up_dark_blue, R.drawable.thumb_down_dark_blue)
        )

        for ((rated, expected) in icons) {
            // onNeedToShowOffline is called directly, and the idle runs any main-thread work it
            // queued before the icons are read; the rated value is the failure message.
            host.fragment.onNeedToShowOffline(opponent, rated)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(rated, expected, listOf(iconOf(R.id.action_like), iconOf(R.id.action_dislike)))
        }
    }
}
