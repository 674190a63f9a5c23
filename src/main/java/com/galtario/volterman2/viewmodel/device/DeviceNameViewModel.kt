/*
 * Lets the user give a device a name, assigns the device to their account and then stores it as
 * the selected device. setDevice must be called before setDeviceName, because device is lateinit.
 * A valid name starts assignDevice, and its success leads into setSelectedDevice. The view
 * observes deviceAssigned, errorMessage and the inherited simpleDialogMessage, and loading is
 * shown while the network calls run.
 */
package com.galtario.volterman2.viewmodel.device

import android.app.Application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData

import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.DeviceConnectToAnotherAccountException
import com.galtario.volterman2.utils.DeviceConnectToMyAccountException
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.LoadableViewModel

import io.reactivex.schedulers.Schedulers

class DeviceNameViewModel(application: Application) : LoadableViewModel(application) {

    /**
     * Gets a reason only when assignment fails with one of the two device-connect exceptions.
     */
    val errorMessage : MutableLiveData<ErrorDialogReason> by lazy { MutableLiveData<ErrorDialogReason>() }
    val deviceAssigned : MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }


    private lateinit var device: DeviceModel

    init {
        // Starts false, so observers see the unassigned state until setSelectedDevice posts true.
        this.deviceAssigned.value = false
    }

    override fun setLifecycle(lifecycle: Lifecycle) {
        this.mLifecycle = lifecycle
    }

    /**
     * Set the device to assign
     * @param deviceModel device to assign
     */
    fun setDevice(deviceModel: DeviceModel) {
        this.device = deviceModel
    }



    fun setDeviceName(deviceName: String): Boolean {
        // A name shorter than three characters, such as "ab", returns false and leaves the device
        // and network untouched; "abc" passes.
        if (deviceName.length >= 3) {
            device.name = deviceName
            assignDevice()
            return true
        }
        return false
    }

    private fun assignDevice() {
        showLoading()
        // Adding the subscription to compositeDisposable ties it to the view model's lifetime.
        // Callbacks run off the main thread, so results go out through postValue.
        compositeDisposable.add(
                VoltermanPrivateService(getApplication()).assignDevice(device)
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                { setSelectedDevice() },
                                { error ->
                                    if (error is VoltermanException) {
                                        // Any other error type posts nothing and only hides the
                                        // loading indicator.
                                        if(error is NoInternetException)
                                            simpleDialogMessage.postValue(NoInternetDialogModel())
                                        else if (error is DeviceConnectToMyAccountException) {
                                            errorMessage.postValue(ErrorDialogReason.ConnectToMyAccount)
                                        } else if (error is DeviceConnectToAnotherAccountException) {
                                            errorMessage.postValue(ErrorDialogReason.ConnectToAnother)
                                        }
                                    }
                                    hideLoading()
                                }
                        )
        )
    }

    /**
     * Runs only after assignDevice succeeds. It fetches the account's devices so the stored
     * selection is the server's copy of the device.
     */
    private fun setSelectedDevice() {
        compositeDisposable.add(
                VoltermanPrivateService(getApplication()).getDevices()
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                { devices ->
                                    // pick the freshly assigned device from the account's device list
                                    val assignedDevice = devices.filter { dev -> device.uuid == dev.uuid }[0]
                                    // The device is stored as selected before observers learn that
                                    // assignment finished.
                                    VoltermanUtils.setSelectedDevice(assignedDevice,getApplication())
                                    deviceAssigned.postValue(true)
                                },
                                { error ->
                                    if (error is VoltermanException) {
                                        if(error is NoInternetException)
                                            simpleDialogMessage.postValue(NoInternetDialogModel())
                                    }
                                    hideLoading()
                                }
                        )
        )
    }

    /**
     * Lets the view tell apart a device already on this account from one on another account.
     */
    enum class ErrorDialogReason {
        ConnectToMyAccount,
        ConnectToAnother
    }
}
