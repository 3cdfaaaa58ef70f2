/*
 * Stores the signed-in user's profile in its own private preferences file, with one key per User
 * field. saveMe writes every field in a single edit, and getMe rebuilds a User from them. clearMe
 * marks the slot as empty by setting the id back to -1, the value getMe checks first.
 */
package com.lorvelin.roulette.domain

import android.content.Context

private const val USER_PREFERENCES = "userPreferences"
private const val KEY_USER_ID = "keyUserId"
private const val KEY_USER_FIRST_NAME = "keyUserFirstName"
private const val KEY_USER_LAST_NAME = "keyUserLastName"
private const val KEY_USER_RATING = "keyUserRating"
private const val KEY_USER_AVATAR = "keyUserAvatar"
private const val KEY_USER_ANONYMOUS = "keyUserAnonymous"

class UserManager(private val context: Context) {

    private val userPreferences = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE)

    fun saveMe(user: User) {
        // The inner apply() is the Editor's own method, not the scope function, so all six puts
        // are committed together asynchronously.
        userPreferences
                .edit()
                .apply {
                    putLong(KEY_USER_ID, user.id)
                    putString(KEY_USER_FIRST_NAME, user.firstName)
                    putString(KEY_USER_LAST_NAME, user.lastName)
                    putInt(KEY_USER_RATING, user.rating)
                    putString(KEY_USER_AVATAR, user.avatar)
                    putBoolean(KEY_USER_ANONYMOUS, user.isAnonymous)
                    apply()
                }
    }

    // A stored id of -1 means no user is saved
    fun getMe(): User? {
        // After saving id 42 this reads 42 and a User is built; after clearMe it reads -1 and null
        // is returned. A real id of -1 also reads as absent.
        val id = userPreferences.getLong(KEY_USER_ID, -1L)
        if (id == -1L) {
            return null
        }
        val firstName = userPreferences.getString(KEY_USER_FIRST_NAME, "")
        val lastName = userPreferences.getString(KEY_USER_LAST_NAME, "")
        val rating = userPreferences.getInt(KEY_USER_RATING, 0)
        val avatar = userPreferences.getString(KEY_USER_AVATAR, "")
        val isAnonymous = userPreferences.getBoolean(KEY_USER_ANONYMOUS, false)
        return User(
                id = id,
                firstName = firstName,
                lastName = lastName,
                rating = rating,
                avatar = avatar,
                isAnonymous = isAnonymous
        )
    }

    /**
     * Only the id and anonymous flag are reset; the name, rating and avatar stay stored until the
     * next saveMe.
     */
    fun clearMe() {
        userPreferences
                .edit()
                .apply {
                    putLong(KEY_USER_ID, -1L)
                    putBoolean(KEY_USER_ANONYMOUS, false)
                    apply()
                }
    }
}
