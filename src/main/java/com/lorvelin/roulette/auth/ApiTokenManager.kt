/*
 * Contract for reading, saving and clearing the API token, and for logging out.
 */
package com.lorvelin.roulette.auth

import android.support.v7.app.AppCompatActivity

interface ApiTokenManager {
    val token: String?
    fun saveToken(token: String)
    fun clearToken()
    fun logoutFrom(activity: AppCompatActivity)
}
