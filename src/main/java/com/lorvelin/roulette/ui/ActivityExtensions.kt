/*
 * Adds two read-only properties to AppCompatActivity: the analytics Tracker kept by
 * RouletteApplication, and a portrait flag read from a boolean resource.
 */
package com.lorvelin.roulette.ui

import android.support.v7.app.AppCompatActivity

import com.lorvelin.roulette.R
import com.lorvelin.roulette.RouletteApplication
import com.google.android.gms.analytics.Tracker

val AppCompatActivity.analyticsTracker: Tracker
  get() = (application as RouletteApplication).tracker


val AppCompatActivity.isPortrait: Boolean
  get() = resources.getBoolean(R.bool.portrait_mode)
