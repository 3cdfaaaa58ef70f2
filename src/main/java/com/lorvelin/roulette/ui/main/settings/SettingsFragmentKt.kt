/*
 * Holds the constants the settings screen shares: the package name used in store links and the
 * keys that look up its preferences.
 */
@file:JvmName("SettingsFragmentKt")

package com.lorvelin.roulette.ui.main.settings

internal const val APP_PNAME = "air.com.lorvelin.demo.videochat"

internal const val PREF_KEY_MIN_RATING = "settings_key_min_rating"
internal const val PREF_KEY_PRIVACY_POLICY = "settings_key_privacy_policy"
internal const val PREF_KEY_RATE_APP = "settings_key_rate_app"
internal const val PREF_KEY_SEND_FEEDBACK = "settings_key_send_feedback"
