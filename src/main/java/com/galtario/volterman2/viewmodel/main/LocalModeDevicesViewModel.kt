/*
 * Backs the local-mode device list. loadDevices fetches devices through the private service into
 * the devices LiveData, shows the loading indicator for the call and raises a no-internet dialog
 * on that error. savePassportCover stores a nearby passport cover in the local device table and
 * then sets pcDeviceSaved. Both methods show loading before starting their work.
 */
package com.galtario.volterman2.viewmodel.main

import android.app.Application
import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData

import com.galtario.volterman2.R
import com.galtario.volterman2.database.VoltermanDatabase
import com.galtario.volterman2.database.entity.Device
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.viewmodel.LoadableViewModel
import com.polidea.rxandroidble2.RxBleDevice
import java.util.UUID
import kotlin.concurrent.thread

class LocalModeDevicesViewModel(application: Application) : LoadableViewModel(application) {
    val devices by lazy { MutableLiveData<List<DeviceModel>>() }
    val pcDeviceSaved by lazy { MutableLiveData<Boolean>(false) }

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
                    // postValue lets the result arrive on whatever thread the service emits on.
                    devices.postValue(it)
                    hideLoading()
                }, {
                    // Any other error is dropped after the loader is hidden, and the list keeps
                    // its previous value.
                    if (it is VoltermanException && it is NoInternetException) {
                        simpleDialogMessage.postValue(NoInternetDialogModel())
                    }
                    hideLoading()
                }))
    }

    /**
     * Keeps a passport cover found nearby in the local database as a PC device (type "2"), with
     * its MAC address as id and a uuid made from it, under the label the list shows.
     */
    fun savePassportCover(rxBleDevice: RxBleDevice) {
        showLoading()
        // The insert runs on a new plain thread, so it never blocks the caller's thread.
        thread {
            VoltermanDatabase.getInstance(getApplication<Application>()).deviceDao().insert(
                Device(
                    rxBleDevice.macAddress,
                    UUID.nameUUIDFromBytes(rxBleDevice.macAddress.toByteArray()).toString(),
                    "",
                    getString(R.string.passport_cover_label),
                    "2",
                    rxBleDevice.macAddress,
                    ""
                )
            )
            hideLoading()
            // This is reached only after insert returns, because an exception from insert ends the
            // thread before it.
            pcDeviceSaved.postValue(true)
        }
    }
}
