/*
 * Drives a screen that browses, selects, creates, deletes, uploads and downloads files on a device
 * reached through the bound VoltermanService and the shared VoltermanRepository. onStart binds the
 * service and subscribes to repository streams. Once the service connects, loadFiles asks for the
 * current folder, and the listing comes back through memoryInfo, which fills files and freeSpace
 * and ends the loading state. Folder creation and deletion go out through the service, and their
 * outcomes return as okResponseCodes, which start the next step. File transfers run over
 * FileTransferWrapper and report progress through wifiDirectState and downloadProgress, while
 * dialogs, toasts and intents reach the view as LiveData. onStop must pair with onStart, unbinding
 * and clearing the subscriptions.
 */
package com.galtario.volterman2.memory

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Environment
import android.os.IBinder
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.tbruyelle.rxpermissions2.RxPermissions
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.VoltermanService
import com.galtario.volterman2.bluetooth.ResponseCodes
import com.galtario.volterman2.fileTransfer.FileTransferProgress
import com.galtario.volterman2.fileTransfer.FileTransferRequest
import com.galtario.volterman2.fileTransfer.FileTransferWrapper
import com.galtario.volterman2.model.BluetoothOffDialogModel
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.model.DeleteErrorDialogModel
import com.galtario.volterman2.model.MemoryErrorDialogModel
import com.galtario.volterman2.model.MemoryExternalStorageDialogModel
import com.galtario.volterman2.model.MemoryFileModel
import com.galtario.volterman2.model.MemoryFolderAlreadyExistDialogModel
import com.galtario.volterman2.model.MemorySuccessDialogModel
import com.galtario.volterman2.model.ToastMessageModel
import com.galtario.volterman2.model.UnknownErrorDialogModel
import com.galtario.volterman2.utils.ImageGalleryUtils
import com.galtario.volterman2.utils.ToolbarMode
import com.galtario.volterman2.viewmodel.LoadableViewModel
import com.galtario.volterman2.wifiDirect.WifiDirectState

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Locale

import kotlin.concurrent.thread
import kotlin.io.FileAlreadyExistsException

class MemoryViewModel(application: Application) : LoadableViewModel(application) {

    private val voltermanRepository = VoltermanRepository.getInstance()
    /**
     * Holds a value only while bound; it is null before the connection arrives or after it drops,
     * and every service call is then skipped through the safe call.
     */
    private var voltermanService: VoltermanService? = null
    /**
     * Position in selectedFiles of the file whose deletion is in flight; doDeletion resets it to 0
     * and each DeleteFile answer advances it.
     */
    private var deleteIndex = 0

    /**
     * Default while browsing, Selection while files are being picked; isSelectionMode reads this
     * to decide what taps and back presses do.
     */
    private val _toolbarMode = MutableLiveData<ToolbarMode>(ToolbarMode.Default)
    val toolbarMode: LiveData<ToolbarMode> = _toolbarMode

    /**
     * The root is "/" and deeper folders look like "/a/b" with no trailing slash; openFile extends
     * it and back trims it.
     */
    private val _currentPath = MutableLiveData("/")
    val currentPath: LiveData<String> = _currentPath

    private val _files = MutableLiveData<List<MemoryFileModel>>()
    val files: LiveData<List<MemoryFileModel>> = _files

    /**
     * Subset of files whose selected flag is set; it has no value until enableSelection or a
     * selection change sets it, yet hasSelectedFiles and deleteNextFile read it with !!.
     */
    private val _selectedFiles = MutableLiveData<List<MemoryFileModel>>()
    val selectedFiles: LiveData<List<MemoryFileModel>> = _selectedFiles

    private val _freeSpace = MutableLiveData<Long>()
    val freeSpace: LiveData<Long> = _freeSpace

    private val _showCreateFolderDialog = MutableLiveData(false)
    val showCreateFolderDialog: LiveData<Boolean> = _showCreateFolderDialog

    private val _showCannotOpenFileDialog = MutableLiveData(false)
    val showCannotOpenFileDialog: LiveData<Boolean> = _showCannotOpenFileDialog

    private val _showFileNotExistsDialog = MutableLiveData(false)
    val showFileNotExistsDialog: LiveData<Boolean> = _showFileNotExistsDialog

