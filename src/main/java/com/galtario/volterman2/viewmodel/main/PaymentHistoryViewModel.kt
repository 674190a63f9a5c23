package com.galtario.volterman2.viewmodel.main

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.model.PaymentHistoryModel
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.viewmodel.BaseViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PaymentHistoryViewModel(application: Application) : BaseViewModel(application) {

    lateinit var dashboardViewModel: DashboardViewModel

    val paymentHistoryList by lazy { MutableLiveData<List<PaymentHistoryModel>>() }

    private val createdAtFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH)
    private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.ENGLISH)
    private val createdAtTimeFormatter = SimpleDateFormat("HH:mm", Locale.ENGLISH)
    private val createdAtDateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

    fun loadPaymentList() {
        dashboardViewModel.showLoading()
        compositeDisposable.add(
            VoltermanPrivateService(getApplication()).getPaymentHistory()
                .map { paymentHistoryModel ->
                    paymentHistoryModel.forEach {
                        // Each model is changed in place before the list is posted.
                        handlePaymentHistoryResponse(it)
                    }
                    paymentHistoryModel
                }
                .subscribe({
                    // Entries whose currency is "840" are not shown.
                    paymentHistoryList.postValue(it.filter { x -> x.currency != "840" })
                    dashboardViewModel.hideLoading()
                }, {
                    dashboardViewModel.hideLoading()
                    when (it) {
                        is VoltermanException -> {
                            when (it) {
                                is NoInternetException -> {
                                    simpleDialogMessage.postValue(
                                        NoInternetDialogModel()
                                    )
                                }
                            }
                        }
                    }
                })
        )
    }

    /**
     * Helper method that converts
     * server returned string to convenient format
     */
    private fun handlePaymentHistoryResponse(model: PaymentHistoryModel) {
        // createdAt must contain 'T' followed later by '.', or substring throws and the error goes
        // to the subscribe error branch.
        val dateFix = model.createdAt.substring(
            0,
            model.createdAt.indexOf('T')
        )
        val timeFix = model.createdAt.substring(
            model.createdAt.indexOf('T') + 1,
            model.createdAt.lastIndexOf('.')
        )
        model.date = dateFix
        // The appended zone makes the parse read the server time as UTC, and the "HH:mm" formatter
        // then renders it in the device's zone. For example, "2021-03-04T10:15:30.000Z" gives
        // timeFix "10:15:30", and in GMT+2 the time becomes "12:15"; the substring keeps the first
        // 5 characters, where timeFix.lastIndexOf(':') is 5. The date is taken in the device's
        // zone too, so "2021-03-04T23:30:00.000Z" in GMT+2 is on "2021-03-05" at "01:30".
        val dt = createdAtFormatter.parse("$dateFix $timeFix GMT-00:00")
        dt?.let {
            model.date = createdAtDateFormatter.format(it)
            model.time = createdAtTimeFormatter.format(it).substring(
                0,
                timeFix.lastIndexOf(':')
            )
        }
        model.currentDate = dateTimeFormatter.parse(model.date + "-" + model.time).toSimpleString()
    }

    /**
     * Helper method that converts
     * date to string with specific pattern
     */
    private fun Date?.toSimpleString(): String {
        // A null date is formatted as the current time.
        val date = this ?: Date()
        val format = SimpleDateFormat("dd MMMM yyyy HH:mm:ss", Locale.ENGLISH)
        return format.format(date)
    }

}
