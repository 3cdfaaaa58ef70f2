/*
 * Stand-in for com.laimiux.rxnetwork (not served): RxNetwork.stream, the device's network state
 * as an Observable, fed by the system's connectivity broadcasts.
 */
package com.laimiux.rxnetwork

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import rx.Observable
import rx.subscriptions.Subscriptions

object RxNetwork {

    /**
     * Emits whether a network is connected now, then again on every connectivity change, until
     * unsubscribed.
     */
    fun stream(context: Context): Observable<Boolean> = Observable.create { subscriber ->
        val appContext = context.applicationContext
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        fun connected() = connectivityManager.activeNetworkInfo?.isConnected ?: false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                subscriber.onNext(connected())
            }
        }
        subscriber.onNext(connected())
        appContext.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        subscriber.add(Subscriptions.create { appContext.unregisterReceiver(receiver) })
    }
}