    private val _showDeleteConfirmation = MutableLiveData(false)
    val showDeleteConfirmation: LiveData<Boolean> = _showDeleteConfirmation

    private val _wifiDirectState = MutableLiveData<WifiDirectState>()
    val wifiDirectState: LiveData<WifiDirectState> = _wifiDirectState

    /**
     * Percentage of the running download, derived from the Transferring events.
     */
    private val _downloadProgress = MutableLiveData<Int>()
    val downloadProgress: LiveData<Int> = _downloadProgress

    /**
     * ACTION_VIEW intent for a downloaded file, built by openFileNative for the view to launch.
     */
    private val _openIntent = MutableLiveData<Intent>()
    val openIntent: LiveData<Intent> = _openIntent

    /**
     * Set when a tapped file that is not a folder passes isAvailableToOpen.
     */
    private val _openFile = MutableLiveData<MemoryFileModel>()
    val openFile: LiveData<MemoryFileModel> = _openFile

    /**
     * Listing the folder waits for onServiceConnected, because loadFiles needs the bound service
     * to send its request.
     */
    fun onStart() {
        getApplication<Application>().bindService(
            Intent(
                getApplication(),
                VoltermanService::class.java
            ), voltermanServiceBinder, Context.BIND_AUTO_CREATE
        )
        compositeDisposable.addAll(
            voltermanRepository.memoryInfo
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // A listing answers loadFiles, so it ends the loading that loadFiles started.
                    hideLoading()
                    _freeSpace.postValue(it.size)
                    _files.postValue(it.files)
                }),
            // The subject replays the wallet's last answer (of any screen) on subscribe: only the
            // answers to this screen's requests count.
            voltermanRepository.okResponseCodes
                .skip(if (voltermanRepository.okResponseCodes.hasValue()) 1 else 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    val command = it.command
                    // Code 0 means the folder was made, so the listing is reloaded to show it;
                    // code 1 posts the already-exists dialog; any other code only ends the
                    // loading.
                    if (command == ResponseCodes.CreateFolder.code) {
                        hideLoading()
                        when (it.code) {
                            0 -> {
                                loadFiles()
                            }
                            1 -> {
                                simpleDialogMessage.postValue(MemoryFolderAlreadyExistDialogModel())
                            }
                        }
                    } else if (command == ResponseCodes.DeleteFile.code) {
                        // Deletions run one at a time, and each answer advances the chain whatever
                        // its code. With three selected files the answers move deleteIndex to 1,
                        // 2, then 3; 3 is not below the size, so the selection ends and the folder
                        // is reloaded.
                        deleteIndex++
                        if (deleteIndex < selectedFiles.value!!.size) {
                            deleteNextFile()
                        } else {
                            hideLoading()
                            disableSelection()
                            loadFiles()
                        }
                    }
                }),
            voltermanRepository.connectionState.subscribe(
                {
                    // Ends the loading on disconnect, so the screen does not keep waiting on an
                    // answer from the link.
                    if (it == ConnectionStateModel.Disconnected) {
                        hideLoading()
                    }
                }
            )
        )
    }

    /**
     * Unbinds only when a service instance is held. Clearing drops every subscription in
     * compositeDisposable, including those added by uploadImage, downloadSelected and
     * readExternalStoragePermission.
     */
    fun onStop() {
        if (voltermanService != null) {
            getApplication<Application>().unbindService(
                voltermanServiceBinder
            )
        }
        compositeDisposable.clear()
    }

    /**
     * Ignored while loading. With all set, every file is marked before the mode check, so a call
     * already in selection mode still selects everything. The empty list assigned below takes
     * effect at once, and the filtered list that selectAll posted replaces it when delivered on
     * the main thread.
     */
    fun enableSelection(all: Boolean = false) {
        if (isLoading()) {
            return
        }
        if (all) {
            selectAll()
        }
        if (isSelectionMode()) {
            return
        }
        switchSelectionMode(ToolbarMode.Selection)
        _selectedFiles.value = listOf()
    }

    fun disableSelection() {
        switchSelectionMode(ToolbarMode.Default)
        unSelectAll()
    }

    fun newFolderClicked() {
        _showCreateFolderDialog.postValue(true)
    }

    /**
     * Folders cannot be shared, so any selected folder ends in an error dialog. Otherwise each
     * file becomes a device path, such as "/docs/a.jpg" for path "/docs" and name "a.jpg". The
     * received copies go to the share helper, and success and failure both end the selection and
     * the loading.
     */
    fun shareSelectedFiles(context: Context) {
        hasSelectedFiles {
            if (isFolderSelected()) {
                simpleDialogMessage.postValue(
                    MemoryErrorDialogModel(message = R.string.dialog_content_memory_download_folder)
                )
            } else {
                selectedFiles.value?.let {
                    showLoading()
                    var files = Array(it.size) { "" }
                    it.forEachIndexed { index, file ->
                        files[index] = file.path + File.separator + file.name
                    }
                    downloadFileWithWiFiDirect(files) {
                        ImageGalleryUtils.getInstance()
                            .shareMemoryImages(context, it)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer {
                                disableSelection()
                                hideLoading()
                            }, Consumer {
                                simpleDialogMessage.postValue(UnknownErrorDialogModel())
                                disableSelection()
                                hideLoading()
                            })
                    }

                }
            }
        }
    }

    /**
     * Loading ends when the CreateFolder answer reaches the okResponseCodes subscription set up in
     * onStart.
     */
    fun createFolder(folderName: String) {
        showLoading()
        voltermanService?.createFolder(currentPath.value!!, folderName)
    }

    /**
     * Only raises the confirmation flag; doDeletion carries out the removal.
     */
    fun deleteSelected() {
        hasSelectedFiles {
            _showDeleteConfirmation.postValue(true)
        }
    }

    /**
     * Starts the delete chain at the first selected file; an empty or unset selection does
     * nothing.
     */
    fun doDeletion() {
        selectedFiles.value?.let {
            if (it.isNotEmpty()) {
                showLoading()
                deleteIndex = 0
                deleteNextFile()
            }
        }
    }

    /**
     * Picks one image from the gallery and uploads it into the current folder. A denied permission
     * and a failing stream each post a dialog, while any other result code is ignored.
     */
    fun uploadImage(activity: MemoryActivity) {
        compositeDisposable.add(
            RxPaparazzo.single(activity)
                .usingGallery()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    if (it.resultCode() == Activity.RESULT_OK) {
                        uploadFileWithWiFiDirect(it.data().file)
                    } else if (it.resultCode() == RxPaparazzo.RESULT_DENIED_PERMISSION) {
                        simpleDialogMessage.postValue(MemoryExternalStorageDialogModel(message = R.string.dialog_content_access_photo_library))
                    }

                }, Consumer {
                    simpleDialogMessage.postValue(
                        UnknownErrorDialogModel()
                    )
                })
        )
    }

    /**
     * Asks for write permission first, because the received files are copied into the public
     * Downloads folder.
     */
    fun downloadSelected(activity: MemoryActivity) {
        compositeDisposable.add(
            RxPermissions(activity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(Consumer {
                    // Without the write permission nothing is downloaded.
                    if (it) hasSelectedFiles {
                        if (isFolderSelected()) {
                            simpleDialogMessage.postValue(
                                MemoryErrorDialogModel(message = R.string.dialog_content_memory_download_folder)
                            )
                        } else {
                            selectedFiles.value?.let {
                                var files = Array(it.size) { "" }
                                it.forEachIndexed { index, file ->
                                    files[index] = file.path + File.separator + file.name
                                }
                                downloadFileWithWiFiDirect(files) {
                                    // Copying runs on a new thread, since the download callback is
                                    // delivered on the main thread.
                                    thread(start = true) {
                                        saveFiles(it)
                                        simpleDialogMessage.postValue(
                                            MemorySuccessDialogModel(message = R.string.dialog_content_memory_download_images)
                                        )
                                    }
                                }
                            }
                        }
                    }
                })
        )
    }

    /**
     * Resolves a tap by state, in order: loading shows a toast, selection mode toggles the file, a
     * folder is entered, and any other file either passes the extension check or raises the
     * cannot-open dialog.
     */
    fun openFile(file: MemoryFileModel) {
        if (isLoading()) {
            toastMessage.postValue(
                ToastMessageModel(
                    R.string.toast_loading,
                    Toast.LENGTH_LONG,
                    true
                )
            )
        } else if (isSelectionMode()) {
            toggleFileSelection(file)
        } else if (file.isFolder) {
            // A child of the root becomes "/docs"; deeper, "/docs" + "/" + "img" gives
            // "/docs/img", so the root case avoids a doubled slash.
            if (file.path == "/") {
                _currentPath.value = "/" + file.name
            } else {
                _currentPath.value = file.path + "/" + file.name
            }
            loadFiles()
        } else {
            if (isAvailableToOpen(file)) {
                _openFile.postValue(file)
            } else
                _showCannotOpenFileDialog.postValue(true)
        }
    }

    /**
     * Returns true only when nothing is loading, selection is off and the current folder is the
     * root; every other case handles the press itself and returns false.
     */
    fun handleBack(): Boolean {
        if (isLoading()) {
            return false
        }
        if (isSelectionMode()) {
            disableSelection()
        } else {
            if (currentPath.value!! == "/") {
                return true
            } else {
                var path = back()
                _currentPath.value = path
                // The long-press hint toast is shown only after moving up into a folder that is
                // not the root.
                if (path != "/") {
                    toastMessage.postValue(
                        ToastMessageModel(
                            R.string.toast_memory_long_press,
                            Toast.LENGTH_SHORT,
                            true
                        )
                    )
                }
                loadFiles()
            }
        }
        return false
    }

    /**
     * Files are matched by absolutePath, and the flag is flipped on the shared model objects
     * themselves. files.value therefore already holds the new state when updateSelectedFiles
     * filters it, before the posted list arrives.
     */
    fun toggleFileSelection(file: MemoryFileModel) {
        _files.postValue(files.value?.map {
            if (it.absolutePath == file.absolutePath) {
                it.selected = !it.selected
            }
            it
        })
        updateSelectedFiles()
    }

    /**
     * The callback is only ever called with true; a denial posts the access dialog instead.
     */
    fun readExternalStoragePermission(activity: AppCompatActivity, callback: (Boolean) -> Unit) {
        compositeDisposable.add(
            RxPermissions(activity).request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(Consumer {
                    if (it) {
                        callback(true)
                    } else {
                        simpleDialogMessage.postValue(
                            MemoryExternalStorageDialogModel(message = R.string.dialog_content_access_files)
                        )
                    }
                })
        )
    }

    /**
     * The disposable is kept in a local so the progress callback can end its own subscription
     * after Transferred or Error. It is not added to compositeDisposable, so onStop does not end
     * it. A finished upload reloads the folder so the new file is listed.
     */
    fun uploadFileWithWiFiDirect(file: File) {
        var uploadFileDisposable: Disposable? = null
        uploadFileDisposable =
            FileTransferWrapper.start(
                FileTransferRequest.UploadFile(
                    getApplication(),
                    currentPath.value!!,
                    file.name,
                    file
                )
            )
                .subscribe(Consumer {
                    if (it is FileTransferProgress.Connecting) {
                        _wifiDirectState.postValue(WifiDirectState.Connecting)
                    } else if (it is FileTransferProgress.Connected) {
                        _wifiDirectState.postValue(WifiDirectState.Connected)
                    } else if (it is FileTransferProgress.Transferring) {
                        _wifiDirectState.postValue(WifiDirectState.Processing)
                    } else if (it is FileTransferProgress.Transferred) {
                        _wifiDirectState.postValue(WifiDirectState.Finished)
                        loadFiles()
                        uploadFileDisposable?.dispose()
                    } else if (it is FileTransferProgress.Error) {
                        _wifiDirectState.postValue(WifiDirectState.Error)
                        // This message text from the transfer raises the showFileNotExistsDialog
                        // flag; any other error only sets the Error state.
                        if (it.message == "fileAlreadyExists") {
                            _showFileNotExistsDialog.postValue(true)
                        }
                        uploadFileDisposable?.dispose()
                    }
                }, Consumer {
                    uploadFileDisposable?.dispose()
                    _wifiDirectState.postValue(WifiDirectState.Error)
                })
    }

    /**
     * Runs doWork only while the repository reports a connection; otherwise it shows the
     * Bluetooth-off dialog.
     */
    fun ifConnected(doWork: () -> Unit) {
        if (VoltermanRepository.getInstance().isConnected()) {
            doWork()
        } else {
            simpleDialogMessage.postValue(
                BluetoothOffDialogModel(
                    R.string.dialog_title_memory,
                    R.string.dialog_content_bluetooth_off_memory
                )
            )
        }
    }

    /**
     * The extension is whatever follows the last dot, lowercased, so "Photo.JPG" gives "jpg". A
     * name with no dot makes lastIndexOf return -1, so the whole name is compared against the
     * list.
     */
    private fun isAvailableToOpen(file: MemoryFileModel): Boolean {
        val name = file.name.lowercase(Locale.ROOT)
        val extension = name.substring(name.lastIndexOf(".") + 1)
        return arrayOf(
            "png",
            "jpg",
            "jpeg",
            "doc",
            "docx",
            "pdf",
            "ppt",
            "pptx",
            "xls",
            "xlsx",
            "zip",
            "rar",
            "rtf",
            "wav",
            "mp3",
            "git",
            "txt",
            "3gp",
            "mpg",
            "mpeg",
            "mpe",
            "mp4",
            "avi"
        ).contains(extension)
    }

    /**
     * Downloads one file and turns it into a view intent. subscribeOn puts the transfer work on
     * the io scheduler, while observeOn delivers each progress event on the main thread.
     */
    fun openFileNative(file: MemoryFileModel) {
        var path = file.path + File.separator + file.name
        var downloadFileDisposable: Disposable? = null
        downloadFileDisposable = FileTransferWrapper.start(
            FileTransferRequest.DownloadFiles(
                getApplication(),
                arrayOf(path)
            )
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer {
                if (it is FileTransferProgress.Connecting) {
                    _wifiDirectState.postValue(WifiDirectState.Connecting)
                } else if (it is FileTransferProgress.Connected) {
                    _wifiDirectState.postValue(WifiDirectState.Connected)
                } else if (it is FileTransferProgress.Transferring) {
                    _wifiDirectState.postValue(WifiDirectState.Processing)
                    // Integer percentage: 512 of 2048 gives 512 * 100 / 2048 = 25. A zero total
                    // reports 0 instead of dividing by zero.
                    if (it.total > 0) {
                        _downloadProgress.postValue(it.size * 100 / it.total)
                    } else {
                        _downloadProgress.postValue(0)
                    }
                } else if (it is FileTransferProgress.Transferred) {
                    if (it.files.isNotEmpty()) {
                        var file = it.files[0]
                        // The package name serves as the FileProvider authority, so a provider
                        // with that authority must be declared, or getUriForFile throws.
                        val uri = FileProvider.getUriForFile(
                            getApplication(),
                            getApplication<Application>().packageName,
                            file
                        )
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(
                            uri,
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The read grant lets the app that handles the intent open the content
                        // URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        _openIntent.postValue(intent)
                    }
                    _wifiDirectState.postValue(WifiDirectState.Finished)
                    downloadFileDisposable?.dispose()
                } else if (it is FileTransferProgress.Disconnected) {
                    _wifiDirectState.postValue(WifiDirectState.Disconnected)
                    downloadFileDisposable?.dispose()
                } else if (it is FileTransferProgress.Error) {
                    _wifiDirectState.postValue(WifiDirectState.Error)
                    downloadFileDisposable?.dispose()
                }
            }, Consumer {
                _wifiDirectState.postValue(WifiDirectState.Error)
            })
    }

    /**
     * Copies each received file into the public Downloads folder, overwriting a file of the same
     * name. If the copy throws FileAlreadyExistsException, a numbered name is used instead.
     */
    internal fun saveFiles(files: Array<File>) {
        var path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        files.forEach {
            var file = File(path, it.name)
            try {
                it.copyTo(file, true)
            } catch (e: FileAlreadyExistsException) {
                // Tries numbered names until one is free: for "img.png" it checks "img_0.png",
                // then "img_1.png", and so on.
                file = File(path, "${it.nameWithoutExtension}_0.${it.extension}")
                var index = 0
                while (file.exists()) {
                    index++
                    file = File(path, "${it.nameWithoutExtension}_$index.${it.extension}")
                }
                it.copyTo(file, true)
            }
        }
        // disableSelection only posts values, which LiveData accepts from this background thread.
        disableSelection()
    }

    /**
     * Needs selectedFiles to hold a value, since it is read with !!; an empty selection posts the
     * no-selection dialog instead of running doWork.
     */
    internal fun hasSelectedFiles(doWork: () -> Unit) {
        val files = selectedFiles.value!!
        if (files.isEmpty()) {
            simpleDialogMessage.postValue(
                DeleteErrorDialogModel(content = R.string.dialog_content_memory_no_selected)
            )
        } else {
            doWork()
        }
    }

    /**
     * The answer returns as a DeleteFile code in onStart's subscription, which calls this again
     * for the next index.
     */
    private fun deleteNextFile() {
        voltermanService?.deleteFile(selectedFiles.value!![deleteIndex])
    }

    private fun selectAll() {
        // Uses setValue, unlike the other selection updates, so the list changes at once; setValue
        // requires the main thread.
        _files.value = files.value?.map {
            it.selected = true
            it
        }
        updateSelectedFiles()
    }

    private fun unSelectAll() {
        _files.postValue(files.value?.map {
            it.selected = false
            it
        })
        updateSelectedFiles()
    }

    private fun updateSelectedFiles() {
        _selectedFiles.postValue(files.value?.filter { it.selected })
    }

    /**
     * Empties the list and shows loading until the memoryInfo subscription delivers the new
     * listing; without a bound service no request goes out.
     */
    private fun loadFiles() {
        showLoading()
        _files.postValue(listOf())
        voltermanService?.loadFiles(currentPath.value!!)
    }

    private fun isSelectionMode() = toolbarMode.value == ToolbarMode.Selection

    private fun switchSelectionMode(mode: ToolbarMode) {
        _toolbarMode.postValue(mode)
    }

    /**
     * Cuts at the last slash: "/a/b" gives "/a", and "/a" gives an empty string, which maps back
     * to the root "/".
     */
    private fun back(): String {
        var path = currentPath.value!!
        var parentPath = path.substring(0, path.lastIndexOf('/'))
        if (parentPath.isEmpty()) {
            return "/"
        }
        return parentPath
    }

    /**
     * Reads the selected flags from files rather than selectedFiles, so it sees marks before the
     * posted selection list lands; files must hold a value, since it is read with !!.
     */
    internal fun isFolderSelected(): Boolean {
        return files.value!!.filter { it.selected && it.isFolder }.isNotEmpty()
    }

    /**
     * Once bound, the service is first asked to list the current folder; on disconnect the
     * reference is dropped, so later calls skip the service.
     */
    private val voltermanServiceBinder = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            voltermanService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            voltermanService = (service as VoltermanService.Binder).service
            loadFiles()
        }
    }

    private fun downloadFileWithWiFiDirect(filePaths: Array<String>, callback: (Array<File>) -> Unit) {
        // Same self-disposing pattern as the upload. The callback runs before Finished is posted,
        // so callers see the received files first. It runs only on success, so a failure ends the
        // loading a share shows.
        var downloadFileDisposable: Disposable? = null
        downloadFileDisposable =
            FileTransferWrapper.start(FileTransferRequest.DownloadFiles(getApplication(), filePaths))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    if (it is FileTransferProgress.Connecting) {
                        _wifiDirectState.postValue(WifiDirectState.Connecting)
                    } else if (it is FileTransferProgress.Connected) {
                        _wifiDirectState.postValue(WifiDirectState.Connected)
                    } else if (it is FileTransferProgress.Transferring) {
                        _wifiDirectState.postValue(WifiDirectState.Processing)
                        // Same integer percentage as in openFileNative, with 0 reported when the
                        // total is not positive.
                        if (it.total > 0) {
                            _downloadProgress.postValue(it.size * 100 / it.total)
                        } else {
                            _downloadProgress.postValue(0)
                        }
                    } else if (it is FileTransferProgress.Transferred) {
                        callback(it.files)
                        _wifiDirectState.postValue(WifiDirectState.Finished)
                        downloadFileDisposable?.dispose()
                    } else if (it is FileTransferProgress.Disconnected) {
                        _wifiDirectState.postValue(WifiDirectState.Disconnected)
                        hideLoading()
                        downloadFileDisposable?.dispose()
                    } else if (it is FileTransferProgress.Error) {
                        _wifiDirectState.postValue(WifiDirectState.Error)
                        hideLoading()
                        downloadFileDisposable?.dispose()
                    }
                }, Consumer {
                    _wifiDirectState.postValue(WifiDirectState.Error)
                    hideLoading()
                })
    }

    /**
     * Stores the lifecycle in mLifecycle, which is not declared in this class.
     */
    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }
}
