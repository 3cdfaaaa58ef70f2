/*
 * Two stateless helpers that hand off to other screens. openUrl shows a web address in a Custom
 * Tab tinted with the primary colour. shareIntent opens the system chooser to send a fixed subject
 * and message as plain text.
 */
package com.lorvelin.roulette.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.customtabs.CustomTabsIntent
import android.support.v4.content.ContextCompat
import com.lorvelin.roulette.R

class CommonUtils {
    companion object {
        fun openUrl(activity: Activity, url: String) {
            val finalUrl = if (!url.contains("http")) {
                "http://$url"
            } else {
                url
            }

            val uri = Uri.parse(finalUrl)
            val intentBuilder = CustomTabsIntent.Builder()
            intentBuilder.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary))
            val intent = intentBuilder.build()
            intent.launchUrl(activity, uri)
        }

        fun shareIntent(context: Context) {
            val shareIntent = Intent()
            shareIntent.action = android.content.Intent.ACTION_SEND
            shareIntent.type = "text/plain"
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.share_message_title))
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.share_message))
            // Wrapping the intent in createChooser shows the picker with the share_with title
            // every time, instead of going straight to a remembered default app.
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)))
        }
    }
}
