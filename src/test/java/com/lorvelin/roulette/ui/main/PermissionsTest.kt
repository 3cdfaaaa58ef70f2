/*
 * Checks how the roulette screen asks for camera and microphone access, using RouletteHost built
 * without the permissions granted. In the first case the request goes out at once; granting it,
 * delivering the result and running a pause and resume brings up RouletteFragment. In the second
 * case a rationale is due, so PermissionsFragment is shown first and its button sends the request.
 * tearDown closes the host after every test, so each test must assign host.
 */
package com.lorvelin.roulette.ui.main

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Button
import com.lorvelin.roulette.R
import com.lorvelin.roulette.ui.ROULETTE_PERMISSIONS
import com.lorvelin.roulette.ui.main.permissions.PermissionsFragment
import com.lorvelin.roulette.ui.main.roulette.RouletteFragment
import com.lorvelin.roulette.ui.main.roulette.RouletteHost
import com.lorvelin.roulette.waitUntil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    private val both = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    private lateinit var host: RouletteHost

    @After
    fun tearDown() = host.close()

    @Test
    fun bothAreAskedForAndGrantingThemShowsTheRoulette() {
        host = RouletteHost(granted = false)

        val request = shadowOf(host.activity.get()).lastRequestedPermission
        // ROULETTE_PERMISSIONS is the request code the activity sends, and it must come back in
        // onRequestPermissionsResult.
        assertEquals(ROULETTE_PERMISSIONS, request.requestCode)
        assertArrayEquals(both, request.requestedPermissions)

        host.grantPermissions()
        // The result is delivered by hand with both codes granted, since Robolectric shows no
        // permission dialog.
        host.activity.get().onRequestPermissionsResult(ROULETTE_PERMISSIONS, both, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // After the result, a pause and resume runs as when a system dialog closes; the fragment
        // swap is then waited for.
        host.activity.pause().resume()
        waitUntil { host.content() is RouletteFragment }
    }

    @Test
    fun whenARationaleIsDueItsScreenAsksAgain() {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // This is set before the host is built, so the first permission check already finds a
        // rationale due.
        both.forEach { packageManager.setShouldShowRequestPermissionRationale(it, true) }
        host = RouletteHost(granted = false)

        assertTrue(host.content() is PermissionsFragment)
        // No request has gone out yet; the rationale screen waits for its button.
        assertEquals(null, shadowOf(host.activity.get()).lastRequestedPermission)
        host.content()!!.view!!.findViewById<Button>(R.id.grantPermissionsButton).performClick()
        assertArrayEquals(both, shadowOf(host.activity.get()).lastRequestedPermission.requestedPermissions)
    }
}
