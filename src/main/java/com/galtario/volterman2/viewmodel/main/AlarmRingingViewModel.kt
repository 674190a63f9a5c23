/*
 * Runs the alarm ringing screen by reading a force flag from the launching intent, choosing which
 * indicators to show for the selected device type, and starting the ring. It then watches the
 * repository's shared isAlarmRinging flag. handleIntent has to run before onStart for the intent's
 * flag to take effect. onStart subscribes and onStop clears, and stopAlarm sets the flag false,
 * which the subscription turns into closing the screen.
 */
package com.galtario.volterman2.viewmodel.main

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.utils.AlarmUtils
import com.galtario.volterman2.utils.ConnectedDeviceType
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.AlarmRingingActivity
import com.galtario.volterman2.viewmodel.LoadableViewModel

import io.reactivex.android.schedulers.AndroidSchedulers

class AlarmRingingViewModel(application: Application) : LoadableViewModel(application) {
    private var isForceAlarm: Boolean = false
    private val _showBell by lazy { MutableLiveData<Boolean>()}
    val showBell: LiveData<Boolean> = _showBell
    private val _closeActivity by lazy { MutableLiveData(false) }
    private val _showTracking by lazy { MutableLiveData<Boolean>()}
    val showTracking: LiveData<Boolean> = _showTracking
    val closeActivity: LiveData<Boolean> = _closeActivity

    fun handleIntent(intent: Intent) {

        val extras = intent.extras
        // The == true comparison turns a missing extras bundle into false.
        isForceAlarm = extras?.getBoolean(AlarmRingingActivity.EXTRA_FORCE_ALARM, false) == true


    }

    fun onStart() {
        val context: Context = getApplication()
        val connectedDevice = VoltermanUtils.getSelectedDevice(context)
        val isAlarmModeEnabled = VoltermanRepository.getInstance().isAlarmModeEnabled()
        // A wallet shows tracking and shows the bell only when alarm mode is on or a device is
        // connected. A passport cover always shows the bell and hides tracking. With no selected
        // device, neither value is posted.
        when (connectedDevice?.getDeviceType()) {
            ConnectedDeviceType.Wallet -> {
                if (isAlarmModeEnabled || VoltermanRepository.getInstance().isConnected()) {
                    _showBell.postValue(true)
                } else {
                    _showBell.postValue(false)
                }
                _showTracking.postValue(true)
            }
            ConnectedDeviceType.PassportCover -> {
                _showTracking.postValue(false)
                _showBell.postValue(true)
            }
            null -> {}
        }
        // Alarm mode overrides the intent's flag, and nothing here resets it to false.
        if (isAlarmModeEnabled) isForceAlarm = true

        AlarmUtils.getInstance().startAlarmRing(context, isForceAlarm)

        // The flag is marked true before subscribing, and the subscriber ignores true values, so
        // only a later false closes the screen.
        VoltermanRepository.getInstance().isAlarmRinging.onNext(true)

        compositeDisposable.add(
                VoltermanRepository
                .getInstance()
                .isAlarmRinging
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // A false from any source, including stopAlarm, stops the ring, marks the
                    // activity for closing and broadcasts the close action.
                    if (!it) {
                        AlarmUtils.getInstance().stopAlarmRinging()
                        _closeActivity.postValue(true)
                        getApplication<Application>().sendBroadcast(Intent("CLOSE_ALARM_RINGING_ACTIVITY"))
                    }
                })
    }

    fun onStop() {
        // clear disposes the subscription but leaves the container usable for the next onStart.
        compositeDisposable.clear()
    }

    fun stopAlarm() {
        // While onStart's subscription is active, this false also reaches it and closes the
        // screen.
        VoltermanRepository.getInstance().isAlarmRinging.onNext(false)
        AlarmUtils.getInstance().stopAlarmRinging()
    }

    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }

}
