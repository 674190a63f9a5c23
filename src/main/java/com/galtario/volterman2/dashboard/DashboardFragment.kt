/*
 * Shows the user's devices as a horizontal list that snaps one item at a time, with a page
 * indicator, driven by the activity-scoped DashboardViewModel whose devices LiveData emits a pair
 * of device list and selected position. The adapter is created once per fragment, attached to each
 * new view by subscribeUI and detached in onDestroyView. On the first emission the fragment
 * scrolls to the selected device, then either runs its own wallet and connection-state hints
 * through HelpWrapper or, if those were skipped before, hands over to the view model's
 * continueHints. onResume shows a warning with a settings button while app notifications are
 * disabled.
 */
package com.galtario.volterman2.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.HelpWrapper
import com.galtario.volterman2.R
import com.galtario.volterman2.adapters.DashboardDevicesAdapter
import com.galtario.volterman2.utils.HintType
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.BaseFragment

import kotlinx.android.synthetic.main.fragment_dashboard2.*

class DashboardFragment : BaseFragment() {

    private lateinit var dashboardViewModel: DashboardViewModel
    private lateinit var dashboardDeviceAdapter: DashboardDevicesAdapter

    // Being a fragment field rather than view state, this stays false after a view is recreated,
    // so the scroll and hints happen once per fragment instance.
    private var isFirstTime = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //bind viewModel to activity scope
        setViewModel(
                ViewModelProvider(
                        requireActivity()
                ).get(DashboardViewModel::class.java)
        )
        dashboardViewModel = vm()

        // The tapped item is passed straight to changeSelectedDevice, so selection lives in the
        // shared view model, not in the adapter.
        dashboardDeviceAdapter = DashboardDevicesAdapter(requireContext(), {
            dashboardViewModel.changeSelectedDevice(it)
        })
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dashboard2, container, false).apply {
            // The fragment's view is not set until this method returns, so the synthetic accessors
            // cannot be used yet and subscribeUI looks the list up on the inflated root.
            subscribeUI(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Indicator and snap helper are attached for every new view, since onDestroyView detaches
        // the indicator and drops the adapter.
        recyclerViewIndicator.attachToRecyclerView(recyclerViewDevices)
        PagerSnapHelper().attachToRecyclerView(recyclerViewDevices)
        // Observing with viewLifecycleOwner removes the observer with the view; it.first is the
        // device list and it.second the selected index, for example 2 scrolls to the third device.
        dashboardViewModel.devices.observe(viewLifecycleOwner, Observer {
            dashboardDeviceAdapter.updateDeviceList(it.first)

            // On the first update scroll to the selected device and start the hints
            if (isFirstTime) {
                isFirstTime = false
                recyclerViewDevices.scrollToPosition(it.second)
                if (VoltermanUtils.isDashboardHintsSkipped(requireContext())) {
                    dashboardViewModel.continueHints()
                } else {
                    showHints(it.second)
                }
            }
        })

        // Opens the system notification settings; onResume re-runs its check when the user
        // returns, so the warning updates without a reload.
        turnOnNotifications.setOnClickListener {
            VoltermanUtils.openAppNotificationSettings(requireActivity())
        }
    }

    override fun onResume() {
        super.onResume()
        if (NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
            notificationWarningLayout.visibility = View.INVISIBLE
        } else {
            notificationWarningLayout.visibility = View.VISIBLE
        }
    }

    // The adapter outlives the view, so the destroyed RecyclerView and its indicator stop
    // observing it.
    override fun onDestroyView() {
        recyclerViewIndicator.detachFromPager()
        recyclerViewDevices.adapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Ends any hint still on screen when the fragment itself is destroyed.
        HelpWrapper.finish()
        super.onDestroy()
    }

    private fun subscribeUI(view: View) {
        view.findViewById<RecyclerView>(R.id.recyclerViewDevices).run {
            layoutManager =
                    LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            adapter = dashboardDeviceAdapter
        }
    }

    private fun showHints(position: Int) {
        // Skips setting up a second set of targets while help is already displayed.
        if (HelpWrapper.isShowing()) {
            return
        }
        // Waiting for pre-draw lets the list lay out so the view holder at position exists; if it
        // still does not, no targets are added but showHelp is still called.
        view?.doOnPreDraw {
            val connectionStateRadius =
                resources.getDimensionPixelSize(R.dimen.connection_state_radius)
                    .toFloat()
            val walletRadius =
                resources.getDimensionPixelSize(R.dimen.wallet_radius).toFloat()
            // inflate with a parent attaches to it and returns the parent, so each hint view is a
            // new FrameLayout wrapping the hint layout.
            val walletHintView =
                LayoutInflater.from(requireContext()).inflate(
                    R.layout.wallet_hint_view,
                    FrameLayout(requireContext())
                )
            val connectionStateHintView = LayoutInflater.from(requireContext()).inflate(
                R.layout.connection_state_hint_view,
                FrameLayout(requireContext())
            )
            recyclerViewDevices.findViewHolderForAdapterPosition(position)
                ?.let { viewHolder ->
                    viewHolder.itemView.findViewById<AppCompatImageView>(R.id.imageViewConnected).run {
                        visibility = View.VISIBLE
                    }
                    viewHolder.itemView.findViewById<AppCompatTextView>(R.id.textViewConnectionState).run {
                        setText(R.string.connect_process_connected)
                    }

                    HelpWrapper.addTarget(
                        viewHolder.itemView.findViewById<AppCompatImageView>(R.id.icon),
                        walletRadius,
                        walletHintView
                    )
                    HelpWrapper.addTarget(
                        viewHolder.itemView.findViewById<AppCompatTextView>(R.id.textViewConnectionState),
                        connectionStateRadius,
                        connectionStateHintView
                    )
                }

            // Both skip buttons end the help, store the dashboard hint state and refresh the item.
            walletHintView.findViewById<MaterialButton>(R.id.walletSkipButton)
                .setOnClickListener {
                    HelpWrapper.finish()
                    HelpWrapper.setHintState(
                        requireContext(),
                        HintType.Dashboard,
                        HintType.DashboardWallet
                    )
                    recyclerViewDevices.adapter?.notifyItemChanged(position)
                }

            connectionStateHintView.findViewById<MaterialButton>(R.id.connectionStateSkipButton)
                .setOnClickListener {
                    HelpWrapper.finish()
                    HelpWrapper.setHintState(
                        requireContext(),
                        HintType.Dashboard,
                        HintType.DashboardWallet
                    )
                    recyclerViewDevices.adapter?.notifyItemChanged(position)
                }

            // The wallet hint advances to the next target, while continuing from the
            // connection-state hint ends the help and passes control to the view model.
            walletHintView.findViewById<MaterialButton>(R.id.walletContinueButton)
                .setOnClickListener {
                    HelpWrapper.next()
                }
            connectionStateHintView.findViewById<MaterialButton>(R.id.connectionStateContinueButton)
                .setOnClickListener {
                    HelpWrapper.finish()
                    dashboardViewModel.continueHints()
                    recyclerViewDevices.adapter?.notifyItemChanged(position)
                }
            // Called last, after both targets and all button listeners are registered.
            HelpWrapper.showHelp(requireActivity())
        }
    }
}
