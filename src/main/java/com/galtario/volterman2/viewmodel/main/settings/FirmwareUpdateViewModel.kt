/*
 * Runs the in-app update flow for the selected device: it asks a service whether a newer build
 * exists for the device's current status, downloads that build into a private app directory and
 * checks it, then sends it to the device through a file transfer stream. Every result reaches the
 * screen only as LiveData values posted from background subscriptions, while loading and
 * back-button state go to the optional dashboardViewModel. onStart starts the check and the
 * device-state feed, and onStop ends every subscription held in compositeDisposable. The upload
 * subscription is kept apart from compositeDisposable and disposes itself once the transfer ends.
 */
package com.galtario.volterman2.viewmodel.main.settings

import android.app.Application
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galtario.volterman2.VoltermanApplication
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.fileTransfer.FileTransferProgress
import com.galtario.volterman2.fileTransfer.FileTransferRequest
import com.galtario.volterman2.fileTransfer.FileTransferWrapper
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.model.DeviceStatusModel
import com.galtario.volterman2.model.FirmwareUpgradeModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.services.responses.ApkResponse
import com.galtario.volterman2.utils.FirmwareUpdateProcess
import com.galtario.volterman2.utils.FirmwareUtils
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.SocketTimeOutException
import com.galtario.volterman2.utils.StreamResetException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.BaseViewModel

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

class FirmwareUpdateViewModel(application: Application) : BaseViewModel(application) {
    private val _uploadProcessInfo by lazy {
        MutableLiveData<Int>()
    }
    /**
     * Upload progress as a whole percent from integer division, e.g. 300 of 1200 bytes gives 30000
     * / 1200 = 25.
     */
    val uploadProcessInfo: LiveData<Int> = _uploadProcessInfo

    private val _downloadProcessInfo by lazy {
        MutableLiveData<FirmwareUpgradeModel>()
    }
    val downloadProcessInfo: LiveData<FirmwareUpgradeModel> = _downloadProcessInfo

    private val _firmwareUpdateProcess by lazy {
        MutableLiveData<FirmwareUpdateProcess>()
    }
    val firmwareUpdateProcess: LiveData<FirmwareUpdateProcess> =
        _firmwareUpdateProcess

    private val _deviceState by lazy {
        MutableLiveData<DeviceStatusModel>()
    }
    val deviceState: LiveData<DeviceStatusModel> = _deviceState

    private val _updateInfo by lazy {
        MutableLiveData<ApkResponse>()
    }
    val updateInfo: LiveData<ApkResponse> = _updateInfo

    private val _hasUpgrade by lazy {
        MutableLiveData<Boolean>()
    }
    /**
     * True only when the service reports a code above the device's current code, e.g. 12 against
     * 11; equal codes give false.
     */
    val hasUpgrade: LiveData<Boolean> = _hasUpgrade

    /**
     * Assigned by the owning screen; while it is null, the loading and back-button calls below are
     * skipped.
     */
    var dashboardViewModel: DashboardViewModel? = null

    private val firmwareUtils = FirmwareUtils(application)

    /**
     * The check reads the repository's current device state once, while the subscription then
     * keeps deviceState updated with every later status.
     */
    fun onStart() {
        checkFirmwareUpdate()
        compositeDisposable.add(
            VoltermanRepository.getInstance().deviceState.subscribe {
                _deviceState.postValue(it)
            }
        )
    }

    /**
     * Restores the dashboard's loading and back state first, so leaving mid-download or mid-check
     * does not leave a spinner or a disabled back button behind.
     */
    fun onStop() {
        dashboardViewModel?.hideLoading()
        dashboardViewModel?.setBackEnabled(true)
        compositeDisposable.clear()
    }

    /**
     * Does nothing, and shows no loading, when no device is selected or the repository holds no
     * device state yet.
     */
    private fun checkFirmwareUpdate() {
        val selectedDevice = VoltermanUtils.getSelectedDevice(getApplication<Application>())
        selectedDevice?.let {
            VoltermanRepository.getInstance().deviceState.value?.let { deviceStatus ->
                dashboardViewModel?.showLoading()
                val voltermanPrivateService = VoltermanPrivateService(getApplication<Application>())
                compositeDisposable.add(
                    voltermanPrivateService.setStatus(
                        selectedDevice, deviceStatus
                    ).subscribe(
                        {
                            _updateInfo.postValue(it)
                            _hasUpgrade.postValue(it.code > deviceStatus.code)
                            dashboardViewModel?.hideLoading()
                        },
                        {
                            dashboardViewModel?.hideLoading()
                            // Only NoInternetException opens a dialog; any other failure just
                            // hides the loading indicator and leaves updateInfo and hasUpgrade
                            // unchanged.
                            if (it is VoltermanException) {
                                when (it) {
                                    is NoInternetException -> {
                                        simpleDialogMessage.postValue(NoInternetDialogModel())
                                    }
                                }
                            }
                        }
                    )
                )
            }
        }
    }

