/*
 * Holds the gallery's image list with each image's selection flag, and carries out save, share and
 * delete on the selected images. onStart fills the list from an album, the selection methods
 * rewrite it through LiveData, and each action reads the selected items, asks for storage
 * permission through RxPermissions where needed, and branches on dataType between lost-mode images
 * held by the server and local files. Loading and selection mode are driven through the shared
 * cameraViewModel, and results go out through simpleDialogMessage and toastMessage. onStart must
 * post a list before the methods that read it with !!, and onStop clears the subscriptions
 * gathered in compositeDisposable.
 */
package com.galtario.volterman2.camera

import android.Manifest
import android.app.Application
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.tbruyelle.rxpermissions2.RxPermissions
import com.galtario.volterman2.R
import com.galtario.volterman2.model.DeleteErrorDialogModel
import com.galtario.volterman2.model.ImageModel
import com.galtario.volterman2.model.ImagesModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.model.ToastMessageModel
import com.galtario.volterman2.model.UnknownErrorDialogModel
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.utils.ImageGalleryUtils
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.PhotoGalleryType
import com.galtario.volterman2.utils.UnknownException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.viewmodel.BaseViewModel

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

class GalleryViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Set by onStart and read by every action to choose LostMode, which goes to the server or
     * ImageGalleryUtils, or Local, which works on files. While it is null, download and share stop
     * after the permission result and doDeletion does nothing.
     */
    var dataType: PhotoGalleryType? = null
    /**
     * Starts with no value, so toggleItem, selectItem, selectAll and getSelectedItems throw until
     * onStart's post has been delivered.
     */
    private val _imagesList: MutableLiveData<List<ImageModel>> by lazy { MutableLiveData() }
    val imagesList: LiveData<List<ImageModel>> = _imagesList

    private val _deleteConfirmation: MutableLiveData<Boolean> by lazy { MutableLiveData(false) }
    val deleteConfirmation: LiveData<Boolean> = _deleteConfirmation

    /**
     * Every loading and selection-mode change goes through this reference. While it is null those
     * calls are skipped, and select() does nothing at all.
     */
    var cameraViewModel: CameraViewModel? = null
    private val _refreshGallery: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>(false) }
    val refreshGallery: LiveData<Boolean> = _refreshGallery

    fun onStart(images: ImagesModel, type: PhotoGalleryType) {
        dataType = type
        val date = images.date
        // Every image gets the album's single date and starts unselected. A null image list (a
        // pushed day the server no longer has) posts an empty one, which leaves the gallery.
        _imagesList.postValue(images.images.orEmpty().map { ImageModel(it, date, false) })
    }

    /**
     * Selection mode is enabled first. Images are cleared only when the camera view model still
     * reports no selection mode after that call, so an existing selection survives a plain
     * select().
     */
    fun select(all: Boolean = false) {
        cameraViewModel?.let { viewModel ->
            viewModel.enableSelection()
            if (all) {
                selectAll()
            } else if (!viewModel.isSelectionMode()) {
                unSelectAll()
            }
        }
    }

    fun getSelectedCount(): Int {
        return getSelectedItems().size
    }

    /**
     * Keeps list order. It reads the flags on the current objects, so in-place changes from
     * toggleItem or selectItem show up here before their posted list is delivered.
     */
    private fun getSelectedItems(): List<ImageModel> {
        return imagesList.value!!.filter { it.selected }
    }

    /**
     * Matching is by url, so items with equal urls toggle together. map builds a new list but
     * flips the flag on the existing objects.
     */
    fun toggleItem(item: ImageModel) {
        _imagesList.postValue(imagesList.value!!.map {
            if (it.url == item.url) {
                it.selected = !it.selected
            }
            it
        })
    }

    fun selectItem(item: ImageModel) {
        _imagesList.postValue(imagesList.value!!.map {
            if (it.url == item.url) {
                it.selected = true
            }
            it
        })
    }

    fun onStop() {
        compositeDisposable.clear()
    }

    /**
     * Nothing happens if permission is denied. On grant, an empty selection shows the error dialog
     * and closes the loading state before any save starts.
     */
    fun downloadSelectedImages(fragment: Fragment) {
        val disposable = RxPermissions(fragment)
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe {
                if (it) {
                    cameraViewModel?.showLoading()
                    val images = getSelectedItems()

                    if (images.isEmpty()) {
                        simpleDialogMessage.postValue(
                            DeleteErrorDialogModel(
                                content = R.string.dialog_content_lost_mode_delete_error
                            )
                        )
                        cameraViewModel?.hideLoading()
                        return@subscribe
                    }

                    val type = dataType ?: return@subscribe
                    // The when covers both gallery types, so no else branch is needed.
                    val observable: Observable<Boolean> = when(type) {
                        PhotoGalleryType.LostMode -> {
                            ImageGalleryUtils.getInstance().saveImagesInGallery(getApplication(), images)
                        }
                        PhotoGalleryType.Local -> {
                            ImageGalleryUtils.getInstance().saveLocalImagesInGallery(getApplication(), images)
                        }
                    }

                    observable
                        .subscribe(
                            {
                                cameraViewModel?.disableSelection()
                                cameraViewModel?.hideLoading()
                                toastMessage.postValue(
                                    ToastMessageModel(
                                        message = R.string.toast_images_saved_gallery,
                                        length = Toast.LENGTH_LONG
                                    )
                                )
                                // Called after the toast is posted, and its empty handlers drop
                                // any result or error, so a failed rescan never reaches the user.
                                refreshGallery().subscribe({}, {})
                            },
                            {
                                cameraViewModel?.hideLoading()
                                simpleDialogMessage.postValue(UnknownErrorDialogModel())
                            }
                        )
                }
            }
        compositeDisposable.add(disposable)
    }

    /**
     * Only checks that something is selected and raises the confirmation flag. The removal itself
     * is done in doDeletion.
     */
    fun deleteSelectedImages() {
        val images = getSelectedItems()
        if (images.isEmpty()) {
            simpleDialogMessage.postValue(
                DeleteErrorDialogModel(
                    content = R.string.dialog_content_lost_mode_delete_error
                )
            )
            return
        }
        _deleteConfirmation.postValue(true)
    }

    /**
     * Reads the selection again rather than trusting the earlier check, because it can change
     * while confirmation is pending.
     */
    fun doDeletion(fragment: Fragment) {
        cameraViewModel?.showLoading()
        val images = getSelectedItems()
        if (images.isEmpty()) {
            simpleDialogMessage.postValue(
                DeleteErrorDialogModel(
                    content = R.string.dialog_content_lost_mode_delete_error
                )
            )
            return
        }

        when(dataType) {
            PhotoGalleryType.LostMode -> {
                // A lost-mode delete is a server call, so no storage permission is requested.
                deleteImagesWithLoading(images)
            }
            PhotoGalleryType.Local -> {
                // Each image url is used directly as a file path here.
                val disposable = RxPermissions(fragment)
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe {
                        if (it) {
                            try {
                                // Only files whose delete() returned true leave the list, so
                                // images that failed to delete stay visible. They stay
                                // selected until disableSelection below.
                                var newImages = imagesList.value!!
                                images.forEach { image ->
                                    val path = image.url
                                    if(File(path).delete()) {
                                        newImages = newImages.filter {
                                            it.url != image.url
                                        }
                                    }
                                }
                                _imagesList.postValue(newImages)
                            } catch (t: Exception) {
                                t.printStackTrace()
                            }
                        }
                        // Runs whether or not permission was granted, so a denial still leaves
                        // selection mode and hides the loading state.
                        cameraViewModel?.disableSelection()
                        cameraViewModel?.hideLoading()
                    }
                compositeDisposable.add(disposable)
            }
            null -> {}
        }
    }

    /**
     * Both types go to ImageGalleryUtils with the selected list. An empty selection shows the same
     * error dialog that download and delete use.
     */
    fun shareSelectedImages(fragment: Fragment) {
        val disposable = RxPermissions(fragment)
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe {
                if (it) {
                    val list = getSelectedItems()
                    if (list.isEmpty()) {
                        simpleDialogMessage.postValue(
                            DeleteErrorDialogModel(
                                content = R.string.dialog_content_lost_mode_delete_error
                            )
                        )
                        return@subscribe
                    }

                    val type = dataType ?: return@subscribe
                    val observable: Observable<Boolean> = when (type) {
                        PhotoGalleryType.LostMode -> {
                            ImageGalleryUtils.getInstance().shareLostModeImages(getApplication(), list)
                        }
                        PhotoGalleryType.Local -> {
                            ImageGalleryUtils.getInstance().shareLocalImages(getApplication(), list)
                        }
                    }

                    // The loading state is shown only after the list and type checks pass, so the
                    // early returns leave no spinner behind.
                    cameraViewModel?.showLoading()
                    observable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            cameraViewModel?.hideLoading()
                            cameraViewModel?.disableSelection()
                        }, {
                            simpleDialogMessage.postValue(UnknownErrorDialogModel())
                            cameraViewModel?.disableSelection()
                            cameraViewModel?.hideLoading()
                        })
                }
            }
        compositeDisposable.add(disposable)
    }

    /**
     * Uses setValue, so the list changes at once and this must be called on the main thread. With
     * four images and index 2, only the third ends up selected. An index outside the list clears
     * every flag.
     */
    fun selectItemOnly(index: Int) {
        imagesList.value?.let { values ->
            _imagesList.value = values.mapIndexed { i, imageModel ->
                imageModel.selected = i == index
                imageModel
            }
        }
    }

    /**
     * Uses ?.let, so unlike selectAll it is a no-op when no list has been set.
     */
    fun unSelectAll() {
        imagesList.value?.let { values ->
            _imagesList.postValue(values.map { imageModel ->
                imageModel.selected = false
                imageModel
            })
        }
    }

    private fun selectAll() {
        _imagesList.postValue(imagesList.value!!.map {
            it.selected = true
            it
        })
    }

    /**
     * Emits no items, only completion, on the io scheduler. From Android 10 on, it completes at
     * once without scanning.
     */
    private fun refreshGallery(): Observable<Void> {
        return Observable.create<Void> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // Implementation for below Android 10 devices
                val mountedImageFolder: String =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + "Volterman" // Directory to scan in mounted device

                val mountedImageDirectory = File(mountedImageFolder)
                if (mountedImageDirectory.exists()) {
                    val files = mountedImageDirectory.listFiles() // Scans for any files and folders in directory
                    if (files != null) {
                        val filesPaths = files.map { it.absolutePath }
                        if (filesPaths.isNotEmpty()) {
                            val fileArr = filesPaths.toTypedArray()
                            // Passing the top-level paths asks the media scanner to index them.
                            // The callback only logs each scanned path.
                            MediaScannerConnection.scanFile(getApplication(), fileArr, null
                            ) { path, _ -> Log.d("SCANNED", path) }
                        }
                    }
                }
            }
            it.onComplete()
        }.subscribeOn(Schedulers.io())
    }

    /**
     * On success every selected url is removed from the list, unlike the Local branch, which keeps
     * images whose file delete failed.
     */
    private fun deleteImagesWithLoading(images: List<ImageModel>) {
        val service = VoltermanPrivateService(getApplication())
        val disposable = service.deleteLostModePhotos(getApplication(), appendImageIds(images))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                var newImages = imagesList.value!!
                images.forEach { image ->
                    newImages = newImages.filter {
                        it.url != image.url
                    }
                }
                _imagesList.postValue(newImages)
                cameraViewModel?.disableSelection()
                cameraViewModel?.hideLoading()
            }, {
                // Only NoInternetException and UnknownException get a dialog. Any other error just
                // hides the loading state.
                if(it is VoltermanException) {
                    when(it) {
                        is NoInternetException -> {
                            simpleDialogMessage.postValue(NoInternetDialogModel())
                        }
                        is UnknownException -> {
                            simpleDialogMessage.postValue(UnknownErrorDialogModel())
                        }
                    }
                }
                cameraViewModel?.hideLoading()
            })
        compositeDisposable.add(disposable)
    }

    /**
     * Builds the comma-separated id list the server delete takes. Ids 12 and 34 give "12,34," and
     * dropping the last character leaves "12,34". The list must be non-empty, which doDeletion
     * checks first.
     */
    private fun appendImageIds(images: List<ImageModel>): String {
        val sb = StringBuilder()
        images.forEach {
            sb.append(getImageIdFromUrl(it.url))
            sb.append(",")
        }
        return sb.substring(0, sb.length - 1)
    }

    /**
     * Takes the text after the first "image", cuts it at "?", and drops its first character. For
     * ".../image/123?x=1" that gives "/123?x=1", then "/123", then "123". A url without "image"
     * makes the index 1 lookup throw.
     */
    private fun getImageIdFromUrl(url: String): String {
        return url
            .split("image")[1].split("?")[0].run { substring(1, length) }
    }
}
