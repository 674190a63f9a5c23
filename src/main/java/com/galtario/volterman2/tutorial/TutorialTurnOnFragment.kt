/*
 * Shows the first pager page, index 0, and forwards its buttons to the TutorialViewModel shared
 * with the host activity. Continue advances the pager and Cancel ends the tutorial.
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

class TutorialTurnOnFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_tutorial_turn_on, container, false)
        // Using requireActivity() returns the same model the activity observes, not one private to
        // this fragment.
        val parentViewModel = ViewModelProvider(requireActivity()).get(TutorialViewModel::class.java)

        v.findViewById<MaterialButton>(R.id.tutorialTurnOnContinue).setOnClickListener {
            // Posting WaitTurnOn makes the activity select pager index 1.
            parentViewModel.goto(TutorialPage.WaitTurnOn)
        }

        v.findViewById<MaterialButton>(R.id.tutorialTurnOnCancel).setOnClickListener {
            // This cancels the tutorial, which clears the selected device and sends the app to
            // ManageDeviceActivity.
            parentViewModel.cancelTutorial()
        }
        return v
    }
}
