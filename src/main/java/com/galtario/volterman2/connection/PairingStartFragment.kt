/*
 * Shows the screen before pairing begins and sends its Cancel and Continue taps to the
 * ConnectionViewModel shared through the activity.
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

class PairingStartFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_pairing_start, container, false)

        // Fetched once per view and captured by both listeners. Scoping to the activity gives them
        // the same instance the other connection fragments use.
        val connectionViewModel =
            ViewModelProvider(requireActivity()).get(ConnectionViewModel::class.java)

        rootView.findViewById<MaterialButton>(R.id.buttonCancel).setOnClickListener {
            connectionViewModel.cancelConnection()
        }

        rootView.findViewById<MaterialButton>(R.id.buttonContinue).setOnClickListener {
            connectionViewModel.pairToDevice()
        }

        return rootView
    }

}
