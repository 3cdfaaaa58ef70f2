/*
 * Helper extensions for platform and support fragments. They set the activity title, run code on
 * the UI thread, and fetch the analytics tracker, drawables and toasts; debugToast shows only in
 * the debug or _test flavors.
 */
package com.lorvelin.roulette.ui

import android.app.Fragment
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.view.View

import com.lorvelin.roulette.BuildConfig
import com.lorvelin.roulette.RouletteApplication
import com.google.android.gms.analytics.Tracker

import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

fun Fragment.setTitle(@StringRes titleRes: Int) {
  activity.title = getString(titleRes)
}

/**
 * Same as the platform Fragment version above, for the support Fragment.
 */
fun android.support.v4.app.Fragment.setTitle(@StringRes titleRes: Int) {
  activity.title = getString(titleRes)
}

fun android.support.v4.app.Fragment.onUiThread(f: android.content.Context.() -> Unit) {
  context.runOnUiThread(f)
}

/**
 * The support Fragment has no requireView(): the view, or an exception while there is none.
 */
fun android.support.v4.app.Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this has no view")

/**
 * Reads activity.application, so the fragment must be attached, and the application must be a
 * RouletteApplication for the cast to succeed.
 */
val android.support.v4.app.Fragment.tracker: Tracker
  get() = (activity.application as RouletteApplication).tracker


fun android.support.v4.app.Fragment.getDrawable(@DrawableRes drawableRes: Int) =
    ContextCompat.getDrawable(context, drawableRes)

fun android.support.v4.app.Fragment.toast(text: String) {
  context.toast(text)
}

fun android.support.v4.app.Fragment.debugToast(text: String) {
  if (shouldShowToast) {
    toast(text)
  }
}

/**
 * Compares the build flavor name, so every other flavor suppresses debugToast.
 */
private val shouldShowToast: Boolean
  get() = BuildConfig.FLAVOR == "debug" || BuildConfig.FLAVOR == "_test"
