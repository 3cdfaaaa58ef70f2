/*
 * Shows a static screen for network problems: when its view is created it sets the screen title to
 * the network-problems string and inflates the matching layout, with no other behaviour.
 */
package com.lorvelin.roulette.ui.main.roulette

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvelin.roulette.R
import com.lorvelin.roulette.ui.setTitle

class NetworkProblemsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setTitle(R.string.network_problems)
        return inflater.inflate(R.layout.fragment_main_network_problems, container, false)
    }

}
