/*
 * Stand-in for Anko (org.jetbrains.anko), which no registry here serves: only the members this app
 * calls, each doing what its name says with the plain Android API.
 */
package org.jetbrains.anko

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun android.app.Fragment.toast(message: CharSequence): Toast = activity.toast(message)

/**
 * Runs f on the main thread: at once when already there, otherwise posted.
 */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f()
    } else {
        Handler(Looper.getMainLooper()).post { f() }
    }
}

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener { l(it) }

fun ViewGroup.MarginLayoutParams.setMargin(value: Int) = setMargins(value, value, value, value)

val Context.connectivityManager: ConnectivityManager
    get() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
