/*
 * Shows the first step of a forced upgrade, where the user either changes device or starts the
 * firmware download. Both buttons only call the activity-scoped ForceUpgradeViewModel, and this
 * fragment observes no state of its own.
 */
package com.galtario.volterman2.forceUpgrade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R

class FUStartFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_fu_start, container, false)
        // Taken from the activity, so these calls reach the same view model that FUInstallFragment
        // observes.
        val viewModel =
            ViewModelProvider(requireActivity()).get(ForceUpgradeViewModel::class.java)

        root.findViewById<MaterialButton>(R.id.buttonChangeDevice).setOnClickListener {
            viewModel.openManageDevice()
        }

        root.findViewById<MaterialButton>(R.id.buttonStartDownload).setOnClickListener {
            viewModel.startDownload()
        }
        return root
    }
}
