/*
 * Builds the settings screen from an XML preference resource and wires four of its entries by key.
 * Editing the minimum rating parses the entry and, when a token exists, saves it to the server,
 * putting the last accepted value back if the save fails. The privacy policy, rate app and
 * feedback entries open a web page, the store page and a complaint dialog. Pending saves are
 * collected in one composite subscription and cancelled together when the view is destroyed.
 */
package com.lorvelin.roulette.ui.main.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvelin.roulette.R
import com.lorvelin.roulette.auth.AuthManager
import com.lorvelin.roulette.domain.sendUserRateApp
import com.lorvelin.roulette.network.rest.UserService
import com.lorvelin.roulette.ui.analyticsTracker
import com.lorvelin.roulette.ui.setTitle
import com.lorvelin.roulette.ui.views.ComplainDialog
import com.lorvelin.roulette.utils.CommonUtils
import org.jetbrains.anko.toast
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

class SettingsFragment : PreferenceFragment() {

    /**
     * Holds every rating save started by the change listener so that onDestroyView can cancel them
     * all at once.
     */
    private val saveSearchSettingsSubscription = CompositeSubscription()
    /**
     * Built on first access, which happens inside the rating change listener, so it uses the
     * activity attached at that moment.
     */
    private val authManager: AuthManager by lazy {
        AuthManager(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.settings)
        setTitle(R.string.settings)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val minRatingPreference: EditTextPreference =
            findPreference(PREF_KEY_MIN_RATING) as EditTextPreference
        // Last value known to be good, used to roll back the field: if it starts as "3" and the
        // user enters "5" but the save fails, the text goes back to "3".
        var minRating = minRatingPreference.text
        minRatingPreference.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                Timber.d("Preference changed to new value: %s", newValue)
                // With no token, no request is sent and the listener still returns true, so the
                // new value is kept only on the device.
                authManager.token?.let { token ->
                    try {
                        // Input such as "abc", or a value that is not a String, makes parseInt
                        // throw before any request is sent, which is caught below.
                        saveSearchSettingsSubscription.add(UserService.saveSearchSettings(token, Integer.parseInt(newValue as? String))
                            .subscribe({
                                Timber.d("Save search settings result: %s", it)
                                // Only a successful save moves the rollback point, so a later
                                // failed save falls back to the newest accepted value rather than
                                // the first one.
                                if (it.isSuccess())
                                    minRating = newValue as String
                                else
                                    minRatingPreference.text = minRating
                            }, {
                                Timber.e(it, "Save search settings error: %s", it.message)
                                minRatingPreference.text = minRating
                            }))
                    } catch (ex: NumberFormatException) {
                        toast(getString(R.string.you_entered_invalid_rating))
                        // Returning false rejects the change, so the stored preference keeps its
                        // old value.
                        return false
                    }
                }
                // True lets the preference store the value at once, before the server answers; the
                // callbacks above may overwrite it afterwards.
                return true
            }
        }

        // Each handler returns false, so the click is not marked as consumed.
        findPreference(PREF_KEY_PRIVACY_POLICY).onPreferenceClickListener = Preference.OnPreferenceClickListener { openPrivacyPolicy() }
        findPreference(PREF_KEY_RATE_APP).onPreferenceClickListener = Preference.OnPreferenceClickListener { rateApp() }
        findPreference(PREF_KEY_SEND_FEEDBACK).onPreferenceClickListener = Preference.OnPreferenceClickListener { openFeedbackDialog() }
    }

    fun openPrivacyPolicy(): Boolean {
        CommonUtils.openUrl(activity,  getString(R.string.privacy_policy_url))
        return false
    }

    fun rateApp(): Boolean {
        (activity as AppCompatActivity).analyticsTracker.sendUserRateApp()
        // Analytics is sent first, then the store page for APP_PNAME is opened through the market
        // URI, or on the web where no store app takes it.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$APP_PNAME")))
        } catch (e: ActivityNotFoundException) {
            CommonUtils.openUrl(activity, "https://play.google.com/store/apps/details?id=$APP_PNAME")
        }
        return false
    }

    fun openFeedbackDialog(): Boolean {
        val complainDialog = ComplainDialog.Factory.create()
        // Casting the activity means this fragment must be hosted by an AppCompatActivity; the
        // dialog is shown through its support fragment manager.
        complainDialog.show((activity as AppCompatActivity).supportFragmentManager, complainDialog.tag)
        return  false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the pending saves from changing the preference after the view is gone.
        saveSearchSettingsSubscription.unsubscribe()
    }

}
