/*
 * Inflates the welcome view that the activity shows in its separate container rather than the
 * pager. Its single button moves the tutorial on to the first pager page.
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

class TutorialStartFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_tutorial_start, container, false)
        // Scoped to the activity so the posted page reaches the activity's observer.
        val tutorialViewModel = ViewModelProvider(requireActivity()).get(TutorialViewModel::class.java)

        v.findViewById<MaterialButton>(R.id.tutorialStartContinue).setOnClickListener {
            // Posting TurnOn makes the activity hide this container, show the pager and select
            // index 0.
            tutorialViewModel.goto(TutorialPage.TurnOn)
        }
        return v
    }
}
