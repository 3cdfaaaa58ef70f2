package com.lorvelin.roulette.ui.views

import android.widget.ImageView
import com.squareup.picasso.Picasso

/**
 * Loads the image at url into this view in the background; an empty url, as for a user without a
 * photo, clears the view.
 */
fun ImageView.loadUrl(url: String) {
    if (url.isEmpty()) {
        setImageDrawable(null)
    } else {
        Picasso.with(context).load(url).into(this)
    }
}
