/*
 * Wraps the system NotificationManager for the app's notifications. createNotificationChannels
 * registers a high and a low importance channel on Android O and later, and should run before
 * createNotification posts to either channel id; createNotification builds a notification with
 * NotificationCompat and optionally posts it, and cancelNotification removes one by the same id.
 * Below O, where channels do not exist, the high-importance channel's light, sound and priority
 * are set on each notification instead.
 */
package com.sollaren.util

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.sollaren.mcomet2.R

class NotificationHelper {
    companion object {
        /**
         * Looked up from the given context on every call rather than cached, so each helper works
         * with whatever context is passed in.
         */
        private fun getNotificationManager(context: Context): NotificationManager {
            return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

        @JvmStatic
        fun cancelNotification(context: Context, id: Int) {
            val notificationManager = getNotificationManager(context)
            notificationManager.cancel(id)
        }

        @JvmStatic
        @SuppressLint("WrongConstant")
        fun createNotificationChannels(context: Context) {
            // Channels exist only from API 26, so on older releases this does nothing. Creating a
            // channel whose id already exists does not replace its importance or sound, so changes
            // to these settings do not reach installs that already have the channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(
                    "cab_high_importance_channel",
                    context.getString(R.string.important),
                    NotificationManager.IMPORTANCE_HIGH
                )

                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.RED
                notificationChannel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    Notification.AUDIO_ATTRIBUTES_DEFAULT
                )
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

                getNotificationManager(context).createNotificationChannel(notificationChannel)

                val notificationChannel2 = NotificationChannel(
                    "cab_low_importance_channel",
                    context.getString(R.string.information),
                    NotificationManager.IMPORTANCE_LOW
                )

                // The low channel makes no sound and shows no launcher badge, which suits
                // informational updates.
                notificationChannel2.setShowBadge(false)
                notificationChannel2.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

                getNotificationManager(context).createNotificationChannel(notificationChannel2)

            }
        }

        /**
         * The notification is always built and returned, but it is posted under id only when
         * isDisplay is true, so callers can post it themselves. A time of -1 means no timestamp is
         * set or shown; any other value is shown as the event time. The cast requires
         * R.drawable.icon to be a bitmap drawable.
         */
        @JvmStatic
        fun createNotification(
            context: Context, id: Int,
            title: String, text: String?, subText: String?, isAutoCancel: Boolean,
            isOngoing: Boolean, isOnlyAlertOnce: Boolean, time: Long, isDisplay: Boolean,
            channelId: String, pendingIntent: PendingIntent?
        ): Notification {
            val notification: Notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationBuilder = NotificationCompat.Builder(context, channelId)
                notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                val drawable = context.resources.getDrawable(R.drawable.icon)
                notificationBuilder.setLargeIcon((drawable as BitmapDrawable).bitmap)
                notificationBuilder.setContentTitle(title)
                notificationBuilder.setContentText(text)
                notificationBuilder.setSubText(subText)
                notificationBuilder.setAutoCancel(isAutoCancel)
                notificationBuilder.setOngoing(isOngoing)
                notificationBuilder.setOnlyAlertOnce(isOnlyAlertOnce)
                notificationBuilder.setContentIntent(pendingIntent)
                if (time != -1L) {
                    notificationBuilder.setWhen(time)
                    notificationBuilder.setShowWhen(true)
                }
                notification = notificationBuilder.build()
            } else {
                val notificationBuilder = NotificationCompat.Builder(context, "")
                notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                val drawable = context.resources.getDrawable(R.drawable.icon)
                notificationBuilder.setLargeIcon((drawable as BitmapDrawable).bitmap)
                notificationBuilder.setContentTitle(title)
                notificationBuilder.setContentText(text)
                notificationBuilder.setSubText(subText)
                notificationBuilder.setAutoCancel(isAutoCancel)
                notificationBuilder.setOngoing(isOngoing)
                notificationBuilder.setOnlyAlertOnce(isOnlyAlertOnce)
                notificationBuilder.setContentIntent(pendingIntent)
                // The channel id string is compared to pick settings that mirror the high channel:
                // a red light flashing 500 ms on and 500 ms off, the default notification sound
                // and high priority; any other id gets none of them.
                if (channelId == "cab_high_importance_channel") {
                    notificationBuilder.setLights(Color.RED, 500, 500)
                    notificationBuilder.setSound(
                        RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION
                        )
                    )
                    notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
                }
                if (time != -1L) {
                    notificationBuilder.setWhen(time)
                    notificationBuilder.setShowWhen(true)
                }
                notification = notificationBuilder.build()
            }
            if (isDisplay) {
                getNotificationManager(context).notify(id, notification)
            }
            return notification
        }
    }
}
