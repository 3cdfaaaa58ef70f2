/*
 * Pairs the API token returned at login with the signed-in user.
 */
package com.lorvelin.roulette.domain

data class UserLoginResult(
    val apiToken:String,
    val user: User
)
