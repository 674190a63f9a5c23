/*
 * Builds and posts the app's Android notifications: wallet-opened and image-download notices, an
 * alarm, location found and not-found notices, and a persistent status notice. All of the code
 * lives in a companion object, so callers use the class name and never create an instance. On API
 * 26+, ordinary notices use the high-importance CHANNEL_ID channel that createNotifications sets
 * up, while the status notice uses a low-importance foreground channel that
 * createForegroundNotification creates the first time it runs; each channel has to exist before
 * its notices can show. Each notice is posted under its own id, and that id is also its
 * PendingIntent request code, so posting again replaces the notice and cancel removes it.
 */
package com.galtario.volterman2.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanApplication
import com.galtario.volterman2.model.PushNotificationModel
import com.galtario.volterman2.tracking.TrackingActivity
import com.galtario.volterman2.view.SplashActivity

/**
 * Only the companion object holds code, and the abstract modifier stops the class itself from
 * being instantiated.
 */
abstract class NotificationUtils {

    companion object {
        private const val NOTIFICATION_TITLE = "Volterman"
        /**
         * These notification ids are all different, so each kind of notice has its own slot and
         * reposting one kind replaces only the earlier notice of that kind. Each id is also the
         * PendingIntent request code of the notice posted under it.
         */
        private const val NOTIFY_WALLET_NOTIFICATION = 0x65
        private const val NOTIFY_ALARM = 0x69
        private const val NOTIFY_LOCATION_NOTIFICATION = 0x67
        private const val NOTIFY_WALLET_NOTIFICATION_DOWNLOAD_IMAGES = 0x66
        /**
         * On API 26+ the sound and heads-up behaviour of the alert-style notices come from this
         * channel's importance, not from their builders.
         */
        private const val CHANNEL_ID = "com.galtario.volterman.CHANNEL_ID"
        private const val CHANNEL_NAME = "Volterman Notification."
        /**
         * The ongoing status notice has its own low-importance channel, so an update doesn't alert
         * the user each time.
         */
        private const val FOREGROUND_CHANNEL_ID = "com.galtario.volterman.bluetooth.FOREGROUND_CHANNEL_ID"
        private const val FOREGROUND_CHANNEL_NAME = "Volterman Foreground Notification."
        /**
         * Public so that other code can post or cancel the status notice under the same id that
         * updateNotificationText uses.
         */
        const val STATUS_NOTIFICATION = 0x3E7

        /**
         * Set once by createForegroundNotification and never cleared here, so later calls return
         * early and the cached notice is reused.
         */
        var foregroundNotification: Notification? = null

        /**
         * Sets up only the main channel; createForegroundNotification makes the foreground channel
         * separately.
         */
        fun createNotifications(context: Context) {
            createChannel(context)
        }

        /**
         * Posts nothing while TrackingActivity is the current activity. isStillSearching picks the
         * could-not-locate title and text; otherwise the 240-second text is shown under the
         * location title.
         */
        fun currentLocationNotFound(context: Context, isStillSearching: Boolean = false) {
            // If the application reference or its current activity is null, this check is false
            // and the notice is still posted.
            if (VoltermanApplication.application?.get()?.activity() is TrackingActivity) {
                return
            }
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Both branches post under NOTIFY_LOCATION_NOTIFICATION, so a later not-found or found
            // notice replaces the one already showing.
            if (isStillSearching)
                notificationManager.notify(
                    NOTIFY_LOCATION_NOTIFICATION,
                    createNotifyAboutLocation(
                        context, context.getString(R.string.label_could_not_locate_wallet_desc),
                        R.string.label_could_not_locate_wallet
                    )
                )
            else
                notificationManager.notify(
                    NOTIFY_LOCATION_NOTIFICATION,
                    createNotifyAboutLocation(
                        context,
                        context.getString(R.string.label_could_not_locate_wallet_in_240_seconds_desc),
                        R.string.notification_location
                    )
                )
        }

        /**
         * Uses the same id and title as the 240-second notice in currentLocationNotFound, so it
         * replaces a not-found notice still on screen.
         */
        fun currentLocationFound(context: Context) {
            if (VoltermanApplication.application?.get()?.activity() is TrackingActivity) {
                return
            }
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(
                NOTIFY_LOCATION_NOTIFICATION,
                createNotifyAboutLocation(
                    context, context.getString(R.string.notification_location_found),
                    R.string.notification_location
                )
            )
        }

        /**
         * Channels exist only on API 26+, so below that the pre-O builders set priority and
         * defaults themselves. Calling this again with the same id doesn't add a second channel.
         */
        private fun createChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val mChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)
                mChannel.setShowBadge(false)
                mChannel.lightColor = Color.parseColor("#e8334a")
                mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(mChannel)
            }
        }

        /**
         * The null check means the channel is created and the notice built only once per process.
         * The notice has no message, so it shows just the fixed title.
         */
        fun createForegroundNotification(context: Context) {
            if (foregroundNotification != null)
                return
            createForegroundChannel(context)
            foregroundNotification = createNotification(context)
        }

        /**
         * The text of the title resource becomes the notice's message, and the shown title stays
         * NOTIFICATION_TITLE. For example, updateNotificationText(ctx, R.string.a, R.string.b)
         * posts a notice under STATUS_NOTIFICATION with big text getString(a) and sub text
         * getString(b), replacing any earlier status notice with that id.
         */
        fun updateNotificationText(context: Context, title: Int, subTitle: Int? = null) {
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(STATUS_NOTIFICATION,
                createNotification(context, context.getString(title), subTitle))
        }

        /**
         * Only DownloadImages uses push. The two types post under different ids, so both notices
         * can be on screen at the same time.
         */
        fun notifyWalletOpen(context: Context, type: NotifyWalletType, push: PushNotificationModel? = null) {
            when (type) {
                NotifyWalletType.JustOpen -> NotificationManagerCompat.from(context)
                    .notify(NOTIFY_WALLET_NOTIFICATION, notifyWalletJustOpened(context))
                NotifyWalletType.DownloadImages -> NotificationManagerCompat.from(context)
                    .notify(
                        NOTIFY_WALLET_NOTIFICATION_DOWNLOAD_IMAGES,
                        notifyWalletWasOpenedDownloadImages(context, push)
                    )
            }
        }

        /**
         * Posting while an alarm notice is showing replaces it, and cancelAlarm removes it by the
         * same id.
         */
        fun notifyAlarm(context: Context) {
            NotificationManagerCompat.from(context)
                .notify(NOTIFY_ALARM, createNotifyAlarm(context))
        }

        fun cancelAlarm(context: Context) {
            NotificationManagerCompat.from(context).cancel(NOTIFY_ALARM)
        }

        /**
         * A null context does nothing. The status notice under STATUS_NOTIFICATION is left in
         * place; only the other four kinds of notice are removed.
         */
        fun cancel(context: Context?) {
            if (context != null) {
                NotificationManagerCompat.from(context).cancel(NOTIFY_WALLET_NOTIFICATION)
                NotificationManagerCompat.from(context).cancel(NOTIFY_ALARM)
                NotificationManagerCompat.from(context)
                    .cancel(NOTIFY_WALLET_NOTIFICATION_DOWNLOAD_IMAGES)
                NotificationManagerCompat.from(context)
                    .cancel(NOTIFY_LOCATION_NOTIFICATION)
            }
        }

        /**
         * push travels in the SplashActivity intent. Extras are not part of PendingIntent
         * matching, so each notification's intent has the id it is posted under as its request
         * code: FLAG_CANCEL_CURRENT cancels only the intent of the notice it replaces.
         */
        private fun notifyWalletWasOpenedDownloadImages(context: Context, push: PushNotificationModel? = null): Notification {
            // The API 26+ branch takes priority and sound from the CHANNEL_ID channel. The else
            // branch sets PRIORITY_HIGH and DEFAULT_ALL itself because older versions have no
            // channels.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setContentIntent(
                        PendingIntent.getActivity(context, NOTIFY_WALLET_NOTIFICATION_DOWNLOAD_IMAGES, SplashActivity.newIntentOnTop(context, true, push), PendingIntent.FLAG_CANCEL_CURRENT)
                    )
                    .setContentTitle(context.getString(R.string.notification_message_notify_download_images))
                    .build()
            } else {
                NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setContentIntent(
                        PendingIntent.getActivity(context, NOTIFY_WALLET_NOTIFICATION_DOWNLOAD_IMAGES, SplashActivity.newIntentOnTop(context, true, push), PendingIntent.FLAG_CANCEL_CURRENT)
                    )
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(context.getString(R.string.notification_message_notify_download_images))
                    .build()
            }
        }

        /**
         * Built the same way as the image-download notice, but posted under
         * NOTIFY_WALLET_NOTIFICATION with a plain SplashActivity intent and no push data.
         */
        private fun notifyWalletJustOpened(context: Context): Notification {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setContentIntent(
                        PendingIntent.getActivity(context, NOTIFY_WALLET_NOTIFICATION, SplashActivity.newIntentOnTop(context), PendingIntent.FLAG_CANCEL_CURRENT)
                    )
                    .setContentTitle(context.getString(R.string.notification_message_notify))
                    .build()
            } else {
                NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(
                        PendingIntent.getActivity(context, NOTIFY_WALLET_NOTIFICATION, SplashActivity.newIntentOnTop(context), PendingIntent.FLAG_CANCEL_CURRENT)
                    )
                    .setContentTitle(context.getString(R.string.notification_message_notify))
                    .build()
            }
        }

        /**
         * Auto-cancel removes the notice once it is tapped, and the tap opens SplashActivity
         * through a PendingIntent keyed by NOTIFY_ALARM.
         */
        private fun createNotifyAlarm(context: Context): Notification {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setContentIntent(
                        PendingIntent.getActivity(context, NOTIFY_ALARM, SplashActivity.newIntentOnTop(context), PendingIntent.FLAG_CANCEL_CURRENT)
                    )
                    .setContentTitle(context.getString(R.string.notification_message_alarm))
                    .build()
            } else {
                NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(
                        PendingIntent.getActivity(context, NOTIFY_ALARM, SplashActivity.newIntentOnTop(context), PendingIntent.FLAG_CANCEL_CURRENT)
                    )
                    .setContentTitle(context.getString(R.string.notification_message_alarm))
                    .build()
            }
        }

        /**
         * The message goes into both the content text and BigTextStyle, so the expanded notice
         * shows the full text. The title parameter is a string resource id.
         */
        private fun createNotifyAboutLocation(
            context: Context,
            message: String,
            title: Int
        ): Notification {
            // The intent asks SplashActivity to open tracking. FLAG_CANCEL_CURRENT with the shared
            // location request code cancels the intent of the location notice this one replaces.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setContentIntent(
                        PendingIntent.getActivity(
                            context,
                            NOTIFY_LOCATION_NOTIFICATION,
                            SplashActivity.newIntentOnTop(context, openTracking = true),
                            PendingIntent.FLAG_CANCEL_CURRENT
                        )
                    )
                    .setContentTitle(context.getString(title))
                    .setContentText(message)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                    .build()
            } else {
                NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(
                        PendingIntent.getActivity(
                            context,
                            NOTIFY_LOCATION_NOTIFICATION,
                            SplashActivity.newIntentOnTop(context, openTracking = true),
                            PendingIntent.FLAG_CANCEL_CURRENT
                        )
                    )
                    .setContentTitle(context.getString(title))
                    .setContentText(message)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                    .build()
            }
        }

        private fun createForegroundChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_LOW
                val mChannel = NotificationChannel(FOREGROUND_CHANNEL_ID, FOREGROUND_CHANNEL_NAME, importance)
                mChannel.setShowBadge(false)
                mChannel.lightColor = Color.parseColor("#e8334a")
                mChannel.description = "Volterman device connection state"
                mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(mChannel)
            }
        }

        /**
         * Builds the status notice with the platform builder on the foreground channel. message
         * may be null, and subText is an optional string resource id shown as sub text.
         */
        fun createNotification(context: Context, message: String? = null, subText: Int? = null): Notification {
            // When the notice is tapped, these extras pass the fixed title, the message and a
            // notification flag to SplashActivity, with EXTRA_START_DOWNLOAD set to false.
            val notifyIntent = Intent(context, SplashActivity::class.java)
            notifyIntent.putExtra("title", NOTIFICATION_TITLE)
            notifyIntent.putExtra("message", message)
            notifyIntent.putExtra("notification", true)
            notifyIntent.putExtra(SplashActivity.EXTRA_START_DOWNLOAD, false)
            // NEW_TASK lets the activity start from outside an activity context, and CLEAR_TOP
            // closes any activities above an existing SplashActivity in that task.
            notifyIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Every rebuild uses the same request code with FLAG_CANCEL_CURRENT, so the previous
            // pending intent is cancelled and a tap delivers the newest message's extras.
            val pendingIntent = PendingIntent.getActivity(
                context, STATUS_NOTIFICATION, notifyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Auto-cancel is off, so tapping leaves the status notice in place.
                val nf = Notification.Builder(context, FOREGROUND_CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(false)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setStyle(Notification.BigTextStyle().bigText(message))
                subText?.let {
                    nf.setSubText(context.getString(it))
                }
                return nf.build()
            } else {
                // Before API 26 there is no channel, so PRIORITY_MAX is set here. This branch also
                // sets the message as content text, which the API 26+ branch shows only through
                // the big-text style.
                val nf = Notification.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(false)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setStyle(
                        Notification.BigTextStyle().bigText(message)
                    )
                    .setContentText(message)
                subText?.let {
                    nf.setSubText(context.getString(it))
                }
                return nf.build()
            }
        }
    }
}
