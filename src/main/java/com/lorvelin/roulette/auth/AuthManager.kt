/*
 * Keeps the API token in private shared preferences and runs logout. Whether the user is
 * authorized depends only on whether a token is stored. Logout clears the token, ends the Facebook
 * session, opens the welcome screen, clears the stored user and closes the caller.
 */
package com.lorvelin.roulette.auth

import android.content.Context
import android.content.SharedPreferences
import android.support.v7.app.AppCompatActivity
import com.facebook.login.LoginManager
import com.lorvelin.roulette.domain.UserManager
import com.lorvelin.roulette.ui.auth.WelcomeActivity

private const val API_TOKEN_PREFERENCES = "apiTokenPreferences"
private const val KEY_API_TOKEN = "keyApiToken"

private fun SharedPreferences.getStringOrNull(key: String): String? = getString(key, null)

class AuthManager(private val context: Context) : ApiTokenManager {

    private val tokenPreferences = context.getSharedPreferences(API_TOKEN_PREFERENCES, Context.MODE_PRIVATE)

    val isAuthorized: Boolean
        get() = token != null

    override val token: String?
        get() = tokenPreferences.getStringOrNull(KEY_API_TOKEN)

    override fun saveToken(token: String) =
        tokenPreferences
                .edit()
                .putString(KEY_API_TOKEN, token)
                .apply()

    // Putting null under the key removes it, so token reads null afterwards.
    override fun clearToken() =
        tokenPreferences
                .edit()
                .putString(KEY_API_TOKEN, null)
                .apply()

    // Clearing first means the welcome screen already sees no token; finish comes last so the
    // activity is still usable as the start context.
    override fun logoutFrom(activity: AppCompatActivity) {
        clearToken()
        LoginManager.getInstance().logOut()
        WelcomeActivity.startFrom(activity)
        UserManager(activity).clearMe()
        activity.finish()
    }
}
