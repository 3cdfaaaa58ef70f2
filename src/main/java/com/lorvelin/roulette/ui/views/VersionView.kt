/*
 * A TextView whose three constructors all set its text by formatting the version string resource
 * with a version name and number written into the code.
 */
package com.lorvelin.roulette.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.lorvelin.roulette.R

class VersionView : TextView {

    constructor(context: Context) : super(context) {
        setup(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setup(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setup(context)
    }

    private fun setup(context: Context) {

        text = String.format(context.getString(R.string.version), "1.1.9", 2017040718)
    }
}
