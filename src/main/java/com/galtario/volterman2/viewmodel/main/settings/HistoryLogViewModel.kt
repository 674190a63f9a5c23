/*
 * Loads history log entries on an IO thread and exposes them as read-only LiveData, with the
 * dashboard's loading indicator shown while work runs. clear deletes every entry and then reloads,
 * so observers receive the emptied list. onStop hides loading and drops pending subscriptions. If
 * dashboardViewModel is null, the loading calls are skipped.
 */
package com.galtario.volterman2.viewmodel.main.settings

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.database.entity.HistoryLog
import com.galtario.volterman2.model.UnknownErrorDialogModel
import com.galtario.volterman2.utils.HistoryLogUtils
import com.galtario.volterman2.viewmodel.BaseViewModel

import io.reactivex.schedulers.Schedulers

class HistoryLogViewModel(application: Application) : BaseViewModel(application) {
    var dashboardViewModel: DashboardViewModel? = null

    private val mutableHistoryLogList by lazy { MutableLiveData<List<HistoryLog>>() }
    /**
     * Reading the lazy delegate here creates the MutableLiveData during construction.
     */
    val historyLogList: LiveData<List<HistoryLog>> = mutableHistoryLogList

    fun loadHistoryLogData() {
        dashboardViewModel?.showLoading()
        compositeDisposable.add(
            HistoryLogUtils(getApplication()).getHistoryLogList()
                .subscribeOn(Schedulers.io())
                .subscribe({ logLst ->
                    dashboardViewModel?.hideLoading()
                    // postValue is used because the callback runs on the IO scheduler, not the
                    // main thread.
                    mutableHistoryLogList.postValue(logLst)
                }, {
                    dashboardViewModel?.hideLoading()
                    simpleDialogMessage.postValue(UnknownErrorDialogModel())
                })
        )
    }

    fun onStop() {
        dashboardViewModel?.hideLoading()
        // clear disposes pending work but, unlike dispose, leaves the composite usable for later
        // loads.
        compositeDisposable.clear()
    }

    fun clear() {
        dashboardViewModel?.showLoading()
        compositeDisposable.add(
            HistoryLogUtils(getApplication()).clearAll()
                .subscribeOn(Schedulers.io())
                .subscribe {
                    // The reload shows the loading indicator again and posts the fresh list.
                    loadHistoryLogData()
                }
        )
    }
}
