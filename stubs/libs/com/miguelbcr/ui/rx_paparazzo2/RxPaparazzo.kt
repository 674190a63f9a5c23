// Stand-in for RxPaparazzo (com.miguelbcr.ui.rx_paparazzo2): not served here; only the members the
// app calls. single(activity).usingGallery() asks for READ_EXTERNAL_STORAGE (a denial answers
// RESULT_DENIED_PERMISSION), then starts an ACTION_GET_CONTENT image picker for result from a
// headless fragment and copies the picked Uri into a file under the registered application's cache
// folder; the Response carries the result code and, on RESULT_OK, that file. Under Robolectric a
// run answers the picker (the started-for-result intent with ACTION_GET_CONTENT; a permission
// request, see RxPermissions, comes before it unless the permission is granted) with
// shadowOf(activity).receiveResult(intent, RESULT_OK, Intent().setData(Uri.fromFile(image))).
package com.miguelbcr.ui.rx_paparazzo2

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.miguelbcr.ui.rx_paparazzo2.entities.FileData
import com.miguelbcr.ui.rx_paparazzo2.entities.Response
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File

object RxPaparazzo {
    const val RESULT_DENIED_PERMISSION = 2

    private var application: Application? = null

    @JvmStatic
    fun register(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun single(activity: FragmentActivity): SingleSelectionBuilder = SingleSelectionBuilder(activity)

    internal fun filesDir(): File {
        val app = checkNotNull(application) { "RxPaparazzo.register(application) was not called" }
        return File(app.cacheDir, "RxPaparazzo").apply { mkdirs() }
    }

    class SingleSelectionBuilder internal constructor(private val activity: FragmentActivity) {

        fun usingGallery(): Observable<Response<FileData>> =
            RxPermissions(activity).request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .flatMap { granted ->
                    if (!granted) {
                        Observable.just(Response<FileData>(RESULT_DENIED_PERMISSION, null))
                    } else {
                        picker().pick(
                            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                        ).observeOn(Schedulers.io()).map { (resultCode, data) ->
                            val uri = data?.data
                            if (resultCode == Activity.RESULT_OK && uri != null) {
                                Response(resultCode, copy(uri))
                            } else {
                                Response<FileData>(if (resultCode == Activity.RESULT_OK) Activity.RESULT_CANCELED else resultCode, null)
                            }
                        }
                    }
                }
                // Fragment transactions and the picker start on the main thread.
                .subscribeOn(AndroidSchedulers.mainThread())

        private fun picker(): PickerFragment {
            val manager = activity.supportFragmentManager
            return manager.findFragmentByTag(TAG) as PickerFragment?
                ?: PickerFragment().also { manager.beginTransaction().add(it, TAG).commitNow() }
        }

        private fun copy(uri: Uri): FileData {
            val resolver = activity.contentResolver
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: "image_${System.currentTimeMillis()}"
            val file = File(filesDir(), File(name).name)
            checkNotNull(resolver.openInputStream(uri)) { "Cannot open $uri" }.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            return FileData(file)
        }
    }

    private const val TAG = "RxPaparazzo"
}

/** The headless fragment that starts the picker and hands back its result. */
class PickerFragment : Fragment() {
    private var result: PublishSubject<Pair<Int, Intent?>>? = null

    internal fun pick(intent: Intent): Observable<Pair<Int, Intent?>> {
        val subject = PublishSubject.create<Pair<Int, Intent?>>()
        result = subject
        startActivityForResult(intent, PICK_REQUEST_CODE)
        return subject
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != PICK_REQUEST_CODE) return
        val subject = result ?: return
        result = null
        subject.onNext(resultCode to data)
        subject.onComplete()
    }

    private companion object {
        const val PICK_REQUEST_CODE = 1
    }
}
