/*
 * Scans over BLE for passport covers while the screen is resumed and lists those whose MAC address
 * matches neither a cover already listed nor a device loaded by LocalModeDevicesViewModel. Scan
 * results and LiveData updates both arrive on the main thread and edit the same nearbyPCDevices
 * list that the adapter shows. The device list observer removes covers that the scan added before
 * the devices were loaded. Tapping a cover asks the view model to save it, and its pcDeviceSaved
 * flag pops navigation back to the manage device screen.
 */
package com.galtario.volterman2.view.device.pc

import android.os.Bundle
import android.os.ParcelUuid
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galtario.volterman2.R
import com.galtario.volterman2.adapters.PassportCoverDevicesAdapter
import com.galtario.volterman2.utils.PassportCoverGattCharacteristics
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.viewmodel.main.LocalModeDevicesViewModel
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Lists the passport covers nearby (a BLE scan for the covers' alert service) that are not among
 * the devices yet; tapping one keeps it in the local database and goes back to the device list.
 */
class PCDevicesFragment : BaseFragment() {

    private lateinit var localModeDevicesViewModel: LocalModeDevicesViewModel
    private lateinit var adapter: PassportCoverDevicesAdapter
    /**
     * Backing list for the adapter, kept across pause and resume, so covers found in one scan stay
     * listed in the next; covers leave it only when they show up among the loaded devices.
     */
    private val nearbyPCDevices = ArrayList<RxBleDevice>()
    private var scanDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setViewModel(ViewModelProvider(this).get(LocalModeDevicesViewModel::class.java))
        localModeDevicesViewModel = vm()
        localModeDevicesViewModel.setLifecycle(lifecycle)
        // Built in onCreate rather than with the view so it outlives view recreation; its click
        // callback uses the view model, so the view model is set up first.
        adapter = PassportCoverDevicesAdapter(requireContext(), nearbyPCDevices) {
            localModeDevicesViewModel.savePassportCover(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pc_devices, container, false)
        subscribeUI(view)
        return view
    }

    private fun subscribeUI(view: View) {
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift while
        // loading toggles.
        localModeDevicesViewModel.isLoading.observe(viewLifecycleOwner, Observer {
            view.findViewById<ProgressBar>(R.id.progressBar).visibility =
                if (it) View.VISIBLE else View.INVISIBLE
        })

        // Covers that turn out to be devices already leave the list.
        localModeDevicesViewModel.devices.observe(viewLifecycleOwner, Observer { devices ->
            nearbyPCDevices.removeAll { pc -> devices.any { it.macAddress == pc.macAddress } }
            adapter.updateList(nearbyPCDevices)
        })

        // True pops back to nav_main_manage_device and leaves that destination on top; false does
        // nothing.
        localModeDevicesViewModel.pcDeviceSaved.observe(viewLifecycleOwner, Observer {
            if (it) {
                findNavController().popBackStack(R.id.nav_main_manage_device, false)
            }
        })

        view.findViewById<RecyclerView>(R.id.recyclerViewPCDevices).run {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            // The qualified name is needed because inside run, adapter refers to the
            // RecyclerView's own property.
            adapter = this@PCDevicesFragment.adapter
        }
    }

    override fun onStart() {
        super.onStart()
        // Reloading on each start refreshes devices, whose observer then prunes covers listed in
        // the meantime.
        localModeDevicesViewModel.loadDevices()
    }

    override fun onResume() {
        super.onResume()
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        val scanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString(PassportCoverGattCharacteristics.ALERT_NOTIFY))
            .build()
        // A new scan starts on every resume and emits a result for each advertisement, so one
        // cover arrives many times. Results move to the main thread because the list and adapter
        // are touched there. An error ends the scan, which restarts only on the next resume.
        scanDisposable = RxBleClient.create(requireContext())
            .scanBleDevices(scanSettings, scanFilter)
            .map { it.bleDevice }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ device ->
                // Each cover is listed once, and not at all when it is already a device.
                if (nearbyPCDevices.none { it.macAddress == device.macAddress } &&
                    localModeDevicesViewModel.devices.value.orEmpty().none { it.macAddress == device.macAddress }
                ) {
                    // Until loadDevices delivers, devices.value is null and counts as empty, so an
                    // already saved cover can appear briefly until the devices observer removes
                    // it.
                    nearbyPCDevices.add(device)
                    adapter.updateList(nearbyPCDevices)
                }
            }, { it.printStackTrace() })
    }

    override fun onPause() {
        // Stops the scan when the screen leaves the foreground, before the superclass call.
        scanDisposable?.dispose()
        super.onPause()
    }
}
