/*
 * Covers starts that find a token saved by an earlier session. The user is refreshed from the
 * server, a token superseded by a later sign-in logs the user out, and the drawer's logout clears
 * every stored part of the session. signIn goes through the welcome screen and a first
 * MainActivity with one fixed Google account, as a first start would. It then destroys that
 * activity, so each test builds a fresh MainActivity that must find the saved token.
 */
package com.lorvelin.roulette.ui.main

import android.support.design.widget.NavigationView
import android.widget.TextView
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.lorvelin.roulette.R
import com.lorvelin.roulette.auth.AuthManager
import com.lorvelin.roulette.domain.User
import com.lorvelin.roulette.domain.UserManager
import com.lorvelin.roulette.ui.auth.WelcomeActivity
import com.lorvelin.roulette.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReturningUserTest {

    private val application = RuntimeEnvironment.getApplication()
    private val authManager = AuthManager(application)
    private val userManager = UserManager(application)

    /** Signs in with one Google account through the app, as a first start does; returns the token. */
    private fun signIn(): String {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // Every call uses the same account id, so a second call signs that account in again and
        // gets a new token.
        MainActivity.startWithGoogle(welcome, GoogleSignInAccount.zaa(
            """{"id":"g-returning","displayName":"Ann Lee","expirationTime":"${Long.MAX_VALUE}","obfuscatedIdentifier":"g","grantedScopes":[]}"""
        ))
        // The first MainActivity is built from the intent that startWithGoogle asked for, which
        // carries the account.
        val first = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup()
        // The token is only saved once the server's answer arrives, so the first screen is kept
        // until then.
        waitUntil { authManager.token != null }
        // Taking the first screen through pause, stop and destroy leaves only the stored token and
        // user behind.
        first.pause().stop().destroy()
        return authManager.token!!
    }

    private fun header(activity: MainActivity, id: Int) =
        activity.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(id).text.toString()

    @Test
    fun savedTokenRefreshesTheUserFromTheServer() {
        signIn()
        // The stored user keeps its id but gets a stale name, rating 99 and no photo, so only a
        // refresh from the server can bring back rating 0.
        userManager.saveMe(User(userManager.getMe()!!.id, "Stale", null, 99, "", false))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { userManager.getMe()!!.rating == 0 }

        // The header shows the server's display name, not the stale first name.
        assertEquals("Ann Lee", header(main, R.id.userNameView))
        assertEquals("Rating: 0", header(main, R.id.userRatingView))
    }

    @Test
    fun invalidatedTokenLogsOutAsLoggedInSomewhereElse() {
        // old is the first session's token. The second signIn stores a newer one, and old is then
        // saved back over it.
        val old = signIn()
        signIn()
        authManager.saveToken(old)  // the account has signed in again since

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The server refuses old, and the wait ends when the activity finishes in response.
        waitUntil { main.isFinishing }

        assertEquals(application.getString(R.string.you_are_logged_in_somewhere_else), ShadowToast.getTextOfLatestToast())
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(authManager.token)
    }

    @Test
    fun logoutFromTheDrawerClearsTheSession() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // performIdentifierAction runs the logout entry at once, so the checks that follow need no
        // wait.
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.action_logout, 0)

        assertNull(authManager.token)
        assertNull(userManager.getMe())
        // The Facebook SDK's current token is also null after logout, although this session signed
        // in with Google.
        assertNull(AccessToken.getCurrentAccessToken())
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
