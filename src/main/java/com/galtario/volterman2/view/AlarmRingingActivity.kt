/*
 * Shows the alarm screen for the selected device and connects its views to AlarmRingingViewModel.
 * onCreate creates the view model, subscribes the views to its showBell, showTracking and
 * closeActivity LiveData, and sets click listeners. It then fills the device name and a
 * description chosen by device type and connection state, cancels the alarm notification and
 * passes the launch intent to the view model. The visibility of the bell animation is shared
 * state: leaving by back or destroy calls stopAlarm only when the bell is GONE or closeActivity is
 * true, while tapping the bell stops the alarm before finishing.
 */
package com.galtario.volterman2.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieAnimationView
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanApplication
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.tracking.TrackingActivity
import com.galtario.volterman2.utils.ConnectedDeviceType
import com.galtario.volterman2.utils.NotificationUtils
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.main.AlarmRingingViewModel

/**
 * An [AppCompatActivity] subclass, that can be used for showing ringing
 */
class AlarmRingingActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before subscribeUI and registerEvents, which both read it.
     */
    private lateinit var alarmRingingViewModel: AlarmRingingViewModel

    /**
     * A CLOSE_ALARM_RINGING_ACTIVITY broadcast from this app closes this screen (the receiver is
     * not exported). Only finish() runs here, so closing this way depends on onDestroy to stop the
     * alarm.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_ringing)
        // Scoped to this activity, so the same view model instance survives configuration changes.
        alarmRingingViewModel = ViewModelProvider(this).get(AlarmRingingViewModel::class.java)
        subscribeUI()
        registerEvents()
        // With no selected device, the name and description keep their layout defaults, and device
        // types other than Wallet and PassportCover leave the description unchanged.
        VoltermanUtils.getSelectedDevice(this)?.let {

            when (it.getDeviceType()) {
                ConnectedDeviceType.Wallet -> {
                    setWalletRingingDesc()
                }
                ConnectedDeviceType.PassportCover -> {
                    setPCRingingDesc()
                }
                else -> {
                }
            }
            findViewById<AppCompatTextView>(R.id.labelDeviceName).text =
                it.name
        }
        NotificationUtils.cancelAlarm(this)
        // Observers are already registered at this point, so any LiveData value set here reaches
        // the views once the activity is started.
        alarmRingingViewModel.handleIntent(intent)

        val intentFilter = IntentFilter().apply {
            addAction("CLOSE_ALARM_RINGING_ACTIVITY")
        }
        // On API 33 and above the flag RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out;
        // older versions have no such flag and use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(closeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(closeReceiver, intentFilter)
    }

    override fun onStart() {
        super.onStart()
        alarmRingingViewModel.onStart()
    }

    /**
     * With the bell visible, back only finishes, and the alarm is stopped only if onDestroy's own
     * check passes.
     */
    override fun onBackPressed() {
        if (findViewById<LottieAnimationView>(R.id.alarmRinging).visibility == View.GONE) {
            alarmRingingViewModel.stopAlarm()
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Before the view model sets closeActivity, its value is null, and the == true comparison
        // treats that as false.
        val shouldCloseOnStop = alarmRingingViewModel.closeActivity.value
        if (findViewById<LottieAnimationView>(R.id.alarmRinging).visibility == View.GONE || shouldCloseOnStop == true) {
            alarmRingingViewModel.stopAlarm()
        }
        alarmRingingViewModel.onStop()

        // The exception that unregisterReceiver throws when the receiver is not registered is
        // caught and ignored, so super.onDestroy still runs.
        try {
            unregisterReceiver(closeReceiver)
        } catch (e: Exception) {

        }

        super.onDestroy()
    }

    private fun subscribeUI() {
        // showBell true shows the bell and starts its animation, while false hides it. That
        // visibility is read later by the back handlers and by onDestroy.
        alarmRingingViewModel.showBell.observe(this, Observer {
            if (it) {
                findViewById<LottieAnimationView>(R.id.alarmRinging).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(R.id.alarmRinging).playAnimation()
            } else {
                findViewById<LottieAnimationView>(R.id.alarmRinging).visibility = View.GONE
            }
        })
        alarmRingingViewModel.showTracking.observe(this, Observer {
            if (it) {
                findViewById<AppCompatImageView>(R.id.trackingButton).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatImageView>(R.id.trackingButton).visibility = View.GONE
            }
        })
        // After this finish, onDestroy sees closeActivity as true and stops the alarm even if the
        // bell is visible.
        alarmRingingViewModel.closeActivity.observe(this, Observer {
            if (it) {
                finish()
            }
        })
    }

    private fun registerEvents() {

        findViewById<LottieAnimationView>(R.id.alarmRinging).setOnClickListener {
            alarmRingingViewModel.stopAlarm()
            finish()
        }

        findViewById<AppCompatImageView>(R.id.alarmRingBack).setOnClickListener {
            // A visible bell means this path finishes without calling stopAlarm here, leaving the
            // decision to onDestroy.
            if (findViewById<LottieAnimationView>(R.id.alarmRinging).visibility == View.VISIBLE) {
                finish()
            } else {
                alarmRingingViewModel.stopAlarm()
                finish()
            }
        }

        findViewById<AppCompatImageView>(R.id.trackingButton).setOnClickListener {
            alarmRingingViewModel.stopAlarm()
            // TrackingActivity is opened only when the application's isFromTrackingActivity
            // returns false. The activity finishes in both cases.
            if (!(application as VoltermanApplication).isFromTrackingActivity()) {
                startActivity(
                    TrackingActivity.newIntent(
                        this
                    )
                )
            }
            finish()
        }
    }

    private fun setWalletRingingDesc() {
        // The text reflects the connection state when onCreate runs and is not refreshed if that
        // state changes later.
        if (VoltermanRepository.getInstance().isConnected()) {
            findViewById<AppCompatTextView>(R.id.textViewRingingDesc).setText(R.string.label_alarm_ring_connected_desc)
        } else {
            findViewById<AppCompatTextView>(R.id.textViewRingingDesc).setText(R.string.label_alarm_ring_disconnected_desc2)
        }
    }

    private fun setPCRingingDesc() {
        if (VoltermanRepository.getInstance().isConnected()) {
            findViewById<AppCompatTextView>(R.id.textViewRingingDesc).setText(R.string.label_alarm_ring_connected_desc_pc)
        } else {
            findViewById<AppCompatTextView>(R.id.textViewRingingDesc).setText(R.string.label_alarm_ring_disconnected_desc_pc)
        }
    }

    companion object {
        /**
         * Key under which newIntentWithAlarm stores the force flag.
         */
        const val EXTRA_FORCE_ALARM = "AlarmRingingActivity.ForceAlarm"

        fun newIntent(context: Context): Intent {
            // FLAG_ACTIVITY_NEW_TASK is needed when the caller is a context that is not an
            // activity, such as a service or receiver.
            return Intent(context, AlarmRingingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        fun newIntentWithAlarm(context: Context, force: Boolean): Intent {
            return Intent(context, AlarmRingingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_FORCE_ALARM, force)
        }
    }

}
