/*
 * Shows a no-title dialog where the user types a complaint and sends it with the stored auth
 * token. The send button posts the text through RouletteService.report, shows a toast with the
 * outcome, and dismisses the dialog on success, failure or error. The Rx subscription is kept in a
 * field so that dismissing the dialog cancels a request that is still pending.
 */
package com.lorvelin.roulette.ui.views

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lorvelin.roulette.R
import com.lorvelin.roulette.auth.AuthManager
import com.lorvelin.roulette.network.rest.RouletteService
import com.lorvelin.roulette.ui.toast
import org.jetbrains.anko.onClick
import rx.Subscription

class ComplainDialog: AppCompatDialogFragment() {

    /**
     * Set only when a report is sent. onDismiss unsubscribes it, so the callbacks do not run after
     * the dialog has closed.
     */
    private var reportSubscription: Subscription? = null

    companion object Factory {
        fun create(): ComplainDialog {
            val dialog = ComplainDialog()
            // Passing theme 0 keeps the default dialog theme and only drops the title bar.
            dialog.setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, 0)
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_complain_dialog, container, false)
        val commentField = view?.findViewById(R.id.complainField) as TextInputEditText
        val authManager = AuthManager(activity)
        val sendComplainBtn = view?.findViewById(R.id.sendComplainBtn) as Button

        sendComplainBtn.onClick {
            // A tap does nothing when the field is empty or no token is stored, and the dialog
            // stays open.
            if (commentField.text.toString().isNotEmpty() && authManager.token != null) {

                // Each tap that passes the check starts a new request and overwrites the field, so
                // only the latest subscription is cancelled on dismiss.
                reportSubscription = RouletteService.report(authManager.token!!, commentField.text.toString(), 1).subscribe({ response ->
                    if (response.isSuccess()) {
                        toast(getString(R.string.feedback_was_sent))
                    } else {
                        toast(getString(R.string.feedback_was_not_sent))
                    }
                    // Dismissing also runs onDismiss, which unsubscribes this subscription even
                    // though it has already finished.
                    this@ComplainDialog.dismiss()
                }, { throwable ->
                    toast(getString(R.string.feedback_was_not_sent))
                    this@ComplainDialog.dismiss()
                })

            }
        }

        return view
    }

    override fun onDismiss(dialog: DialogInterface?) {
        reportSubscription?.unsubscribe()
        super.onDismiss(dialog)
    }
}
