/*
 * Runs a forced firmware upgrade of the selected device: it checks the device's battery, downloads
 * the latest firmware into app-private storage, turns on the device's file server, and uploads the
 * firmware over the device's Wi-Fi. The UI calls each step through a public method.
 * forceUpgradeState reports progress and errors within a page, and pageNavigation tells the UI
 * which page to show. Async work is kept in Rx subscriptions in compositeDisposable, with
 * showLoading and hideLoading around it. The SHA-1 from the download is kept in receivedSha1, and
 * the upload needs it.
 */
package com.galtario.volterman2.forceUpgrade

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.text.format.Formatter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galtario.volterman2.VoltermanApplication
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.model.FirmwareUpgradeModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.services.RequiredFirmwareUpgradeService
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.BatteryInfoChecker
import com.galtario.volterman2.utils.FileServer
import com.galtario.volterman2.utils.FirmwareUtils
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.LoadableViewModel

import java.io.File
import java.util.Timer
import java.util.TimerTask

class ForceUpgradeViewModel(application: Application) : LoadableViewModel(application) {

    /**
     * Starts at CheckCharge because onStart begins with the battery check. The public property
     * below reads this delegate during construction, so the lazy value is created at once.
     */
    private val mutableForceUpgradeState: MutableLiveData<ForceUpgradeState> by lazy {
        MutableLiveData<ForceUpgradeState>(ForceUpgradeState.CheckCharge)
    }
    val forceUpgradeState: LiveData<ForceUpgradeState> = mutableForceUpgradeState

    private val mutablePageNavigation: MutableLiveData<ForceUpgradePage> by lazy {
        MutableLiveData<ForceUpgradePage>(ForceUpgradePage.CheckCharge)
    }
    val pageNavigation: LiveData<ForceUpgradePage> = mutablePageNavigation

    /**
     * Gets every model the download stream emits, for showing download progress; it has no value
     * until the first emission.
     */
    private val mutableDownloadProcessInfo: MutableLiveData<FirmwareUpgradeModel> by lazy {
        MutableLiveData<FirmwareUpgradeModel>()
    }
    val downloadProcessInfo: LiveData<FirmwareUpgradeModel> = mutableDownloadProcessInfo

    /**
     * Upload progress as a whole percentage, starting at 0 and updated by the upload callback.
     */
    private val mutableUploadProcessInfo: MutableLiveData<Int> by lazy {
        MutableLiveData<Int>(0)
    }
    val uploadProcessInfo: LiveData<Int> = mutableUploadProcessInfo

