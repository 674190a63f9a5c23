/*
 * Saves images to the device gallery and opens the system share sheet for them, and every public
 * method returns an Observable whose work runs on the io scheduler. Remote images are fetched
 * synchronously through Picasso, then either written to the gallery or turned a half turn,
 * inserted into MediaStore and shared. Local files are decoded, or wrapped as FileProvider URIs,
 * instead. Progress for a remote batch lives in instance fields that each call resets, and the
 * batch ends once the collected count reaches imageUrlSize.
 */
package com.galtario.volterman2.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.squareup.picasso.Picasso
import com.galtario.volterman2.model.ImageModel

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

class ImageGalleryUtils {

    /**
     * Number of images expected in the current remote batch, set from the list size at the start
     * of each download call.
     */
    private var imageUrlSize: Int = 0
    /**
     * Gallery paths collected during saveImagesInGallery, created fresh at its start and cleared
     * once the batch completes.
     */
    private lateinit var pathList: ArrayList<String>
    private lateinit var uris: ArrayList<Uri>

    companion object {
        private var instance: ImageGalleryUtils? = null

        // Creates the instance on first use and returns that same one afterwards, so the batch
        // fields above are shared between callers.
        fun getInstance(): ImageGalleryUtils {
            instance = instance ?: ImageGalleryUtils()
            return instance!!
        }
    }

