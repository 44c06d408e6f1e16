/*
 * Drives the partner dashboard under Robolectric against the Stub server, whose bookings and
 * partner record each test edits in place before or between screen loads. Every test launches
 * PartnerDashboardActivity and then waits on three things: what the screen renders, what it stores
 * in the "partner_dashboard" preferences, and what it sends to the server. The tests cover the job
 * count and list, which status spellings count as open, the new-job alert marker and its
 * notification, and the online switch with its location ping.
 */
package com.taldatix.partner

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.partner.ui.JobTasksActivity
import com.taldatix.partner.ui.PartnerDashboardActivity
import com.taldatix.partner.ui.PartnerEarningsActivity
import com.taldatix.partner.ui.PartnerJobDetailActivity
import java.time.Duration
import java.time.LocalDate
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.api.Booking

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Each test starts from fresh(), then grants permissions and logs in the seeded partner before
     * any screen is launched.
     */
    @Before fun setUp() { fresh(); grantAll(); loginSeeded() }

    /**
     * Reads the job counter label as plain text, so tests compare whole strings such as "Total
     * jobs: 4" or "No jobs yet".
     */
    private val PartnerDashboardActivity.count get() = findViewById<TextView>(R.id.tvNewJobsCount).text.toString()
    /**
     * The dashboard's own preferences file, read back to check the stored alert sound URL and the
     * last_notified_job_id marker; getInt returns 0 when nothing was written.
     */
    private val prefs get() = app.getSharedPreferences("partner_dashboard", Context.MODE_PRIVATE)
    /**
     * The seeded partner's record on the Stub server, keyed 1; tests set online_status and
     * approval_status on it directly and read online_status back after switch taps.
     */
    private val partner get() = Stub.server.partners[1]!!

    @Test
    fun dashboardShowsGreetingTodaysJobsAndOpensThem() {
        val dash = launch<PartnerDashboardActivity>().get()
        // The sound URL is awaited together with the count, so the later assertions do not race
        // whichever of the two is written last.
        waitUntil { dash.count == "Total jobs: 4" && prefs.getString("job_alert_sound_url", null) != null }
        // The greeting word depends on the device clock, so any of the four forms is accepted.
        assertTrue(dash.findViewById<TextView>(R.id.tvGreeting).text.matches(Regex("Good (Morning|Afternoon|Evening|Night), Ravi Kumar")))
        assertEquals(View.GONE, dash.findViewById<View>(R.id.cardVerification).visibility)
        // The sound URL is built from baseUrl with its trailing "api/" dropped and
        // "sounds/job_alert.wav" appended.
        assertEquals(Stub.server.baseUrl.removeSuffix("api/") + "sounds/job_alert.wav", prefs.getString("job_alert_sound_url", null))

        val rv = dash.findViewById<RecyclerView>(R.id.rvDashboardJobs)
        assertTrue(rv.row(0).texts().contains("Sanjay Patil"))
        // Row 0 is booking 104 for Sanjay Patil; tapping it starts JobTasksActivity with the
        // booking id and today's date joined to the 15:00 slot.
        rv.row(0).performClick()
        val tasks = dash.nextStarted()!!
        assertEquals(JobTasksActivity::class.java.name, tasks.component?.className)
        assertEquals(104, tasks.getIntExtra("EXTRA_BOOKING_ID", 0))
        assertEquals("${LocalDate.now()} 15:00", tasks.getStringExtra("EXTRA_SCHEDULE"))
        // Row 3 is booking 101, status "assigned", and opens PartnerJobDetailActivity instead,
        // with lower-case extra keys.
        rv.row(3).performClick()
        val detail = dash.nextStarted()!!
        assertEquals(PartnerJobDetailActivity::class.java.name, detail.component?.className)
        assertEquals(101, detail.getIntExtra("extra_booking_id", 0))
        assertEquals("assigned", detail.getStringExtra("extra_status"))

        // Bottom navigation to earnings starts that screen and finishes the dashboard.
        dash.findViewById<View>(R.id.navEarnings).performClick()
        assertEquals(PartnerEarningsActivity::class.java.name, dash.nextStarted()?.component?.className)
        assertTrue(dash.isFinishing)
    }

    @Test
    fun todayFilterAndAlertMarker() {
        val b = Stub.server.bookings
        // All four jobs get closed statuses in different spellings, including the padded "
        // Canceled ", so "No jobs yet" shows only if each variant is treated as closed.
        b[101]!!.status = "cancelled"; b[102]!!.status = "done"; b[103]!!.status = " Canceled "; b[104]!!.status = "finished"
        val ctl = launch<PartnerDashboardActivity>()
        val dash = ctl.get()
        waitUntil { dash.count == "No jobs yet" }
        settle()
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.tvDashboardJobsEmpty).visibility)
        // With no open job nothing is marked, so the marker keeps its default 0.
        assertEquals(0, prefs.getInt("last_notified_job_id", 0))

        b[101]!!.status = "assigned"; b[102]!!.status = "arrived"
        // Pausing and resuming the same controller makes the dashboard reload without a new
        // launch.
        ctl.pause().resume()
        waitUntil { dash.count == "Total jobs: 2" }
        settle()
        // Of the two reopened jobs, 101 and 102, the marker ends at 102, the larger id.
        assertEquals(102, prefs.getInt("last_notified_job_id", 0))

        b[104]!!.status = "in_progress"
        ctl.pause().resume()
        waitUntil { dash.count == "Total jobs: 3" }
        // Reopening 104 raises the count to 3 but leaves the marker at 102.
        assertEquals(102, prefs.getInt("last_notified_job_id", 0))

        val locale = Locale.getDefault()
        try {
            // Arabic locale with Arabic-script digits, so locale-formatted numbers stop using
            // ASCII digits, while the new booking's date from LocalDate.toString stays ISO in
            // ASCII; the job must still count as today's.
            Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"))
            b[120] = Booking(120, "BK120", 1, 1, "assigned", scheduled_date = LocalDate.now().toString())
            // Advancing the main looper by 5 s lets delayed work queued there run, so the
            // dashboard picks up booking 120 without a pause and resume.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            waitUntil { dash.count == "Total jobs: 4" }
        } finally {
            // The default locale is process-wide, so it is restored even when the wait fails.
            Locale.setDefault(locale)
        }
        assertEquals(120, prefs.getInt("last_notified_job_id", 0))
        // Exactly one notification must be present, and its text names booking BK120.
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Booking BK120", alert.extras.getString(Notification.EXTRA_TEXT))
    }

    private fun simulateFix() {
        // A GPS fix at 18.52, 73.85 with 5 m accuracy and the current time, handed to the shadow
        // LocationManager so the app can read it.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 18.52; longitude = 73.85; accuracy = 5f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    @Test
    fun goOnlineSendsLocationThenOffline() {
        simulateFix()
        val dash = launch<PartnerDashboardActivity>().get()
        val sw = dash.findViewById<SwitchCompat>(R.id.swOnline)
        // The test waits for the switch to be enabled before tapping; the pending-approval test
        // shows that it stays disabled while approval blocks going online.
        waitUntil { sw.isEnabled }
        settle()
        sw.performClick()
        // Going online sets online_status to 1 and sends one ping carrying the simulated fix with
        // source "online".
        waitUntil { Stub.server.locations.isNotEmpty() }
        assertEquals(1, partner.online_status)
        assertTrue(sw.isChecked)
        val ping = Stub.server.locations.single()
        assertEquals(listOf(18.52, 73.85, "online"), listOf(ping.lat, ping.lng, ping.source))

        // A second tap goes offline: the server flag returns to 0, a toast reads "Offline" and the
        // switch unchecks.
        sw.performClick()
        waitUntil { partner.online_status == 0 }
        waitUntil { lastToast() == "Offline" }
        assertFalse(sw.isChecked)
    }

    @Test
    fun onlineOnServerStartsPingsOnOpen() {
        simulateFix()
        // The partner is already online on the server, so the dashboard checks the switch and
        // starts pinging on open without any tap.
        partner.online_status = 1
        val dash = launch<PartnerDashboardActivity>().get()
        waitUntil { Stub.server.locations.isNotEmpty() }
        assertTrue(dash.findViewById<SwitchCompat>(R.id.swOnline).isChecked)
    }

    @Test
    fun goingOnlineNeedsApprovalPermissionAndAFix() {
        // With approval pending, the verification card shows its title, the switch stays disabled,
        // and a tap only raises a toast without checking it.
        partner.approval_status = "pending"
        val pending = launch<PartnerDashboardActivity>().get()
        waitUntil { pending.findViewById<TextView>(R.id.tvVerificationTitle).text == "Verification Pending" }
        val sw0 = pending.findViewById<SwitchCompat>(R.id.swOnline)
        assertFalse(sw0.isEnabled)
        sw0.performClick()
        assertFalse(sw0.isChecked)
        assertEquals("Verification pending. You cannot go online yet.", lastToast())

        partner.approval_status = "approved"
        // Both location permissions are denied, so the tap requests them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val denied = launch<PartnerDashboardActivity>().get()
        val sw1 = denied.findViewById<SwitchCompat>(R.id.swOnline)
        waitUntil { sw1.isEnabled }
        settle()
        sw1.performClick()
        // The request is read from the shadow and answered directly with two denials, one per
        // requested permission, through the deprecated callback.
        val req = shadowOf(denied).lastRequestedPermission
        @Suppress("DEPRECATION")
        denied.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        waitUntil { lastToast() == "Location permission required to go online" }
        assertFalse(sw1.isChecked)
        assertEquals(0, partner.online_status)

        // Permissions are now granted but no fix is simulated, so going online succeeds on the
        // server while no location ping is sent.
        grantAll()
        val noFix = launch<PartnerDashboardActivity>().get()
        val sw2 = noFix.findViewById<SwitchCompat>(R.id.swOnline)
        waitUntil { sw2.isEnabled }
        settle()
        sw2.performClick()
        waitUntil { partner.online_status == 1 && sw2.isChecked }
        // runCatching swallows the timeout; this wait is expected to fail, and the assertion then
        // confirms that no ping arrived within 500 ms.
        runCatching { waitUntil(500) { Stub.server.locations.isNotEmpty() } }
        assertTrue(Stub.server.locations.isEmpty())
    }
}
