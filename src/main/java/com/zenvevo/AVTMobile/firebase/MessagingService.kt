/*
 * Turns every incoming push into a system notification and forwards each new registration token to
 * the server. onMessageReceived copies all data pairs into an Intent for RouterActivity and wraps
 * it in a one-shot immutable PendingIntent. It then makes sure the notification channel exists on
 * Android 8 and later and posts the notification. Title and text come from the push's notification
 * block when it has one, otherwise from its data.
 */
package com.zenvevo.AVTMobile.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zenvevo.AVTMobile.R
import com.zenvevo.AVTMobile.activities.RouterActivity
import com.zenvevo.AVTMobile.utils.Utils

/**
 * Receives the pushes: each becomes a notification whose tap starts the app with the push's data
 * as extras (push_type, message, url, label, threadId, threadName, oneDirectional), which
 * RouterActivity hands to MainActivity for routing by Channel.
 */
class MessagingService : FirebaseMessagingService() {

    /**
     * findByName ignores case: "web" or "Web" gives WEB, while null or an unknown name such as
     * "sms" gives the default passed in.
     */
    enum class Channel {
        INFO, MESSAGE, WEB, APP, CHAT;

        companion object {
            /** The channel named by a push's push_type (any case), or the default. */
            fun findByName(name: String?, default: Channel): Channel =
                values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: default
        }
    }

    /**
     * Called when Firebase creates or rotates the token; the new token is passed on at once.
     */
    override fun onNewToken(token: String) {
        Utils.sendFirebaseToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val intent = Intent(this, RouterActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Every data pair becomes a string extra under the same key, so keys the router does not
        // read are carried too.
        for ((key, value) in data) intent.putExtra(key, value)
        // Using the clock as the request code gives each push its own PendingIntent instead of
        // updating an earlier one with an equal intent, so older notifications keep their own
        // extras. Android 12 and later require a mutability flag.
        val pendingIntent = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26 on; creating an existing channel again with the same
        // values changes nothing, so doing it for every push is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // A data-only push with threadName "Support" gets the title "Support"; with neither a
        // notification title nor a threadName, the app name is used. The text may stay null.
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_notification)
            .setContentTitle(remoteMessage.notification?.title ?: data["threadName"] ?: getString(R.string.app_name))
            .setContentText(remoteMessage.notification?.body ?: data["message"])
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // A clock-based id makes each push add its own notification instead of replacing the last
        // one.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    private companion object {
        const val NOTIFICATION_CHANNEL_ID = "avt_pushes"
    }
}
