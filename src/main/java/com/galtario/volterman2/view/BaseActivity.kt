/*
 * Shows the view model's dialog and toast requests in an activity and releases Rx subscriptions
 * when it is destroyed. The view model must be assigned before onStart, because onStart only
 * observes its two LiveData fields when it is non-null. Each handled message is set back to null,
 * and the observers skip that null. onDestroy clears both the activity's disposables and the view
 * model's.
 */
package com.galtario.volterman2.view

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.galtario.volterman2.model.AlertDialogModel
import com.galtario.volterman2.model.ToastMessageModel
import com.galtario.volterman2.viewmodel.BaseViewModel
import io.reactivex.disposables.CompositeDisposable

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Holds subscriptions made by subclasses. onDestroy clears it rather than disposing it, so the
     * container could still accept new ones afterwards.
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
        // The cast is unchecked because of erasure. A wrong T fails with ClassCastException where
        // the caller uses the result, and a null viewModel comes back as null.
        return viewModel as T
    }

    override fun onStart() {
        super.onStart()
        viewModel?.simpleDialogMessage?.observe(this, object : Observer<AlertDialogModel> {
            override fun onChanged(message: AlertDialogModel?) {
                message?.let { message ->
                    if (message.show) {
                        val dialog = MaterialDialog(this@BaseActivity)
                            .title(message.title)
                            .cornerRadius(2f)
                            .positiveButton(message.button)
                        // A non-null messageString takes priority over the message field.
                        if (message.messageString == null)
                            dialog.message(message.message)
                        else dialog.message(text = message.messageString)
                        dialog.show()
                        // Clearing the value stops a retained dialog request from showing again
                        // when a later start re-observes. The null this posts reaches the observer
                        // and is ignored by the let above.
                        viewModel?.simpleDialogMessage?.value = null
                    }
                }
            }
        })

        viewModel?.toastMessage?.observe(this, object : Observer<ToastMessageModel> {
            override fun onChanged(message: ToastMessageModel?) {
                message?.let { message ->
                    if (message.show) {
                        Toast.makeText(this@BaseActivity, message.message, message.duration).show()
                        // Reset like the dialog above, so a start's new observer does not show
                        // the retained toast again.
                        viewModel?.toastMessage?.value = null
                    }
                }
            }
        })
    }



    override fun onDestroy() {
        super.onDestroy()
        // Clears the view model's subscriptions together with the activity's own.
        viewModel?.compositeDisposable?.clear()
        compositeDisposable.clear()
    }
}
