/*
 * Handles Firebase Cloud Messaging callbacks. When a new token arrives and a user is logged in, it
 * sends the token to the backend and stores it locally once the backend accepts it. A data message
 * becomes a PushNotificationModel, which is shown according to the app state held in
 * VoltermanRepository. When the app is foregrounded it opens a DialogActivity, and a shared flag
 * keeps it to one dialog at a time. When backgrounded it posts a system notification instead.
 */
package com.galtario.volterman2.services

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.galtario.volterman2.ApplicationState
import com.galtario.volterman2.DialogActivity
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.model.PushNotificationModel
import com.galtario.volterman2.utils.NotificationUtils
import com.galtario.volterman2.utils.NotifyWalletType
import com.galtario.volterman2.utils.VoltermanUtils

import io.reactivex.disposables.Disposable

class VoltermanMessagingService : FirebaseMessagingService() {

    companion object {
        const val TAG = "VoltMessagingService"
        const val DEVICE_TYPE = "ANDROID"
    }

    override fun onNewToken(firebaseToken: String) {
        if (VoltermanUtils.isUserLoggedIn(this)) {
            // Declared before assignment so the success callback can dispose its own subscription.
            // If that callback ran before the assignment, disposable would still be null and the
            // dispose would be skipped.
            var disposable: Disposable? = null
            disposable = VoltermanPrivateService(application).sendFirebaseTokenToServer(firebaseToken)
                .subscribe({
                    VoltermanUtils.setFirebaseToken(this@VoltermanMessagingService, firebaseToken)
                    disposable?.dispose()
                }, {
                    Log.e(TAG, "onNewToken", it)
                    // A failed upload clears the locally stored token, so only a token the backend
                    // accepted is kept.
                    VoltermanUtils.removeFirebaseToken(this@VoltermanMessagingService)
                })
        }
        Log.d("FCMToken", firebaseToken)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Only payloads with a data key are handled, and that value must be JSON for
        // PushNotificationModel. The message and title keys must also be present, or the !!
        // assertions throw.
        message.data.also { map ->

            map["data"]?.let { json ->
                Gson().fromJson(json, PushNotificationModel::class.java).also { pushModel ->
                    pushModel.message = map["message"]!!
                    pushModel.title = map["title"]!!

                    handleReceivedPush(pushModel)
                }
            }
        }
    }

    private fun handleReceivedPush(pushNotificationModel: PushNotificationModel) {
        when (VoltermanRepository.getInstance().appState.value) {
            ApplicationState.Foregrounded -> {
                // The flag is set before the activity starts, so a push arriving while the dialog
                // is open is dropped instead of opening a second dialog.
                if (!VoltermanRepository.getInstance().isDialogActivityOpened) {
                    VoltermanRepository.getInstance().isDialogActivityOpened = true
                    startActivity(
                        DialogActivity.newIntent(
                            this,
                            NotifyWalletType.DownloadImages,
                            pushNotificationModel
                        )
                    )
                }
            }
            ApplicationState.Backgrounded -> {
                NotificationUtils.notifyWalletOpen(
                    this,
                    NotifyWalletType.DownloadImages,
                    pushNotificationModel
                )
            }
            // While no app state has been recorded, the push is dropped.
            null -> {
            }
        }
    }
}
