/*
 * Entry screen that sends an already authorized user straight to MainActivity. Otherwise it shows
 * a three-page intro pager and three sign-in choices. The pager pages and the bottom radio dots
 * drive each other: selecting a page checks the dot at the same child index, and checking a dot
 * sets the page. Facebook, Google and anonymous login each start MainActivity with their
 * credential, or with none, and then finish this activity; failures and cancels are only reported
 * to analytics. The Google result returns through onActivityResult under RC_SIGN_IN, and every
 * other request code goes to the Facebook callback manager.
 */
package com.lorvelin.roulette.ui.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.lorvelin.roulette.BuildConfig
import com.lorvelin.roulette.R
import com.lorvelin.roulette.auth.AuthManager
import com.lorvelin.roulette.domain.sendAnonymousPressed
import com.lorvelin.roulette.domain.sendGoogleFailed
import com.lorvelin.roulette.domain.sendGooglePressed
import com.lorvelin.roulette.domain.sendUserCancelLoggedInFacebook
import com.lorvelin.roulette.domain.sendUserLoggedInFromFacebookError
import com.lorvelin.roulette.domain.sendWelcomeActivityFacebookLoginPressed
import com.lorvelin.roulette.domain.sendWelcomeActivityLoadedEvent
import com.lorvelin.roulette.ui.BaseActivity
import com.lorvelin.roulette.ui.analyticsTracker
import com.lorvelin.roulette.ui.main.MainActivity
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.GoogleApiClient

import java.util.ArrayList

import layout.FirstHelloFragment
import layout.HelloPagerAdapter
import layout.SecondHelloFragment
import layout.ThirdHelloFragment

import net.hockeyapp.android.CrashManager

import timber.log.Timber

