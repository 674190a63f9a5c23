/*
 * Inflates a tutorial page with two buttons and forwards their taps to the activity-scoped
 * TutorialViewModel: continue moves to the GPS page, cancel ends the tutorial.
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

class TutorialWaitTurnOnFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is not attached here, because the fragment manager adds the returned view to
        // the container itself.
        val view = inflater.inflate(
            R.layout.fragment_tutorial_wait_turn_on,
            container,
            false
        )
        // The view model comes from the activity's store, so any fragment of the same activity
        // gets this same instance.
        val viewModel = ViewModelProvider(requireActivity()).get(TutorialViewModel::class.java)
        view.findViewById<MaterialButton>(R.id.tutorialWaitTurnOnContinue).setOnClickListener {
            viewModel.goto(TutorialPage.GPS)
        }

        view.findViewById<MaterialButton>(R.id.tutorialWaitTurnOnCancel).setOnClickListener {
            viewModel.cancelTutorial()
        }
        return view
    }
}
