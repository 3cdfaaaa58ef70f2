/*
 * Base activity that locks the screen orientation in onCreate to portrait or landscape, as chosen
 * by the portrait_mode boolean resource.
 */
package com.lorvelin.roulette.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestedOrientation = if (isPortrait)
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    else
      ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
  }
}
