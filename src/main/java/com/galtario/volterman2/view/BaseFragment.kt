/*
 * Shows the view model's dialog and toast requests in a fragment, offers a keyboard-hiding helper
 * and clears Rx subscriptions on destroy. Observers are bound to viewLifecycleOwner, so they stop
 * with the fragment's view rather than with the fragment, and onStart needs that view to exist.
 * Each handled message is reset to null, which the observers skip.
 */
package com.galtario.volterman2.view

import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.galtario.volterman2.model.AlertDialogModel
import com.galtario.volterman2.model.ToastMessageModel
import com.galtario.volterman2.viewmodel.BaseViewModel
import io.reactivex.disposables.CompositeDisposable

abstract class BaseFragment : Fragment() {
    /**
     * Holds subscriptions made by subclasses. It is cleared in onDestroy rather than disposed.
     */
    protected val compositeDisposable = CompositeDisposable()
    // Set by assignment or by setViewModel; the JVM name keeps the two setters apart.
    @set:JvmName("assignViewModel")
    protected var viewModel: BaseViewModel? = null

    fun setViewModel(viewModel: BaseViewModel?) {
        this.viewModel = viewModel
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : BaseViewModel> vm(): T {
        // The cast is unchecked: a wrong T fails only where the caller uses the result.
        return viewModel as T
    }

    override fun onStart() {
        super.onStart()
        // viewLifecycleOwner throws when the fragment has no view, so this line fails for a
        // view-less fragment once viewModel is set.
        viewModel?.simpleDialogMessage?.observe(viewLifecycleOwner, object : Observer<AlertDialogModel> {
            override fun onChanged(message: AlertDialogModel?) {
                message?.let { message ->
                    if (message.show) {
                        // The observer runs only while the view lifecycle is at least started, and
                        // the fragment is attached then, so requireContext has a context to
                        // return.
                        val dialog = MaterialDialog(requireContext())
                            .title(message.title)
                            .cornerRadius(2f)
                            .positiveButton(message.button)
                        if (message.messageString == null)
                            dialog.message(message.message)
                        else dialog.message(text = message.messageString)
                        dialog.show()
                        // Resetting to null keeps a re-observing start from showing the same
                        // dialog again.
                        viewModel?.simpleDialogMessage?.value = null
                    }
                }
            }
        })

        viewModel?.toastMessage?.observe(viewLifecycleOwner, object : Observer<ToastMessageModel> {
            override fun onChanged(message: ToastMessageModel?) {
                message?.let { message ->
                    if (message.show) {
                        Toast.makeText(requireContext(), message.message, message.duration).show()
                        // Reset like the dialog above, so a start's new observer does not show
                        // the retained toast again.
                        viewModel?.toastMessage?.value = null
                    }
                }
            }
        })
    }

    fun hideKeyboard(view: View) {
        // requireActivity throws if the fragment is not attached to an activity.
        val imm = requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // The view's window token selects the window whose soft keyboard is closed. A flags value
        // of 0 adds no conditions.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs when the fragment itself is destroyed, after the view-bound observers have
        // already stopped.
        viewModel?.compositeDisposable?.clear()
        compositeDisposable.clear()
    }
}
