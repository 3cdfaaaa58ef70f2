package com.lorvelin.roulette.ui.main.permissions

import android.Manifest
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lorvelin.roulette.R
import com.lorvelin.roulette.ui.askPermissions
import org.jetbrains.anko.onClick

class PermissionsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_permissions, container, false)
    }

    /**
     * The button is looked up in the created view, so it is only reachable once the view exists;
     * that is why the click handler is attached here.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val grantPermissionsButton = view!!.findViewById<Button>(R.id.grantPermissionsButton)
        grantPermissionsButton.onClick {
            // Camera and microphone are both requested in one call with the hosting activity.
            activity.askPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
        }
    }

}
