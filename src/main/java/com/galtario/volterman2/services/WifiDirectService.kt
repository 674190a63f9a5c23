/*
 * Runs a Wi-Fi Direct session in which this device creates a P2P group and, once it becomes group
 * owner, serves data through a WifiDirectServer started on its own thread. start() turns on Wi-Fi,
 * opens a channel and registers WifiDirectReceiver. The receiver's enabled broadcast triggers
 * createGroup(), and its connected broadcast requests connection info, which
 * connectionInfoListener turns into a server. Progress goes out on the state subject as
 * Connecting, then Error, Finished or Disconnected. stop() shuts down the server, pending requests
 * and the group, and always ends in cleanConnections() once the group-info reply arrives.
 */
package com.galtario.volterman2.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.util.Log
import com.galtario.volterman2.VoltermanService
import com.galtario.volterman2.wifiDirect.P2PAction
import com.galtario.volterman2.wifiDirect.P2PMessage
import com.galtario.volterman2.wifiDirect.P2PRequest
import com.galtario.volterman2.wifiDirect.WifiDirectProgress
import com.galtario.volterman2.wifiDirect.WifiDirectServer
import com.galtario.volterman2.wifiDirect.WifiDirectState
import com.galtario.volterman2.wifiDirect.WifiDirectUtils
import io.reactivex.subjects.BehaviorSubject
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlin.concurrent.thread

private const val WIFI_DIRECT_LOG = "+WIFIDIRECT+"

/**
 * When voltermanService is null, a successful group creation is only logged and not reported.
 */
class WifiDirectService(private val context: Context, val voltermanService: VoltermanService?, val wifiDirectUtils: WifiDirectUtils) {
    private val wifiManager: WifiManager? by lazy(LazyThreadSafetyMode.NONE) {
        context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager?
    }

    /**
     * BehaviorSubject keeps the latest progress, so the auto-cancel timer can read state.value
     * when it fires.
     */
    val state: BehaviorSubject<WifiDirectProgress> = BehaviorSubject.create()

    internal val wifiP2pManager: WifiP2pManager? by lazy(LazyThreadSafetyMode.NONE) {
        context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?
    }

    /**
     * Set by start() and cleared by cleanConnections(); while it is null, createGroup() does
     * nothing.
     */
    internal var wifiP2pChannel: WifiP2pManager.Channel? = null

    private val intentFilter: IntentFilter = IntentFilter().apply {
        addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
    }

    /**
     * Armed by the first peers-changed broadcast and disarmed by sendData(); while non-null, no
     * second timer is scheduled.
     */
    private var autoCancelTimer: TimerTask? = null

    /**
     * Created only when this device is group owner; the null check in connectionInfoListener keeps
     * repeated connection broadcasts from starting a second server.
     */
    internal var wifiDirectServer: WifiDirectServer? = null

    /**
     * Filled from THIS_DEVICE_CHANGED broadcasts; createGroup() reports success only if one has
     * already arrived.
     */
    internal var thisDevice: WifiP2pDevice? = null

    private var wifiDirectReceive: WifiDirectReceiver? = null

    fun start() {
        // Connecting is published first, so the Error below replaces it when the Wi-Fi service,
        // the P2P service or the channel is missing.
        state.onNext(WifiDirectProgress(WifiDirectState.Connecting))
        // Turn on if off
        wifiManager?.let { manager ->
            if (!manager.isWifiEnabled) {
                manager.isWifiEnabled = true
            }
        }

        wifiP2pManager?.let {
            // Callbacks for this channel run on the main looper; the null argument means no
            // listener for channel loss.
            wifiP2pChannel = it.initialize(context, Looper.getMainLooper(), null)
        }

        wifiP2pChannel?.also { channel ->
            wifiDirectReceive = WifiDirectReceiver(this)
            // WIFI_P2P_STATE_CHANGED_ACTION is a sticky broadcast, so registering delivers the
            // current P2P state at once, and an enabled state starts createGroup().
            context.registerReceiver(wifiDirectReceive, intentFilter)
        }

        // Error can be published even after the receiver was registered, for example when only the
        // WifiManager is missing.
        if (wifiManager == null || wifiP2pManager == null || wifiP2pChannel == null) {
            state.onNext(WifiDirectProgress(WifiDirectState.Error))
        }
    }

