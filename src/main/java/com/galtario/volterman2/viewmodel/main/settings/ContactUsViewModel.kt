/*
 * Sends a contact message through VoltermanPrivateService, posting dialog models for an empty
 * message, a successful send, or a no-internet failure. The dashboard's loading indicator is shown
 * before the request and hidden in both the success and error callbacks. dashboardViewModel is
 * lateinit and must be assigned before sendMessage runs with a non-empty message.
 */
package com.galtario.volterman2.viewmodel.main.settings

import android.app.Application

import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.model.ContactMessageSentDialogModel
import com.galtario.volterman2.model.ContactModel
import com.galtario.volterman2.model.ContactUsEmptyMessageDilalogModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.viewmodel.BaseViewModel

class ContactUsViewModel(application: Application) : BaseViewModel(application) {
    /**
     * One ContactModel is reused, so each send overwrites its subject and message.
     */
    private val contactModel: ContactModel = ContactModel()


    lateinit var dashboardViewModel: DashboardViewModel
    fun sendMessage(subject: String, message: String) {
        // Only the message is checked, so an empty subject is still sent.
        if (message.isEmpty()) {
            simpleDialogMessage.postValue(ContactUsEmptyMessageDilalogModel())
        } else {
            contactModel.subject = subject
            contactModel.message = message

            dashboardViewModel.showLoading()
            compositeDisposable.add(
                VoltermanPrivateService(getApplication()).sendContactUsMessage(contactModel)
                    .subscribe({
                        dashboardViewModel.hideLoading()
                        alertDialogMessage.postValue(ContactMessageSentDialogModel())
                    }, {
                        // Any other error only hides the loading indicator and shows no dialog.
                        if (it is VoltermanException && it is NoInternetException) {
                            simpleDialogMessage.postValue(NoInternetDialogModel())
                        }
                        dashboardViewModel.hideLoading()
                    })
            )
        }
    }
}
