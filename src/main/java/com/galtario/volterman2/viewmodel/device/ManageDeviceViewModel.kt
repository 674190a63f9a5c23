/*
 * Manages a list of devices: it loads them from a remote service and publishes them, together with
 * a view type, through LiveData. It renames or deletes a device either on the server or in the
 * local database, depending on the device's type. contextMenuAction turns a chosen action into a
 * rename or delete LiveData event; renameDevice and deleteDevice do the actual work. Each
 * operation ends by reloading the list, or by posting logOut when the stored selected device was
 * removed. The VoltermanService binding made in init is released by onStop, and logout only acts
 * while that binding is live.
 */
package com.galtario.volterman2.viewmodel.device

import android.annotation.SuppressLint
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import com.galtario.volterman2.VoltermanApplication
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.VoltermanService
import com.galtario.volterman2.adapters.ManageDeviceActionType
import com.galtario.volterman2.database.VoltermanDatabase
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.services.LocalPhotosService
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.ManageDeviceViewType
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.ManageDeviceFrom
import com.galtario.volterman2.viewmodel.LoadableViewModel
import kotlin.concurrent.thread

class ManageDeviceViewModel(application: Application) : LoadableViewModel(application) {
    /**
     * Posted only for a non-empty result; an empty result switches the view type to EmptyView and
     * leaves the previous list value in place.
     */
    val devices: MutableLiveData<List<DeviceModel>> by lazy { MutableLiveData<List<DeviceModel>>() }
    val selectedDevice: MutableLiveData<DeviceModel> by lazy { MutableLiveData<DeviceModel>() }
    /**
     * deleteDevice and renameDevice carry the device picked through contextMenuAction; nothing
     * here clears them after a post, so a later observer still receives the last device.
     */
    val deleteDevice by lazy { MutableLiveData<DeviceModel>() }
    val renameDevice by lazy { MutableLiveData<DeviceModel>() }
    val manageDeviceViewType by lazy { MutableLiveData<ManageDeviceViewType>() }

    /**
     * Posted as true once the stored selected device has been removed, either from the database or
     * from the server after its photo directory is gone.
     */
    val logOut by lazy { MutableLiveData<Boolean>() }

    /**
     * Stays null until the asynchronous onServiceConnected callback arrives, so calls made right
     * after construction find no service.
     */
    private var voltermanService: VoltermanService? = null

    /**
     * Not read in this class; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var from: ManageDeviceFrom

    private val voltermanServiceBinder = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            voltermanService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            voltermanService = (service as VoltermanService.Binder).service
        }
    }

    /**
     * These assignments use value rather than postValue, so construction must happen on the main
     * thread.
     */
    init {
        selectedDevice.value = null
        deleteDevice.value = null
        renameDevice.value = null
        logOut.value = null
        // BIND_AUTO_CREATE starts the service if it is not already running; onStop must unbind it.
        getApplication<VoltermanApplication>()
            .bindService(
                Intent(getApplication<VoltermanApplication>(), VoltermanService::class.java),
                voltermanServiceBinder,
                Context.BIND_AUTO_CREATE
            )
    }

    @SuppressLint("CheckResult")
    fun loadDevices() {
        // Every path through this subscription ends in hideLoading, whether it succeeds or fails.
        showLoading()
        compositeDisposable.add(
            VoltermanPrivateService(getApplication<Application>())
                .getDevices()
                .subscribe({
                    if (it.isNotEmpty()) {
                        manageDeviceViewType.postValue(ManageDeviceViewType.DeviceListView)
                        devices.postValue(it)

                        // Runs only when a selection is stored; with no stored device, nothing is
                        // written back.
                        VoltermanUtils.getSelectedDevice(getApplication<Application>())?.also { storedDevice ->
                            val matchingDevices = ArrayList<DeviceModel>()
                            it.forEach { device ->
                                if (storedDevice.uuid == device.uuid) {
                                    matchingDevices.add(device)
                                }
                            }
                            // Replace the stored selected device with its fresh copy from the
                            // server list, matched by uuid, so a rename shows up in the stored
                            // selection. A device missing from the list leaves it as it is.
                            matchingDevices.firstOrNull()?.let { VoltermanUtils.setSelectedDevice(it, getApplication<Application>()) }
                        }
                    } else {
                        manageDeviceViewType.postValue(ManageDeviceViewType.EmptyView)
                    }
                    hideLoading()
                }) { e ->
                    if (e is VoltermanException) {
                        // Other failures only hide the loading state and show no message.
                        if (e is NoInternetException) simpleDialogMessage.postValue(
                            NoInternetDialogModel()
                        )
                    }
                    hideLoading()
                }
        )
    }

    fun contextMenuAction(
        device: DeviceModel,
        action: ManageDeviceActionType
    ) {
        // Ignored while an operation is loading, so a second rename or delete cannot start until
        // the current one ends.
        if (isLoading()) return
        when (action) {
            ManageDeviceActionType.Rename -> renameDevice.postValue(device)
            ManageDeviceActionType.Delete -> deleteDevice.postValue(device)
        }
    }

