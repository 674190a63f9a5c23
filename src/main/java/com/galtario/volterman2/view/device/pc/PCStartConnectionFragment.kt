/*
 * Shows the first screen of the passport cover connection flow; its continue button moves on to
 * the nearby cover list through the actionToPCDevices action.
 */
package com.galtario.volterman2.view.device.pc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R

class PCStartConnectionFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_pcstart_connection, container, false)
        subscribeUI(view)
        return view
    }

    private fun subscribeUI(view: View) {
        val buttonContinue = view.findViewById<MaterialButton>(R.id.buttonContinue)
        buttonContinue.setOnClickListener {
            // The action must be defined for this fragment's destination in the navigation graph,
            // or navigate throws.
            findNavController().navigate(PCStartConnectionFragmentDirections.actionToPCDevices())
        }
    }
}
