/*
 * Connects the phone to a device's Wi-Fi hotspot and then runs one file transfer over that
 * network. connectToWifi adds a network suggestion and requests a Wi-Fi network that matches the
 * hotspot's SSID and passphrase. When the system reports that network available, the callback
 * takes the DHCP gateway as the device's address and calls startTransfer. startTransfer picks a
 * FileTransferWorker call from the request type and passes it the progress subject and the
 * CompositeDisposable. stop clears that CompositeDisposable and unregisters the callback a second
 * later, and onCleared disposes of it.
 */
package com.galtario.volterman2.fileTransfer

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.provider.Settings
import android.util.Log

import com.galtario.volterman2.VoltermanApplication
import com.galtario.volterman2.model.WiFiHotspotModel
import com.galtario.volterman2.utils.VoltermanUtils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import java.net.Inet4Address
import java.util.Timer
import java.util.TimerTask

class FileTransferQ(
    private val context: Context,
    private val state: BehaviorSubject<FileTransferProgress>,
    private val request: FileTransferRequest
) : FileTransfer {

    private val TAG = "FileTransferQ"

    private val wifiManager: WifiManager by lazy {
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    private val connectivityManager: ConnectivityManager by lazy {
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Passed to each FileTransferWorker call. clear in stop leaves it usable for a later transfer,
     * while dispose in onCleared makes RxJava drop anything added afterwards.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * The wifiManager argument is unused. The system Wi-Fi panel is opened from the application's
     * current activity with request code 0, and if the application or activity reference is null,
     * nothing happens.
     */
    override fun enableWifi(wifiManager: WifiManager) {
        val panelIntent = Intent(Settings.Panel.ACTION_WIFI)
        VoltermanApplication.application?.get()?.activity()?.startActivityForResult(panelIntent, 0)
    }

    override fun stop() {
        compositeDisposable.clear()
        // Unregister the callback with a short delay
        Timer().schedule(object : TimerTask() {
            override fun run() {
                try {
                    // unregisterNetworkCallback throws if the callback was never registered, for
                    // example when stop runs without connectToWifi, so the exception is caught and
                    // printed.
                    connectivityManager.unregisterNetworkCallback(networkCallback)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, 1000)
    }

    /**
     * An empty list removes every suggestion this app made, and the hotspot's is the only one.
     */
    override fun clearHotspot() {
        wifiManager.removeNetworkSuggestions(listOf())
    }

    override fun onCleared() {
        compositeDisposable.dispose()
    }

    override fun connectToWifi(manager: WifiManager?, hotspotInfo: WiFiHotspotModel?) {
        // A null hotspotInfo does nothing. A null manager skips only the suggestion, and the
        // network request still goes through the class's own connectivityManager.
        hotspotInfo?.let { hotspot ->
            manager?.addNetworkSuggestions(
                mutableListOf(
                    WifiNetworkSuggestion
                        .Builder()
                        .setSsid("\"${hotspot.name}\"")
                        .setWpa2Passphrase("\"${hotspot.password}\"")
                        .setIsUserInteractionRequired(true)
                        .setIsAppInteractionRequired(true)
                        .build()
                )
            )

            // Removing the internet capability lets a hotspot with no internet access satisfy the
            // request, and the specifier limits it to this SSID and passphrase.
            val networkRequest: NetworkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(
                    WifiNetworkSpecifier
                        .Builder()
                        .setSsid(hotspot.name)
                        .setWpa2Passphrase(hotspot.password)
                        .build()
                )
                .build()

            // Registers networkCallback, so it later receives onAvailable or onUnavailable for
            // this request.
            connectivityManager.requestNetwork(networkRequest, networkCallback)
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.d(TAG, "Connected")
            // The gateway handed out by DHCP is taken as the hotspot device's address and turned
            // into a string by VoltermanUtils.intToIp before the transfer starts on this network.
            val ip = VoltermanUtils.intToIp(wifiManager.dhcpInfo.gateway)
            startTransfer(ip, network)
        }

        // Only logs, so nothing is pushed to state when no matching network is found or the user
        // declines.
        override fun onUnavailable() {
            super.onUnavailable()
            Log.d(TAG, "User canceled connection")
        }
    }

    override fun startTransfer(ipAddress: String, network: Network?) {
        // With no network given, the scan below overwrites net for each Wi-Fi network that has an
        // IPv4 link address. If allNetworks lists two such networks, the later one wins, and if
        // there is none, net stays null and is passed on as null.
        var net = network
        if (network == null) {
            // Pick a Wi-Fi network that has an IPv4 address
            (context.applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).apply {
                allNetworks.forEach { candidate ->
                    val nc = getNetworkCapabilities(candidate) ?: return@forEach

                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        val linkAddresses: List<LinkAddress> = getLinkProperties(candidate)?.linkAddresses ?: return@forEach
                        for (linkAddress in linkAddresses) {
                            if (linkAddress.address is Inet4Address) {
                                net = candidate
                            }
                        }
                    }
                }
            }
        }
        Log.d(TAG, "Starting transferring")
        // The when is exhaustive over the sealed request type. Every branch passes net, the
        // address, state and compositeDisposable, and only the two download branches also pass
        // context.
        when (request) {
            is FileTransferRequest.DownloadFiles -> {
                FileTransferWorker.downloadFiles(
                    context,
                    net,
                    ipAddress,
                    request.paths,
                    state,
                    compositeDisposable
                )
            }
            is FileTransferRequest.DownloadLocalFiles -> {
                FileTransferWorker.downloadLocalFiles(
                    context,
                    net,
                    ipAddress,
                    state,
                    compositeDisposable
                )
            }
            is FileTransferRequest.UploadFile -> {
                FileTransferWorker.uploadFile(
                    net,
                    ipAddress,
                    request.name,
                    request.path,
                    request.file,
                    state,
                    compositeDisposable
                )
            }
            is FileTransferRequest.UploadFirmwareUpdate -> {
                FileTransferWorker.uploadFirmwareUpdate(
                    net,
                    ipAddress,
                    request.file,
                    state,
                    compositeDisposable
                )
            }
        }
    }
}