    /**
     * For example, "ab" gives false and "abc" gives true; length counts UTF-16 characters.
     */
    fun checkNewNameLenght(newName: String) = newName.length >= 3

    fun renameDevice(device: DeviceModel, newName: String) {
        // Devices of type "2" are kept in the local database
        when (device.type) {
            "2" -> {
                renamedDeviceInDB(device, newName)
            }
            else -> {
                renameDeviceInServer(device, newName)
            }
        }
    }

    fun deleteDevice(device: DeviceModel) {
        showLoading()
        val selectedDevice = VoltermanUtils.getSelectedDevice(getApplication<Application>())
        // Matched by uuid; with no stored selection, this is false and the list is simply reloaded
        // after deletion.
        val isSelectedDevice = selectedDevice != null && device.uuid == selectedDevice.uuid
        when (device.type) {
            "2" -> {
                deleteDeviceFromDB(device, isSelectedDevice)
            }
            else -> {
                deleteDeviceFromServer(device, isSelectedDevice)
            }
        }
    }

    fun onStop() {
        // voltermanService is non-null only between onServiceConnected and onServiceDisconnected
        // or this unbind, and only then is the unbind done.
        if (voltermanService != null) {
            (getApplication<VoltermanApplication>()
                .unbindService(voltermanServiceBinder))
            voltermanService = null
        }
        compositeDisposable.clear()
    }

    fun logout(loggedOut: () -> Unit) {
        // If the service is not bound, the safe call skips logout and the loggedOut callback is
        // never invoked.
        voltermanService?.logout {
            loggedOut()
        }
    }

    @SuppressLint("CheckResult")
    private fun deleteDeviceFromServer(device: DeviceModel, isSelectedDevice: Boolean) {
        compositeDisposable.add(
            VoltermanPrivateService(getApplication<Application>()).unAssignDevice(device)
                .subscribe({
                    // Deleting the selected device skips the reload and goes on to photo cleanup
                    // and logOut; any other device just reloads the list, which manages the
                    // loading state itself.
                    if (isSelectedDevice) {
                        deleteLocalPhotos(device)
                    } else {
                        loadDevices()
                    }
                    // Sent in both branches, so any repository subscriber refreshes its own device
                    // list.
                    VoltermanRepository.getInstance().reloadDevices.onNext(true)
                }) { e ->
                    if (e is VoltermanException) {
                        if (e is NoInternetException) simpleDialogMessage.postValue(
                            NoInternetDialogModel()
                        )
                    }
                    hideLoading()
                }
        )
    }

    private fun deleteLocalPhotos(device: DeviceModel) {
        val dirForDevice = LocalPhotosService(getApplication<Application>()).getDirForDevice(device)
        if (dirForDevice.exists()) {
            // logOut is posted only when recursive deletion succeeds; a missing directory counts
            // as already cleaned.
            if (dirForDevice.deleteRecursively())
                logOut.postValue(true)
        } else {
            logOut.postValue(true)
        }
    }

    private fun deleteDeviceFromDB(device: DeviceModel, isSelectedDevice: Boolean) {
        // The database call runs on a plain background thread, so results go out through postValue
        // and the loadDevices chain.
        thread {
            val deviceDao = VoltermanDatabase.getInstance(getApplication<Application>())
                .deviceDao()
            // A null id throws here and ends the thread before logOut or the reload.
            deviceDao.deletePCById(device.id!!)
            if (isSelectedDevice) {
                logOut.postValue(true)
            } else {
                loadDevices()
            }
        }
    }

    private fun renameDeviceInServer(device: DeviceModel, newName: String) {
        showLoading()
        compositeDisposable.add(
            VoltermanPrivateService(getApplication<Application>())
                .renameDevice(device, newName)
                .subscribe({
                    // The reload hides the loading indicator when it finishes, so success needs no
                    // hideLoading of its own.
                    loadDevices()
                }) { e ->
                    if (e is VoltermanException) {
                        if (e is NoInternetException) simpleDialogMessage.postValue(
                            NoInternetDialogModel()
                        )
                    }
                    hideLoading()
                }
        )
    }

    private fun renamedDeviceInDB(device: DeviceModel, newName: String) {
        showLoading()
        thread {
            VoltermanDatabase.getInstance(getApplication<Application>()).deviceDao()
                .renamePCDeviceName(newName, device.id!!)
            loadDevices()
        }
    }

    fun connectToDevice(device: DeviceModel) {
        // The stored selection is what deleteDevice compares against, and loadDevices refreshes it
        // by uuid.
        VoltermanUtils.setSelectedDevice(device, getApplication<Application>())
    }

    override fun setLifecycle(lifecycle: Lifecycle) {
        // Assigns the lifecycle to the mLifecycle field inherited from LoadableViewModel.
        mLifecycle = lifecycle
    }
}