    /**
     * StartDownload is posted before the request so the screen can switch state at once; the file
     * is always written as Volterman.apk in the private Update directory.
     */
    fun downloadFirmwareUpdate() {
        _firmwareUpdateProcess.postValue(FirmwareUpdateProcess.StartDownload)
        val directory: File? =
            getApplication<VoltermanApplication>().getDir("Update", Context.MODE_PRIVATE)
        // Overwritten by every progress emission, so the completion handler checks the file
        // against the sha1 from the last emission.
        var sha1: String? = null
        compositeDisposable.add(
            VoltermanPrivateService(getApplication<Application>()).downloadAndSaveFirmwareLatestVersion(
                File(directory, "Volterman.apk")
            ).subscribe(
                {
                    sha1 = it.sha1
                    _downloadProcessInfo.postValue(it)
                },
                {
                    // Only the three network failures below post
                    // NetworkInterruptedInDownloadingProcess; any other error only hides loading,
                    // so firmwareUpdateProcess still reads StartDownload.
                    if (it is VoltermanException) {
                        if (it is NoInternetException) {
                            simpleDialogMessage.postValue(NoInternetDialogModel())
                            _firmwareUpdateProcess.postValue(FirmwareUpdateProcess.NetworkInterruptedInDownloadingProcess)
                        } else if (it is StreamResetException) {
                            _firmwareUpdateProcess.postValue(FirmwareUpdateProcess.NetworkInterruptedInDownloadingProcess)
                        } else if (it is SocketTimeOutException) {
                            _firmwareUpdateProcess.postValue(FirmwareUpdateProcess.NetworkInterruptedInDownloadingProcess)
                        }
                    }
                    dashboardViewModel?.hideLoading()
                },
                {
                    // A file that fails the check is deleted right away, so a later isApkExist
                    // call returns false instead of offering a bad file.
                    if (firmwareUtils.isApkValid(sha1 as String)) {
                        _firmwareUpdateProcess.postValue(FirmwareUpdateProcess.FirmwareNewVersionSuccessfullyDownloaded)
                    } else {
                        _firmwareUpdateProcess.postValue(FirmwareUpdateProcess.InvalidAPK)
                        firmwareUtils.deleteAPK()
                    }
                    dashboardViewModel?.hideLoading()
                }
            )
        )
    }

    /**
     * Needs updateInfo to hold a value when the file exists, because the !! on its size throws
     * otherwise; the file's size is checked against the size the update service reported.
     */
    fun isApkExist(): Boolean {
        if (firmwareUtils.apk.exists()) {
            return firmwareUtils.isApkValid(updateInfo.value?.size!!)
        }
        return false
    }

    fun uploadFirmwareUpdate() {
        // Declared before assignment so the handlers below can dispose their own subscription when
        // the transfer ends; onStop does not reach it.
        var wifiDirectDisposable: Disposable? = null

        val apk = firmwareUtils.apk

        wifiDirectDisposable = FileTransferWrapper.start(
            FileTransferRequest.UploadFirmwareUpdate(getApplication<Application>(), apk)
        )
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    when (it) {
                        is FileTransferProgress.Connecting -> {
                            _firmwareUpdateProcess.postValue(FirmwareUpdateProcess.Connecting)
                        }
                        is FileTransferProgress.Connected -> {
                            _firmwareUpdateProcess.postValue(FirmwareUpdateProcess.Connected)
                        }
                        is FileTransferProgress.Transferring -> {
                            _firmwareUpdateProcess.postValue(FirmwareUpdateProcess.Processing)
                            // The check on total keeps the percent calculation from dividing by
                            // zero when the size is not yet known.
                            if (it.total > 0) {
                                _uploadProcessInfo.postValue((it.size * 100).div(it.total))
                            } else {
                                _uploadProcessInfo.postValue(0)
                            }
                        }
                        is FileTransferProgress.Transferred -> {
                            // The device is marked Disconnected before the result is posted and
                            // the APK deleted, then moved on to DeviceNotFound so the app looks
                            // for the device again after it installs the update.
                            VoltermanRepository.getInstance()
                                .connectionState.onNext(ConnectionStateModel.Disconnected)
                            _firmwareUpdateProcess.postValue(FirmwareUpdateProcess.FirmwareSuccessfullyUploaded)
                            firmwareUtils.deleteAPK()
                            wifiDirectDisposable?.dispose()
                            dashboardViewModel?.hasFirmwareUpgrade(false)
                            VoltermanRepository.getInstance()
                                .connectionState.onNext(ConnectionStateModel.DeviceNotFound)
                        }
                        is FileTransferProgress.Error -> {
                            // Only these three error texts post a state; any other message posts
                            // nothing, but the transfer is still disposed below.
                            when (it.message) {
                                "fileNotExists" -> _firmwareUpdateProcess.postValue(
                                    FirmwareUpdateProcess.FirmwareUploadFailedSha1NotValid
                                )
                                "wrongFileSize" -> _firmwareUpdateProcess.postValue(
                                    FirmwareUpdateProcess.InvalidAPK
                                )
                                "fileAlreadyExists" -> _firmwareUpdateProcess.postValue(
                                    FirmwareUpdateProcess.FirmwareUploadFailedStatusNotOK
                                )
                            }
                            wifiDirectDisposable?.dispose()
                        }
                        is FileTransferProgress.Disconnected -> {
                            // A drop during the transfer posts no failure state; it only clears
                            // the upgrade flag and marks the device as not found.
                            wifiDirectDisposable?.dispose()
                            dashboardViewModel?.hasFirmwareUpgrade(false)
                            VoltermanRepository.getInstance()
                                .connectionState.onNext(ConnectionStateModel.DeviceNotFound)
                        }
                        // None and AnotherProcess change nothing here.
                        else -> {}
                    }
                }, {
                    // Any error raised by the transfer stream itself is shown as
                    // FirmwareUploadFailedStatusNotOK, whatever its cause.
                    _firmwareUpdateProcess.postValue(FirmwareUpdateProcess.FirmwareUploadFailedStatusNotOK)
                    wifiDirectDisposable?.dispose()
                }
            )
    }
}
