/*
 * Hosts the main screen: a navigation drawer beside a content area that shows one fragment at a
 * time, chosen among roulette, permissions rationale, network problems and settings. On creation
 * it registers the user on the server from whichever login started it (a Facebook token extra, a
 * Google account held in the companion, or an anonymous flag), or otherwise refreshes the current
 * user with the stored session token. Every successful response stores the user, saves the API
 * token when one is returned, and redraws the drawer header. Camera and microphone permissions
 * gate the roulette fragment. The permission result only sets flags, which onPostResume acts on.
 * The Rx subscriptions for user requests and network watching sit in fields so that onStop can
 * unsubscribe them.
 */
package com.lorvelin.roulette.ui.main

import android.Manifest
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.Toolbar
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.AccessToken
import com.lorvelin.roulette.R
import com.lorvelin.roulette.auth.AuthManager
import com.lorvelin.roulette.domain.User
import com.lorvelin.roulette.domain.UserManager
import com.lorvelin.roulette.domain.sendAnonymousFailed
import com.lorvelin.roulette.domain.sendSettingsShown
import com.lorvelin.roulette.domain.sendUserLoggedInAnonymous
import com.lorvelin.roulette.domain.sendUserLoggedInFromFacebook
import com.lorvelin.roulette.domain.sendUserLoggedInFromGoogle
import com.lorvelin.roulette.domain.sendUserShareApp
import com.lorvelin.roulette.network.rest.RestService
import com.lorvelin.roulette.network.rest.UserService
import com.lorvelin.roulette.ui.BaseActivity
import com.lorvelin.roulette.ui.ROULETTE_PERMISSIONS
import com.lorvelin.roulette.ui.analyticsTracker
import com.lorvelin.roulette.ui.askPermissions
import com.lorvelin.roulette.ui.checkSelfPermissionsCompat
import com.lorvelin.roulette.ui.isPortrait
import com.lorvelin.roulette.ui.main.permissions.PermissionsFragment
import com.lorvelin.roulette.ui.main.roulette.NetworkProblemsFragment
import com.lorvelin.roulette.ui.main.roulette.RouletteFragment
import com.lorvelin.roulette.ui.main.settings.SettingsFragment
import com.lorvelin.roulette.ui.shouldShowPermissionsRationale
import com.lorvelin.roulette.ui.views.loadUrl
import com.lorvelin.roulette.utils.CommonUtils
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.laimiux.rxnetwork.RxNetwork
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.toast
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Receives rating changes and network loss from RouletteFragment through the two listener
 * interfaces it implements.
 */
class MainActivity : BaseActivity(), RouletteFragment.RatingListener, RouletteFragment.NetworkConnectivityListener {
    companion object {
        private const val EXTRA_ACCESS_TOKEN = "extraAccessToken"
        private const val EXTRA_ANONYMOUS = "extraAnonymous"
        /**
         * Held in the companion rather than in an intent extra, so it outlives any single activity
         * instance until a creation request clears it on success or error.
         */
        private var googleAccount: GoogleSignInAccount? = null

        /**
         * A plain start leads onCreate to use a pending googleAccount if one is set, and otherwise
         * to refresh the user with the stored token.
         */
        fun startFrom(context: Context) {
            val mainActivityIntent = Intent(context, MainActivity::class.java)
            context.startActivity(mainActivityIntent)
        }

        /**
         * The token travels as a Parcelable extra and is read back with getParcelable in
         * saveUserOnServerIfFromFacebookLogin.
         */
        fun startWith(context: Context, facebookAccessToken: AccessToken) {
            val mainActivityIntent = Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_ACCESS_TOKEN, facebookAccessToken)
            context.startActivity(mainActivityIntent)
        }

        /**
         * Stores the account before starting, so the new instance's onCreate finds it. A null
         * account amounts to a plain start.
         */
        fun startWithGoogle(context: Context, account: GoogleSignInAccount?) {
            googleAccount = account
            startFrom(context)
        }

