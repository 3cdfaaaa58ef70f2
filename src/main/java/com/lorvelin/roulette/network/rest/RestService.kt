/*
 * Base for singleton API clients. Each subclass passes in its Retrofit interface, and a proxy for
 * it is built once against the server's api/v1/ path. The proxy uses an RxJava call adapter, so
 * endpoints return Observables, and a Gson converter for the replies.
 */
package com.lorvelin.roulette.network.rest

import com.lorvelin.roulette.BuildConfig
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

abstract class RestService<T>(private val interfaceType: Class<T>) {

    /**
     * This is built during superclass construction, so it is ready before any subclass initializer
     * runs and is shared by all of that subclass's calls.
     */
    protected val service: T = Retrofit.Builder()
        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(BuildConfig.SERVER_URL + "api/v1/")
        .build()
        .create<T>(interfaceType)

    companion object {
        const val TOKEN_INVALIDATED = 50
    }
}
