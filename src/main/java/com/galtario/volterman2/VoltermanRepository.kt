/*
 * Holds app-wide state in a singleton of RxJava subjects, which other code pushes values into and
 * subscribes to, plus helpers that read the latest device status. Location tracking runs in a
 * fixed order: one wallet location request, then a one-second tick counter and a server poll that
 * repeats every two seconds. The counter's disposable is the shared state that ties them together.
 * Polling goes on only while it is non-null, and disposing it (on a fresh fix or after 240 ticks)
 * clears it and resets the counter to zero.
 */
package com.galtario.volterman2

import android.content.Context

import com.galtario.volterman2.model.BalanceInfo
import com.galtario.volterman2.model.BatteryInfoModel
import com.galtario.volterman2.model.BundleModel
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.model.DeviceStatusModel
import com.galtario.volterman2.model.MemoryInfo
import com.galtario.volterman2.model.ResponseCode
import com.galtario.volterman2.model.WiFiHotspotModel
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.services.responses.LocationResponse
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.NotificationUtils
import com.galtario.volterman2.utils.NotifyWalletType

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class VoltermanRepository {

    companion object{
        // Read as `instance` and as getInstance(); the JVM name keeps the two apart.
        @get:JvmName("instance")
        val instance : VoltermanRepository by lazy { VoltermanRepository() }
        fun getInstance() : VoltermanRepository = instance
    }

    //VAL

    val appState = BehaviorSubject.createDefault(ApplicationState.Foregrounded)
    /**
     * BehaviorSubjects replay their latest value to each new subscriber, so value reads like
     * isConnected() see the current state. PublishSubjects only reach subscribers already attached
     * when a value is emitted.
     */
    val connectionState = BehaviorSubject.createDefault(ConnectionStateModel.None)
    val theme = BehaviorSubject.createDefault(AppTheme.Dark)
    val deviceState = BehaviorSubject.create<DeviceStatusModel>()
    val batteryState = BehaviorSubject.create<BatteryInfoModel>()
    val memoryInfo = PublishSubject.create<MemoryInfo>()
    val hotspotInfo = BehaviorSubject.create<WiFiHotspotModel?>()
    val balanceInfo = PublishSubject.create<BalanceInfo>()
    val bundleInfo = BehaviorSubject.create<BundleModel>()
    val isChargerEnabled = PublishSubject.create<Boolean>()
    val isAlarmRinging = BehaviorSubject.createDefault(false)
    val walletOpened = PublishSubject.create<NotifyWalletType>()
    /**
     * Seconds counted by the location timer, from 0 to 240. It goes back to 0 whenever the timer
     * is disposed.
     */
    val timer4Minute = BehaviorSubject.createDefault(0)
    val okResponseCodes = BehaviorSubject.create<ResponseCode>()
    val startDownloadingLocalImages = BehaviorSubject.createDefault(false)
    val showLostModePhotos = PublishSubject.create<Pair<String,String>>()
    /**
     * Receives a server fix no older than one minute, while lastLocation receives each older fix
     * seen during polling.
     */
    val currentLocation = PublishSubject.create<LocationResponse>()
    val lastLocation = PublishSubject.create<LocationResponse>()
    /**
     * Emits true when a fresh fix arrives, and false when polling finds the timer already stopped.
     */
    val isCurrentLocationFound = PublishSubject.create<Boolean>()
    val reloadDevices = BehaviorSubject.createDefault(false)

    //VAR

    var isDialogActivityOpened = false
    var isNetworkAvailable = false

    fun isConnected() : Boolean = connectionState.value == ConnectionStateModel.Connected
    /**
     * Non-null only while the tick timer runs. It acts as the "tracking in progress" flag for
     * startLocationTracking and for polling.
     */
    var timerDisposable : Disposable? = null

    //API

    fun isAirplaneModeEnabled() : Boolean = deviceState.value?.isAirplaneMode ?: false
    fun isAlarmModeEnabled() : Boolean = deviceState.value?.isAlarmModeEnabled ?: false
    fun isLostModeEnabled() : Boolean = deviceState.value?.isLostModeEnabled ?: false
    // Not named isChargerEnabled: the subject of that name already has a getter with that JVM name.
    fun isChargerOn() : Boolean = deviceState.value?.isChargerEnabled ?: false
    fun isHotspotEnabled() : Boolean = deviceState.value?.isHotspotEnabled ?: false

    /**
     * Starts tracking unless a timer is already running. The wallet result is ignored; the request
     * only gates when the timer and polling begin.
     */
    fun startLocationTracking(context : Context) {
        if(timerDisposable != null) return
        var disposable: Disposable? = null

        disposable = VoltermanPrivateService(context)
            .getLocationFromWallet(context)
            .subscribeOn(Schedulers.io())
            .doFinally {
                // The wallet request disposes itself on success, and ends on error or completion;
                // either runs this block once. The timer must start before polling, because polling
                // stops at once when timerDisposable is null.
                start4MinuteTimer(context.applicationContext)
                startPeriodicLocationLoading(context.applicationContext)
            }.subscribe({
                disposable?.dispose()
            },{
                disposable?.dispose()
            },{
                disposable?.dispose()
            })
    }

    private fun start4MinuteTimer(context: Context){
        // Ticks once per second. Each tick adds one to timer4Minute, so the counter reads elapsed
        // seconds.
        timerDisposable = Observable.interval(1000, TimeUnit.MILLISECONDS)
            .doOnDispose {
                timerDisposable = null
                timer4Minute.onNext(0)
            }
            .subscribeOn(Schedulers.io()).subscribe {
                var i = timer4Minute.value!!+1
                timer4Minute.onNext(i)
                // After 30 ticks (about 30 seconds), an early not-found notice is posted with the
                // flag set to true.
                if(i == 30) NotificationUtils.currentLocationNotFound(context,true)
                // At 240 ticks (4 minutes), the timer disposes itself. That nulls timerDisposable,
                // so the next scheduled poll ends tracking as not found.
                if(i == 240) timerDisposable?.dispose()
            }
    }

    /**
     * The pattern matches the "date time zone" string built from createdAt below.
     */
    private val createdAtFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH)

    // Polls the server until a location newer than one minute arrives or the timer stops
    private fun startPeriodicLocationLoading(ctx: Context){
        // Reached when the timer has stopped. That happens after the 4-minute limit, or if it
        // never started.
        if(timerDisposable == null){
            isCurrentLocationFound.onNext(false)
            NotificationUtils.currentLocationNotFound(ctx)
            return
        }
        var requestDisposable : Disposable? = null
        requestDisposable = VoltermanPrivateService(ctx).getLocationFromServer(ctx)
            .subscribeOn(Schedulers.io())
            .subscribe({
                // createdAt is split at 'T', and everything from the last '.' is dropped. For
                // example, a time part of 10:15:30.123Z becomes 10:15:30, which is then parsed as
                // GMT.
                val startIndex = it.createdAt.indexOf('T')
                val date = it.createdAt.substring(0,startIndex)
                val time = it.createdAt.substring(startIndex + 1, it.createdAt.lastIndexOf('.'))
                val itDate = createdAtFormatter.parse("$date $time GMT-00:00")
                itDate?.let {t->
                    if(System.currentTimeMillis() - t.time > 1000*60){
                        lastLocation.onNext(it)
                        Timer().schedule(object : TimerTask(){
                            override fun run() {
                                startPeriodicLocationLoading(ctx)
                                // The finished request is disposed only after the next poll has
                                // been started.
                                requestDisposable?.dispose()
                            }
                        },1000*2)
                    }else{
                        currentLocation.onNext(it)
                        isCurrentLocationFound.onNext(true)
                        NotificationUtils.currentLocationFound(ctx)
                        // Found: the timer stops, so no not-found notice follows and tracking can
                        // start again.
                        timerDisposable?.dispose()
                    }
                }

            },{
                // A failed request is retried on the same 2-second cadence until the timer stops.
                Timer().schedule(object : TimerTask(){
                    override fun run() {
                        startPeriodicLocationLoading(ctx)
                        requestDisposable?.dispose()
                    }
                },1000*2)
            })
    }



}
