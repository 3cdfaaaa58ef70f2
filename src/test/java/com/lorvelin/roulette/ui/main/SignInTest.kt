/*
 * Walks each sign-in route from the welcome screen to MainActivity against the stub server:
 * anonymous, Facebook and Google sign-in, a recreated screen, and a Facebook token the server
 * refuses. Every test opens WelcomeActivity and starts MainActivity from it, either by a button or
 * by a static start method. It then replays the recorded start intent through openMainAsStarted
 * and reads the drawer header or the stored user.
 */
package com.lorvelin.roulette.ui.main

import android.app.Activity
import android.os.Looper
import android.support.design.widget.NavigationView
import android.widget.Button
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.lorvelin.roulette.R
import com.lorvelin.roulette.auth.AuthManager
import com.lorvelin.roulette.domain.UserManager
import com.lorvelin.roulette.ui.auth.WelcomeActivity
import com.lorvelin.roulette.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val application = RuntimeEnvironment.getApplication()

    /** Opens MainActivity with the intent that the last start asked for, and waits for sign-in. */
    private fun openMainAsStarted(from: Activity): ActivityController<MainActivity> {
        val intent = shadowOf(from).nextStartedActivity
        // Fails early if the welcome screen started anything other than MainActivity.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Waits for either outcome: a saved token on success, or the activity finishing when
        // sign-in fails. That way the refused-token test returns too.
        waitUntil { AuthManager(application).token != null || main.get().isFinishing }
        return main
    }

    /** Sign-in results reach the app in the welcome screen, which has started the Facebook SDK. */
    private fun openWelcome() = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    private fun header(activity: Activity, id: Int) =
        activity.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(id).text.toString()

    /**
     * A Facebook token that never expires; the tests vary only its token string.
     */
    private fun facebookToken(token: String) = AccessToken(
        token, "000000000000000", "42", null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, Date(Long.MAX_VALUE), null, null
    )

    @Test
    fun anonymousButtonCreatesAnAnonymousUser() {
        val welcome = openWelcome()
        welcome.findViewById<Button>(R.id.anonymousLoginButton).performClick()

        val main = openMainAsStarted(welcome).get()

        // The stored user is flagged anonymous, marking the account the button created.
        assertTrue(UserManager(application).getMe()!!.isAnonymous)
        assertEquals("Anonymous", header(main, R.id.userNameView))
        assertEquals("Rating: 0", header(main, R.id.userRatingView))
    }

    @Test
    fun aRecreatedScreenKeepsTheAnonymousUserItCreated() {
        val welcome = openWelcome()
        welcome.findViewById<Button>(R.id.anonymousLoginButton).performClick()
        val main = openMainAsStarted(welcome)
        val token = AuthManager(application).token

        // recreate destroys the activity and rebuilds it from its saved state. The sleep and the
        // idle give any request the new screen makes time to finish before the token is compared.
        main.recreate()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        // An unchanged token shows that no new anonymous user replaced the first.
        assertEquals(token, AuthManager(application).token)
    }

    @Test
    fun facebookLoginCreatesTheUserFromItsToken() {
        val welcome = openWelcome()
        MainActivity.startWith(welcome, facebookToken("facebook-token-1"))

        val main = openMainAsStarted(welcome).get()

        // The header's name comes from the user the server created for this token.
        assertEquals("Facebook User", header(main, R.id.userNameView))
        assertEquals("Rating: 0", header(main, R.id.userRatingView))
    }

    @Test
    fun googleSignInSplitsTheDisplayName() {
        // zaa is the SDK's public reader of an account's JSON, the one factory that takes names
        val account = GoogleSignInAccount.zaa(
            """{"id":"g-1","displayName":"Ann Lee","photoUrl":"","expirationTime":"${Long.MAX_VALUE}","obfuscatedIdentifier":"g-1","grantedScopes":[]}"""
        )
        val welcome = openWelcome()
        // The account carries only a display name; the app splits it, and the last name is read
        // back from the stored user.
        MainActivity.startWithGoogle(welcome, account)

        val main = openMainAsStarted(welcome).get()

        assertEquals("Ann Lee", header(main, R.id.userNameView))
        assertEquals("Lee", UserManager(application).getMe()!!.lastName)
    }

    @Test
    fun refusedFacebookTokenShowsTheErrorAndLogsOut() {
        val welcome = openWelcome()
        // A token of a single space, which the server refuses.
        MainActivity.startWith(welcome, facebookToken(" "))

        val main = openMainAsStarted(welcome).get()

        // The refusal surfaces as this toast; the app then starts the welcome screen and finishes.
        assertEquals(application.getString(R.string.unexpected_error_when_getting_user), ShadowToast.getTextOfLatestToast())
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
