package com.lorvelin.roulette.ui.main.permissions

import android.Manifest
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvelin.roulette.R
import com.lorvelin.roulette.ui.askPermissions
import kotlinx.android.synthetic.main.fragment_permissions.*
import org.jetbrains.anko.onClick

class PermissionsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_permissions, container, false)
    }

    /**
     * The button is a synthetic view lookup, so it is only reachable once the view exists; that is
     * why the click handler is attached here.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        grantPermissionsButton.onClick {
            // Camera and microphone are both requested in one call with the hosting activity.
            askPermissions(
                activity,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
        }
    }

}
