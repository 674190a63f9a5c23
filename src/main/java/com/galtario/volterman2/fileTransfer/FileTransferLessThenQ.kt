/*
 * Joins a hotspot through WifiConfiguration and later runs one request against the device at
 * ipAddress. connectToWifi stores the added network id that clearHotspot removes. startTransfer
 * waits on a Timer, picks a Wi-Fi network with an IPv4 address and hands the request to the
 * matching FileTransferWorker call, which reports through state and keeps its subscriptions in
 * compositeDisposable.
 */
package com.galtario.volterman2.fileTransfer

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.util.Log

import com.galtario.volterman2.model.WiFiHotspotModel

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import java.net.Inet4Address
import java.util.Timer
import java.util.TimerTask

/**
 * request is fixed per instance, so each instance runs one kind of transfer.
 */
class FileTransferLessThenQ(private val context: Context, private val state: BehaviorSubject<FileTransferProgress>, private val request: FileTransferRequest) :
    FileTransfer {
    private val compositeDisposable = CompositeDisposable()
    private val TAG = "FileTransferLessThenQ"
    /**
     * Stays -1 until connectToWifi adds a network; addNetwork also returns -1 when it fails, and
     * clearHotspot passes this value on unchanged.
     */
    private var networkId = -1

    override fun enableWifi(wifiManager: WifiManager) {
        wifiManager.isWifiEnabled = true
    }

    override fun connectToWifi(wifiManager: WifiManager?, hotspotInfo: WiFiHotspotModel?) {
        hotspotInfo?.let {
            val conf = WifiConfiguration()
            // WifiConfiguration expects an ASCII SSID and passphrase wrapped in double quotes,
            // e.g. the name Cam becomes "Cam".
            conf.SSID = "\"" + hotspotInfo.name + "\""
            conf.preSharedKey = "\"" + hotspotInfo.password + "\""

            wifiManager?.let {
                networkId = wifiManager.addNetwork(conf)
                // Disconnecting, enabling with disableOthers set to true, then reconnecting moves
                // the phone off its current network onto the hotspot.
                wifiManager.disconnect()
                wifiManager.enableNetwork(networkId, true)
                wifiManager.reconnect()
            }
        }
    }

    override fun startTransfer(ipAddress: String, network: Network?) {
        var timerTask : TimerTask? = null
        val timer = Timer().apply {
            timerTask = object : TimerTask() {
                override fun run() {
                    // Pick the last Wi-Fi network that has an IPv4 address
                    val connectivityManager = context.applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networks = connectivityManager.allNetworks
                    var currentNetwork: Network? = null
                    // Every Wi-Fi network carrying an IPv4 address overwrites currentNetwork, so
                    // with two matches the later one in allNetworks is used.
                    for (currentNet in networks) {
                        val caps = connectivityManager.getNetworkCapabilities(currentNet) ?: continue
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            val linkProperties = connectivityManager.getLinkProperties(currentNet) ?: continue
                            linkProperties.linkAddresses.forEach {
                                if (it.address is Inet4Address) {
                                    currentNetwork = currentNet
                                }
                            }
                        }
                    }

                    // With no match nothing is dispatched and state is not touched here, so the
                    // transfer simply never starts.
                    currentNetwork?.let {
                        Log.d(TAG, "Starting transferring")

                        when (request) {
                            is FileTransferRequest.DownloadFiles -> FileTransferWorker.downloadFiles(
                                context, it, ipAddress,
                                request.paths,
                                state, compositeDisposable
                            )
                            is FileTransferRequest.DownloadLocalFiles -> FileTransferWorker.downloadLocalFiles(
                                context, it, ipAddress,
                                state, compositeDisposable
                            )
                            is FileTransferRequest.UploadFile -> FileTransferWorker.uploadFile(
                                it, ipAddress,
                                request.name, request.path, request.file,
                                state, compositeDisposable
                            )
                            is FileTransferRequest.UploadFirmwareUpdate -> FileTransferWorker.uploadFirmwareUpdate(
                                it, ipAddress,
                                request.file, state, compositeDisposable
                            )
                        }
                    }

                    timerTask?.cancel()
                }
            }
            // Runs once, 2000 ms later, on the Timer's own thread, not the caller's.
            schedule(timerTask, 2000)
        }
    }

    override fun stop() {
        // clear disposes current subscriptions but keeps the container usable for a later
        // startTransfer.
        compositeDisposable.clear()
    }

    /**
     * Removes the network configuration that connectToWifi added for the hotspot.
     */
    override fun clearHotspot() {
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .removeNetwork(networkId)
    }

    override fun onCleared() {
        // Unlike clear, dispose also disposes anything added afterwards, which is why this is
        // final.
        compositeDisposable.dispose()
    }

}
