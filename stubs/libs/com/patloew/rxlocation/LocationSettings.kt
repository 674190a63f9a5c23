// Stand-in for RxLocation's LocationSettings (com.patloew.rxlocation): see RxLocation.kt. Only the
// members the app calls. checkAndHandleResolution answers on the main thread whether the platform's
// location is on and, when the request needs BLE, Bluetooth too. There is no Play services dialog to
// turn them on here, so an unmet setting answers false, as a declined dialog would.
package com.patloew.rxlocation

import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.os.Parcel
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class LocationSettings internal constructor(private val context: Context) {

    fun checkAndHandleResolution(locationRequest: LocationRequest): Single<Boolean> = check(needBle = false)

    fun checkAndHandleResolution(locationSettingsRequest: LocationSettingsRequest): Single<Boolean> =
        check(needsBle(locationSettingsRequest))

    private fun check(needBle: Boolean): Single<Boolean> = Single.fromCallable {
        val locationOn = LocationManagerCompat.isLocationEnabled(
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        )
        val bluetoothOn = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)
            ?.adapter?.isEnabled == true
        locationOn && (!needBle || bluetoothOn)
    }.observeOn(AndroidSchedulers.mainThread())

    /** The request keeps needBle private; its parcel holds it as field 3. */
    private fun needsBle(request: LocationSettingsRequest): Boolean {
        val parcel = Parcel.obtain()
        try {
            request.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val end = SafeParcelReader.validateObjectHeader(parcel)
            while (parcel.dataPosition() < end) {
                val header = SafeParcelReader.readHeader(parcel)
                if (SafeParcelReader.getFieldId(header) == NEED_BLE_FIELD) {
                    return SafeParcelReader.readBoolean(parcel, header)
                }
                SafeParcelReader.skipUnknownField(parcel, header)
            }
            return false
        } finally {
            parcel.recycle()
        }
    }

    private companion object {
        const val NEED_BLE_FIELD = 3
    }
}
