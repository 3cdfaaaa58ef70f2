package com.lorvelin.roulette.ui.views

import android.widget.ImageView
import com.squareup.picasso.Picasso

/**
 * Loads the image at url into this view in the background.
 */
fun ImageView.loadUrl(url: String) {
    Picasso.with(context).load(url).into(this)
}