        fun startWithAnonymous(context: Context) {
            val mainActivityIntent = Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_ANONYMOUS, true)
            context.startActivity(mainActivityIntent)
        }
    }

    private val authManager: AuthManager by lazy { AuthManager(this) }
    private val userManager: UserManager by lazy { UserManager(this) }
    /**
     * Each lookup result is cached on first read, so these views must first be touched after
     * setContentView in onCreate.
     */
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val navigationView by lazy { findViewById<NavigationView>(R.id.navigationView) }
    private val drawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawerLayout) }
    private val nonCapturingDrawerLayout by lazy { findViewById<DrawerLayout>(R.id.nonCapturingDrawerLayout) }
    private val rootContentLayout by lazy { findViewById<LinearLayout>(R.id.rootContentLayout) }
    /**
     * The two fragment fields are kept so that at most one is non-null after any set call, because
     * each setter removes and clears the other kind.
     */
    private var currentFragment: Fragment? = null
    private var currentSupportFragment: android.support.v4.app.Fragment? = null
    /**
     * This field stays null in landscape, so syncState in onPostCreate is then skipped.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * These flags are set in onRequestPermissionsResult and consumed in onPostResume, so the
     * fragment commit happens only once the activity has resumed.
     */
    private var shouldSetRouletteFragment: Boolean = false
    private var shouldSetPermissionsFragment: Boolean = false
    /**
     * This field is shared by the three creation paths. Only one of them starts per onCreate.
     */
    private var userCreationSubscription: Subscription? = null
    private var getUserSubscription: Subscription? = null
    private var networkAvailabilitySubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        initLayout()
        // && short-circuits, so at most one creation request starts, in the order Facebook,
        // Google, anonymous. If none applies, the stored user is refreshed instead. For example,
        // with a Facebook extra present and googleAccount also set, only the Facebook request runs
        // and googleAccount stays pending.
        if (!saveUserOnServerIfFromFacebookLogin()
            && !saveUserOnServerIfFromGoogleLogin()
            && !saveAnonymousUserOnServer()
        ) updateUserInfo()

        // The permission check runs independently of the user request started just above.
        if (checkPermissions()) {
            setRouletteFragment()
        } else {
            askPermissionsIfNecessary()
        }
    }

    private fun initLayout() {
        setSupportActionBar(toolbar)
        navigationView.setCheckedItem(R.id.action_roulette)
        // The listener returns true for every item, so the tapped item is shown as selected even
        // for invite and logout.
        navigationView.setNavigationItemSelectedListener { item ->
            if (isPortrait) drawerLayout.closeDrawers()
            when (item.itemId) {
                R.id.action_roulette -> {
                    setRouletteFragment()
                }
                R.id.action_settings -> {
                    setSettingsFragment()
                }
                R.id.action_invite -> {
                    shareApp()
                }
                R.id.action_logout -> {
                    authManager.logoutFrom(this)
                }
            }
            true
        }
        // The locally cached user fills the header at once, before any server response arrives.
        val me = userManager.getMe()
        if (me != null) {
            fillHeaderView(me)
        }
        if (isPortrait) {
            drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer)
            drawerLayout.addDrawerListener(drawerToggle!!)
        } else {
            // in landscape the drawer stays open beside the content
            nonCapturingDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN)
            //  no dimming over the content
            nonCapturingDrawerLayout.setScrimColor(Color.TRANSPARENT)
            // The navigation view's width is 0 until it is measured, so the margin is set after
            // layout through post. For example, a 300 px drawer gives the content a 300 px left
            // margin so it starts beside the drawer.
            rootContentLayout.post {
                val params = rootContentLayout.layoutParams as DrawerLayout.LayoutParams
                params.setMargins(navigationView.width, 0, 0, 0)
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after the instance state has been restored, so the toolbar icon matches whether the
        // drawer is open.
        drawerToggle?.syncState()
    }

    override fun onPostResume() {
        super.onPostResume()
        // Roulette wins if both flags are set. Both flags are then reset, so each permission
        // result is acted on once.
        when {
            shouldSetRouletteFragment -> setRouletteFragment()
            shouldSetPermissionsFragment -> setPermissionsRationaleFragment()
        }
        shouldSetPermissionsFragment = false
        shouldSetRouletteFragment = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any other request code are ignored.
        if (requestCode == ROULETTE_PERMISSIONS) {
            // An interrupted request gives an empty grantResults array, which counts as refused.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                shouldSetRouletteFragment = true
            } else {
                shouldSetPermissionsFragment = true
            }
        }
    }

    /**
     * Copies the cached user with the new rating, saves it, and redraws the header on the main
     * thread, whichever thread the callback arrives on. Without a cached user nothing happens.
     */
    override fun onRatingChanged(newRating: Int) {
        userManager.getMe()?.let {
            val user = it.copy(rating = newRating)
            userManager.saveMe(user)
            runOnUiThread { fillHeaderView(user) }
        }
    }

    /**
     * Shows the network problems screen, then watches connectivity. False emissions are ignored,
     * and the first true one switches back to roulette and ends the watch. onStart calls this
     * again after a stop while that screen is showing.
     */
    override fun onNetworkLost() {
        setNetworkProblemsFragment()
        networkAvailabilitySubscription = RxNetwork.stream(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ isConnectedToNetwork ->
                if (isConnectedToNetwork) {
                    setRouletteFragment()
                    networkAvailabilitySubscription?.unsubscribe()
                    networkAvailabilitySubscription = null
                }
            }, { throwable ->
                Timber.e(throwable, "Error observing network connection")
            })
    }

    /**
     * Camera and microphone are checked together, as one result.
     */
    private fun checkPermissions() =
        checkSelfPermissionsCompat(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /**
     * Shows the in-app rationale screen when the system says a rationale is due. Otherwise it
     * opens the system dialog, whose answer arrives in onRequestPermissionsResult.
     */
    private fun askPermissionsIfNecessary() {
        if (shouldShowPermissionsRationale(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            setPermissionsRationaleFragment()
        } else {
            askPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * Without a stored session token no request is made, and the header keeps the cached user from
     * initLayout.
     */
    private fun updateUserInfo() {
        authManager.token?.let { sessionToken ->
            getUserSubscription = UserService.getMe(sessionToken)
                .subscribe({ response ->
                    Timber.d("Get user response: %s", response)
                    if (response.isSuccess()) {
                        userManager.saveMe(response.result)
                        fillHeaderView(response.result)
                    } else {
                        handleGetUserWrongResponse(response.code)
                    }
                }, { throwable ->
                    Timber.e(throwable, "Error getting user")
                    toast(getString(R.string.unexpected_error_when_getting_user))
                })
        }
    }

    /**
     * Returns true as soon as the request is started, not on success. The extra is removed once
     * the request finishes either way, so it is acted on only once.
     */
    private fun saveUserOnServerIfFromFacebookLogin(): Boolean {
        (intent?.extras?.getParcelable<AccessToken>(EXTRA_ACCESS_TOKEN))?.let { accessToken ->
            userCreationSubscription = UserService.createUserFromFacebook(accessToken.token)
                .subscribe({ response ->
                    Timber.d("User creation response: %s", response)
                    if (response.isSuccess()) {
                        val result = response.result
                        authManager.saveToken(result.apiToken)
                        userManager.saveMe(result.user)
                        fillHeaderView(result.user)
                        analyticsTracker.sendUserLoggedInFromFacebook()
                    } else {
                        handleUserCreationWrongResponse(response.code)
                    }
                    intent.removeExtra(EXTRA_ACCESS_TOKEN)
                }, { throwable ->
                    Timber.e(throwable, "Error saving user from facebook login")
                    toast(getString(R.string.unexpected_error_when_getting_user))
                    intent.removeExtra(EXTRA_ACCESS_TOKEN)
                })
            return true
        }
        return false
    }

    private fun saveAnonymousUserOnServer(): Boolean {
        // getBoolean yields false when the extra is absent, and takeIf turns false into null, so
        // the request starts only for an explicit true.
        intent?.extras?.getBoolean(EXTRA_ANONYMOUS)?.takeIf { it }?.let {
            userCreationSubscription = UserService.createAnonymousUser()
                .subscribe({ response ->
                    Timber.d("User creation response: %s", response)
                    if (response.isSuccess()) {
                        val result = response.result
                        authManager.saveToken(result.apiToken)
                        userManager.saveMe(result.user)
                        fillHeaderView(result.user)
                        analyticsTracker.sendUserLoggedInAnonymous()
                    } else {
                        handleUserCreationWrongResponse(response.code)
                        analyticsTracker.sendAnonymousFailed()
                    }
                    intent.removeExtra(EXTRA_ANONYMOUS)
                }, { throwable ->
                    Timber.e(throwable, "Error saving user without login")
                    toast(getString(R.string.unexpected_error_when_getting_user))
                    analyticsTracker.sendAnonymousFailed()
                    intent.removeExtra(EXTRA_ANONYMOUS)
                })
            return true
        }
        return false
    }

    /**
     * Like the Facebook path, this returns true when the request starts. googleAccount is cleared
     * in both callbacks, so a later plain start does not register the same account again.
     */
    private fun saveUserOnServerIfFromGoogleLogin(): Boolean {
        googleAccount?.let { account ->
            userCreationSubscription = UserService.createUserFromGoogle(account)
                .subscribe({ response ->
                    Timber.d("User creation response: %s", response)
                    if (response.isSuccess()) {
                        val result = response.result
                        authManager.saveToken(result.apiToken)
                        userManager.saveMe(result.user)
                        fillHeaderView(result.user)
                        analyticsTracker.sendUserLoggedInFromGoogle()
                    } else {
                        handleUserCreationWrongResponse(response.code)
                    }
                    googleAccount = null
                }, { throwable ->
                    Timber.e(throwable, "Error saving user from google login")
                    toast(getString(R.string.unexpected_error_when_getting_user))
                    googleAccount = null
                })
            return true
        }
        return false
    }

    private fun shareApp() {
        CommonUtils.shareIntent(this)
        analyticsTracker.sendUserShareApp()
    }

    /**
     * An invalidated token logs the user out with a notice. INVALID_FB_TOKEN is deliberately
     * silent. Any other code shows the generic error.
     */
    private fun handleGetUserWrongResponse(code: Int) {
        when (code) {
            RestService.TOKEN_INVALIDATED -> {
                authManager.logoutFrom(this)
                toast(getString(R.string.you_are_logged_in_somewhere_else))
            }
            UserService.INVALID_FB_TOKEN -> {
                //  do nothing
            }
            else -> toast(getString(R.string.unexpected_error_when_getting_user))
        }
    }

    /**
     * Both branches show the same error message. Only INVALID_FB_TOKEN also logs the user out.
     */
    private fun handleUserCreationWrongResponse(code: Int) {
        when (code) {
            UserService.INVALID_FB_TOKEN -> {
                toast(getString(R.string.unexpected_error_when_getting_user))
                authManager.logoutFrom(this)
            }
            else -> toast(getString(R.string.unexpected_error_when_getting_user))
        }
    }

    private fun setRouletteFragment() = setSupportFragment(RouletteFragment())

    private fun setPermissionsRationaleFragment() = setSupportFragment(PermissionsFragment())

    private fun setNetworkProblemsFragment() = setSupportFragment(NetworkProblemsFragment())

    private fun setSettingsFragment() {
        setFragment(SettingsFragment())
        analyticsTracker.sendSettingsShown()
    }

    /**
     * The support and framework fragment managers both place fragments into R.id.content.
     * Replacing in one does not remove the other's fragment, so the previous framework fragment is
     * removed explicitly. Both commits run asynchronously.
     */
    private fun setSupportFragment(fragment: android.support.v4.app.Fragment) {
        currentSupportFragment = fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.content, currentSupportFragment)
            .commit()
        currentFragment?.let {
            fragmentManager.beginTransaction()
                .remove(it)
                .commit()
            currentFragment = null
        }
    }

    /**
     * Settings is the only framework fragment. It mirrors setSupportFragment by removing any
     * support fragment that is showing.
     */
    private fun setFragment(fragment: Fragment) {
        currentFragment = fragment
        fragmentManager.beginTransaction()
            .replace(R.id.content, currentFragment)
            .commit()
        currentSupportFragment?.run {
            supportFragmentManager.beginTransaction()
                .remove(this)
                .commit()
            currentSupportFragment = null
        }
    }

    /**
     * Uses the first header view. For a named user with first name Ann, last name Lee and rating
     * 5, the header shows "Ann Lee" and the rating label followed by " 5". Anonymous users get the
     * anonymous-mode label instead of a name.
     */
    private fun fillHeaderView(user: User) {
        val headerView = navigationView.getHeaderView(0)
        headerView.findViewById<CircleImageView>(R.id.userAvatarView).loadUrl(user.avatar)
        if (!user.isAnonymous) {
            headerView.findViewById<TextView>(R.id.userNameView).text = user.firstName + " " + user.lastName
        } else {
            headerView.findViewById<TextView>(R.id.userNameView).text = getString(R.string.anonymous_mode)
        }
        headerView.findViewById<TextView>(R.id.userRatingView).text = getString(R.string.rating) + " " + user.rating
    }

    /**
     * The network watch dropped on stop starts again while the network problems screen shows.
     */
    override fun onStart() {
        super.onStart()
        if (currentSupportFragment is NetworkProblemsFragment) onNetworkLost()
    }

    /**
     * Pending requests are dropped on stop, and their callbacks will not touch the views. They are
     * started only from onCreate and onNetworkLost, so onStart reissues only the network watch.
     */
    override fun onStop() {
        super.onStop()
        // The fields are not nulled here, so a later onStop unsubscribes the same objects again,
        // which RxJava treats as a no-op.
        userCreationSubscription?.unsubscribe()
        getUserSubscription?.unsubscribe()
        networkAvailabilitySubscription?.unsubscribe()
    }
}
