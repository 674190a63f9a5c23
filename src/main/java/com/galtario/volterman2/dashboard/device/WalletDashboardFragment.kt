/*
 * Shows the wallet device dashboard as icons and a battery bar, and sends taps on those icons back
 * to WalletDashboardViewModel. onCreate gets the activity-scoped DashboardViewModel and hands it
 * to the fragment-scoped wallet view model. onCreateView inflates the layout and wires the click
 * handlers, and onActivityCreated attaches LiveData observers tied to the view lifecycle.
 * Rendering reads the observed values and also queries VoltermanRepository directly, mainly
 * isConnected(), which decides whether data is drawn or the screen is reset through disableView().
 * The inline handlers do nothing while HelpWrapper reports a hint is showing, and hint arrows are
 * placed by calculatePosition.
 */
package com.galtario.volterman2.dashboard.device

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jakewharton.rxbinding3.view.clicks
import com.galtario.volterman2.HelpWrapper
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanFragment
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.model.BatteryInfoModel
import com.galtario.volterman2.model.DeviceStatusModel
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.VoltermanUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class WalletDashboardFragment : VoltermanFragment() {
    /**
     * Scoped to the activity, so the same instance is shared with anything else in that activity
     * that asks ViewModelProvider for it; assigned in onCreate.
     */
    private lateinit var dashboardViewModel: DashboardViewModel
    /**
     * Scoped to this fragment; its dashboardViewModel field is set in onCreate, before any
     * observer or click handler can reach it.
     */
    lateinit var walletDashboardViewModel: WalletDashboardViewModel
    /**
     * Singleton read directly for the connection flag, alarm mode and the fallback battery and
     * device values when no value is passed in.
     */
    val voltermanRepository = VoltermanRepository.getInstance()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dashboardViewModel = ViewModelProvider(requireActivity()).get(DashboardViewModel::class.java)
        walletDashboardViewModel = ViewModelProvider(this).get(WalletDashboardViewModel::class.java)
        // Must run before the observers and click handlers are attached, since the wallet view
        // model is given its dashboard reference only here.
        walletDashboardViewModel.dashboardViewModel = dashboardViewModel
        setViewModel(walletDashboardViewModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_wallet_dashboard, container, false)
        // Gets the freshly inflated view as a parameter because getView()/requireView() are not
        // yet set until onCreateView returns.
        subscribeUI(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The emitted value is ignored; each connection change re-renders the battery from the
        // repository's current batteryState through the default argument, so a disconnect takes
        // the hide-and-disable branch.
        walletDashboardViewModel.connectionState.observe(viewLifecycleOwner, {
            handleWalletBatteryInfo()
        })

        walletDashboardViewModel.batteryState.observe(viewLifecycleOwner, { batteryInfo ->
            handleWalletBatteryInfo(batteryInfo)
        })

        walletDashboardViewModel.deviceState.observe(viewLifecycleOwner, { deviceStatusModel ->
            updateView(deviceStatusModel)
        })

        walletDashboardViewModel.isChargerEnabled.observe(viewLifecycleOwner, { isEnabled ->
            updateChargerView(isEnabled)
        })

        // While ringing, the Lottie alarm animation is hidden, and the red bell appears only if
        // the repository also reports alarm mode enabled or a connection. For example, ringing
        // with alarm mode off and no connection leaves both the animation and the bell gone.
        walletDashboardViewModel.isAlarmRinging.observe(viewLifecycleOwner, Observer<Boolean> { isAlarmRinging ->
            val alarmAnimationView = requireView().findViewById<LottieAnimationView>(R.id.bluetoothAlarmWallet)
            alarmAnimationView.visibility = if (isAlarmRinging) View.GONE else View.VISIBLE

            if (isAlarmRinging) {
                if (voltermanRepository.isAlarmModeEnabled() || voltermanRepository.isConnected()) {
                    requireView().findViewById<AppCompatImageView>(R.id.alarmRedBell).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.alarmRedBell).visibility =
                        View.GONE
                }
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.alarmRedBell).visibility =
                    View.GONE
            }
        })

        walletDashboardViewModel.showChargerDialog.observe(
            viewLifecycleOwner,
            ChargerDialogObserver(this)
        )

        // A false value does nothing and does not hide hints already shown; a true value shows
        // them only if the user has not skipped the wallet hints.
        dashboardViewModel.showHints.observe(viewLifecycleOwner, Observer<Boolean> { isEnabled ->
            if (isEnabled) {
                if (!VoltermanUtils.isDashboardWalletHintsSkipped(requireContext())) {
                    showHints()
                }
            }
        })
    }

    /**
     * Toggle icons and the red bell use plain click listeners that act at once, while navigation
     * icons go through RxBinding clicks with throttleFirst(2000 ms). Only the first tap in each
     * two-second window passes: taps at 0, 500 and 2100 ms let through 0 and 2100.
     */
    private fun subscribeUI(view: View) {
        view.findViewById<AppCompatImageView>(R.id.alarmMode).setOnClickListener {
            // Taps are swallowed while a hint overlay is showing, so hint walkthroughs cannot
            // trigger device actions.
            if (HelpWrapper.isShowing()) return@setOnClickListener
            walletDashboardViewModel.toggleAlarmMode()
        }

        view.findViewById<AppCompatImageView>(R.id.cameraMode).setOnClickListener {
            if (HelpWrapper.isShowing()) return@setOnClickListener
            walletDashboardViewModel.toggleCameraMode()
        }

        view.findViewById<AppCompatImageView>(R.id.charger).setOnClickListener {
            if (HelpWrapper.isShowing()) return@setOnClickListener
            walletDashboardViewModel.toggleCharger()
        }

        view.findViewById<AppCompatImageView>(R.id.airplaneMode)
            .setOnClickListener(AirplaneModeClickListener(this))

        // The same animation view gets an animator update listener and a touch listener; both
        // receive the root view because requireView() is not usable yet.
        view.findViewById<LottieAnimationView>(R.id.bluetoothAlarmWallet)
            .addAnimatorUpdateListener(AlarmAnimationListener(this, view))
        view.findViewById<LottieAnimationView>(R.id.bluetoothAlarmWallet)
            .setOnTouchListener(AlarmTouchListener(this, view))

        view.findViewById<AppCompatImageView>(R.id.alarmRedBell).setOnClickListener {
            if (HelpWrapper.isShowing()) return@setOnClickListener
            walletDashboardViewModel.stopAlarm()

        }

        // Subscriptions go into the base fragment's compositeDisposable, so their lifetime follows
        // whatever disposes that container; observeOn hands each click that passes to the main
        // thread before the view model is called.
        compositeDisposable.addAll(
            view.findViewById<AppCompatImageView>(R.id.memory).clicks()
                .throttleFirst(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (HelpWrapper.isShowing()) return@subscribe
                    walletDashboardViewModel.openMemory()
                },
            view.findViewById<AppCompatImageView>(R.id.camera).clicks()
                .throttleFirst(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (HelpWrapper.isShowing()) return@subscribe
                    walletDashboardViewModel.openCamera()
                },
            view.findViewById<FloatingActionButton>(R.id.bottomIcon).clicks()
                .throttleFirst(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LocationPermissionRequest(this)),
            view.findViewById<AppCompatImageView>(R.id.wifiHotspot).clicks()
                .throttleFirst(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (HelpWrapper.isShowing()) return@subscribe
                    walletDashboardViewModel.openWiFiHotspot()
                }
        )
    }

    override fun onStart() {
        Log.d("WalletDashboardFragment", "onStart")
        super.onStart()
        // The view model's start and stop calls run after the framework's, in step with the
        // fragment's visible lifetime.
        walletDashboardViewModel.onStart()
    }

    override fun onStop() {
        Log.d("WalletDashboardFragment", "onStop")
        super.onStop()
        walletDashboardViewModel.onStop()
    }

    override fun onDestroy() {
        HelpWrapper.finish()
        super.onDestroy()
    }


    /**
     * A null argument falls back to the repository's deviceState value with !!, which throws if
     * that is also null. Connected and in airplane mode gives a reduced view, connected otherwise
     * gives the full view through setViewData, and disconnected resets everything.
     */
    private fun updateView(deviceState: DeviceStatusModel? = null) {
        val state = deviceState ?: voltermanRepository.deviceState.value!!

        if (voltermanRepository.isConnected()) {
            if (state.isAirplaneMode) {
                // Must come first: disableView turns every icon off and hides the battery rows,
                // and the next lines switch back on only what airplane mode keeps. In reverse
                // order, disableView would overwrite the airplane icon.
                disableView()
                requireView().findViewById<AppCompatImageView>(R.id.airplaneMode)
                    .setImageDrawable(
                        AttrUtils.getInstance().getImageFromAttr(R.attr.airplaneModeOnIcon, requireContext())
                    )

                requireView().findViewById<View>(R.id.batteryPercentageViewWallet).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.waveIconWallet).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.chargingView).visibility =
                    View.VISIBLE

                updateChargerView(state.isChargerEnabled)
            } else {
                // Passes the original argument, possibly null, so setViewData repeats the same
                // repository fallback.
                setViewData(deviceState)
            }
        } else {
            disableView()
        }
    }

    /**
     * Puts every control into its off look and empties the battery text; the memory icon has only
     * one variant. It leaves the alarm animation, red bell and charging indicator untouched.
     */
    private fun disableView() {
        requireView().findViewById<View>(R.id.batteryPercentageViewWallet).visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.waveIconWallet).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.chargingView).visibility = View.GONE
        updateChargerView(false)
        requireView().findViewById<AppCompatImageView>(R.id.cameraMode).setImageDrawable(
            AttrUtils.getInstance().getImageFromAttr(R.attr.cameraModeOffIcon, requireContext())
        )
        requireView().findViewById<AppCompatImageView>(R.id.alarmMode).setImageDrawable(
            AttrUtils.getInstance().getImageFromAttr(R.attr.alarmModeOffIcon, requireContext())
        )
        requireView().findViewById<AppCompatImageView>(R.id.wifiHotspot).setImageDrawable(
            AttrUtils.getInstance().getImageFromAttr(R.attr.wifiHotspotOffIcon, requireContext())
        )
        requireView().findViewById<AppCompatImageView>(R.id.airplaneMode).setImageDrawable(
            AttrUtils.getInstance().getImageFromAttr(R.attr.airplaneModeOffIcon, requireContext())
        )
        requireView().findViewById<AppCompatImageView>(R.id.memory).setImageDrawable(
            AttrUtils.getInstance().getImageFromAttr(R.attr.memoryIcon, requireContext())
        )
        requireView().findViewById<TextView>(R.id.textViewBatteryPercentageWallet).text = null
    }

    private fun updateChargerView(isEnabled: Boolean) {
        if (isEnabled) {
            requireView().findViewById<AppCompatImageView>(R.id.charger).setImageDrawable(
                AttrUtils.getInstance().getImageFromAttr(R.attr.wirelessChargingOnIcon, requireContext())
            )
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.charger).setImageDrawable(
                AttrUtils.getInstance().getImageFromAttr(R.attr.wirelessChargingOffIcon, requireContext())
            )
        }
    }

    /**
     * Camera-mode icon follows isLostModeEnabled. The airplane icon is set only to its off look
     * here; when airplane mode is on it is left as it was.
     */
    private fun setViewData(deviceState: DeviceStatusModel? = null) {
        val state = deviceState ?: voltermanRepository.deviceState.value!!
        updateChargerView(state.isChargerEnabled)

        if (!state.isAirplaneMode) {
            requireView().findViewById<AppCompatImageView>(R.id.airplaneMode).setImageDrawable(
                AttrUtils.getInstance().getImageFromAttr(R.attr.airplaneModeOffIcon, requireContext())
            )
        }
        if (state.isLostModeEnabled) {
            requireView().findViewById<AppCompatImageView>(R.id.cameraMode).setImageDrawable(
                AttrUtils.getInstance().getImageFromAttr(R.attr.cameraModeOnIcon, requireContext())
            )
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.cameraMode).setImageDrawable(
                AttrUtils.getInstance().getImageFromAttr(R.attr.cameraModeOffIcon, requireContext())
            )
        }
        if (state.isAlarmModeEnabled) {
            requireView().findViewById<AppCompatImageView>(R.id.alarmMode).setImageDrawable(
                AttrUtils.getInstance().getImageFromAttr(R.attr.alarmModeOnIcon, requireContext())
            )
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.alarmMode).setImageDrawable(
                AttrUtils.getInstance().getImageFromAttr(R.attr.alarmModeOffIcon, requireContext())
            )
        }
        if (state.isHotspotEnabled) {
            requireView().findViewById<AppCompatImageView>(R.id.wifiHotspot).setImageDrawable(
                AttrUtils.getInstance().getImageFromAttr(R.attr.wifiHotspotOnIcon, requireContext())
            )
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.wifiHotspot).setImageDrawable(
                AttrUtils.getInstance().getImageFromAttr(R.attr.wifiHotspotOffIcon, requireContext())
            )
        }

        // Makes the battery rows visible without setting their text or colour, which
        // handleWalletBatteryInfo fills in.
        requireView().findViewById<View>(R.id.batteryPercentageViewWallet).visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.waveIconWallet).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.chargingView).visibility = View.VISIBLE
    }

    /**
     * The default argument is read from the repository at each call, so the connection observer
     * always gets the latest battery value. When connected and the value is null, the method
     * returns with no change.
     */
    private fun handleWalletBatteryInfo(batteryInfoModel: BatteryInfoModel? = voltermanRepository.batteryState.value) {
        if (voltermanRepository.isConnected()) {
            batteryInfoModel ?: return
            requireView().findViewById<View>(R.id.batteryPercentageViewWallet).visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.waveIconWallet).visibility =
                View.VISIBLE
            // Level and the percent sign are passed as separate format arguments to the
            // placeholder string.
            requireView().findViewById<TextView>(R.id.textViewBatteryPercentageWallet).text =
                getString(
                    R.string.place_holder_battery_percentage,
                    "${batteryInfoModel.level}",
                    "%"
                )

            // Colour bands: 0–15 orange, 16–90 yellow, and any other level, such as 91–100, green.
            when (batteryInfoModel.level) {
                in 0..15 -> {
                    requireView().findViewById<View>(R.id.batteryPercentageViewWallet)
                        .setBackgroundResource(R.drawable.battery_percentage_left_corners_orange)
                    requireView().findViewById<AppCompatImageView>(R.id.waveIconWallet)
                        .setBackgroundResource(R.drawable.ic_orange_wave)
                }
                in 16..90 -> {
                    requireView().findViewById<View>(R.id.batteryPercentageViewWallet)
                        .setBackgroundResource(R.drawable.battery_percentage_left_corners_yellow)
                    requireView().findViewById<AppCompatImageView>(R.id.waveIconWallet)
                        .setBackgroundResource(R.drawable.ic_yellow_wave)
                }
                else -> {
                    requireView().findViewById<View>(R.id.batteryPercentageViewWallet)
                        .setBackgroundResource(R.drawable.battery_percentage_left_corners_green)
                    requireView().findViewById<AppCompatImageView>(R.id.waveIconWallet)
                        .setBackgroundResource(R.drawable.ic_green_wave)
                }
            }
            (requireView().findViewById<View>(R.id.batteryPercentageViewWallet).layoutParams as LinearLayout.LayoutParams).let {
                when (batteryInfoModel.level) {
                    in 90..95 -> {
                        it.weight = 0.85f
                    }
                    in 96..100 -> {
                        it.weight = 0.9f
                    }
                    else -> {
                        it.weight = batteryInfoModel.level.div(100f)
                    }
                }
            }
            // State 2 shows the charging bolt and 1 hides it with INVISIBLE, which keeps its
            // space. Any other value leaves the bolt as it was.
            when (batteryInfoModel.state) {
                2 -> {
                    requireView().findViewById<AppCompatImageView>(R.id.charging).visibility =
                        View.VISIBLE
                }
                1 -> {
                    requireView().findViewById<AppCompatImageView>(R.id.charging).visibility =
                        View.INVISIBLE
                }
            }
        } else {
            // disableView then sets these two views to GONE, so they end up collapsed rather than
            // invisible.
            requireView().findViewById<View>(R.id.batteryPercentageViewWallet).visibility =
                View.INVISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.waveIconWallet).visibility =
                View.INVISIBLE
            requireView().findViewById<TextView>(R.id.textViewBatteryPercentageWallet).text = null

            disableView()
        }
    }

    /*********************************
     * hints
     */
    private fun showHints() {
        // Avoids stacking a second hint sequence on one already showing.
        if (HelpWrapper.isShowing()) return

        // Does nothing if the view is gone. The runnable fires once just before the next draw,
        // after layout, so the anchor positions read by calculatePosition are valid.
        getView()?.let { view ->
            OneShotPreDrawListener.add(view, WalletDashboardHintsRunnable(view, this))
        }
    }

    /**
     * Takes the anchor's on-screen position, shifts it by a per-type offset and writes the result
     * as the arrow's left and top margins, keeping its right and bottom margins. For Charger with
     * an anchor at (600, 1200) sized 90×90, x = 600−90 = 510 and y = 1200+30 = 1230.
     */
    fun calculatePosition(type: HintTypes, anchor: View, arrow: View) {
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        var x = location[0]
        // y stays a float because several offsets are fractions of the height; it is truncated to
        // an int only when the margins are set.
        var y = location[1].toFloat()

        when (type) {
            HintTypes.BluetoothAlarmWallet -> {
                x = location[0] + anchor.width
                y = location[1] + anchor.height / 3f
            }
            HintTypes.Memory -> {
                x = location[0] + resources.getDimensionPixelSize(R.dimen.tracking_y)
                y = (location[1] - anchor.height - resources.getDimensionPixelSize(R.dimen.memory_x)).toFloat()
            }
            HintTypes.AlarmMode -> {
                x = location[0] - anchor.width
                y = location[1] + anchor.height / 3f - resources.getDimensionPixelSize(R.dimen.memory_x)
            }
            HintTypes.Charger -> {
                x = location[0] - anchor.width
                y = location[1] + anchor.height / 3f
            }
            HintTypes.CameraMode -> {
                x = location[0] - anchor.width
                y = location[1] - anchor.height * 2 / 3f
            }
            HintTypes.AirplaneMode -> {
                x = location[0] + anchor.width
                y = location[1] - anchor.height * 2 / 3f
            }
            HintTypes.WifiHotspot -> {
                // Half the width is a float, so the sum is truncated: anchor x 400, width 75 and a
                // memory_x of 20 px give 400−37.5−20 = 342.5, giving 342.
                x = (location[0] - anchor.width / 2f - resources.getDimensionPixelSize(R.dimen.memory_x)).toInt()
                y = (location[1] - resources.getDimensionPixelSize(R.dimen.memory_x)).toFloat()
            }
            HintTypes.BottomIcon -> {
                x = location[0] - resources.getDimensionPixelSize(R.dimen.tracking_x)
                y = location[1] - anchor.height / 2f
            }
            HintTypes.Camera -> {
                x = (location[0] - anchor.width / 2f).toInt()
                y = location[1].toFloat()
            }
        }

        // Assigning the params back, rather than only mutating them, makes the arrow lay out
        // again. The cast throws if the arrow's parent is not a ConstraintLayout.
        arrow.layoutParams = (arrow.layoutParams as ConstraintLayout.LayoutParams).apply {
            setMargins(x, y.toInt(), rightMargin, bottomMargin)
        }
    }

    /**
     * One value per control that has a hint; calculatePosition picks offsets by name, so the order
     * here does not matter.
     */
    enum class HintTypes {
        Charger, BluetoothAlarmWallet, AlarmMode, CameraMode, Camera, BottomIcon, AirplaneMode, Memory, WifiHotspot
    }

    /**
     * Tints the bottom action button plain white in the light theme; it needs a live view, since
     * requireView() throws otherwise.
     */
    override fun lightTheme() {
        requireView().findViewById<FloatingActionButton>(R.id.bottomIcon).setColorFilter(
            ContextCompat.getColor(requireContext(), android.R.color.white)
        )
    }

    /**
     * Dark theme tints the same button with the theme's pageTextColor attribute.
     */
    override fun darkTheme() {
        requireView().findViewById<FloatingActionButton>(R.id.bottomIcon).setColorFilter(
            AttrUtils.getInstance().getColorFromAttr(R.attr.pageTextColor, requireContext())
        )
    }
}
