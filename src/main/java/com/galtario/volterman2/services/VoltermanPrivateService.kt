/*
 * Entry points for the private API. Every method returns an Observable, most built with
 * Observable.create around a source class that is handed this service. The inline chains check
 * connectivity with ReactiveNetwork and fail with NoInternetException when offline. They run on
 * the io scheduler and pass failures through handleErrors before they reach the emitter. For these
 * inline Boolean calls, success is one true value followed by completion, and nothing runs until
 * someone subscribes.
 */
package com.galtario.volterman2.services

import android.content.Context

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galtario.volterman2.database.VoltermanDatabase
import com.galtario.volterman2.model.ContactModel
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.model.DeviceStatusModel
import com.galtario.volterman2.model.FirmwareUpgradeModel
import com.galtario.volterman2.model.PasswordChangeModel
import com.galtario.volterman2.model.PaymentHistoryModel
import com.galtario.volterman2.services.responses.ApkResponse
import com.galtario.volterman2.services.responses.ExchangeResponse
import com.galtario.volterman2.services.responses.ImagesResponse
import com.galtario.volterman2.services.responses.LocationResponse
import com.galtario.volterman2.utils.NoInternetException

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.ResponseBody

import retrofit2.Response

class VoltermanPrivateService(context: Context) : BaseService(context) {

    fun getDevices(): Observable<List<DeviceModel>> {
        // The database and its DAO are fetched as soon as getDevices is called, not at
        // subscription time; only the DAO is handed to GetDevicesOnSubscribe.
        val database = VoltermanDatabase.getInstance(context)
        val dao = database.deviceDao()
        return Observable.create(GetDevicesOnSubscribe(this, dao))
    }


    fun assignDevice(device: DeviceModel): Observable<Boolean> {
        // device.uuid and device.name must be non-null. A null makes the !! throw inside flatMap,
        // so it arrives as an error mapped by handleErrors.
        return Observable.create { subscriber ->
            ReactiveNetwork
                    .checkInternetConnectivity()
                    .flatMap { isConnectedToInternet ->
                        if (isConnectedToInternet) privateService.assignDevice(device.uuid!!, device.name!!)
                        else Single.error(NoInternetException())
                    }
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            {
                                // The reply's content is ignored, so any successful response
                                // counts as true. There is no observeOn here, so unlike
                                // changePassword these callbacks are not moved to the main thread.
                                subscriber.onNext(true)
                                subscriber.onComplete()
                            },
                            { e -> subscriber.onError(handleErrors(e)) })

        }
    }


    fun renameDevice(device: DeviceModel, newName: String): Observable<Boolean> {
        return Observable.create(RenameDeviceSubscribe(this, device, newName))
    }


    fun unAssignDevice(device: DeviceModel): Observable<Boolean> {
        return Observable.create(UnAssignDeviceOnSubscribe(this, device))


    }

    fun sendContactUsMessage(contact: ContactModel): Observable<Boolean> {
        return Observable.create(SendContactUsMessageSource(this, contact))
    }


    fun setStatus(currentDevice: DeviceModel,
                  currentStatus: DeviceStatusModel): Observable<ApkResponse> {
        return Observable.create(SetStatusSource(this, currentDevice, currentStatus))
    }

    fun changePassword(passwordChange: PasswordChangeModel): Observable<Boolean> {
        // Both password fields must be non-null, and a null surfaces as an error through
        // handleErrors. Results are moved to the main thread before they reach the emitter.
        return Observable.create { subscriber ->
            ReactiveNetwork
                    .checkInternetConnectivity()
                    .flatMap { isConnectedToInternet ->
                        if (isConnectedToInternet) privateService.changePassword(passwordChange.password!!, passwordChange.newPassword!!)
                        else Single.error(NoInternetException())
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                subscriber.onNext(true)
                                subscriber.onComplete()
                            },
                            { error -> subscriber.onError(handleErrors(error)) }
                    )
        }
    }

    fun getLostModeImages(device: DeviceModel): Observable<ImagesResponse> {
        return Observable.create(LostModeImagesSubscribe(this, device))
    }

    fun deleteLostModePhotos(context: Context, ids: String): Observable<Boolean> {
        // The deleter itself is the subscribe source. The delete function reads its service,
        // context and ids, and the error consumer reads its service. All photo ids travel as the
        // single ids string.
        val deleter = LostModePhotosDeleter(this, context, ids)
        return Observable.create(deleter)
    }

    /**
     * Send command to the wallet
     * @param context Android [Context]
     * @param smsCode String that represent a command for the wallet.
     */
    private fun sendCommandToWallet(context: Context, smsCode: String): Observable<Boolean> {
        return Observable.create(SendCommandSubscribe(this, context, smsCode))
    }

    fun getLocationFromWallet(context: Context): Observable<Boolean> {
        // getLocationFromWallet, startTrackingWallet and stopTrackingWallet differ only in the
        // command code they pass to sendCommandToWallet.
        return sendCommandToWallet(context, "0050")
    }

    fun startTrackingWallet(context: Context): Observable<Boolean> {
        return sendCommandToWallet(context, "0051")
    }

    fun stopTrackingWallet(context: Context): Observable<Boolean> {
        return sendCommandToWallet(context, "0052")
    }


    fun getLocationFromServer(context: Context): Observable<LocationResponse> {
        return Observable.create(LocationFromServerSubscribe(this, context))
    }


    fun sendPhoneLocationToServer(context: Context, latitude: Double, longitude: Double): Observable<Boolean> {
        return Observable.create(SendPhoneLocationToServerSource(this, context, latitude, longitude))
    }

    fun sendFirebaseTokenToServer(fcmToken: String): Observable<Boolean> {
        return Observable
                .create(SendFirebaseTokenToServerSource(this, fcmToken))

    }

    fun unregisterPushNotifications(): Observable<Boolean> {
        return Observable
                .create(UnregisterPushNotificationsOnSubscribe(this))

    }

    /**
     * This is a plain chain, not Observable.create, so errors are not passed through handleErrors.
     * A failed check or download skips FirmwareDownloadMapper.
     */
    fun downloadAndSaveFirmwareLatestVersion(apkFile: File): Observable<FirmwareUpgradeModel> {
        // The connectivity Single is converted to an Observable so it can flatMap into the
        // download Observable. When offline, NoInternetException is emitted and no download is
        // requested. subscribeOn is placed last but still moves the whole chain's subscription
        // onto io.
        return ReactiveNetwork
                .checkInternetConnectivity()
                .toObservable()
                .flatMap { isConnectedToInternet ->
                    if (isConnectedToInternet) privateService.downloadFirmwareLatestVersion()
                    else Observable.error<Response<ResponseBody>>(NoInternetException())
                }
                .flatMap(FirmwareDownloadMapper(this, apkFile))
                .subscribeOn(Schedulers.io())
    }

    fun getPaymentHistory(): Observable<List<PaymentHistoryModel>> {
        return Observable.create(PaymentHistorySubscribe(this))
    }

    fun exchange(currency: String, balance: String): Observable<ExchangeResponse> {
        // currency and balance go unchanged as strings to ExchangeOnSubscribe, and this method
        // itself does no parsing or validation.
        return Observable.create(ExchangeOnSubscribe(this, currency, balance))
    }


}
