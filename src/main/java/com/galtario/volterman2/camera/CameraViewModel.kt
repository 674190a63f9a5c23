/*
 * Camera-screen view model: the UI reads toolbar mode, photo counts, Wi-Fi Direct transfer state,
 * download percentage and image sets from its LiveData fields. onStart either opens lost-mode
 * photos for a pushed device and date or starts a Wi-Fi Direct download of the device's local
 * photos, then subscribes to repository streams that can trigger the same two actions later. Those
 * subscriptions go into the inherited compositeDisposable, which onStop clears, so onStart and
 * onStop must be called in pairs. Downloaded files are copied into one folder per date under the
 * selected device's directory before being published.
 */
package com.galtario.volterman2.camera

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.fileTransfer.FileTransferProgress
import com.galtario.volterman2.fileTransfer.FileTransferRequest
import com.galtario.volterman2.fileTransfer.FileTransferWrapper
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.model.ImagesModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.services.LocalPhotosService
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.ToolbarMode
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.LoadableViewModel
import com.galtario.volterman2.wifiDirect.WifiDirectState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CameraViewModel(application: Application) : LoadableViewModel(application) {

    private val _toolbarMode: MutableLiveData<ToolbarMode> by lazy {
        MutableLiveData(ToolbarMode.Default)
    }
    val toolbarMode: LiveData<ToolbarMode> = _toolbarMode

    private val _totalCount: MutableLiveData<Int> by lazy {
        MutableLiveData(0)
    }
    val totalCount: LiveData<Int> = _totalCount

    private val _selectedCount: MutableLiveData<Int> by lazy {
        MutableLiveData(0)
    }
    val selectedCount: LiveData<Int> = _selectedCount

    private val _wifiDirectState: MutableLiveData<WifiDirectState> by lazy {
        MutableLiveData<WifiDirectState>()
    }
    val wifiDirectState: LiveData<WifiDirectState> get() = _wifiDirectState

    private val _downloadProgress: MutableLiveData<Int> by lazy {
        MutableLiveData<Int>()
    }
    val downloadProgress: LiveData<Int> get() = _downloadProgress

    private val _showImages: MutableLiveData<ImagesModel> by lazy {
        MutableLiveData<ImagesModel>()
    }
    val showImages: LiveData<ImagesModel> get() = _showImages

    private val _showLostModeImages: MutableLiveData<ImagesModel> by lazy {
        MutableLiveData<ImagesModel>()
    }
    val showLostModeImages: LiveData<ImagesModel> = _showLostModeImages

    /**
     * Full English month names keep folder names the same whatever the device locale is.
     */
    private val longToDateFormatter = SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH)

    /**
     * A non-null push wins over download; with neither, nothing starts now, but the repository
     * subscriptions are still added.
     */
    fun onStart(download: Boolean, push: Pair<String, String>? = null) {
        when {
            push != null -> {
                loadLostModeDatesAndOpen(push)
            }
            download -> {
                startImageDownloadProcess()
            }
        }
        compositeDisposable.addAll(
            VoltermanRepository.instance.startDownloadingLocalImages.subscribe {
                if (it) {
                    startImageDownloadProcess()
                    // Pushes false back so the request is consumed once rather than starting
                    // another download.
                    VoltermanRepository.instance.startDownloadingLocalImages.onNext(false)
                }
            },
            VoltermanRepository.instance.showLostModePhotos.subscribe {
                loadLostModeDatesAndOpen(it)
            }
        )
    }

    fun onStop() {
        compositeDisposable.clear()
    }

    fun enableSelection() {
        // Entering selection is ignored while a load is shown.
        if (isLoading()) return

        switchSelectionMode(ToolbarMode.Selection)
    }

    fun disableSelection() {
        switchSelectionMode(ToolbarMode.Default)
    }

    /**
     * Returns false when the back press was used to leave selection mode, and true when the caller
     * may close the screen.
     */
    fun handleBack(): Boolean {
        var needClose = true
        if (isSelectionMode()) {
            disableSelection()
            needClose = false
        }
        return needClose
    }

    fun setTotalCount(total: Int) {
        // postValue lets any thread call this; observers get the value later on the main thread.
        _totalCount.postValue(total)
    }

    fun setSelectedCount(selectedCount: Int) {
        _selectedCount.postValue(selectedCount)
    }

    fun isSelectionMode(): Boolean {
        // Since switchSelectionMode posts asynchronously, this can still report the old mode right
        // after a switch.
        return toolbarMode.value == ToolbarMode.Selection
    }

    private fun startImageDownloadProcess() {
        // Declared before the chain so the callbacks can dispose their own subscription; the safe
        // calls allow for it still being null. This disposable is held only here, not in
        // compositeDisposable, so onStop does not stop a running transfer.
        var downloadFileDisposable: Disposable? = null
        downloadFileDisposable =
            FileTransferWrapper.start(FileTransferRequest.DownloadLocalFiles(getApplication<Application>()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ progress ->
                    when (progress) {
                        is FileTransferProgress.Connecting -> {
                            _wifiDirectState.postValue(WifiDirectState.Connecting)
                        }
                        is FileTransferProgress.Connected -> {
                            _wifiDirectState.postValue(WifiDirectState.Connected)
                        }
                        is FileTransferProgress.Transferring -> {
                            _wifiDirectState.postValue(WifiDirectState.Processing)
                            if (progress.total > 0) {
                                // Integer percentage, e.g. size 512 of total 2048 gives 51200 /
                                // 2048 = 25.
                                _downloadProgress.postValue((progress.size * 100) / progress.total)
                            } else {
                                // A zero total would divide by zero, so 0 is reported instead.
                                _downloadProgress.postValue(0)
                            }
                        }
                        is FileTransferProgress.Transferred -> {
                            // Copying runs here on the main thread because of observeOn before the
                            // state switches to Finished.
                            _showImages.postValue(saveLocalPhotos(progress.files))
                            _wifiDirectState.postValue(WifiDirectState.Finished)
                            // Transferred, Disconnected and Error are terminal, so each ends the
                            // subscription.
                            downloadFileDisposable?.dispose()
                        }
                        is FileTransferProgress.Disconnected -> {
                            _wifiDirectState.postValue(WifiDirectState.Disconnected)
                            downloadFileDisposable?.dispose()
                        }
                        is FileTransferProgress.Error -> {
                            _wifiDirectState.postValue(WifiDirectState.Error)
                            downloadFileDisposable?.dispose()
                        }
                        else -> {
                        }
                    }
                }, {
                    downloadFileDisposable?.dispose()
                    _wifiDirectState.postValue(WifiDirectState.Error)
                })
    }

    /**
     * Without a selected device no file is copied and the result has an empty list with the
     * downloaded title.
     */
    private fun saveLocalPhotos(files: Array<File>): ImagesModel {
        val finalFiles = mutableListOf<String>()
        val device = VoltermanUtils.getSelectedDevice(getApplication<Application>())
        device?.let {
            val parentFile = LocalPhotosService(getApplication<Application>()).getDirForDevice(device)
            files.forEach {
                // File names are timestamps; photos are grouped into one folder per date
                val fileTimeName = it.name.substringBefore(".").toLong()
                val formattedDate = convertLongToTime(fileTimeName)
                val dateFolder = File(parentFile, formattedDate)
                if (!dateFolder.exists()) {
                    // mkdir makes only this last level, so it relies on the device directory
                    // already existing.
                    dateFolder.mkdir()
                }
                val copiedFile = File(dateFolder, it.name)
                // Overwrite is on, so receiving a file with the same name again replaces the
                // earlier copy instead of failing.
                it.copyTo(copiedFile, true)
                finalFiles.add(copiedFile.absolutePath)
            }
        }
        return ImagesModel(
            finalFiles,
            getString(R.string.title_page_downloaded)
        )
    }

    /**
     * first holds the device id and second the date key; a selected device must exist, yet the
     * query uses the id from the pair.
     */
    private fun loadLostModeDatesAndOpen(data: Pair<String, String>) {
        val deviceId = data.first
        val date = data.second
        VoltermanUtils.getSelectedDevice(getApplication<Application>())?.also {
            showLoading()
            compositeDisposable.add(
                VoltermanPrivateService(getApplication<Application>())
                    .getLostModeImages(DeviceModel(id = deviceId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        hideLoading()
                        // The token is appended as ImagesGroupViewModel does, for the image server.
                        _showLostModeImages.postValue(
                            ImagesModel(images = it.images[date]?.map { url ->
                                "${url}?token=${VoltermanUtils.getAccessToken(getApplication())}"
                            }, date = date)
                        )
                    }, { error ->
                        hideLoading()
                        // Only a no-internet failure produces a dialog; other errors just hide the
                        // loader.
                        if (error is VoltermanException && error is NoInternetException) {
                            simpleDialogMessage.postValue(
                                NoInternetDialogModel()
                            )
                        }
                    })
            )
        }
    }

    private fun convertLongToTime(time: Long): String {
        // time is read as milliseconds since the epoch and formatted in the formatter's default
        // time zone.
        val date = Date(time)
        return longToDateFormatter.format(date)
    }

    private fun switchSelectionMode(mode: ToolbarMode) {
        _toolbarMode.postValue(mode)
    }

    override fun setLifecycle(lifecycle: Lifecycle) {
        // Stores the lifecycle in the field inherited from LoadableViewModel.
        mLifecycle = lifecycle
    }
}
