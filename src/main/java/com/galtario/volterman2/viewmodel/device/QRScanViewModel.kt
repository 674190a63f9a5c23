/*
 * Turns barcode reader callbacks into LiveData events and dialog models for the scanning screen. A
 * scanned value that parses as a UUID is stored on the shared DeviceModel and then reported as a
 * Volterman device. Any other value is reported as another device. Scan errors and a denied camera
 * permission become error dialogs for the observing view.
 */
package com.galtario.volterman2.viewmodel.device

import android.app.Application
import android.util.SparseArray

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.vision.barcode.Barcode
import com.galtario.volterman2.R
import com.galtario.volterman2.model.AlertDialogModel
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.utils.QRscanResult
import com.galtario.volterman2.viewmodel.LoadableViewModel

import info.androidhive.barcode.BarcodeReader

import java.util.UUID

class QRScanViewModel(application: Application) : LoadableViewModel(application), BarcodeReader.BarcodeReaderListener {
    /**
     * Holds the uuid from the last accepted scan, so read it once scanned reports VoltermanDevice.
     */
    val device by lazy { DeviceModel() }
    val scanned by lazy { MutableLiveData<QRscanResult>() }
    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }

    override fun onScanned(barcode: Barcode?) {
        val uuidString = barcode?.displayValue
        try {
            // The parse only checks the value and its result is discarded:
            // "123e4567-e89b-12d3-a456-426614174000" passes, while "hello" throws
            // IllegalArgumentException.
            UUID.fromString(uuidString)
        } catch (e: IllegalArgumentException) {
            // postValue can be called from any thread, and the early return leaves device.uuid
            // unchanged.
            scanned.postValue(QRscanResult.OtherDevice)
            return
        }
        device.uuid = uuidString
        scanned.postValue(QRscanResult.VoltermanDevice)
    }

    override fun onScanError(errorMessage: String?) {
        // Assigning value requires the main thread, unlike the postValue calls in onScanned.
        simpleDialogMessage.value = AlertDialogModel(
                title = R.string.dialog_title_error,
                button = R.string.dialog_button_ok,
                show = true,
                messageString = errorMessage
        )
    }

    override fun onBitmapScanned(sparseArray: SparseArray<Barcode>?) {
    }

    override fun onCameraPermissionDenied() {
        alertDialogMessage.value = AlertDialogModel(R.string.dialog_title_error, R.string.dialog_content_camera_permission, R.string.dialog_button_ok, true)
    }

    override fun onScannedMultiple(barcodes: MutableList<Barcode>?) {
    }

}
