package com.galtario.volterman2.utils

import android.content.Context
import com.galtario.volterman2.R
import com.galtario.volterman2.database.VoltermanDatabase
import com.galtario.volterman2.database.entity.HistoryLog
import com.galtario.volterman2.model.DeviceModel
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.Date
import kotlin.concurrent.thread

class HistoryLogUtils(private val context: Context) {

    /**
     * add new HistoryLog to the database
     * @param historyLog is the HistoryLog object
     */
    private fun addHistoryLog(historyLog: HistoryLog) {
        // Each call starts a new thread; the caller gets no completion or error signal.
        thread {
            VoltermanDatabase.getInstance(context.applicationContext)
                .historyLogDao().insertItem(historyLog)
        }
    }

    /**
     * get the current selected device that connected to
     * @return DeviceModel is the current selected device
     */
    private fun selectedDevice(): DeviceModel? {
        return VoltermanUtils.getSelectedDevice(context)
    }

    /**
     * clear all the history log data
     * @return Observable.Boolean. emits true once the data is cleared
     */
    fun clearAll(): Observable<Boolean> {
        // The delete runs on the subscribing thread, since no scheduler is applied here.
        return Observable.create { emitter ->
            VoltermanDatabase.getInstance(context).historyLogDao().clearAll()
            emitter.onNext(true)
            emitter.onComplete()
        }
    }

    /**
     * create History Log for Connected To Volterman
     */
    fun logConnectedToVolterman() {
        // Nothing is logged when no device is selected or it has no uuid.
        selectedDevice()?.uuid?.let {
            val title =
                context.getString(R.string.history_log_connected_to_volterman)
            addHistoryLog(HistoryLog(0, it, false, "", HistoryLogIconType.Bluetooth, title, Date()))
        }
    }

    /**
     * create History Log for Disconnected From Volterman
     */
    fun logDisconnectedFromVolterman(){
        selectedDevice()?.uuid?.let {
            val title = context.getString(R.string.history_log_disconnected_to_volterman)
            addHistoryLog(HistoryLog(0, it, false, "", HistoryLogIconType.Bluetooth, title, Date()))
        }
    }

    /**
     * create History Log for Low Battery
     */
    fun logLowBattery() {
        // Like the other log methods, nothing is logged when no device is selected or it has no
        // uuid.
        val uuid = selectedDevice()?.uuid ?: return
        val title = context.getString(R.string.history_log_low_battery)
        addHistoryLog(HistoryLog(0, uuid, false, "", HistoryLogIconType.LowBattery, title, Date()))
    }

    /**
     * create History Log for Track to Location
     * @param address is the address of selected location
     * @param latLng is the latitude and longitude of selected location
     */
    fun logLocation(address: String, latLng: String) {
        selectedDevice()?.uuid?.let {
            // Location entries set the flag to true, keep the address, and put latLng where other
            // entries put the title.
            addHistoryLog(HistoryLog(0, it, true, address, HistoryLogIconType.Location, latLng, Date()))
        }
    }

    /**
     * get the History Log list of selected device
     * @return Observable.List<HistoryLog> is the history log list from database
     */
    fun getHistoryLogList(): Observable<List<HistoryLog>> {
        return Observable.create { subscriber ->
            val dao = VoltermanDatabase.getInstance(context).historyLogDao()
            // A missing device makes !! throw inside create, which reaches the subscriber as
            // onError.
            dao.loadHistoryLogByUUID(VoltermanUtils.getSelectedDevice(context)?.uuid!!)
                .toSingle().subscribeOn(Schedulers.io())
                .subscribe({
                    // Emits a single snapshot and then completes; later inserts are not pushed.
                    subscriber.onNext(it)
                    subscriber.onComplete()
                }, {
                    subscriber.onError(it)
                })
        }
    }
}
