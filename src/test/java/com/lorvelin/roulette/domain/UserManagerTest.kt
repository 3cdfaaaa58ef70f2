/*
 * Checks, under Robolectric with the real application context, how UserManager stores the
 * signed-in user and hands it back.
 */
package com.lorvelin.roulette.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserManagerTest {

    private val userManager = UserManager(RuntimeEnvironment.getApplication())

    @Test
    fun nullLastNameComesBackEmptyAndClearMeForgetsTheUser() {
        userManager.saveMe(User(7, "Ann", "Lee", 3, "a.png", false))
        // The second save overwrites the first, so the user read back is the one with a null last
        // name, which comes back as "".
        userManager.saveMe(User(7, "Ann", null, 3, "a.png", false))

        assertEquals(User(7, "Ann", "", 3, "a.png", false), userManager.getMe())
        userManager.clearMe()
        assertNull(userManager.getMe())
    }
}
