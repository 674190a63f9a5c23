package com.galtario.volterman2.viewmodel.main

import android.app.Application
import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData

import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.viewmodel.LoadableViewModel

class LocalModeDevicesViewModel(application: Application) : LoadableViewModel(application) {
    val devices by lazy { MutableLiveData<List<DeviceModel>>() }

    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }

    fun loadDevices() {
        showLoading()
        val context: Context = getApplication<Application>()
        compositeDisposable.add(
            VoltermanPrivateService(context)
                .getDevices()
                .subscribe( {
                    // There is no observeOn, so results may come from another thread; postValue
                    // handles that.
                    devices.postValue(it)
                    hideLoading()
                }, {
                    // Only a missing connection shows a dialog. Other errors just hide loading,
                    // and devices keeps its last list.
                    if (it is VoltermanException && it is NoInternetException) {
                        simpleDialogMessage.postValue(NoInternetDialogModel())
                    }
                    hideLoading()
                }))
    }
}
