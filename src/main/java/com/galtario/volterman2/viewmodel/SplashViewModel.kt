/*
 * Decides which screen the app opens on and publishes that choice through the startApplication
 * live data. The intent-driven entry first waits for the Play update check, which posts Update
 * when an immediate update is available. Otherwise the login state, a push payload or the tracking
 * extra chooses the start type. A push for a device other than the selected one loads that device
 * from the local database, stores it as selected and then posts Main. Rx subscriptions are added
 * to compositeDisposable, and results are posted rather than set because some arrive on background
 * threads.
 */
package com.galtario.volterman2.viewmodel

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.gson.Gson
import com.tbruyelle.rxpermissions2.RxPermissions
import com.galtario.volterman2.database.VoltermanDatabase
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.model.PushNotificationModel
import com.galtario.volterman2.utils.AppStartType
import com.galtario.volterman2.utils.StartApplication
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.SplashActivity
import io.reactivex.schedulers.Schedulers

class SplashViewModel(application: Application) : LoadableViewModel(application) {
    /**
     * Created on first access; it carries the start decision as a StartApplication whose type
     * names the target and which may also hold a folder and a canScan flag.
     */
    val startApplication by lazy { MutableLiveData<StartApplication>() }

    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }

    /**
     * Nothing is posted until the update info task finishes, because the intent is read only
     * inside the checkVersion callback. Example: logged in, no push payload and the tracking extra
     * set to true gives Tracking.
     */
    @SuppressLint("CheckResult")
    fun startApplication(intent: Intent) {
        checkVersion {
            // A logged-out user ignores any push or tracking extras and goes through the plain
            // path, which posts Authentication.
            if (VoltermanUtils.isUserLoggedIn(getApplication())) {
                // A push payload under "data" (or handed over by a notification as
                // "SplashActivity.Push") takes priority over the tracking flag.
                val push = intent.extras?.getString("data")
                    ?.let { Gson().fromJson(it, PushNotificationModel::class.java) }
                    ?: intent.getParcelableExtra<PushNotificationModel>("SplashActivity.Push")
                if (push != null) {
                    startApplicationFromPush(push)
                } else if (intent.extras?.getBoolean(SplashActivity.EXTRA_TRACKING) == true) {
                    startApplication.postValue(StartApplication(type = AppStartType.Tracking))
                } else {
                    startApplication()
                }
            } else {
                startApplication()
            }
        }
    }

    /**
     * Each retry is a recursive call that adds another subscription to compositeDisposable. Any
     * retries stay tied to the same activity and callback.
     */
    @SuppressLint("CheckResult")
    fun needPermission(activity: FragmentActivity, done: () -> Unit) {
        compositeDisposable.add(RxPermissions(activity)
            .request(Manifest.permission.ACCESS_FINE_LOCATION)
            .subscribe({
                // A denial or an error asks again, so done runs only after fine location is
                // granted. A denial for good (no rationale to show) is not asked again, as the
                // platform would answer it at once.
                if (it) {
                    done()
                } else if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    needPermission(activity, done)
                }
            }, {
                it.printStackTrace()
                needPermission(activity, done)
            })
        )
    }

    /**
     * continueApp runs at most once, from whichever listener fires. Example: an update that allows
     * only the flexible type does not post Update and falls through to continueApp.
     */
    private fun checkVersion(continueApp: () -> Unit) {
        // Creates instance of the manager.
        val appUpdateManager = AppUpdateManagerFactory.create(getApplication())
        // Returns a task that resolves to the current update info.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        || appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                // Request the update.
                startApplication.postValue(StartApplication(type = AppStartType.Update))
            } else {
                continueApp()
            }
        }.addOnFailureListener {
            // Without the update info (no Play Store, offline) the app goes on as with no update.
            continueApp()
        }
    }

    /**
     * Example: with selected device id 5, a push with deviceId 5 posts Main with the push folder,
     * while deviceId 7 (or no selection at all) loads device 7 first.
     */
    private fun startApplicationFromPush(pushNotificationModel: PushNotificationModel) {
        val selectedDevice = VoltermanUtils.getSelectedDevice(getApplication())
        if (selectedDevice == null) {
            loadNewDevice(pushNotificationModel)
        } else {
            if (selectedDevice.id == pushNotificationModel.deviceId) {
                startApplication.postValue(
                    StartApplication(
                        type = AppStartType.Main,
                        folder = pushNotificationModel.folder
                    )
                )
            } else {
                loadNewDevice(pushNotificationModel)
            }
        }
    }

    /**
     * An error at any step, whether the lookup, the conversion to a Single or createFromDevice,
     * posts plain Main without folder or canScan. The earlier selection is left unchanged.
     */
    @SuppressLint("CheckResult")
    private fun loadNewDevice(pushNotificationModel: PushNotificationModel) {
        compositeDisposable.add(
            VoltermanDatabase.getInstance(getApplication()).deviceDao()
                .loadDeviceById(pushNotificationModel.deviceId!!)
                .toSingle()
                .flatMap {
                    DeviceModel.createFromDevice(it)
                }
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        // The pushed device is stored before the post, so the selection already
                        // names it when Main is delivered.
                        VoltermanUtils.setSelectedDevice(it, getApplication())
                        startApplication.postValue(
                            StartApplication(
                                type = AppStartType.Main,
                                folder = pushNotificationModel.folder,
                                canScan = true
                            )
                        )
                    },
                    {
                        Log.e(TAG, "loadDeviceById", it)
                        startApplication.postValue(StartApplication(type = AppStartType.Main))
                    }
                )
        )
    }

    /**
     * Used both when no push or tracking applies and for logged-out users. Example: logged in with
     * no device selected posts ManageDevice.
     */
    private fun startApplication() {
        if (VoltermanUtils.isUserLoggedIn(getApplication())) {
            if (VoltermanUtils.isDeviceSelected(getApplication())) {
                startApplication.postValue(StartApplication(type = AppStartType.Main))
            } else {
                startApplication.postValue(StartApplication(type = AppStartType.ManageDevice))
            }
        } else {
            startApplication.postValue(StartApplication(type = AppStartType.Authentication))
        }
    }

    companion object {
        private val TAG = SplashViewModel::class.java.simpleName
    }
}
