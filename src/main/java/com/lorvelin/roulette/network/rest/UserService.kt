/*
 * Creates, fetches and updates the app user through the server's users endpoints. Accounts can be
 * created anonymously, from a Facebook token or from a Google sign-in, and each of these yields an
 * ApiResponse<UserLoginResult>. getMe and saveSearchSettings require an Authorization token. Every
 * wrapper returns an Observable that runs on the IO scheduler and delivers on the main thread.
 */
package com.lorvelin.roulette.network.rest

import com.lorvelin.roulette.domain.User
import com.lorvelin.roulette.domain.UserLoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

import rx.Observable

import timber.log.Timber

object UserService : RestService<UserService.Api>(UserService.Api::class.java) {

    interface Api {
        @FormUrlEncoded
        @POST("users/createAnonymous")
        fun createAnonymousUser(@Field("data") data: String?): Observable<ApiResponse<UserLoginResult>>

        @FormUrlEncoded
        @POST("users/createFromFacebook")
        fun createUserFromFacebook(@Field("fbAccessToken") facebookAccessToken: String): Observable<ApiResponse<UserLoginResult>>

        @FormUrlEncoded
        @POST("users/createFromGoogle")
        fun createUserFromGoogle(
            @Field("accessToken") idToken: String?,
            @Field("firstName") firstName: String?,
            @Field("lastName") lastName: String?,
            @Field("avatar") avatar: String?,
            @Field("id") id: String?,
            @Field("email") email: String?
        ): Observable<ApiResponse<UserLoginResult>>

        @FormUrlEncoded
        @POST("users/saveSearchSettings")
        fun saveSearchSettings(
            @Header("Authorization") token: String,
            @Field("minRating") minRating: Int
        ): Observable<EmptyApiResponse>

        @POST("users/get")
        fun getMe(@Header("Authorization") token: String): Observable<ApiResponse<User>>
    }

    const val INVALID_FB_TOKEN = 101
    const val INVALID_SETTINGS_DATA = 102

    /**
     * This sends an empty data field rather than omitting the field.
     */
    fun createAnonymousUser(): Observable<ApiResponse<UserLoginResult>> =
        service.createAnonymousUser("")
            .subscribeOnNewThread()
            .observeOnMainThread()

    fun createUserFromFacebook(facebookAccessToken: String): Observable<ApiResponse<UserLoginResult>> {
        Timber.d("Creating user from facebook")
        return service.createUserFromFacebook(facebookAccessToken)
            .subscribeOnNewThread()
            .observeOnMainThread()
    }

    fun createUserFromGoogle(account: GoogleSignInAccount): Observable<ApiResponse<UserLoginResult>> {
        Timber.d("Creating user from google")
        var firstName = ""
        var lastName = ""

        // A display name without a space is used as both first and last name
        account.displayName?.let {
            try {
                // Examples: "Ann Lee Smith" gives Ann and Lee, and anything after the second word
                // is dropped. "Madonna" has no index 1, so the lookup throws and the catch sends
                // the whole name in both fields.
                firstName = it.split(" ")[0]
                lastName = it.split(" ")[1]
            } catch (e: Exception) {
                firstName = it
                lastName = it
            }
        }

        // A null id token, id, email or photo is passed through as is; the photo is sent as its
        // URL string.
        return service.createUserFromGoogle(account.idToken, firstName, lastName, account.photoUrl?.toString(), account.id, account.email)
            .subscribeOnNewThread()
            .observeOnMainThread()
    }

    fun getMe(token: String): Observable<ApiResponse<User>> {
        Timber.d("Getting user")
        return service.getMe(token)
            .subscribeOnNewThread()
            .observeOnMainThread()
    }

    fun saveSearchSettings(token: String, minRating: Int): Observable<EmptyApiResponse> {
        // The rating threshold goes unchanged into the minRating form field after being logged.
        Timber.d("Saving search settings with minRating: %d", minRating)
        return service.saveSearchSettings(token, minRating)
            .subscribeOnNewThread()
            .observeOnMainThread()
    }
}
