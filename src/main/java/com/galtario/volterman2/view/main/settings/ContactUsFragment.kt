/*
 * Shows a contact form and passes the typed subject and message to a ContactUsViewModel when the
 * send button is tapped. onCreateView inflates the layout and hands it to subscribeUI, which
 * registers the view model with the base fragment and attaches the activity-scoped
 * DashboardViewModel to it. It then observes alertDialogMessage and shows a dialog built from the
 * message's string resources, whose positive button leaves the screen.
 */
package com.galtario.volterman2.view.main.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.galtario.volterman2.R
import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.viewmodel.main.settings.ContactUsViewModel

class ContactUsFragment : BaseFragment() {
    private lateinit var contactUsViewModel: ContactUsViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_contact_us, container, false)

        subscribeUI(root)

        return root
    }

    private fun subscribeUI(view: View) {
        // The assignment below relies on vm() returning the instance just passed to setViewModel,
        // so these two lines must stay in this order.
        setViewModel(ViewModelProvider(this).get(ContactUsViewModel::class.java))
        contactUsViewModel = vm()
        // Taken from the activity's ViewModelProvider, so this is the same DashboardViewModel
        // instance that other fragments of the activity get.
        contactUsViewModel.dashboardViewModel = ViewModelProvider(requireActivity()).get(DashboardViewModel::class.java)

        // Bound to the view's lifecycle, so alerts stop arriving once the view is destroyed; a
        // null message or one with show false displays nothing.
        contactUsViewModel.alertDialogMessage.observe(viewLifecycleOwner, Observer {
            if (it != null && it.show) {
                MaterialDialog(requireContext()).apply {
                    title(res = it.title)
                    message(res = it.message)
                    cornerRadius(2f)
                    positiveButton(res = it.button)

                    // Tapping the positive button pops this screen off the navigation stack.
                    positiveButton {
                        findNavController().navigateUp()
                    }
                    show()
                }
            }
        })
        // Both fields are read when the button is tapped, so empty fields are sent as empty
        // strings.
        view.findViewById<MaterialButton>(R.id.sendButton).setOnClickListener {
            contactUsViewModel.sendMessage(view.findViewById<TextInputEditText>(R.id.subject).text.toString(),
                    view.findViewById<TextInputEditText>(R.id.message).text.toString())
        }

    }
}
