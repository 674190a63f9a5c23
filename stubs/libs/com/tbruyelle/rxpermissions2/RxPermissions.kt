// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2): not served here; only the members the
// app calls. request() asks the platform through a headless fragment and emits one Boolean: true
// once every permission is granted. Permissions already granted (checkSelfPermission) come back at
// once; the others go to the activity's requestPermissions, and the answer arrives through
// onRequestPermissionsResult. Under Robolectric a run grants beforehand with
// shadowOf(application).grantPermissions(...), or answers the platform's request activity (started
// for result, action android.content.pm.action.REQUEST_PERMISSIONS) with
// shadowOf(activity).receiveResult(intent, RESULT_OK, Intent()
// .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
// .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults)).
// (Calling activity.onRequestPermissionsResult directly leaves the activity's request open, and
// the platform then cancels every later request at once.)
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject

class RxPermissions private constructor(private val fragmentManager: () -> FragmentManager) {

    constructor(activity: FragmentActivity) : this({ activity.supportFragmentManager })

    constructor(fragment: Fragment) : this({ fragment.childFragmentManager })

    fun request(vararg permissions: String): Observable<Boolean> =
        Observable.defer { requester().request(arrayOf(*permissions)) }

    private fun requester(): RxPermissionsFragment {
        val manager = fragmentManager()
        return manager.findFragmentByTag(TAG) as RxPermissionsFragment?
            ?: RxPermissionsFragment().also { manager.beginTransaction().add(it, TAG).commitNow() }
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}

/** The headless fragment that holds the pending requests until the platform answers them. */
class RxPermissionsFragment : Fragment() {
    private val pending = mutableMapOf<Int, AsyncSubject<Boolean>>()
    private var nextRequestCode = 1

    internal fun request(permissions: Array<String>): Observable<Boolean> {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return Observable.just(true)
        val requestCode = nextRequestCode
        // A fragment's request code must fit in the lower 16 bits.
        nextRequestCode = nextRequestCode % 0xffff + 1
        // The platform may answer at once (a request already in progress is cancelled), before
        // anyone subscribes: AsyncSubject keeps that answer for them.
        val result = AsyncSubject.create<Boolean>()
        pending[requestCode] = result
        requestPermissions(missing.toTypedArray(), requestCode)
        return result
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val result = pending.remove(requestCode) ?: return
        result.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        result.onComplete()
    }
}
