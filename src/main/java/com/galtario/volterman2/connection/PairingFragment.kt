/*
 * Shows one line of text naming the current pairing step, driven by the pairingState of the
 * ConnectionViewModel scoped to the activity. The view model is fetched once in onCreate, so it is
 * ready before onCreateView subscribes. The observer then maps each PairingState to a string
 * resource, or clears the text for None.
 */
package com.galtario.volterman2.connection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galtario.volterman2.R

class PairingFragment : Fragment() {

    private lateinit var connectionViewModel: ConnectionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireActivity does not throw here because onCreate runs only after the fragment is
        // attached.
        connectionViewModel =
            ViewModelProvider(requireActivity()).get(ConnectionViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_pairing, container, false)

        // Observing with viewLifecycleOwner ends the subscription when this view is destroyed, so
        // a recreated view does not keep an observer writing to the old rootView.
        connectionViewModel.pairingState.observe(viewLifecycleOwner) { pairingState ->
            pairingState ?: return@observe
            // Null states return early above and keep the previous text, so this when only handles
            // the four enum values.
            when (pairingState) {
                PairingState.Scanning -> {
                    rootView.findViewById<TextView>(R.id.textViewProcess).text =
                        getString(R.string.connect_process_scanning)
                }
                PairingState.Pairing -> {
                    rootView.findViewById<TextView>(R.id.textViewProcess).text =
                        getString(R.string.connect_process_pairing)
                }
                PairingState.Paired -> {
                    rootView.findViewById<TextView>(R.id.textViewProcess).text =
                        getString(R.string.connect_process_paired)
                }
                PairingState.None -> {
                    rootView.findViewById<TextView>(R.id.textViewProcess).text = null
                }
            }
        }

        return rootView
    }

}