    /**
     * Overwritten on each download emission, so it keeps the last SHA-1 received. The completion
     * check reads it, and uploadNewVersion needs it to be non-null.
     */
    private var receivedSha1: String? = null

    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }

    fun onStart() {
        getBatteryInfo()
    }

    fun onStop() {
        // clear() disposes every running subscription but leaves the container usable, so onStart
        // can add new work after a stop.
        compositeDisposable.clear()
    }

    fun openManageDevice() {
        mutablePageNavigation.postValue(ForceUpgradePage.ManageDevice)
    }

    /**
     * With openPage false, only the download runs and the current page stays.
     */
    fun startDownload(openPage: Boolean = true) {
        if (openPage) {
            mutablePageNavigation.postValue(ForceUpgradePage.Download)
        }
        downloadFirmwareLatestVersion()
    }

    /**
     * Like startDownload, openPage false turns on the file server without changing the page.
     */
    fun openInstall(openPage: Boolean = true) {
        if (openPage) {
            mutablePageNavigation.postValue(ForceUpgradePage.Install)
        }
        toggleFileServer()
    }

    fun startUploading() {
        // Uploading is posted before the Wi-Fi check, so the UI shows it even when the flow falls
        // back below.
        mutableForceUpgradeState.postValue(ForceUpgradeState.Uploading)
        val address = getIPAddress()
        if (address == null) {
            // Not on the device's hotspot yet: fall back to the hotspot-enabled state after a short delay
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    mutableForceUpgradeState.postValue(ForceUpgradeState.HotspotEnabled)
                }
            }, 1000)
        } else {
            uploadNewVersion(address)
        }
    }

    fun connect() {
        mutablePageNavigation.postValue(ForceUpgradePage.Connect)
    }

    fun retryCheckBattery() {
        mutableForceUpgradeState.postValue(ForceUpgradeState.CheckCharge)
        getBatteryInfo()
    }

    /**
     * The selected device is cleared and Disconnected is pushed to the repository's connection
     * state before the UI goes to the Cancel page.
     */
    fun cancelForceUpgrade() {
        VoltermanUtils.setSelectedDevice(null, getApplication())
        VoltermanRepository
            .getInstance().connectionState.onNext(ConnectionStateModel.Disconnected)
        mutablePageNavigation.postValue(ForceUpgradePage.Cancel)
    }

    /**
     * Needs a selected device; the !! below throws if there is none.
     */
    private fun getBatteryInfo() {
        showLoading()
        compositeDisposable.add(
            BatteryInfoChecker(
                getApplication(),
                VoltermanUtils.getSelectedDevice(getApplication())!!
            )
                .getBatteryInfo()
                .subscribe(
                    {
                        // The limit is strict: a level of 49 gives LowBattery and 50 passes. A low
                        // battery changes only the state and leaves the page where it is, while a
                        // good battery moves to the BatteryOK page.
                        if (it.level < 50) {
                            mutableForceUpgradeState.postValue(ForceUpgradeState.LowBattery)
                        } else {
                            mutablePageNavigation.postValue(ForceUpgradePage.BatteryOK)
                        }
                        hideLoading()
                    },
                    {
                        mutableForceUpgradeState.postValue(ForceUpgradeState.FailedToGetBatteryInfo)
                        hideLoading()
                    }
                )
        )
    }

    private fun downloadFirmwareLatestVersion() {
        showLoading()
        mutableForceUpgradeState.postValue(ForceUpgradeState.Downloading)

        // MODE_PRIVATE keeps the downloaded APK in app-private storage.
        val file = File(
            getApplication<Application>().getDir("Update", Context.MODE_PRIVATE),
            "Volterman.apk"
        )
        // Created before subscribing so the completion handler can check and delete the APK.
        val firmwareUtils = FirmwareUtils(getApplication())
        compositeDisposable.add(
            VoltermanPrivateService(getApplication())
                .downloadAndSaveFirmwareLatestVersion(file)
                .subscribe({
                    // The stream may emit several times before completing, and each emission
                    // replaces the stored SHA-1.
                    receivedSha1 = it.sha1
                    mutableDownloadProcessInfo.postValue(it)
                },
                    {
                        // Every failure posts DownloadError; no internet also shows its dialog.
                        if (it is VoltermanException) {
                            if (it is NoInternetException) {
                                simpleDialogMessage.postValue(NoInternetDialogModel())
                            }
                        }
                        mutableForceUpgradeState.postValue(ForceUpgradeState.DownloadError)
                        hideLoading()
                    },
                    {
                        // Completion is the only path to Downloaded. If no SHA-1 arrived it is an
                        // error. Otherwise isApkValid is given the last SHA-1. A rejected APK is
                        // deleted so a later upload cannot pick up that file.
                        if (null == receivedSha1)
                            mutableForceUpgradeState.postValue(ForceUpgradeState.DownloadError)
                        else if (firmwareUtils.isApkValid(receivedSha1!!))
                            mutableForceUpgradeState.postValue(ForceUpgradeState.Downloaded)
                        else {
                            mutableForceUpgradeState.postValue(ForceUpgradeState.WrongApk)
                            firmwareUtils.deleteAPK()
                        }
                        hideLoading()
                    })
        )
    }

    private fun toggleFileServer() {
        mutableForceUpgradeState.postValue(ForceUpgradeState.HotspotEnabling)
        // With no selected device, nothing else runs: the state stays HotspotEnabling and no
        // loading is shown.
        val device = VoltermanUtils.getSelectedDevice(getApplication())
        device?.let {
            showLoading()
            compositeDisposable.add(
                FileServer(getApplication(), device)
                    .toggleFileServer()
                    .subscribe(
                        {
                            mutableForceUpgradeState.postValue(ForceUpgradeState.HotspotEnabled)
                            hideLoading()
                        },
                        {
                            mutableForceUpgradeState.postValue(ForceUpgradeState.HotspotEnableError)
                            hideLoading()
                        }
                    )
            )
        }
    }

    // Returns the gateway address when connected to the device's "Volterman" Wi-Fi, otherwise null
    private fun getIPAddress(): String? {
        val wifiManager = getApplication<VoltermanApplication>().applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        var ip: String? = null
        val networkInfo = wifiManager.connectionInfo
        val ssid = networkInfo.ssid
        // WifiManager returns an SSID wrapped in double quotes when it can be read as UTF-8, so
        // the literal includes the quotes.
        if ("\"Volterman\"" == ssid) {
            // DhcpInfo gives the gateway as a packed int, and formatIpAddress turns it into
            // dotted-decimal text.
            val ipAddress = wifiManager.dhcpInfo.gateway
            ip = Formatter.formatIpAddress(ipAddress)
        }
        return ip
    }

    /**
     * Needs a finished download: the !! on receivedSha1 throws if no SHA-1 was stored.
     */
    private fun uploadNewVersion(address: String) {
        showLoading()
        val firmwareUtils = FirmwareUtils(getApplication())
        compositeDisposable.add(
            RequiredFirmwareUpgradeService(getApplication())
                .uploadNewVersion(
                    address,
                    receivedSha1!!,
                    firmwareUtils.apk
                ) { current, total ->
                    val percent = ((current * 100) / total).toInt()
                    // Progress is worked out as current times 100 over total. For example, 512 of
                    // 2048 gives 25.
                    mutableUploadProcessInfo.postValue(percent)
                }
                .subscribe(
                    {
                        mutableForceUpgradeState.postValue(ForceUpgradeState.Uploaded)
                        hideLoading()
                        // The APK is deleted only after a successful upload. On error it stays, so
                        // startUploading can run again without a new download.
                        firmwareUtils.deleteAPK()
                    },
                    {
                        mutableForceUpgradeState.postValue(ForceUpgradeState.UploadError)
                        hideLoading()
                    }
                )
        )
    }
}
