/*
 * Stand-in for the RevMob ad SDK (see RevMob.kt): the callbacks this app overrides.
 */
package com.revmob

open class RevMobAdsListener {
    open fun onRevMobSessionStarted() {}

    open fun onRevMobAdDismissed() {}
}
