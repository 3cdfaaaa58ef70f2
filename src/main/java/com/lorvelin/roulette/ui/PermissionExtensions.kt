/*
 * Permission helpers for a FragmentActivity: check several permissions, decide on a rationale, and
 * request only the missing ones under ROULETTE_PERMISSIONS.
 */
package com.lorvelin.roulette.ui

import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat

const val ROULETTE_PERMISSIONS = 228

/**
 * Folds with a non-short-circuit and, so it is true only if every permission is granted, and true
 * for no arguments.
 */
fun FragmentActivity.checkSelfPermissionsCompat(vararg permissions: String): Boolean {
  return permissions.fold(true) { acc, permission -> acc and checkSelfPermissionCompat(permission) }
}

fun FragmentActivity.checkSelfPermissionCompat(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * True only when every permission needs a rationale; also true for an empty list.
 */
fun FragmentActivity.shouldShowPermissionsRationale(vararg permissions: String): Boolean {
  return permissions.fold(true) {
    acc, permission -> acc and ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
  }
}

fun FragmentActivity.askPermissions(vararg permissions: String) {
  val permissionsToRequest = permissions.filterNot { checkSelfPermissionCompat(it) }
      .toTypedArray()
  ActivityCompat.requestPermissions(this, permissionsToRequest, ROULETTE_PERMISSIONS)
}
