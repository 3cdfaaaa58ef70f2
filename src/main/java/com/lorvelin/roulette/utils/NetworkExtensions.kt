/*
 * Adds networkAvailable to Context and to both Fragment types, and the fragment versions read it
 * from their context.
 */
package com.lorvelin.roulette.utils

import android.content.Context
import android.support.v4.app.Fragment
import org.jetbrains.anko.connectivityManager

/**
 * False when there is no active network or when that network is not connected.
 */
val Context.networkAvailable: Boolean
    get() = connectivityManager.activeNetworkInfo?.isConnected ?: false


val android.app.Fragment.networkAvailable: Boolean
    get() = context.networkAvailable


val Fragment.networkAvailable: Boolean
    get() = context.networkAvailable
