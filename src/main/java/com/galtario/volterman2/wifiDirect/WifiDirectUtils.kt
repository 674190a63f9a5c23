/*
 * Runs file transfers with the device over Wi-Fi Direct through one shared progress stream. On
 * construction it binds to VoltermanService and subscribes to repository responses. Each transfer
 * method wraps the shared progress subject in a new Observable. If no WifiDirectService exists, it
 * starts one and sends its request once the service's state stream reports Connected. Otherwise it
 * reports AnotherProcessInProgress. Finished or Error states, and a repository response with
 * command 74, lead to stop, which clears the service and calls wifiDirectOff on the bound
 * VoltermanService.
 */
package com.galtario.volterman2.wifiDirect

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.VoltermanService
import com.galtario.volterman2.services.WifiDirectService

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.lang.ref.WeakReference

class WifiDirectUtils(val context: WeakReference<Context>) : LifecycleOwner {

    /**
     * Guards against overlapping stop calls; it is reset only inside the service's stop callback,
     * so if that callback never runs, every later stop returns at once.
     */
    private var stopping = false
    private var voltermanService: VoltermanService? = null
    /**
     * A non-null value marks a transfer in progress; the transfer methods branch on it.
     */
    internal var wifiDirectService: WifiDirectService? = null


    /**
     * Shared by every transfer Observable; as a PublishSubject it replays nothing, so subscribers
     * see only items emitted after they subscribe.
     */
    internal val progress: PublishSubject<WifiDirectProgress> = PublishSubject.create()
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val compositeDisposable = CompositeDisposable()

    private val voltermanServiceBinder: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(componentName: ComponentName?) {
            this@WifiDirectUtils.voltermanService = null
        }

        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            // Until this runs, voltermanService is null, and start passes whatever value it holds
            // at that moment.
            voltermanService = (iBinder as VoltermanService.Binder).service
        }
    }

    init {
        // No subscriber can exist yet, so this item reaches no one.
        progress.onNext(WifiDirectProgress(WifiDirectState.None))
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        // Command 74 acknowledged by the device: shut down the running Wi-Fi Direct session
        compositeDisposable.add(VoltermanRepository.getInstance().okResponseCodes.subscribe {
            if (it?.command == 74) {
                wifiDirectService?.stop {

                }
            }
        })

        // If the weakly held context is already gone, no binding happens and voltermanService
        // stays null.
        context.get()?.let {
            it.bindService(
                Intent(
                    it,
                    VoltermanService::class.java
                ), voltermanServiceBinder, Context.BIND_AUTO_CREATE
            )
        }

    }


    companion object {
        /**
         * Reading this before init throws; calling init again replaces it with a new instance that
         * binds again.
         */
        lateinit var instance: WifiDirectUtils
            private set

        fun init(context: Context) {
            instance = WifiDirectUtils(WeakReference(context))
        }
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    fun downloadLocalFiles(context: Context): Observable<WifiDirectProgress> {
        return Observable.create { emitter ->
            progress.subscribe {
                emitter.onNext(it)
            }
            // This null check is the only guard against concurrent transfers; the rejection goes
            // through the shared subject, so all current subscribers see it.
            if (wifiDirectService == null) {
                progress.onNext(WifiDirectProgress(WifiDirectState.None))
                start(context) {
                    // Runs from start's Connected branch, not immediately.
                    wifiDirectService?.sendData(DownloadLocalFiles())
                }
            } else {
                progress.onNext(WifiDirectProgress(WifiDirectState.AnotherProcessInProgress))
            }
        }
    }

    fun uploadFirmwareUpdate(context: Context, file: File): Observable<WifiDirectProgress> {
        return Observable.create { emitter ->
            progress.subscribe {
                emitter.onNext(it)
            }
            if (wifiDirectService == null) {
                progress.onNext(WifiDirectProgress(WifiDirectState.None))
                start(context) {
                    wifiDirectService?.sendData(
                        UploadFirmwareRequest(
                            file
                        )
                    )
                }
            } else {
                progress.onNext(WifiDirectProgress(WifiDirectState.AnotherProcessInProgress))
            }
        }
    }

    /**
     * Same flow as downloadLocalFiles, sending the given paths in a DownloadMemoryFile once
     * connected.
     */
    fun downloadFiles(context: Context, filesPaths: Array<String>): Observable<WifiDirectProgress> {
        return Observable.create { emitter ->
            progress.subscribe {
                emitter.onNext(it)
            }
            if (wifiDirectService == null) {
                progress.onNext(WifiDirectProgress(WifiDirectState.None))
                start(context) {
                    wifiDirectService?.sendData(
                        DownloadMemoryFile(
                            filesPaths
                        )
                    )
                }
            } else {
                progress.onNext(WifiDirectProgress(WifiDirectState.AnotherProcessInProgress))
            }
        }
    }

    /**
     * Same flow as downloadLocalFiles, sending an UploadMemoryFileRequest built from path, name
     * and file once connected.
     */
    fun uploadFile(
        context: Context,
        path: String,
        file: File,
        name: String
    ): Observable<WifiDirectProgress> {
        return Observable.create { emitter ->
            progress.subscribe {
                emitter.onNext(it)
            }
            if (wifiDirectService == null) {
                progress.onNext(WifiDirectProgress(WifiDirectState.None))
                start(context) {
                    wifiDirectService?.sendData(UploadMemoryFileRequest(path, name, file))
                }
            } else {
                progress.onNext(WifiDirectProgress(WifiDirectState.AnotherProcessInProgress))
            }
        }
    }

    private fun start(context: Context, onConnected: () -> Unit) {
        // The registry is handed to WifiDirectService as its LifecycleOwner through this.
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        wifiDirectService = WifiDirectService(context, voltermanService, this)
        if (wifiDirectService != null) {
            compositeDisposable.add(wifiDirectService!!.state.subscribe {
                if (it != null) {
                    // Each state is forwarded before it is acted on, so subscribers see Finished
                    // or Error before stop begins.
                    progress.onNext(it)
                }
                when (it?.state) {
                    WifiDirectState.Finished -> {
                        stop { }
                    }
                    WifiDirectState.Error -> {
                        stop { }
                    }
                    WifiDirectState.Connected -> {
                        onConnected()
                    }
                    WifiDirectState.Disconnected -> {
                        // Clearing disposes every subscription held here, including the command 74
                        // subscription from init, so such responses are no longer handled
                        // afterward.
                        compositeDisposable.clear()

                    }
                    else -> {
                    }
                }
            })
            wifiDirectService?.start()
        }
    }

    fun stop(callback: () -> Unit) {
        // For example, an Error arriving after Finished but before the stop callback runs returns
        // here.
        if (stopping) return
        stopping = true

        wifiDirectService?.stop {
            // Cleared only in the callback, so transfers requested before then still get
            // AnotherProcessInProgress.
            wifiDirectService = null
            voltermanService?.wifiDirectOff()
            callback()
            stopping = false
        }


    }

}
