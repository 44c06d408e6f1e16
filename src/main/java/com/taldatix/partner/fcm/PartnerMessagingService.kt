/*
 * Handles Firebase Cloud Messaging events for the partner app: a refreshed device token is sent to
 * the backend, and each incoming message becomes a high-priority job alert. On receipt, the title
 * and body are taken from the notification payload or from several data keys, and the notification
 * channel is created if needed. The notification volume may then be raised, a sound is played
 * through one shared MediaPlayer, and finally the notification is posted. The channel itself is
 * silent, so the alert is heard only through that player. The sound URL is fetched from the server
 * once and cached in two preference files; until it is cached, a bundled raw sound plays.
 */
package com.taldatix.partner.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.AppSoundsResponse
import com.taldatix.partner.network.BaseResponse
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.SavePartnerFcmTokenRequest
import com.taldatix.partner.ui.PartnerSplashActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartnerMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The stored session token is read as a numeric partner id; a missing, blank or
        // non-numeric value gives 0, and then nothing is sent.
        val partnerId = SessionManager(this).getToken()?.trim()?.toIntOrNull() ?: 0
        if (partnerId <= 0) return

        RetrofitClient.api.savePartnerFcmToken(
            SavePartnerFcmTokenRequest(
                partner_id = partnerId,
                fcm_token = token
            )
        ).enqueue(
            object : Callback<BaseResponse> {
                // The upload result is ignored either way, and no retry is made here.
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) = Unit
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) = Unit
            }
        )
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Each candidate is trimmed and blank ones are skipped; e.g. a null notification title,
        // data title "  " and notification_title " Job " yield "Job". If every candidate is empty,
        // the default title is used.
        val title = firstNonBlank(
            message.notification?.title,
            message.data["title"],
            message.data["notification_title"],
            message.data["notif_title"]
        ) ?: DEFAULT_TITLE
        val body = firstNonBlank(
            message.notification?.body,
            message.data["body"],
            message.data["message"],
            message.data["notification_body"],
            message.data["notif_body"]
        ) ?: "New booking received"

        // The order matters: on Android 8+ the channel must exist before posting, and loud mode
        // must raise the volume before the sound starts so this alert already plays loud.
        ensureChannel()
        applyLoudModeIfEnabled()
        playJobAlertSoundBestEffort()
        showNotification(title, body)
    }

    private fun playJobAlertSoundBestEffort() {
        // Once a URL is cached it is used for every later alert and no fetch is made, so a changed
        // server value is not picked up along this path.
        val cached = getCachedJobAlertSoundUrl()
        if (!cached.isNullOrBlank()) {
            playSoundUrlOrFallback(cached)
            return
        }

        // Play the bundled sound now; the fetched URL is cached for later alerts
        playSoundUrlOrFallback(null)

        try {
            // The request is asynchronous, so the fetched URL never affects the alert in progress;
            // the catch covers a synchronous failure while building or enqueuing the call.
            RetrofitClient.api.getAppSounds().enqueue(object : Callback<AppSoundsResponse> {
                override fun onResponse(call: Call<AppSoundsResponse>, response: Response<AppSoundsResponse>) {
                    val url = response.body()?.sounds?.get("sound_job_alert_notification")
                    if (!url.isNullOrBlank()) {
                        cacheJobAlertSoundUrl(url)
                    }
                }

                override fun onFailure(call: Call<AppSoundsResponse>, t: Throwable) {
                    // Keep local fallback; do not crash.
                }
            })
        } catch (_: Throwable) {
            // Keep local fallback; do not crash.
        }
    }

    /**
     * Reads the dashboard preferences first and the alert preferences second; any exception
     * returns null, which makes the caller use the bundled sound.
     */
    private fun getCachedJobAlertSoundUrl(): String? {
        return try {
            val prefs = getSharedPreferences(DASHBOARD_PREFS_NAME, Context.MODE_PRIVATE)
            val v = prefs.getString(KEY_JOB_ALERT_SOUND_URL, null)
            if (!v.isNullOrBlank()) return v
            // fall back to the alert prefs copy
            val prefs2 = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs2.getString(KEY_JOB_ALERT_SOUND_URL, null)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Writes the URL to both preference files, each in its own try, so a failure on one still lets
     * the other be written.
     */
    private fun cacheJobAlertSoundUrl(url: String) {
        try {
            getSharedPreferences(DASHBOARD_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_JOB_ALERT_SOUND_URL, url)
                .apply()
        } catch (_: Throwable) {
            // ignore
        }

        try {
            // Store the same URL in the alert prefs as well.
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_JOB_ALERT_SOUND_URL, url)
                .apply()
        } catch (_: Throwable) {
            // ignore
        }
    }

    private fun playSoundUrlOrFallback(overrideUrl: String?) {
        // A parse failure also falls back to the bundled raw resource URI built from the package
        // name.
        val uri: Uri = try {
            if (!overrideUrl.isNullOrBlank()) {
                Uri.parse(overrideUrl)
            } else {
                // Bundled raw resource notify_job.
                Uri.parse("android.resource://$packageName/raw/$SOUND_NAME")
            }
        } catch (_: Throwable) {
            Uri.parse("android.resource://$packageName/raw/$SOUND_NAME")
        }

        // activePlayer lives in the companion object, so all instances of this service share it;
        // the previous alert sound is stopped and freed before a new player is made, so this path
        // plays one sound at a time.
        try {
            activePlayer?.stop()
        } catch (_: Throwable) {
        }

        try {
            activePlayer?.reset()
            activePlayer?.release()
        } catch (_: Throwable) {
        }

        try {
            val player = MediaPlayer()
            activePlayer = player
            try {
                // Marks the audio as a notification sonification so it follows the notification
                // stream volume, which loud mode may have set to maximum.
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            } catch (_: Throwable) {
            }

            player.setDataSource(this, uri)
            // Playback starts only once asynchronous preparation finishes, so a remote URL can
            // load without blocking the message callback.
            player.setOnPreparedListener { p -> p.start() }
            player.setOnCompletionListener { p ->
                try {
                    p.reset()
                    p.release()
                } catch (_: Throwable) {
                }
                // The identity check stops an older player's callback from clearing a newer player
                // started by a later alert.
                if (activePlayer === p) activePlayer = null
            }
            player.setOnErrorListener { p, _, _ ->
                try {
                    p.reset()
                    p.release()
                } catch (_: Throwable) {
                }
                if (activePlayer === p) activePlayer = null
                // Returning true marks the error as handled, so the completion listener does not
                // also run for this player.
                true
            }
            player.prepareAsync()
        } catch (_: Throwable) {
            // Best-effort only. If sound fails, we still show the notification.
            try {
                // activePlayer already points to the new player if construction succeeded, so this
                // frees it before the field is cleared.
                activePlayer?.reset()
                activePlayer?.release()
            } catch (_: Throwable) {
            }
            activePlayer = null
        }
    }

    private fun firstNonBlank(vararg values: String?): String? {
        return values.firstNotNullOfOrNull { raw -> raw?.trim()?.takeIf { it.isNotBlank() } }
    }

    private fun applyLoudModeIfEnabled() {
        try {
            val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Loud mode is off unless the alert preferences hold true under this key.
            val enabled = prefs.getBoolean(KEY_LOUD_MODE, false)
            if (!enabled) return

            val audio = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            // Sets the notification stream to its maximum with no flags, so no volume UI appears;
            // the raised volume stays in place after the alert.
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
            if (max > 0) {
                audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, max, 0)
            }
        } catch (_: Throwable) {
            // Best effort only; never crash delivery path.
        }
    }

    private fun ensureChannel() {
        // Notification channels exist only from Android 8 (API 26); older versions rely on the
        // builder settings in showNotification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The app cannot change a channel's importance or sound after creation, so an existing
        // channel is left as it is, and new settings need a new CHANNEL_ID.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableVibration(true)
            // The channel plays no sound of its own, which leaves the audio to the MediaPlayer so
            // the alert is not heard twice.
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }

    private fun showNotification(title: String, body: String) {
        val intent = Intent(this, PartnerSplashActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every alert shares one PendingIntent that
        // opens the splash screen; FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)

        // Before Android 8, sound is set per notification; clearing it keeps the notification
        // itself silent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(null)
        }

        val notification = builder.build()
        // The id is the current time in milliseconds modulo Int.MAX_VALUE, so alerts normally get
        // distinct ids and stack instead of replacing each other; e.g. 4294967296 % 2147483647
        // gives 2.
        NotificationManagerCompat.from(this).notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }

    companion object {
        private const val CHANNEL_ID = "partner_job_alert_v3"
        private const val CHANNEL_NAME = "Job Alerts"
        private const val DEFAULT_TITLE = "New job"
        private const val PREFS_NAME = "partner_alert_prefs"
        private const val KEY_LOUD_MODE = "loud_job_alerts"
        private const val SOUND_NAME = "notify_job"

        /**
         * The cached sound URL is kept under the same key both in this file and in PREFS_NAME.
         */
        private const val DASHBOARD_PREFS_NAME = "partner_dashboard"
        private const val KEY_JOB_ALERT_SOUND_URL = "job_alert_sound_url"

        /**
         * Volatile so that a write on one thread, such as from a player callback, is seen by the
         * next alert handled on another thread.
         */
        @Volatile
        private var activePlayer: MediaPlayer? = null
    }
}