class WelcomeActivity :
    BaseActivity(),
    FirstHelloFragment.OnFragmentInteractionListener,
    SecondHelloFragment.OnFragmentInteractionListener,
    ThirdHelloFragment.OnFragmentInteractionListener {

  /**
   * Facebook stuff
   */

  private val facebookCallbackManager = CallbackManager.Factory.create()

  /**
   * Google stuff
   */
  private var googleApiClient: GoogleApiClient? = null

  /**
   * Views are looked up on first access, so none may be read before setContentView; on the
   * authorized path they are never read.
   */
  private val helloViewPager by lazy { findViewById<ViewPager>(R.id.helloViewPager) }
  private val bottomDotsGroup by lazy { findViewById<RadioGroup>(R.id.bottomDotsGroup) }
  private val radioBtnOne by lazy { findViewById<RadioButton>(R.id.radioBtnOne) }
  private val radioBtnTwo by lazy { findViewById<RadioButton>(R.id.radioBtnTwo) }
  private val radioBtnThree by lazy { findViewById<RadioButton>(R.id.radioBtnThree) }
  private val facebookLoginButton by lazy { findViewById<LoginButton>(R.id.facebookLoginButton) }
  private val googleSignInButton by lazy { findViewById<SignInButton>(R.id.googleSignInButton) }
  private val anonymousLoginButton by lazy { findViewById<Button>(R.id.anonymousLoginButton) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Initialized before setContentView, which inflates the Facebook LoginButton.
    FacebookSdk.sdkInitialize(applicationContext)

    val authManager = AuthManager(this)

    // An authorized user skips the whole screen: no content is set and no listener or Google
    // client is created.
    if (authManager.isAuthorized) {
      MainActivity.startFrom(this)
      finish()
    } else {
      setContentView(R.layout.activity_auth_welcome)
      prepareHelloViewPager()
      prepareRadioGroup()
      analyticsTracker.sendWelcomeActivityLoadedEvent()
      setupFacebookLoginButton()
      initGoogleSignIn()
      initAnonymousButton()
    }
  }

  private fun initGoogleSignIn() {

    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .build()
    // enableAutoManage ties connect and disconnect to this activity's lifecycle; the lambda runs
    // on an unresolved connection failure and only reports it.
    googleApiClient = GoogleApiClient.Builder(this)
        .enableAutoManage(this) {
          analyticsTracker.sendGoogleFailed()
        }
        .addApi(Auth.GOOGLE_SIGN_IN_API, gso).build()

    googleSignInButton.setOnClickListener {
      val signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient)
      startActivityForResult(signInIntent, RC_SIGN_IN)
      analyticsTracker.sendGooglePressed()
    }
  }

  private fun initAnonymousButton() {
    // Starts MainActivity with no account; the analytics event still runs after finish(), which
    // only schedules the close.
    anonymousLoginButton.setOnClickListener {
      MainActivity.startWithAnonymous(this)
      finish()
      analyticsTracker.sendAnonymousPressed()
    }
  }

  private fun handleSignInGoogleResult(result: GoogleSignInResult) {
    // On failure the user stays on this screen and can try again; only the event is sent.
    if (result.isSuccess) {
      val account = result.signInAccount
      MainActivity.startWithGoogle(this, account)
      finish()
    } else {
      analyticsTracker.sendGoogleFailed()
    }
  }

  override fun onResume() {
    super.onResume()
    // Crash reporting is only registered outside the production flavor
    if (BuildConfig.FLAVOR != "prod") {
      CrashManager.register(this)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Any other request code goes to the Facebook CallbackManager, which delivers it to the
    // callback registered in setupFacebookLoginButton.
    if (requestCode == RC_SIGN_IN) {
      val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
      if (result != null)
        handleSignInGoogleResult(result)
    } else {
      facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
    }
  }

  private fun setupFacebookLoginButton() {
    facebookLoginButton.setOnClickListener {
      analyticsTracker.sendWelcomeActivityFacebookLoginPressed()
    }
    facebookLoginButton.setReadPermissions("user_friends", "public_profile")
    facebookLoginButton.registerCallback(facebookCallbackManager,
        object : FacebookCallback<LoginResult> {
          // On success the token goes to MainActivity and this screen closes; cancel and error
          // keep the user here.
          override fun onSuccess(result: LoginResult) {
            val accessToken = result.accessToken
            MainActivity.startWith(this@WelcomeActivity, accessToken)
            finish()
          }

          override fun onCancel() {
            Timber.d("On facebook login cancel")
            analyticsTracker.sendUserCancelLoggedInFacebook()
          }

          override fun onError(error: FacebookException?) {
            Timber.e(error, "Facebook login button error")
            analyticsTracker.sendUserLoggedInFromFacebookError()
          }

        })
  }

  private fun prepareHelloViewPager() {
    val helloFragmentsList = ArrayList<Fragment>()
    helloFragmentsList.add(FirstHelloFragment())
    helloFragmentsList.add(SecondHelloFragment())
    helloFragmentsList.add(ThirdHelloFragment())

    val pagerAdapterWelcome = HelloPagerAdapter(supportFragmentManager, helloFragmentsList)
    helloViewPager.adapter = pagerAdapterWelcome
    // The limit equals the page count, so all three pages stay alive off screen.
    helloViewPager.offscreenPageLimit = helloFragmentsList.size
    helloViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

      }

      override fun onPageSelected(position: Int) {
        // Assumes child i of bottomDotsGroup is the dot for page i. Checking it fires the radio
        // listener, which sets the page already shown, so nothing more happens.
        bottomDotsGroup.check(bottomDotsGroup.getChildAt(position).id)
      }

      override fun onPageScrollStateChanged(state: Int) {

      }
    })
  }

  private fun prepareRadioGroup() {
    // Maps each dot id to a fixed page index from 0 to 2; an unknown id changes nothing.
    bottomDotsGroup.setOnCheckedChangeListener { radioGroup, checkedId ->
      if (checkedId == radioBtnOne.id) {
        helloViewPager.currentItem = 0
      } else if (checkedId == radioBtnTwo.id) {
        helloViewPager.currentItem = 1
      } else if (checkedId == radioBtnThree.id) {
        helloViewPager.currentItem = 2
      }
    }
  }

  /**
   * Required by the hello fragments' listener interfaces; interactions are ignored.
   */
  override fun onFragmentInteraction(uri: Uri) {
  }

  companion object {
    /**
     * Request code for the Google sign-in intent, matched in onActivityResult.
     */
    const val RC_SIGN_IN = 228

    /**
     * Plain explicit intent with no extras, so onCreate decides from AuthManager alone whether to
     * show the screen.
     */
    fun startFrom(context: Context) {
      val welcomeActivityIntent = Intent(context, WelcomeActivity::class.java)
      context.startActivity(welcomeActivityIntent)
    }
  }
}
