/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications that open
 * MainActivity. onCreate registers the "tpay_notifications" channel, which showNotification later
 * posts to by the same id. onMessageReceived reads title, body and action from a data payload and,
 * separately, the title and body of a notification payload, handing each to showNotification.
 * onNewToken keeps the latest registration token in private SharedPreferences file "fcm_token"
 * under key "token".
 */
package org.brasalor.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.brasalor.MainActivity
import org.brasalor.R

class TpayFirebaseMessagingService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        // Create notification channel
        val channel = NotificationChannel(
            "tpay_notifications",
            "Tpay Notifications",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Notifications from Tpay app"
        }
        // Registering a channel id that already exists keeps the existing channel and only updates
        // its name and description, so this can run on every service start.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("FCM_Service", "From: ${remoteMessage.from}")

        // Check if message contains a data payload
        if (remoteMessage.data.isNotEmpty()) {
            Log.d("FCM_Service", "Message data payload: ${remoteMessage.data}")

            // Missing keys fall back to defaults, so a data payload holding only an action still
            // posts a notification titled Tpay.
            val title = remoteMessage.data["title"] ?: "Tpay"
            val body = remoteMessage.data["body"] ?: "You have a new message"
            // The action only picks a log line below, and a null or unknown action is ignored.
            val action = remoteMessage.data["action"]

            // Show notification
            showNotification(title, body)

            // Handle action
            when (action) {
                "open_payment" -> {
                    Log.d("FCM_Service", "Payment notification received")
                }
                "open_transaction" -> {
                    Log.d("FCM_Service", "Transaction notification received")
                }
            }
        }

        // Check if message contains a notification payload
        remoteMessage.notification?.let { safeNotification ->
            val body = safeNotification.body
            Log.d("FCM_Service", "Message Notification Body: $body")
            // When a message carries both payloads, a notification is posted twice, and this one
            // replaces the first because both use id 1.
            showNotification(safeNotification.title, body)
        }
    }

    override fun onNewToken(token: String) {
        Log.d("FCM_Service", "Refreshed token")
        Log.d("FCM_Service", "Token stored locally")

        // Store token locally
        val sharedPref = getSharedPreferences("fcm_token", MODE_PRIVATE)
        sharedPref.edit().apply {
            putString("token", token)
            // A newer token overwrites the stored one.
            apply()
        }
    }

    fun showNotification(title: String?, message: String?) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // If MainActivity is already in the task, the activities above it are finished.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // Android 12 and later require a mutability flag here, and FLAG_ONE_SHOT lets this intent
        // be sent only once.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationBuilder = NotificationCompat.Builder(this, "tpay_notifications")
            .setSmallIcon(R.drawable.toman_logo)
            .setContentTitle(title ?: "Tpay")
            .setContentText(message ?: "You have a new message")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 1 means each new notification replaces the one still shown.
        notificationManager.notify(1, notificationBuilder.build())
    }
}
