package com.galtario.volterman2.view.device.qr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R
import com.galtario.volterman2.view.BaseFragment

/**
 * Shown when the scanned QR code is not one of a wallet; "Try again" goes back to the scanner.
 */
class QRFailedFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_qrfailed, container, false)
        subscribeUI(view)
        return view
    }

    private fun subscribeUI(view: View) {
        view.findViewById<MaterialButton>(R.id.tryAgainButton).setOnClickListener {
            findNavController().navigateUp()
        }
    }
}
