/*
 * Decides where the app goes at launch, and first makes sure the job alert channel and the needed
 * permissions are in place. Each resume runs a chain: on Android 13 and later, ask for
 * notification permission; then require fine or coarse location; then call routeNext. The
 * permission launchers' callbacks rejoin that same chain, so a dialog's answer picks up where the
 * check stopped. routeNext reads the stored token, goes to login if there is none, and otherwise
 * fetches the partner profile to choose between home, onboarding and login, finishing the splash
 * in every case.
 */
package com.taldatix.partner.ui

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.PartnerGetProfileResponse
import com.taldatix.partner.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartnerSplashActivity : AppCompatActivity() {

    companion object {
        /**
         * An existing channel is never changed, so new importance, vibration or sound settings
         * take effect only under a new ID.
         */
        private const val JOB_ALERT_CHANNEL_ID = "partner_job_alert_v3"
        private const val JOB_ALERT_CHANNEL_NAME = "Job Alerts"
        private const val JOB_ALERT_SOUND_NAME = "notify_job"
    }

    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            ensureLocationPermissionOrBlock()
        }

    private val locationPermissionsLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            // An empty result is no answer: a second request made while the dialog is open is
            // cancelled, and that open dialog answers for both.
            if (result.isEmpty()) return@registerForActivityResult
            val granted = (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) ||
                    (result[Manifest.permission.ACCESS_COARSE_LOCATION] == true)

            if (granted) {
                routeNext()
            } else {
                // After a denial, a false rationale usually means the user chose not to be asked
                // again, so the permission can only be granted from Settings. The next onResume
                // then checks again.
                val showRationale =
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
                            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
                if (!showRationale) {
                    Toast.makeText(this, "Please enable Location permission from Settings", Toast.LENGTH_LONG).show()
                    openAppSettings()
                } else {
                    Toast.makeText(this, "Location permission is required", Toast.LENGTH_LONG).show()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ensureJobAlertChannel()
    }

    /**
     * Runs the whole check on every resume, the first included, so that coming back from Settings
     * re-evaluates both permissions. Checking in onCreate too would route twice.
     */
    override fun onResume() {
        super.onResume()
        ensureJobAlertChannel()
        ensureNotificationPermissionThenContinue()
    }

    private fun ensureJobAlertChannel() {
        // Notification channels exist only from API 26, and older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The channel is created only once; an existing one is left untouched.
            if (nm.getNotificationChannel(JOB_ALERT_CHANNEL_ID) != null) return

            val channel = NotificationChannel(
                JOB_ALERT_CHANNEL_ID,
                JOB_ALERT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                enableVibration(true)

                // Channel itself plays no sound.
                setSound(null, null)
            }

            nm.createNotificationChannel(channel)
        } catch (_: Throwable) {
        }
    }

    private fun ensureNotificationPermissionThenContinue() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Lower versions go straight
        // to the location check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!granted) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                // The launcher callback continues the chain. Carrying on here as well would start
                // the location request while the notification dialog is still open.
                return
            }
        }

        ensureLocationPermissionOrBlock()
    }

    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // Either permission is enough, so a grant of approximate location alone lets routing go
        // ahead.
        return fine || coarse
    }

    private fun ensureLocationPermissionOrBlock() {
        if (hasLocationPermission()) {
            routeNext()
            return
        }

        // Asking for both lets the user choose precise or approximate location in the system
        // dialog.
        locationPermissionsLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    private fun openAppSettings() {
        try {
            val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The package URI opens this app's own details page in Settings.
                data = Uri.fromParts("package", packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(i)
        } catch (_: Throwable) {
        }
    }

    private fun routeNext() {
        val session = SessionManager(this)
        val token = session.getToken()

        if (token.isNullOrBlank()) {
            startActivity(Intent(this, PartnerLoginActivity::class.java))
            finish()
            return
        }

        // The profile request runs asynchronously, and its callbacks decide the next screen.
        RetrofitClient.api.getPartnerProfile("Bearer $token")
            .enqueue(object : Callback<PartnerGetProfileResponse> {
                override fun onResponse(
                    call: Call<PartnerGetProfileResponse>,
                    response: Response<PartnerGetProfileResponse>
                ) {
                    val body = response.body()
                    // A non-2xx code, a missing body and success == false are all handled as a
                    // failed profile load.
                    if (!response.isSuccessful || body == null || !body.success) {

                        // A 401 or 403 means the token was rejected, so it is cleared and the next
                        // launch also goes to login. Any other failure, such as a 500, leaves the
                        // session and goes to onboarding step 1.
                        if (response.code() == 401 || response.code() == 403) {
                            session.clear()
                            startActivity(Intent(this@PartnerSplashActivity, PartnerLoginActivity::class.java))
                            finish()
                            return
                        }

                        startActivity(Intent(this@PartnerSplashActivity, PartnerOnboardingStep1Activity::class.java))
                        finish()
                        return
                    }

                    // onboarding_completed is nullable, and only true leads home. Both null and
                    // false go to onboarding.
                    if (body.onboarding_completed == true) {
                        startActivity(Intent(this@PartnerSplashActivity, PartnerHomeActivity::class.java))
                    } else {
                        startActivity(Intent(this@PartnerSplashActivity, PartnerOnboardingStep1Activity::class.java))
                    }
                    finish()
                }

                // Transport failures, such as no connection or a timeout, keep the token and send
                // the user to onboarding step 1.
                override fun onFailure(call: Call<PartnerGetProfileResponse>, t: Throwable) {
                    startActivity(Intent(this@PartnerSplashActivity, PartnerOnboardingStep1Activity::class.java))
                    finish()
                }
            })
    }
}
