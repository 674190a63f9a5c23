/*
 * Shows the screen for a device that was not found and passes each of its three button taps to the
 * ConnectionViewModel scoped to the activity. Each click handler looks the view model up again
 * instead of keeping it in a field.
 */
package com.galtario.volterman2.connection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R

class DeviceNotFoundFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        val rootView = inflater.inflate(R.layout.fragment_device_not_found, container, false)

        rootView.findViewById<MaterialButton>(R.id.buttonTryAgain).setOnClickListener {
            // With the activity as owner, the provider returns the same ConnectionViewModel the
            // other connection fragments get, so the retry acts on their shared state.
            val connectionViewModel =
                ViewModelProvider(requireActivity()).get(ConnectionViewModel::class.java)
            connectionViewModel.startConnecting()
        }

        rootView.findViewById<MaterialButton>(R.id.buttonChangeDevice).setOnClickListener {
            val connectionViewModel =
                ViewModelProvider(requireActivity()).get(ConnectionViewModel::class.java)
            connectionViewModel.cancelConnection()
        }

        rootView.findViewById<MaterialButton>(R.id.buttonFAQ).setOnClickListener {
            val connectionViewModel =
                ViewModelProvider(requireActivity()).get(ConnectionViewModel::class.java)
            connectionViewModel.openConnectionFAQ()
        }

        return rootView
    }

}
