/*
 * Introduces the QR scan step: continue goes to the scan screen, skip goes up one navigation level
 * without scanning, and the lost code button opens an email chooser whose fields come from string
 * resources.
 */
package com.galtario.volterman2.view.device.qr

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R
import com.galtario.volterman2.view.BaseFragment

class QRStartFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_qrstart, container, false)
        subscribeUI(view)
        return view
    }

    private fun subscribeUI(view: View) {
        val buttonContinue = view.findViewById<MaterialButton>(R.id.continueButton)
        buttonContinue.setOnClickListener {
            findNavController().navigate(QRStartFragmentDirections.actionToQrScan())
        }
        val buttonSkip = view.findViewById<MaterialButton>(R.id.buttonSkip)
        buttonSkip.setOnClickListener { findNavController().navigateUp() }

        val buttonLostQrCode = view.findViewById<MaterialButton>(R.id.textViewLostYourQr)
        buttonLostQrCode.setOnClickListener { openEmailApp() }
    }

    /**
     * Builds a send intent whose recipient, subject and chooser title come from string resources.
     * EXTRA_EMAIL takes an array, hence the one-element arrayOf. The chooser lets the user pick
     * any app that handles the intent's type.
     */
    private fun openEmailApp() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.data = Uri.parse(getString(R.string.qr_intent_data))
        intent.type = getString(R.string.qr_intent_type)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.qr_lost_qr_code_email)))
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.qr_lost_qr_code))
        startActivity(Intent.createChooser(intent, getString(R.string.qr_send_email)))
    }

}
