/*
 * Keeps one process-wide alarm made of a looping MediaPlayer for the alert sound and an Rx
 * interval that pulses the vibrator. startAlarmRing creates a player only when none exists, so
 * repeated calls do nothing unless force first tears the old one down. The player field also
 * serves as the ringing flag, and both isRinging and stopAlarmRinging key off it. Vibration stops
 * only through stopAlarmRinging.
 */
package com.galtario.volterman2.utils

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class AlarmUtils private constructor() {
    private var mediaPlayer: MediaPlayer? = null
    private var vibratorDisposable: Disposable? = null

    /**
     * This function starts playing the alarm sound and vibration.
     * @param context application context instance.
     * @param force force to start alarm ringing regardless of the ringer mode and the connection to the device.
     */
    fun startAlarmRing(context: Context, force: Boolean = false) {
        // Forcing clears any existing player first, so a fresh one is created below even if the
        // alarm was already ringing.
        if (force) stopAlarmRinging()
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        //Check if we are playing ringer already
        if (mediaPlayer == null) {
            // A player is created in every ringer mode, so even silent mode counts as ringing
            // until stopAlarmRinging runs.
            mediaPlayer = MediaPlayer.create(context, R.raw.alert)

            if (force) {
                mediaPlayer?.isLooping = true
                mediaPlayer?.start()
                startVibrate(context)
            } else {
                when (audioManager.ringerMode) {
                    AudioManager.RINGER_MODE_VIBRATE -> {
                        startVibrate(context)
                    }
                    AudioManager.RINGER_MODE_SILENT -> {
                    }
                    AudioManager.RINGER_MODE_NORMAL -> {
                        // In normal mode the sound plays only while the repository reports a
                        // connection, but vibration starts either way.
                        if(VoltermanRepository.getInstance().isConnected()) {
                            mediaPlayer?.isLooping = true
                            mediaPlayer?.start()
                        }
                         startVibrate(context)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Stop ringing and vibration
     */
    fun stopAlarmRinging() {
        if (mediaPlayer != null) {
            stopVibrate()
            // Nulling the field lets the next startAlarmRing create a new player and makes
            // isRinging return false.
            mediaPlayer!!.stop()
            mediaPlayer = null
        }
    }

    fun isRinging(): Boolean {
        return mediaPlayer != null
    }

    /**
     * Start vibration
     * @param context application context instance.
     */
    private fun startVibrate(context: Context) {
        // The first pulse comes after one second, then a 100 ms pulse follows each second until
        // the subscription is disposed.
        vibratorDisposable = Observable.interval(1000, TimeUnit.MILLISECONDS)
            .timeInterval()
            .subscribe({ vibrate(context, 100L) }
            ) { throwable -> throwable.printStackTrace() }
    }

    /**
     * Stop the vibration.
     */
    private fun stopVibrate() {
        if (vibratorDisposable != null) {
            vibratorDisposable!!.dispose()
            vibratorDisposable = null
        }
    }

    companion object {
        private var instance: AlarmUtils? = null
        /**
         * The instance is created lazily on the first call, and every later call returns the same
         * one.
         */
        fun getInstance(): AlarmUtils {
            if (instance == null) {
                instance = AlarmUtils()
            }
            return instance as AlarmUtils
        }
    }

    fun vibrate(
        context: Context,
        milliseconds: Long
    ) {
        val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // From API 26 a one-shot effect at default amplitude is used, and older versions take the
        // plain duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            v.vibrate(milliseconds)
        }
    }
}
