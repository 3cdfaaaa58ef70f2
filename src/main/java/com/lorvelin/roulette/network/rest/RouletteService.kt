/*
 * Sends like, dislike and report actions about an opponent to the server. Each public method logs
 * the call and forwards the Authorization token and opponent id to the matching form-encoded POST.
 * It returns an Observable that runs the request on the IO scheduler and emits the
 * EmptyApiResponse on the main thread. Nothing is sent until the caller subscribes.
 */
package com.lorvelin.roulette.network.rest

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

import rx.Observable

import timber.log.Timber

object RouletteService : RestService<RouletteService.Api>(RouletteService.Api::class.java) {

    /**
     * Retrofit generates this interface; the userId argument travels as the opponentId form field.
     */
    interface Api {

        @FormUrlEncoded
        @POST("roulette/like")
        fun like(
            @Header("Authorization") token: String,
            @Field("opponentId") userId: Long
        ): Observable<EmptyApiResponse>

        @FormUrlEncoded
        @POST("roulette/dislike")
        fun dislike(
            @Header("Authorization") token: String,
            @Field("opponentId") userId: Long
        ): Observable<EmptyApiResponse>

        @FormUrlEncoded
        @POST("roulette/report")
        fun report(
            @Header("Authorization") token: String,
            @Field("reason") reason: String,
            @Field("opponentId") userId: Long
        ): Observable<EmptyApiResponse>
    }

    const val RATING_LIKED = "like"
    const val RATING_DISLIKED = "dislike"

    fun like(token: String, userId: Long): Observable<EmptyApiResponse> {
        Timber.d("Liking user with userId: %d", userId)
        return service.like(token, userId)
            .subscribeOnNewThread()
            .observeOnMainThread()
    }

    fun dislike(token: String, userId: Long): Observable<EmptyApiResponse> {
        Timber.d("Disliking user with userId: %d", userId)
        return service.dislike(token, userId)
            .subscribeOnNewThread()
            .observeOnMainThread()
    }

    fun report(token: String, reason: String, userId: Long): Observable<EmptyApiResponse> {
        // The report reason is written to the debug log along with the opponent id.
        Timber.d("Reporting user with id: %d with reason: %s",
            userId, reason)
        return service.report(token, reason, userId)
            .subscribeOnNewThread()
            .observeOnMainThread()
    }


}
