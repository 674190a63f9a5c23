/*
 * Builds and starts the guided hint tour for the wallet dashboard. When run, it reads one
 * highlight radius per control from dimension resources and inflates a hint layout for each of
 * nine dashboard controls. It registers each control with the shared HelpWrapper, together with
 * its radius and hint. It then asks the fragment to position each hint's arrow against its
 * control. Continue buttons are wired to shared listener objects, and skip buttons end the tour
 * and record the hint state; the wifi hotspot hint's continue button ends the tour too. Finally it
 * shows the tour on the fragment's activity.
 */
package com.galtario.volterman2.dashboard.device

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.galtario.volterman2.HelpWrapper
import com.galtario.volterman2.R
import com.galtario.volterman2.utils.HintType

/**
 * Holds the fragment whose resources, context and view hierarchy supply every radius, hint and
 * anchor, and defers all work to run() so the caller chooses when the tour starts.
 */
internal class WalletDashboardHintsRunnable(
    private val view: View,
    private val fragment: WalletDashboardFragment
) : Runnable {
    /**
     * Must run on the main thread while the fragment is attached and its view exists.
     * requireContext and requireActivity throw IllegalStateException when the fragment is
     * detached. Each fragment.view!! throws NullPointerException if the view is gone, and a throw
     * partway through leaves only the earlier targets added to HelpWrapper.
     */
    override fun run() {
        // getDimensionPixelSize converts each dimen to whole pixels for the current screen
        // density, and the result is widened to Float before it is passed to addTarget; for
        // example, 24dp on a 2.0 density screen becomes 48 and then 48.0f.
        val alarmRadius = fragment.resources.getDimensionPixelSize(R.dimen.alarm_radius).toFloat()
        val chargerRadius =
            fragment.resources.getDimensionPixelSize(R.dimen.charger_radius).toFloat()
        val alarmModeRadius =
            fragment.resources.getDimensionPixelSize(R.dimen.alarm_mode_radius).toFloat()
        val cameraModeRadius =
            fragment.resources.getDimensionPixelSize(R.dimen.camera_mode_radius).toFloat()
        val cameraRadius =
            fragment.resources.getDimensionPixelSize(R.dimen.camera_radius).toFloat()
        val wifiHotspotRadius =
            fragment.resources.getDimensionPixelSize(R.dimen.wifi_hotspot_radius).toFloat()
        val memoryRadius =
            fragment.resources.getDimensionPixelSize(R.dimen.memory_radius).toFloat()
        val airplaneRadius =
            fragment.resources.getDimensionPixelSize(R.dimen.airplane_radius).toFloat()
        val bottomTrackingButtonRadius =
            fragment.resources.getDimensionPixelSize(R.dimen.bottom_tracking_button_radius).toFloat()

        // With a non-null root, inflate attaches the layout to that root and returns the root
        // itself, so each hint variable is a FrameLayout wrapping the layout. The findViewById
        // calls below still reach the arrow and buttons inside it, and a fresh FrameLayout per
        // hint keeps the hints from sharing a parent.
        val chargerHint = LayoutInflater.from(fragment.requireContext())
            .inflate(R.layout.charger_hint_view, FrameLayout(fragment.requireActivity()))
        val bluetoothAlarmHint = LayoutInflater.from(fragment.requireContext()).inflate(
            R.layout.bluetooth_alarm_hint_view,
            FrameLayout(fragment.requireActivity())
        )
        val alarmModeHint = LayoutInflater.from(fragment.requireContext())
            .inflate(R.layout.alarm_mode_hint_view, FrameLayout(fragment.requireActivity()))
        val cameraModeHint = LayoutInflater.from(fragment.requireContext()).inflate(
            R.layout.camera_mode_hint_view,
            FrameLayout(fragment.requireActivity())
        )
        val cameraHint = LayoutInflater.from(fragment.requireContext())
            .inflate(R.layout.camera_hint_view, FrameLayout(fragment.requireActivity()))
        val trackingHint = LayoutInflater.from(fragment.requireContext()).inflate(
            R.layout.dashboard_tracking_hint_view,
            FrameLayout(fragment.requireActivity())
        )
        val airplaneModeHint = LayoutInflater.from(fragment.requireContext()).inflate(
            R.layout.airplane_mode_hint_view,
            FrameLayout(fragment.requireActivity())
        )
        val memoryHint = LayoutInflater.from(fragment.requireContext())
            .inflate(R.layout.memory_hint_view, FrameLayout(fragment.requireActivity()))
        val wifiHotspotHint = LayoutInflater.from(fragment.requireContext()).inflate(
            R.layout.dashboard_wifi_hotspot_hint_view,
            FrameLayout(fragment.requireActivity())
        )

        // Each addTarget call pairs an on-screen control with its radius and hint wrapper. The
        // calls run in a fixed sequence that ends with the wifi hotspot, which is the hint whose
        // continue button below finishes the tour instead of advancing it.
        HelpWrapper.addTarget(
            fragment.view!!.findViewById<AppCompatImageView>(R.id.charger),
            chargerRadius,
            chargerHint
        )

        HelpWrapper.addTarget(
            fragment.view!!.findViewById<LottieAnimationView>(R.id.bluetoothAlarmWallet),
            alarmRadius,
            bluetoothAlarmHint
        )

        HelpWrapper.addTarget(
            fragment.view!!.findViewById<AppCompatImageView>(R.id.alarmMode),
            alarmModeRadius,
            alarmModeHint
        )

        HelpWrapper.addTarget(
            fragment.view!!.findViewById<AppCompatImageView>(R.id.cameraMode),
            cameraModeRadius,
            cameraModeHint
        )

        HelpWrapper.addTarget(
            fragment.view!!.findViewById<AppCompatImageView>(R.id.camera),
            cameraRadius,
            cameraHint
        )

        // This anchor is a FloatingActionButton rather than an image view, so the lookup asks for
        // that type; the other eight anchors are looked up as AppCompatImageView or
        // LottieAnimationView.
        HelpWrapper.addTarget(
            fragment.view!!.findViewById<FloatingActionButton>(R.id.bottomIcon),
            bottomTrackingButtonRadius,
            trackingHint
        )

        HelpWrapper.addTarget(
            fragment.view!!.findViewById<AppCompatImageView>(R.id.airplaneMode),
            airplaneRadius,
            airplaneModeHint
        )

        HelpWrapper.addTarget(
            fragment.view!!.findViewById<AppCompatImageView>(R.id.memory),
            memoryRadius,
            memoryHint
        )

        HelpWrapper.addTarget(
            fragment.view!!.findViewById<AppCompatImageView>(R.id.wifiHotspot),
            wifiHotspotRadius,
            wifiHotspotHint
        )

        // Arrows are positioned only after every target is registered. Each call passes a
        // HintTypes constant, the same anchor view given to addTarget, and the arrow image found
        // inside that anchor's hint wrapper.
        fragment.calculatePosition(
            WalletDashboardFragment.HintTypes.Charger,
            fragment.view!!.findViewById<AppCompatImageView>(R.id.charger),
            chargerHint.findViewById<AppCompatImageView>(R.id.arrowChargerView)
        )
        fragment.calculatePosition(
            WalletDashboardFragment.HintTypes.BluetoothAlarmWallet,
            fragment.view!!.findViewById<LottieAnimationView>(R.id.bluetoothAlarmWallet),
            bluetoothAlarmHint.findViewById<AppCompatImageView>(R.id.arrowAlarmView)
        )
        fragment.calculatePosition(
            WalletDashboardFragment.HintTypes.AlarmMode,
            fragment.view!!.findViewById<AppCompatImageView>(R.id.alarmMode),
            alarmModeHint.findViewById<AppCompatImageView>(R.id.arrowAlarmModeView)
        )
        fragment.calculatePosition(
            WalletDashboardFragment.HintTypes.CameraMode,
            fragment.view!!.findViewById<AppCompatImageView>(R.id.cameraMode),
            cameraModeHint.findViewById<AppCompatImageView>(R.id.arrowCameraMode)
        )
        fragment.calculatePosition(
            WalletDashboardFragment.HintTypes.Camera,
            fragment.view!!.findViewById<AppCompatImageView>(R.id.camera),
            cameraHint.findViewById<AppCompatImageView>(R.id.arrowCamera)
        )
        fragment.calculatePosition(
            WalletDashboardFragment.HintTypes.BottomIcon,
            fragment.view!!.findViewById<FloatingActionButton>(R.id.bottomIcon),
            trackingHint.findViewById<AppCompatImageView>(R.id.arrowTracking)
        )
        fragment.calculatePosition(
            WalletDashboardFragment.HintTypes.AirplaneMode,
            fragment.view!!.findViewById<AppCompatImageView>(R.id.airplaneMode),
            airplaneModeHint.findViewById<AppCompatImageView>(R.id.arrowAirplaneMode)
        )
        fragment.calculatePosition(
            WalletDashboardFragment.HintTypes.Memory,
            fragment.view!!.findViewById<AppCompatImageView>(R.id.memory),
            memoryHint.findViewById<AppCompatImageView>(R.id.arrowMemory)
        )
        fragment.calculatePosition(
            WalletDashboardFragment.HintTypes.WifiHotspot,
            fragment.view!!.findViewById<AppCompatImageView>(R.id.wifiHotspot),
            wifiHotspotHint.findViewById<AppCompatImageView>(R.id.arrowWiFiHotspot)
        )

        // Continue buttons get shared singleton listeners rather than lambdas; the ones whose code
        // is shown here ignore the clicked view and only call HelpWrapper.next().
        chargerHint.findViewById<MaterialButton>(R.id.chargerContinueButton)
            .setOnClickListener(ChargerContinueListener)
        // Skip first ends the tour with finish() and then calls setHintState with DashboardWallet
        // and Dashboard. Every skip button repeats these two calls, so skipping from any hint has
        // the same effect. requireContext is evaluated at click time, so a click that arrives
        // after the fragment has detached throws.
        chargerHint.findViewById<MaterialButton>(R.id.chargerSkipButton).setOnClickListener {
            HelpWrapper.finish()
            HelpWrapper.setHintState(
                fragment.requireContext(),
                HintType.DashboardWallet,
                HintType.Dashboard
            )
        }

        bluetoothAlarmHint.findViewById<MaterialButton>(R.id.bluetoothAlarmContinueButton).setOnClickListener(
            BluetoothAlarmContinueListener
        )
        bluetoothAlarmHint.findViewById<MaterialButton>(R.id.bluetoothAlarmSkipButton).setOnClickListener {
            HelpWrapper.finish()
            HelpWrapper.setHintState(
                fragment.requireContext(),
                HintType.DashboardWallet,
                HintType.Dashboard
            )
        }

        alarmModeHint.findViewById<MaterialButton>(R.id.alarmModeContinueButton)
            .setOnClickListener(AlarmModeContinueListener)
        alarmModeHint.findViewById<MaterialButton>(R.id.alarmModeSkipButton).setOnClickListener {
            HelpWrapper.finish()
            HelpWrapper.setHintState(
                fragment.requireContext(),
                HintType.DashboardWallet,
                HintType.Dashboard
            )
        }

        cameraModeHint.findViewById<MaterialButton>(R.id.cameraModeContinueButton)
            .setOnClickListener(CameraModeContinueListener)
        cameraModeHint.findViewById<MaterialButton>(R.id.cameraModeSkipButton).setOnClickListener {
            HelpWrapper.finish()
            HelpWrapper.setHintState(
                fragment.requireContext(),
                HintType.DashboardWallet,
                HintType.Dashboard
            )
        }

        cameraHint.findViewById<MaterialButton>(R.id.cameraContinueButton)
            .setOnClickListener(CameraContinueListener)
        cameraHint.findViewById<MaterialButton>(R.id.cameraSkipButton).setOnClickListener {
            HelpWrapper.finish()
            HelpWrapper.setHintState(
                fragment.requireContext(),
                HintType.DashboardWallet,
                HintType.Dashboard
            )
        }

        trackingHint.findViewById<MaterialButton>(R.id.bottomTrackingContinueButton).setOnClickListener(
            BottomTrackingContinueListener
        )
        trackingHint.findViewById<MaterialButton>(R.id.bottomTrackingSkipButton).setOnClickListener {
            HelpWrapper.finish()
            HelpWrapper.setHintState(
                fragment.requireContext(),
                HintType.DashboardWallet,
                HintType.Dashboard
            )
        }

        airplaneModeHint.findViewById<MaterialButton>(R.id.airplaneModeContinueButton).setOnClickListener(
            AirplaneModeContinueListener
        )
        airplaneModeHint.findViewById<MaterialButton>(R.id.airplaneModeSkipButton).setOnClickListener {
            HelpWrapper.finish()
            HelpWrapper.setHintState(
                fragment.requireContext(),
                HintType.DashboardWallet,
                HintType.Dashboard
            )
        }

        memoryHint.findViewById<MaterialButton>(R.id.memoryContinueButton)
            .setOnClickListener(MemoryContinueListener)
        memoryHint.findViewById<MaterialButton>(R.id.memorySkipButton).setOnClickListener {
            HelpWrapper.finish()
            HelpWrapper.setHintState(
                fragment.requireContext(),
                HintType.DashboardWallet,
                HintType.Dashboard
            )
        }

        // The hotspot hint is the last one, so continuing ends the tour as well
        wifiHotspotHint.findViewById<MaterialButton>(R.id.wifiHotspotContinueButton).setOnClickListener{
            HelpWrapper.finish()
            HelpWrapper.setHintState(
                fragment.requireContext(),
                HintType.DashboardWallet,
                HintType.Dashboard
            )
        }

        // Both buttons on the final hotspot hint make the same finish and setHintState calls, so
        // the tour ends whichever one is pressed.
        wifiHotspotHint.findViewById<MaterialButton>(R.id.wifiHotspotSkipButton).setOnClickListener{
            HelpWrapper.finish()
            HelpWrapper.setHintState(
                fragment.requireContext(),
                HintType.DashboardWallet,
                HintType.Dashboard
            )
        }

        // showHelp runs last, after all targets, arrow positions and button listeners are in
        // place, and it receives the hosting activity rather than the fragment's view.
        HelpWrapper.showHelp(fragment.requireActivity())
    }
}
