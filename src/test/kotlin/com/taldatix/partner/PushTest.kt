/*
 * Calls the FCM messaging service directly, without Firebase delivering anything: a data-only
 * message must post a notification, and a new token must reach the server for the logged-in
 * partner. alert gives each message a fresh id from nanoTime. posted fails unless exactly one
 * notification carries the title.
 */
package com.taldatix.partner

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.taldatix.partner.fcm.PartnerMessagingService
import com.taldatix.partner.ui.PartnerSplashActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Before fun setUp() { fresh(); grantAll() }

    private fun service() = Robolectric.buildService(PartnerMessagingService::class.java).create().get()

    private fun alert(vararg data: Pair<String, String>) = service().onMessageReceived(
        RemoteMessage.Builder("1234567890@fcm.googleapis.com").setMessageId("m${System.nanoTime()}").setData(mapOf(*data)).build()
    )

    private fun posted(title: String): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == title }

    @Test
    fun jobAlertPostsNotificationOpeningTheAppAndCachesAlertSound() {
        // The padded title must appear trimmed, or posted finds no match.
        alert("title" to " New AC job ", "body" to "AC Repair at Kothrud, 10:00")
        val n = posted("New AC job")
        assertEquals("AC Repair at Kothrud, 10:00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("partner_job_alert_v3", n.channelId)
        assertEquals(PartnerSplashActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        val prefs = app.getSharedPreferences("partner_dashboard", 0)
        waitUntil { prefs.getString("job_alert_sound_url", null) != null }
        // app_sounds.php prefixes relative sound paths with the site root, which is baseUrl
        // without "api/". The value arrives over HTTP, hence the wait.
        assertEquals(Stub.server.baseUrl.removeSuffix("api/") + "sounds/job_alert.wav", prefs.getString("job_alert_sound_url", null))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A blank title falls back to "New job", and the text comes from the "message" key when
        // "body" is absent.
        alert("title" to "  ", "message" to "Pipe leak, Aundh")
        assertEquals("Pipe leak, Aundh", posted("New job").extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun newTokenIsSavedForTheLoggedInPartner() {
        loginSeeded()
        service().onNewToken("fcm-token-abc")
        // saveFcmToken keys the entry by the partner_id in the request body, so this waits until
        // the app has sent partner 1's token.
        waitUntil { Stub.server.fcmTokens[1] != null }
        assertEquals(listOf("fcm-token-abc", "android"), Stub.server.fcmTokens[1]!!.let { listOf(it.fcm_token, it.platform) })
    }
}