    /**
     * Emits true once every downloaded image has been added to uris, which happens when the share
     * sheet opens; with three images, sharing waits for the third.
     */
    fun shareLostModeImages(
        context: Context,
        list: List<ImageModel>
    ): Observable<Boolean> {
        return Observable.create<Boolean> { subscriber ->
            imageUrlSize = list.size
            uris = arrayListOf()
            list.forEach { image ->
                downloadImage(image.url) { bitmap ->
                    shareImage(context, bitmap, uris, true) {
                        subscriber.onNext(true)
                    }
                }
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Emits a single true after all local files are written, and ignores the paths that
     * doAddingToGallery returns.
     */
    fun saveLocalImagesInGallery(
        context: Context,
        selectedImages: List<ImageModel>
    ): Observable<Boolean> {
        return Observable.create<Boolean> { subscriber ->
            selectedImages.forEach { image ->
                val bitmap = BitmapFactory.decodeFile(File(image.url).path)
                doAddingToGallery(context, bitmap)
            }
            subscriber.onNext(true)
            subscriber.onComplete()
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Picasso's get() blocks until the bitmap is loaded, so this relies on the io scheduler set by
     * its callers.
     */
    private fun downloadImage(url: String, callback: (Bitmap) -> Unit) {
        val bitmap = Picasso.get().load(url).get()
        callback(bitmap)
    }

    private fun shareImage(
        context: Context,
        bitmap: Bitmap,
        uris: ArrayList<Uri>,
        rotateImage: Boolean,
        callback: (Boolean) -> Unit
    ) {
        rotateImage(context, bitmap, uris, rotateImage)
        // The share sheet opens only when the last image of the batch arrives; one image goes out
        // as a single send and two or more as a multiple send.
        if (imageUrlSize == uris.size) {
            shareMultipleIfNeeded(context, uris, uris.size > 1)
            callback(true)
        }
    }


    fun shareLocalImages(
        context: Context,
        selectedImages: List<ImageModel>
    ): Observable<Boolean> {
        return Observable.create<Boolean> { subscriber ->
            val uris = arrayListOf<Uri>()
            selectedImages.forEach { image ->
                val bitmap = BitmapFactory.decodeFile(File(image.url).path)
                // insertImage stores the bitmap in MediaStore and returns its URI as a string,
                // which is parsed back into a Uri for sharing.
                uris.add(
                    Uri.parse(
                        MediaStore.Images.Media.insertImage(
                            context.contentResolver,
                            bitmap,
                            "title",
                            null
                        )
                    )
                )
            }
            shareMultipleIfNeeded(context, uris, uris.size > 1)
            subscriber.onNext(true)
            subscriber.onComplete()
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Wraps the files as content URIs; getUriForFile needs a FileProvider whose authority equals
     * the package name.
     */
    fun shareMemoryImages(context: Context, files: Array<File>): Observable<Boolean> {
        return Observable.create<Boolean> { subscriber ->
            val uris = arrayListOf<Uri>()
            files.forEach { file ->
                uris.add(
                    FileProvider.getUriForFile(
                        context,
                        context.packageName,
                        file
                    )
                )
            }
            shareMultipleIfNeeded(context, uris, uris.size > 1)
            subscriber.onNext(true)
            subscriber.onComplete()
        }.subscribeOn(Schedulers.io())
    }


    /**
     * Needs at least one URI, since the single case reads uris[0]; the multiple case uses a
     * wildcard type because the list is sent as a whole.
     */
    private fun shareMultipleIfNeeded(
        context: Context,
        uris: ArrayList<Uri>,
        isMultiple: Boolean
    ): Boolean {
        val intent = Intent()

        if (isMultiple) {
            intent.action = Intent.ACTION_SEND_MULTIPLE
            intent.type = "*/*"
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        } else {
            intent.action = Intent.ACTION_SEND
            intent.type = "image/png"
            intent.putExtra(Intent.EXTRA_STREAM, uris[0])
        }
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a Context that is not an Activity.
        context.startActivity(Intent.createChooser(intent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    private fun rotateImage(
        context: Context,
        bitmap: Bitmap,
        uris: ArrayList<Uri>,
        rotateImage: Boolean
    ) {
        val matrix = Matrix()
        if (rotateImage) {
            // A 180 degree turn, so a 200x100 bitmap stays 200x100 but is shown upside down
            // relative to the original.
            matrix.postRotate(180F)
        }
        val bitmapRotate = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )
        // Each rotated copy is inserted into MediaStore, and its URI is what shareImage counts
        // against imageUrlSize.
        uris.add(
            Uri.parse(
                MediaStore.Images.Media.insertImage(
                    context.contentResolver,
                    bitmapRotate,
                    "title",
                    null
                )
            )
        )
    }

    /**
     * onNext and onComplete fire together, once pathList reaches the expected count.
     */
    fun saveImagesInGallery(context: Context, list: List<ImageModel>): Observable<Boolean> {
        return Observable.create<Boolean> { subscriber ->
            imageUrlSize = list.size
            pathList = arrayListOf()
            list.forEach { image ->
                downloadImage(image.url) { bitmap ->
                    saveImageToGallery(pathList, context, bitmap) {
                        subscriber.onNext(true)
                        subscriber.onComplete()
                    }
                }
            }
        }.subscribeOn(Schedulers.io())
    }


    private fun saveImageToGallery(
        pathList: ArrayList<String>,
        context: Context,
        bitmap: Bitmap,
        callback: (Boolean) -> Unit
    ) {
        val path = doAddingToGallery(context, bitmap)
        path?.let { pathList.add(it) }
        // Only non-null paths are counted, and pathList is cleared before the callback so the
        // field starts empty for the next batch.
        if (imageUrlSize == pathList.size) {
            pathList.clear()
            callback(true)
        }
    }


    /**
     * Writes the bitmap as a PNG named by the current time in milliseconds, and returns a content
     * URI string on Android 10 and later or a file path before that.
     */
    private fun doAddingToGallery(context: Context, bitmap: Bitmap): String? {
        var imagePathUri: String? = null
        var fos: OutputStream? = null
        // Android 10+ writes through MediaStore, older versions write into the public Pictures directory
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            val resolver = context.contentResolver
            val contentValues = ContentValues().apply {
                put(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    System.currentTimeMillis().toString() + ".png"
                )
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                // Relative path under shared storage, so on these versions the image shows up in
                // DCIM/Volterman without a direct file path.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Volterman")
            }
            val imageUri =
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            fos = imageUri?.let { resolver.openOutputStream(it) }
            // The content URI string stands in for a path here, because scoped storage gives no
            // direct file location.
            imagePathUri = imageUri.toString()
        } else {
            val imagesDir: String =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    .toString() + File.separator + "Volterman"
            val file = File(imagesDir)
            if (!file.exists()) {
                file.mkdirs()
            }
            // Names come from the clock, so two images saved within the same millisecond get the
            // same name.
            val image = File(imagesDir, System.currentTimeMillis().toString() + ".png")
            fos = FileOutputStream(image)
            imagePathUri = image.toString()
        }
        fos?.let {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            it.flush()
            it.close()
        }
        return imagePathUri
    }


}
