/*
 * Shows the GPS page, the last of the three pager pages, and forwards its two buttons to the
 * activity-scoped TutorialViewModel. Continue ends the tutorial toward the connection screen, and
 * Cancel abandons it.
 */
package com.galtario.volterman2.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R

class TutorialGPSFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val v = inflater.inflate(R.layout.fragment_tutorial_gps, container, false)
        val tutorialViewModel = ViewModelProvider(requireActivity()).get(TutorialViewModel::class.java)

        v.findViewById<MaterialButton>(R.id.tutorialGPSContinue).setOnClickListener {
            // connect() posts Connect, so the activity's observer opens ConnectionActivity with
            // true and finishes the tutorial.
            tutorialViewModel.connect()
        }
        v.findViewById<MaterialButton>(R.id.tutorialGPSCancel).setOnClickListener {
            // Cancelling clears the selected device and marks the connection disconnected before
            // the activity leaves.
            tutorialViewModel.cancelTutorial()
        }

        return v

    }
}