    fun createGroup() {
        val listener = object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ createGroup.onSuccess")
                voltermanService?.let {
                    thisDevice?.let {
                        voltermanService.wifiDirectOn(it)
                    }
                }
            }

            override fun onFailure(reason: Int) {
                Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ createGroup.onFailure $reason")
                // Only BUSY is retried: the existing group is removed, and createGroup() runs
                // again after 2000 ms on a Timer thread. Other failure reasons are only logged.
                if (reason == WifiP2pManager.BUSY) {
                    wifiP2pManager?.removeGroup(wifiP2pChannel, null)
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            createGroup()
                        }
                    }, 2000)
                }
            }
        }
        // A retry that fires after stop() cleared the channel has no session left to create for.
        wifiP2pChannel?.let { wifiP2pManager?.createGroup(it, listener) }
    }

    /**
     * A null message publishes Finished without stopping anything. Error passes on the message
     * text, the two download actions pass on the files, and any other action publishes nothing.
     */
    fun stopProcess(withMessage: P2PMessage? = null) {
        if (withMessage == null) {
            state.onNext(WifiDirectProgress(WifiDirectState.Finished))
        } else {
            when (withMessage.state) {
                P2PAction.Error -> {
                    state.onNext(WifiDirectProgress(WifiDirectState.Error, message = withMessage.message))
                    wifiDirectUtils.stop {}
                }
                P2PAction.DownloadLocalFiles,
                P2PAction.DownloadMemoryFile -> {
                    state.onNext(WifiDirectProgress(WifiDirectState.Finished, files = withMessage.files))
                    wifiDirectUtils.stop {}
                }
                else -> {
                }
            }
        }
    }

    /**
     * The steps run in this order: server, pending connect, local services, service requests, then
     * the group-info request. Every branch of the group-info reply calls cleanConnections() and
     * then callback. If the manager is null, no reply comes and callback never runs.
     */
    fun stop(callback: () -> Unit) {
        wifiDirectServer?.stop()
        wifiP2pManager?.cancelConnect(wifiP2pChannel, null)
        wifiP2pManager?.clearLocalServices(wifiP2pChannel, null)
        wifiP2pManager?.clearServiceRequests(wifiP2pChannel, null)
        wifiP2pManager?.requestGroupInfo(wifiP2pChannel, object : WifiP2pManager.GroupInfoListener {
            override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
                if (group == null) {
                    cleanConnections()
                    callback()
                } else {
                    wifiP2pManager?.let { wmanager ->
                        wifiP2pChannel?.let { wchannel ->
                            wmanager.removeGroup(wchannel, object : WifiP2pManager.ActionListener {
                                override fun onSuccess() {
                                    Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ removeGroup.onSuccess")
                                    try {
                                        // BAD AS HELL WAY TO REMOVE PERSISTENT AUTH CONNECTION
                                        val method = WifiP2pGroup::class.java.getMethod("getNetworkId")
                                        // The network id is read and deletePersistentGroup is
                                        // called through reflection. Any exception here is only
                                        // printed, and cleanup continues.
                                        val netID = method.invoke(group) as Int
                                        val method2 = WifiP2pManager::class.java.getMethod(
                                                "deletePersistentGroup",
                                                WifiP2pManager.Channel::class.java,
                                                Int::class.java,
                                                WifiP2pManager.ActionListener::class.java
                                        )
                                        method2.invoke(wmanager, wchannel, netID, null)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                    cleanConnections()
                                    callback()
                                }

                                // A failed removal still cleans up and calls back, so the caller
                                // of stop() is not left waiting.
                                override fun onFailure(reason: Int) {
                                    Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ removeGroup.onFailure $reason")
                                    cleanConnections()
                                    callback()
                                }
                            })
                        }
                    }

                }
            }

        })
    }

    /**
     * unregisterReceiver throws when the receiver is null or was already unregistered. The
     * exception is swallowed, so calling this twice still resets the fields and publishes
     * Disconnected.
     */
    internal fun cleanConnections() {
        Log.d(WIFI_DIRECT_LOG, "CLEARING CONNECTIONS")
        try {
            context.unregisterReceiver(wifiDirectReceive)
        } catch (e: Exception) {
        }
        wifiDirectReceive = null
        wifiP2pChannel = null
        wifiDirectServer = null
        state.onNext(WifiDirectProgress(WifiDirectState.Disconnected))
    }

    /**
     * Being an inner class, the receiver uses the outer autoCancelTimer, state, wifiP2pManager and
     * wifiP2pChannel directly. service is the same instance, as passed by start().
     */
    inner class WifiDirectReceiver(private val service: WifiDirectService) : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(WIFI_DIRECT_LOG, "RECEIVER: ${intent?.action}")
            when (intent?.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    // This local Int shadows the state subject only within this branch. A missing
                    // extra gives -1, which is treated as not enabled.
                    val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                    if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                        Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ Wi-Fi P2P is enabled")
                        service.createGroup()
                    } else {
                        Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ Wi-Fi P2P is not enabled")
                    }
                }
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    if (autoCancelTimer == null) {
                        // The timer fires after 30 * 1000 = 30 000 ms (30 s). It stops the session
                        // only if the latest progress is still Connecting, so any later state
                        // leaves the session alone.
                        autoCancelTimer = Timer().schedule(30 * 1000L) {
                            (state.value?.let { if (it.state == WifiDirectState.Connecting) wifiDirectUtils.stop {} })
                        }
                    }
                    Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ WIFI_P2P_PEERS_CHANGED_ACTION")
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)
                    networkInfo?.let {
                        if (networkInfo.isConnected) {
                            Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ WIFI_P2P_CONNECTION_CHANGED_ACTION: Connected")
                            // The reply goes to connectionInfoListener, which starts a server only
                            // on the group owner.
                            wifiP2pManager?.requestConnectionInfo(wifiP2pChannel, service.connectionInfoListener)
                        } else {
                            Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ WIFI_P2P_CONNECTION_CHANGED_ACTION: Not connected")
                        }
                    }
                }
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ WIFI_P2P_THIS_DEVICE_CHANGED_ACTION")
                    // Becomes null if the broadcast carries no device extra.
                    thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                }
            }
        }
    }

    private val connectionInfoListener = object : WifiP2pManager.ConnectionInfoListener {
        override fun onConnectionInfoAvailable(info: WifiP2pInfo) {
            // A formed group where this device is a client is only logged; nothing is started.
            if (info.groupFormed) {
                if (info.isGroupOwner) {
                    Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ HOST")
                    if (wifiDirectServer == null) {
                        Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ Creating socket server")
                        wifiDirectServer = WifiDirectServer(state, this@WifiDirectService)
                        // The server starts on a new thread, so this main-looper callback returns
                        // at once.
                        thread(start = true) {
                            wifiDirectServer?.start()
                        }
                    } else {
                        Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ Socket exist")
                    }
                } else {
                    Log.d(WIFI_DIRECT_LOG, "++++++++++++++++++ CLIENT")
                }
            }
        }
    }

    /**
     * The first send disarms the 30 s auto-cancel timer. The request is dropped when no server
     * exists yet.
     */
    fun sendData(request: P2PRequest) {
        autoCancelTimer?.cancel()
        autoCancelTimer = null
        wifiDirectServer?.sendData(request)
    }
}
