/*
 * Loads image data for the selected device from two sources: lost-mode images come from a remote
 * service through RxJava, and local photo dates load on a background thread. Each source fills its
 * own LiveData. Loading on cameraViewModel is hidden only when both values are non-null. The
 * getter methods turn one folder item, or all loaded data, into an ImagesModel.
 */
package com.galtario.volterman2.camera

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galtario.volterman2.model.CameraItemModel
import com.galtario.volterman2.model.ImagesModel
import com.galtario.volterman2.model.LocalPhotoItemModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.services.LocalPhotosService
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.services.responses.ImagesResponse
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.BaseViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class ImagesGroupViewModel(application: Application) : BaseViewModel(application) {
    /**
     * While this is null, every call to show or hide loading is skipped.
     */
    var cameraViewModel: CameraViewModel? = null
    private val lostModeImagesData by lazy { MutableLiveData<ImagesResponse?>(null) }
    val lostModeImages: LiveData<ImagesResponse?> = lostModeImagesData
    private val localModeData by lazy { MutableLiveData<Map<String, List<String>>?>(null) }
    val localModeImages: LiveData<Map<String, List<String>>?> = localModeData

    /**
     * Turns a timestamp into day, full month name and year, which is the date folder name under
     * the device directory. The fixed locale keeps month names the same whatever the device
     * language is.
     */
    private val fromLocalDateFormatter = SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH)

    /**
     * Loading stays visible until both sources have loaded, or the lost-mode request fails, or no
     * device is selected.
     */
    fun onStart() {
        cameraViewModel?.showLoading()
        loadLostModeDates()
        loadLocalModeDates()
    }

    /**
     * Adds the current access token to each URL as a token query parameter and keeps the item's
     * display date.
     */
    fun getFolderImages(item: CameraItemModel): ImagesModel {
        return ImagesModel(
            item.urls.map {
                "${it}?token=${VoltermanUtils.getAccessToken(getApplication())}"
            },
            item.displayDate
        )
    }

    fun getAllCameraImages(): ImagesModel {
        val images = mutableListOf<String>()
        // Joins the URL lists of every date in the loaded response, in map order. With no response
        // the list is empty, and the date label is an empty string.
        lostModeImages.value?.images?.values?.forEach {
            it.forEach { url ->
                images += "${url}?token=${VoltermanUtils.getAccessToken(getApplication())}"
            }
        }
        return ImagesModel(
            images,
            ""
        )
    }

    fun getLocalFolderImages(item: LocalPhotoItemModel): ImagesModel {
        return ImagesModel(
            item.paths,
            item.displayDate
        )
    }

    fun getAllLocalFolderImages(): ImagesModel {
        val images = mutableListOf<String>()
        // Without a selected device or loaded local dates, the returned list is empty.
        VoltermanUtils.getSelectedDevice(getApplication())?.let { device ->
            val mainDir = LocalPhotosService(getApplication()).getDirForDevice(device)
            localModeImages.value?.values?.forEach { imageFiles ->
                imageFiles.forEach {
                    try {
                        // file names are timestamps; the date folder is derived from them
                        val date = Date()
                        // For example, the name 1700000000000.jpg gives the timestamp
                        // 1700000000000. A name with no dot or a non-numeric stem throws, and the
                        // catch leaves that file out.
                        date.time =
                            it.substring(0, it.lastIndexOf('.')).toLong()
                        images += File(mainDir, fromLocalDateFormatter.format(date) + File.separator + it).absolutePath
                    } catch (e: Exception) {
                    }
                }
            }
        }
        return ImagesModel(
            images,
            ""
        )
    }

    fun onStop() {
        // Only the Rx subscriptions are cleared; the local-load thread keeps running.
        compositeDisposable.clear()
    }

    private fun loadLocalModeDates() {
        // postValue is used because this block runs off the main thread. With no selected device
        // nothing is posted, and loadLostModeDates hides the loading instead.
        thread(start = true) {
            VoltermanUtils.getSelectedDevice(getApplication())?.let { device ->
                localModeData.postValue(LocalPhotosService(getApplication()).loadDates(device))
                // Checked on the main thread, after the posted value has been applied there.
                AndroidSchedulers.mainThread().scheduleDirect { checkAndHideLoading() }
            }
        }
    }

    private fun loadLostModeDates() {
        // Results arrive on the main thread, so the LiveData can be set directly.
        VoltermanUtils.getSelectedDevice(getApplication())?.let { device ->
            compositeDisposable.add(
                VoltermanPrivateService(getApplication()).getLostModeImages(
                    device
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { response ->
                            lostModeImagesData.value = response
                            checkAndHideLoading()
                        },
                        { error ->
                            if (error is VoltermanException && error is NoInternetException) {
                                // Only a no-internet error posts a dialog. Any error hides
                                // loading, even while local dates are still loading.
                                simpleDialogMessage.postValue(NoInternetDialogModel())
                            }
                            cameraViewModel?.hideLoading()
                        }
                    )
            )
        } ?: cameraViewModel?.hideLoading()
    }

    /**
     * Called on the main thread, where both values are set, after either source has reported.
     */
    private @Synchronized
    fun checkAndHideLoading() {
        // Because both values are required, whichever source finishes second hides the loading.
        if (lostModeImages.value != null && localModeImages.value != null) {
            cameraViewModel?.hideLoading()
        }
    }
}
