/*
 * Shows a non-cancelable alert dialog over an otherwise empty screen, and closes the activity once
 * the dialog is dismissed. Callers build the intent with newIntent, which stores a type code and
 * an optional push payload as extras. onCreate reads them back and maps the code to a
 * NotifyWalletType. A plain open offers only OK. An image download makes the positive button
 * either signal the already open camera screen through repository subjects or start the camera
 * screen with the payload.
 */
package com.galtario.volterman2

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.galtario.volterman2.camera.CameraActivity
import com.galtario.volterman2.model.PushNotificationModel
import com.galtario.volterman2.utils.NotifyWalletType

class DialogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog)

        val dialog = MaterialDialog(this).cancelable(false)
            .title(R.string.dialog_title_alert)
            .message(R.string.notification_message_notify)
            .onDismiss { finish() }
        // Defaults to JustOpen, so a missing or unrecognised type code still gives the plain OK
        // dialog.
        var type = NotifyWalletType.JustOpen
        var push: PushNotificationModel? = null
        intent.extras?.also {
            if (it.getString(EXTRA_TYPE) == NotifyWalletType.JustOpen.code) {
                type = NotifyWalletType.JustOpen
            } else if (it.getString(EXTRA_TYPE) == NotifyWalletType.DownloadImages.code) {
                type = NotifyWalletType.DownloadImages
            }
            // Stays null when no payload was put into the intent, which selects the local-images
            // branch below.
            push = it.getParcelable(EXTRA_PUSH)
        }


        when (type) {
            NotifyWalletType.JustOpen -> {
                dialog.positiveButton(R.string.ok)
            }
            NotifyWalletType.DownloadImages -> {
                // noAutoDismiss stops the buttons from closing the dialog by themselves, so each
                // handler dismisses it explicitly, and that in turn finishes the activity through
                // onDismiss.
                dialog.positiveButton(R.string.notification_action_view_images)
                    .negativeButton(R.string.button_cancel).noAutoDismiss()
                    .negativeButton {
                        it.dismiss()
                    }
                    .positiveButton {
                        it.dismiss()

                        // Reuse the open camera screen if there is one, otherwise start it
                        if (CameraActivity.isOpen) {
                            // Without a payload, the open camera screen is told to download local
                            // images; with one, it is sent the device id and folder as a pair.
                            if (push == null) {
                                VoltermanRepository.getInstance().startDownloadingLocalImages.onNext(
                                    true
                                )
                            } else {
                                VoltermanRepository.getInstance().showLostModePhotos.onNext(
                                    push?.deviceId!! to push?.folder!!
                                )
                            }
                        } else {
                            startActivity(CameraActivity.newIntent(this, true, push))
                        }
                    }
            }
            else -> {}
        }

        dialog.show()
    }

    override fun onPause() {
        super.onPause()
        // Passing 0 for both animations turns off the transition when this screen leaves the
        // foreground.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        // Resets the repository flag when this dialog screen goes away, even if it closed without
        // a button press.
        VoltermanRepository.getInstance().isDialogActivityOpened = false
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_TYPE = "DialogActivity.Type"
        private const val EXTRA_PUSH = "DialogActivity.Push"

        fun newIntent(
            context: Context,
            type: NotifyWalletType,
            push: PushNotificationModel? = null
        ): Intent {
            return Intent(
                context,
                DialogActivity::class.java
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_TYPE, type.code)
                .putExtra(EXTRA_PUSH, push)
        }
    }
}
