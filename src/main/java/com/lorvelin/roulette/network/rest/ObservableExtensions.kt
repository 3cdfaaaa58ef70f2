/*
 * Shorthands that run an Observable's subscription on RxJava's IO scheduler and deliver its
 * emissions on the Android main thread.
 */
package com.lorvelin.roulette.network.rest

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Despite the name, this uses the shared IO pool and does not create a new thread per call.
 */
fun <T> Observable<T>.subscribeOnNewThread() = subscribeOn(Schedulers.io())
fun <T> Observable<T>.observeOnMainThread() = observeOn(AndroidSchedulers.mainThread())
