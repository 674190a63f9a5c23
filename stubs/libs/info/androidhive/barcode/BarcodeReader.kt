// Stand-in for BarcodeReader (info.androidhive.barcode): not served here; only the members the app
// calls. A fragment (used as <fragment android:name="info.androidhive.barcode.BarcodeReader">)
// whose camera is an image file: a run holds a QR code in front of it with the static hook
// BarcodeReader.scanImage(file). While a reader is resumed and scanning, the image is decoded with
// ZXing and the listener is called as a scan would call it (onScanned with rawValue/displayValue
// set); an image given while no reader scans waits for the next one that does. An image without a
// QR code is not seen, as by a camera; a file that is no readable image gives onScanError. The
// camera permission goes through the platform: when it is not granted the reader requests it, and a
// denial calls onCameraPermissionDenied.
package info.androidhive.barcode

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.vision.barcode.Barcode
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.io.IOException

class BarcodeReader : Fragment() {

    interface BarcodeReaderListener {
        fun onScanned(barcode: Barcode?)

        fun onScannedMultiple(barcodes: MutableList<Barcode>?)

        fun onBitmapScanned(sparseArray: SparseArray<Barcode>?)

        fun onScanError(errorMessage: String?)

        fun onCameraPermissionDenied()
    }

    private var listener: BarcodeReaderListener? = null
    private var scanning = false
    private var preview: ImageView? = null

    fun setListener(listener: BarcodeReaderListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(inflater.context).apply {
            setBackgroundColor(Color.BLACK)
            scaleType = ImageView.ScaleType.FIT_CENTER
            preview = this
        }

    override fun onDestroyView() {
        preview = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScanning()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
        }
    }

    override fun onPause() {
        pauseScanning()
        if (active === this) active = null
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != CAMERA_REQUEST_CODE) return
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (isResumed) startScanning()
        } else {
            listener?.onCameraPermissionDenied()
        }
    }

    fun pauseScanning() {
        scanning = false
    }

    fun playBeep() {
        val tone = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS)
    }

    private fun startScanning() {
        scanning = true
        active = this
        scanPending()
    }

    /** Looks at the image in front of the camera, once: a found QR code goes to the listener. */
    private fun scanPending() {
        val image = pendingImage ?: return
        if (!scanning) return
        pendingImage = null
        val bitmap = try {
            image.inputStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
        if (bitmap == null) {
            listener?.onScanError("Cannot read the image ${image.name}")
            return
        }
        preview?.setImageBitmap(bitmap)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val result = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: NotFoundException) {
            return
        }
        val barcode = Barcode().apply {
            format = Barcode.QR_CODE
            valueFormat = Barcode.TEXT
            rawValue = result.text
            displayValue = result.text
            rawBytes = result.rawBytes
            cornerPoints = result.resultPoints.map { Point(it.x.toInt(), it.y.toInt()) }.toTypedArray()
        }
        listener?.onScanned(barcode)
    }

    companion object {
        private const val CAMERA_REQUEST_CODE = 1
        private const val BEEP_MS = 150

        private var active: BarcodeReader? = null
        private var pendingImage: File? = null

        /** Holds the QR image [file] in front of the camera of the scanning reader (or the next one). */
        @JvmStatic
        fun scanImage(file: File) {
            pendingImage = file
            active?.scanPending()
        }
    }
}
