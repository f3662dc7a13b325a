/*
 * Robolectric tests for TpayFirebaseMessagingService covering its notification channel, the
 * notification posted for data and notification payloads, the tap intent, and token storage. The
 * service is built through create(), so its onCreate has run before any test starts. Each message
 * test passes a RemoteMessage to onMessageReceived. It then reads the one notification posted to
 * the shadow NotificationManager.
 */
package org.brasalor.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.brasalor.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TpayFirebaseMessagingServiceTest {
    private val service = Robolectric.buildService(TpayFirebaseMessagingService::class.java).create().get()
    private val notifications = service.getSystemService(NotificationManager::class.java)

    /**
     * single() throws when zero or several notifications were posted, so each test must post
     * exactly one.
     */
    private fun shown(): Notification = shadowOf(notifications).allNotifications.single()

    /**
     * Builds a data-only message, whose pairs become the message's data map with no notification
     * part.
     */
    private fun dataPush(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("tpay@fcm.googleapis.com").setData(mapOf(*data)).build()

    @Test
    fun startCreatesTheChannel() {
        assertNotNull(notifications.getNotificationChannel("tpay_notifications"))
    }

    @Test
    fun dataPayloadShowsItsTitleAndBodyAndLogsTheAction() {
        service.onMessageReceived(dataPush("title" to "Payment", "body" to "You paid 10", "action" to "open_payment"))
        assertEquals("Payment", shown().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("You paid 10", shown().extras.getString(Notification.EXTRA_TEXT))
        // The "open_payment" action is expected to write this line under the FCM_Service tag.
        assertTrue(ShadowLog.getLogsForTag("FCM_Service").any { it.msg == "Payment notification received" })
    }

    @Test
    fun dataPayloadWithoutTitleAndBodyGetsTheDefaults() {
        // Only an action is sent, so the title and text must come from the service's fallbacks.
        service.onMessageReceived(dataPush("action" to "open_transaction"))
        assertEquals("Tpay", shown().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("You have a new message", shown().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun notificationPayloadShowsItsTitleAndBody() {
        val push = Bundle().apply {
            // These gcm.n keys form the notification part of the bundle, so the service reads
            // title and body from there rather than from data.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Transfer")
            putString("gcm.n.body", "Money arrived")
        }
        service.onMessageReceived(RemoteMessage(push))
        assertEquals("Transfer", shown().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Money arrived", shown().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun tappingTheNotificationOpensMainActivity() {
        service.onMessageReceived(dataPush("title" to "Payment"))
        // The shadow shows whether the PendingIntent launches an activity and which intent it
        // saved.
        val tap = shadowOf(shown().contentIntent)
        assertTrue(tap.isActivity)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
    }

    @Test
    fun newTokenIsStored() {
        service.onNewToken("token-1")
        // The token is kept in the private "fcm_token" preferences under "token"; the null default
        // makes a missing write fail the check.
        assertEquals("token-1", service.getSharedPreferences("fcm_token", Context.MODE_PRIVATE).getString("token", null))
    }
}
