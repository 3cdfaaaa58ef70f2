/*
 * Adds one Tracker extension per analytics event. Each builds a fresh event with a fixed category
 * and action, and no label or value, then passes it straight to send. The functions share only the
 * string constants and need no order of calls among themselves. The four categories are
 * authorization (the welcome screen plus the Facebook, Google and anonymous sign-ins), calls, ads
 * and general user actions.
 */
package com.lorvelin.roulette.domain

import com.google.android.gms.analytics.HitBuilders.EventBuilder
import com.google.android.gms.analytics.Tracker

/**
 * Each action string is sent exactly as written, so editing one counts later events apart from the
 * earlier ones.
 */
private const val WELCOME_SCREEN_LOADED = "Welcome screen loaded"
private const val ACTION_SHARE_APP = "User share app"
private const val ACTION_RATE_APP = "User rate app"
private const val ACTION_SETTINGS_SHOW = "User open settings menu"

private const val ACTION_FB_PRESSED = "Facebook login pressed"
private const val ACTION_FB_LOGIN = "User created account from facebook"
private const val ACTION_FB_CANCELLED = "Facebook login cancel"
private const val ACTION_FB_ERROR = "Facebook login error"

private const val ACTION_GOOGLE_PRESSED = "Action Google Sign In pressed"
private const val ACTION_GOOGLE_LOGIN = "User created account from google"
private const val ACTION_GOOGLE_FAILED = "Google Sign In failed"

private const val ACTION_ANONYMOUS_PRESSED = "Action Anonymous Sign In pressed"
private const val ACTION_ANONYMOUS_LOGIN = "User created anonymous account"
private const val ACTION_ANONYMOUS_FAILED = "Anonymous Sign In failed"
private const val ACTION_CALL_NEW = "New Call Actions"
private const val ACTION_AD_SHOW = "Show ad action"
private const val ACTION_SHOW_OFFLINE = "Show offline user action"

/**
 * Each send function pairs exactly one of these categories with one action.
 */
private const val AUTH_CATEGORY = "Authorization"
private const val CALL_CATEGORY = "Call Actions"
private const val AD_CATEGORY = "Ad Actions"
private const val USER_CATEGORY = "User Actions"

/**
 * Sent under the authorization category with the sign-in events, not under user actions.
 */
fun Tracker.sendWelcomeActivityLoadedEvent() {
    send(
            EventBuilder()
                    .setCategory(AUTH_CATEGORY)
                    .setAction(WELCOME_SCREEN_LOADED)
                    .build()
    )
}

/**
 * The Facebook events pair a press with a logged-in, cancelled or error action, all under
 * authorization.
 */
fun Tracker.sendWelcomeActivityFacebookLoginPressed() {
    send(
            EventBuilder()
                .setCategory(AUTH_CATEGORY)
                    .setAction(ACTION_FB_PRESSED)
                    .build()
    )
}


fun Tracker.sendUserLoggedInFromFacebook() {
    send(
            EventBuilder()
                    .setCategory(AUTH_CATEGORY)
                    .setAction(ACTION_FB_LOGIN)
                    .build()
    )
}

fun Tracker.sendUserCancelLoggedInFacebook() {
    send(
            EventBuilder()
                    .setCategory(AUTH_CATEGORY)
                    .setAction(ACTION_FB_CANCELLED)
                    .build()
    )
}

fun Tracker.sendUserLoggedInFromFacebookError() {
    send(
            EventBuilder()
                    .setCategory(AUTH_CATEGORY)
                    .setAction(ACTION_FB_ERROR)
                    .build()
    )
}


/**
 * Share, rate and settings events are grouped under USER_CATEGORY.
 */
fun Tracker.sendUserShareApp() {
    send(
            EventBuilder()
                    .setCategory(USER_CATEGORY)
                    .setAction(ACTION_SHARE_APP)
                    .build()
    )
}

fun Tracker.sendUserRateApp() {
    send(
            EventBuilder()
                    .setCategory(USER_CATEGORY)
                    .setAction(ACTION_RATE_APP)
                    .build()
    )
}



/**
 * Google has pressed, logged-in and failed actions, but no separate cancel event.
 */
fun Tracker.sendGoogleFailed() {
    send(
            EventBuilder()
                    .setCategory(AUTH_CATEGORY)
                    .setAction(ACTION_GOOGLE_FAILED)
                    .build()
    )
}

fun Tracker.sendGooglePressed() {
    send(
            EventBuilder()
                .setCategory(AUTH_CATEGORY)
                    .setAction(ACTION_GOOGLE_PRESSED)
                    .build()
    )
}

fun Tracker.sendUserLoggedInFromGoogle() {
    send(
            EventBuilder()
                    .setCategory(AUTH_CATEGORY)
                    .setAction(ACTION_GOOGLE_LOGIN)
                    .build()
    )
}

/**
 * Anonymous sign-in uses the same pressed, failed and logged-in actions as Google.
 */
fun Tracker.sendAnonymousPressed() {
    send(
            EventBuilder()
                    .setCategory(AUTH_CATEGORY)
                    .setAction(ACTION_ANONYMOUS_PRESSED)
                    .build()
    )
}

fun Tracker.sendAnonymousFailed() {
    send(
            EventBuilder()
                    .setCategory(AUTH_CATEGORY)
                    .setAction(ACTION_ANONYMOUS_FAILED)
                    .build()
    )
}

fun Tracker.sendUserLoggedInAnonymous() {
    send(
            EventBuilder()
                    .setCategory(AUTH_CATEGORY)
                    .setAction(ACTION_ANONYMOUS_LOGIN)
                    .build()
    )
}


/**
 * The call category holds new calls and also the offline-opponent event at the end.
 */
fun Tracker.sendConnectedToCall() {
    send(
            EventBuilder()
                    .setCategory(CALL_CATEGORY)
                    .setAction(ACTION_CALL_NEW)
                    .build()
    )
}

/**
 * This is the only event in the ad category.
 */
fun Tracker.sendAdShown() {
    send(
            EventBuilder()
                    .setCategory(AD_CATEGORY)
                    .setAction(ACTION_AD_SHOW)
                    .build()
    )
}

/**
 * Uses the user category together with share and rate, rather than a category of its own.
 */
fun Tracker.sendSettingsShown() {
    send(
            EventBuilder()
                    .setCategory(USER_CATEGORY)
                    .setAction(ACTION_SETTINGS_SHOW)
                    .build()
    )
}

/**
 * Reuses the call category, so it is counted with new calls rather than with user actions.
 */
fun Tracker.sendOfflineOpponentShown() {
    send(
            EventBuilder()
                    .setCategory(CALL_CATEGORY)
                    .setAction(ACTION_SHOW_OFFLINE)
                    .build()
    )
}
