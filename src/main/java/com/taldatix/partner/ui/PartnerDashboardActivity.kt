/*
 * Runs the partner's home screen, which shows a time-of-day greeting, a verification card, an
 * online switch and a list of open jobs scheduled for today. Profile, jobs, sound and status
 * requests go out through RetrofitClient and update views from their callbacks. While the screen
 * is resumed, a main-looper handler reloads jobs every 5 seconds and raises a notification when
 * the first job's id passes a marker stored in preferences. While the partner is online, a second
 * handler posts a location every 30 seconds. suppressOnlineListener keeps switch changes made by
 * code from re-entering the switch listener, and isVerifiedApproved, set from the profile, decides
 * whether the switch may turn on.
 */
package com.taldatix.partner.ui

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.card.MaterialCardView
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.AppSoundsResponse
import com.taldatix.partner.network.BaseResponse
import com.taldatix.partner.network.PartnerGetProfileResponse
import com.taldatix.partner.network.PartnerJobDto
import com.taldatix.partner.network.PartnerJobsResponse
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.UpdateOnlineStatusRequest
import com.taldatix.partner.network.UpdatePartnerLocationRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The Retrofit callbacks here touch views directly, which relies on Retrofit delivering enqueued
 * callbacks on the Android main thread.
 */
class PartnerDashboardActivity : AppCompatActivity() {
    private lateinit var tvGreeting: TextView
    private lateinit var tvGreetingSub: TextView
    private lateinit var cardGreeting: MaterialCardView

    /**
     * Holds the last name the profile returned, so onResume can redraw the greeting for the
     * current hour without another request.
     */
    private var partnerName: String? = null

    private lateinit var cardEnableAlerts: View
    private lateinit var btnEnableAlerts: TextView

    private lateinit var cardVerification: View
    private lateinit var tvVerificationTitle: TextView
    private lateinit var tvVerificationMessage: TextView

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Stops a second startLocationPings call from posting a second 30-second loop alongside the
     * first.
     */
    private var locationPingStarted = false
    private var locationPingRunnable: Runnable? = null
    /**
     * Uses the main looper, so each ping runs on the UI thread, and removeCallbacks in
     * stopLocationPings cancels the next pending run.
     */
    private val locationPingHandler = Handler(Looper.getMainLooper())

    private lateinit var rvDashboardJobs: RecyclerView

    private lateinit var dashboardJobsAdapter: PartnerJobsAdapter

    /**
     * Lazy because getSharedPreferences needs the activity's context, which is not attached while
     * fields initialise. It stores last_notified_job_id and the cached alert sound URL.
     */
    private val prefs by lazy { getSharedPreferences("partner_dashboard", MODE_PRIVATE) }

    private val pollingHandler = Handler(Looper.getMainLooper())
    /**
     * Set while a polling loop is scheduled, so onResume cannot start a second overlapping loop.
     */
    private var pollingStarted = false
    private var pollingRunnable: Runnable? = null

    private lateinit var swOnline: SwitchCompat
    private lateinit var tvNewJobsCount: TextView
    private lateinit var tvDashboardJobsEmpty: View

    /**
     * True only inside setSwitchChecked. Without it, every programmatic change to the switch would
     * run the listener again and send another server request.
     */
    private var suppressOnlineListener = false
    /**
     * Stays false until loadApprovalStatus sees an "approved" profile. While false, the switch
     * listener undoes any toggle the user makes.
     */
    private var isVerifiedApproved = false

    /**
     * ensureNotificationChannel only creates a channel when none exists under this id. Editing the
     * channel settings here therefore does nothing on devices that already have it.
     */
    private val notificationChannelId = "partner_job_alert_v3"
    /**
     * The id is fixed, so each new-job notification replaces the previous one instead of adding
     * another.
     */
    private val notificationIdJobAlert = 1001

    /**
     * Registered as a field initialiser, so registration happens before the activity starts, which
     * the Activity Result API requires.
     */
    private val locationPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        val fine = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true
        // A grant of either fine or coarse location is enough to go online.
        val coarse = perms[Manifest.permission.ACCESS_COARSE_LOCATION] == true

        // The server call is made only after the grant. A denial turns the switch back off through
        // setSwitchChecked, so the listener does not fire again.
        if (fine || coarse) {
            Toast.makeText(this, "Location enabled", Toast.LENGTH_SHORT).show()
            updateOnlineStatusOnServer(true)
        } else {
            Toast.makeText(this, "Location permission required to go online", Toast.LENGTH_LONG).show()
            setSwitchChecked(false)
        }
    }

    /**
     * Android 12 and later reject PendingIntents without a mutability flag. FLAG_UPDATE_CURRENT
     * replaces the extras of an existing PendingIntent with the same request code.
     */
    private fun pendingIntentFlags(): Int {
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }

    /**
     * Maps the device's local hour to one of four periods. For example, 14 gives afternoon, 21
     * gives night and 4 also gives night, because anything outside 5 to 20 falls to else.
     */
    private fun updateGreeting(name: String?) {
        val cal = Calendar.getInstance()
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val period = when (hour) {
            in 5..11 -> "morning"
            in 12..16 -> "afternoon"
            in 17..20 -> "evening"
            else -> "night"
        }

        // The period string selects three things: the heading, the subtitle and the colour scheme.
        // All of them must use the same four keys.
        val greeting = when (period) {
            "morning" -> "Good Morning"
            "afternoon" -> "Good Afternoon"
            "evening" -> "Good Evening"
            else -> "Good Night"
        }

        // A null or whitespace-only name shows the bare greeting. "  Sam " is trimmed and shows
        // "Good Morning, Sam".
        val safeName = name?.trim().orEmpty()
        tvGreeting.text = if (safeName.isBlank()) greeting else "$greeting, $safeName"

        tvGreetingSub.text = when (period) {
            "morning" -> "Have a great day"
            "afternoon" -> "Hope your day is going well"
            "evening" -> "Hope your evening is going well"
            else -> "Have a restful night"
        }

        // Each branch sets the card background, both text colours and the subtitle alpha. Night
        // uses 0.8 and the other periods use 0.75.
        when (period) {
            "morning" -> {
                cardGreeting.setCardBackgroundColor(Color.parseColor("#FFF7ED"))
                tvGreeting.setTextColor(Color.parseColor("#9A3412"))
                tvGreetingSub.setTextColor(Color.parseColor("#9A3412"))
                tvGreetingSub.alpha = 0.75f
            }
            "afternoon" -> {
                cardGreeting.setCardBackgroundColor(Color.parseColor("#E0F2FE"))
                tvGreeting.setTextColor(Color.parseColor("#075985"))
                tvGreetingSub.setTextColor(Color.parseColor("#075985"))
                tvGreetingSub.alpha = 0.75f
            }
            "evening" -> {
                cardGreeting.setCardBackgroundColor(Color.parseColor("#FFEDD5"))
                tvGreeting.setTextColor(Color.parseColor("#9A3412"))
                tvGreetingSub.setTextColor(Color.parseColor("#9A3412"))
                tvGreetingSub.alpha = 0.75f
            }
            else -> {
                cardGreeting.setCardBackgroundColor(Color.parseColor("#111827"))
                tvGreeting.setTextColor(Color.parseColor("#FFFFFF"))
                tvGreetingSub.setTextColor(Color.parseColor("#FFFFFF"))
                tvGreetingSub.alpha = 0.8f
            }
        }
    }

    /**
     * Without a token, the name is cleared and the unnamed greeting is shown, with no request
     * made.
     */
    private fun loadPartnerNameForGreeting() {
        val token = SessionManager(this).getToken().orEmpty()
        if (token.isBlank()) {
            partnerName = null
            updateGreeting(null)
            return
        }

        // bearer() reads the token from SessionManager again rather than using the local value
        // checked above.
        RetrofitClient.api.getPartnerProfile(bearer()).enqueue(object : Callback<PartnerGetProfileResponse> {
            override fun onResponse(call: Call<PartnerGetProfileResponse>, response: Response<PartnerGetProfileResponse>) {
                // An HTTP error or success other than true gives a null partner, so the greeting
                // falls back to having no name.
                val p = if (response.isSuccessful && response.body()?.success == true) response.body()?.partner else null
                partnerName = p?.name
                updateGreeting(partnerName)
            }

            // A network failure leaves partnerName and the greeting as they were.
            override fun onFailure(call: Call<PartnerGetProfileResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Views must be bound before updateGreeting, the job loader and the approval check run,
     * because all of them write to lateinit views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_dashboard)

        supportActionBar?.hide()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val bottomNav = findViewById<View>(R.id.bottomNavRoot)
        // The layout's own bottom padding is captured once, so each insets pass adds the system
        // bar height to that base instead of stacking on earlier passes.
        val basePadding = bottomNav.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // For example, a base of 8 px and a 48 px navigation bar give 56 px of padding.
            view.updatePadding(bottom = basePadding + systemBars.bottom)
            insets
        }

        swOnline = findViewById(R.id.swOnline)
        cardEnableAlerts = findViewById(R.id.cardEnableAlerts)
        btnEnableAlerts = findViewById(R.id.btnEnableAlerts)

        cardVerification = findViewById(R.id.cardVerification)
        tvVerificationTitle = findViewById(R.id.tvVerificationTitle)
        tvVerificationMessage = findViewById(R.id.tvVerificationMessage)

        cardGreeting = findViewById(R.id.cardGreeting)
        tvGreeting = findViewById(R.id.tvGreeting)
        tvGreetingSub = findViewById(R.id.tvGreetingSub)

        // Shows the greeting without a name at once, and loadPartnerNameForGreeting redraws it
        // when the profile arrives.
        updateGreeting(null)
        loadPartnerNameForGreeting()

        // These three views must exist before loadDashboardJobsAndMaybeNotify runs further down.
        tvNewJobsCount = findViewById(R.id.tvNewJobsCount)
        tvDashboardJobsEmpty = findViewById(R.id.tvDashboardJobsEmpty)
        rvDashboardJobs = findViewById(R.id.rvDashboardJobs)

        // The adapter starts empty and is filled by the job loader. Tapping navigate does nothing
        // for a job with no address.
        dashboardJobsAdapter = PartnerJobsAdapter(
            items = emptyList(),
            onClick = { job -> openJobDetails(job) },
            onNavigate = { job ->
                val addr = job.service_address
                if (!addr.isNullOrBlank()) openNavigation(addr)
            }
        )
        rvDashboardJobs.layoutManager = LinearLayoutManager(this)
        rvDashboardJobs.adapter = dashboardJobsAdapter

        // Creates the channel before any notification can be posted on Android 8 and later.
        ensureNotificationChannel()

        // The URL is fetched on each onCreate and cached in prefs, so
        // playJobAlertSoundIfConfigured can read it without a request.
        fetchAndCacheJobAlertSoundUrl()

        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions, alerts
        // need no grant, so the card stays hidden.
        if (Build.VERSION.SDK_INT >= 33) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            cardEnableAlerts.visibility = if (granted) View.GONE else View.VISIBLE
        } else {
            cardEnableAlerts.visibility = View.GONE
        }

        // The permission is checked again on tap, because it may have been granted in system
        // settings since onCreate.
        btnEnableAlerts.setOnClickListener {
            if (Build.VERSION.SDK_INT >= 33) {
                val granted = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

                if (granted) {
                    cardEnableAlerts.visibility = View.GONE
                } else {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }

        // The switch shows the new state at once. The server callbacks then set the final state
        // through setSwitchChecked.
        swOnline.setOnCheckedChangeListener { _, isChecked ->
            if (suppressOnlineListener) return@setOnCheckedChangeListener

            // Turning the switch on or off while not approved is undone, and nothing is sent to
            // the server.
            if (!isVerifiedApproved) {
                setSwitchChecked(false)
                Toast.makeText(this, "Verification pending. You cannot go online yet.", Toast.LENGTH_LONG).show()
                return@setOnCheckedChangeListener
            }

            // Going online needs a location permission first. Going offline calls the server
            // directly.
            if (isChecked) {
                ensureLocationPermissionsThenGoOnline()
            } else {
                updateOnlineStatusOnServer(false)
            }
        }

        loadApprovalStatus()
        // Uses showNotification = false, so this load only seeds the notification marker and never
        // raises an alert.
        loadDashboardJobsAndMaybeNotify(showNotification = false)

        // Home is this screen, so its tab does nothing.
        findViewById<View>(R.id.navHome).setOnClickListener { }

        // Each tab finishes this activity, so switching tabs replaces the screen instead of
        // growing the back stack.
        findViewById<View>(R.id.navJobs).setOnClickListener {
            startActivity(Intent(this, PartnerJobsActivity::class.java))
            finish()
        }

        findViewById<View>(R.id.navEarnings).setOnClickListener {
            startActivity(Intent(this, PartnerEarningsActivity::class.java))
            finish()
        }

        findViewById<View>(R.id.navProfile).setOnClickListener {
            startActivity(Intent(this, PartnerProfileActivity::class.java))
            finish()
        }
    }

    /**
     * Re-checks approval and jobs each time the screen returns, because both can change while it
     * is hidden.
     */
    override fun onResume() {
        super.onResume()
        updateGreeting(partnerName)
        loadApprovalStatus()
        loadDashboardJobsAndMaybeNotify(showNotification = false)
        startJobPolling()
        // Pings resume only if the switch is already on. loadApprovalStatus, which is still in
        // flight, can start or stop them again when it answers.
        if (swOnline.isChecked) startLocationPings("resume")
    }

    /**
     * Stopping both loops here means no polling or location pings run while the screen is not in
     * the foreground.
     */
    override fun onPause() {
        super.onPause()
        stopJobPolling()
        stopLocationPings()
    }

    /**
     * Returns true if either location permission is granted.
     */
    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarse = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        return fine || coarse
    }

    /**
     * Does nothing without a location permission or a token. It first tries the cached last fix
     * and requests a fresh high-accuracy fix only if the cache is null.
     */
    private fun sendLocationOnce(source: String) {
        if (!hasLocationPermission()) return
        val token = SessionManager(this).getToken().orEmpty()
        if (token.isBlank()) return

        try {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { loc ->
                    if (loc != null) {
                        // Converts the Float accuracy in metres to Double, and null is sent if
                        // reading it throws.
                        val acc: Double? = try {
                            loc.accuracy.toDouble()
                        } catch (_: Throwable) {
                            null
                        }
                        sendLocation(source, loc.latitude, loc.longitude, acc)
                        return@addOnSuccessListener
                    }

                    // No cached fix available, request a fresh one
                    try {
                        // getCurrentLocation requires a cancellation token. A null fresh fix sends
                        // nothing.
                        val cts = CancellationTokenSource()
                        fusedLocationClient.getCurrentLocation(
                            Priority.PRIORITY_HIGH_ACCURACY,
                            cts.token
                        ).addOnSuccessListener { cur ->
                            if (cur == null) return@addOnSuccessListener
                            val acc2: Double? = try {
                                cur.accuracy.toDouble()
                            } catch (_: Throwable) {
                                null
                            }
                            sendLocation(source, cur.latitude, cur.longitude, acc2)
                        }
                    } catch (_: Throwable) {
                    }
                }
        } catch (_: Throwable) {
        }
    }

    /**
     * Sends the location without waiting for a result. Both the response and any failure are
     * ignored, and nothing is retried.
     */
    private fun sendLocation(source: String, lat: Double, lng: Double, accuracyM: Double?) {
        val req = UpdatePartnerLocationRequest(
            lat = lat,
            lng = lng,
            accuracy_m = accuracyM,
            source = source
        )

        RetrofitClient.api.updatePartnerLocation(bearer(), req).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Sends one location at once, tagged with reason, and then one every 30 seconds tagged "ping".
     * Going online at 0 s sends at 0, 30, 60 s and so on until stopLocationPings runs.
     */
    private fun startLocationPings(reason: String) {
        if (locationPingStarted) return
        if (!hasLocationPermission()) return
        locationPingStarted = true

        sendLocationOnce(reason)

        locationPingRunnable = Runnable {
            sendLocationOnce("ping")
            // Each run schedules the next one, which keeps the loop going until removeCallbacks
            // drops the pending run.
            locationPingHandler.postDelayed(locationPingRunnable!!, 30_000)
        }
        locationPingHandler.postDelayed(locationPingRunnable!!, 30_000)
    }

    /**
     * Clears the flag, so a later startLocationPings can begin a new loop.
     */
    private fun stopLocationPings() {
        locationPingStarted = false
        locationPingRunnable?.let { locationPingHandler.removeCallbacks(it) }
        locationPingRunnable = null
    }

    /**
     * The first poll comes after 5 seconds, not at once, because onResume has just loaded the jobs
     * itself.
     */
    private fun startJobPolling() {
        if (pollingStarted) return
        pollingStarted = true
        pollingRunnable = Runnable {
            loadDashboardJobsAndMaybeNotify(showNotification = true)
            // Polls call with showNotification = true, so only these reloads can raise a new-job
            // alert.
            pollingHandler.postDelayed(pollingRunnable!!, 5_000)
        }
        pollingHandler.postDelayed(pollingRunnable!!, 5_000)
    }

    private fun stopJobPolling() {
        pollingStarted = false
        pollingRunnable?.let { pollingHandler.removeCallbacks(it) }
        pollingRunnable = null
    }

    /**
     * Channels exist only from API 26. The method returns early when the channel is already
     * registered.
     */
    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(notificationChannelId) != null) return

        val ch = NotificationChannel(
            notificationChannelId,
            "Job Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications for new jobs"
            enableVibration(true)
            // Wait 0 ms, vibrate 250 ms, pause 200 ms, then vibrate 250 ms.
            vibrationPattern = longArrayOf(0, 250, 200, 250)
            enableLights(true)
            // The channel is silent. The audible alert comes from playJobAlertSoundIfConfigured,
            // which plays the URL cached from the server.
            setSound(null, null)
        }
        mgr.createNotificationChannel(ch)
    }

    /**
     * Below API 33, posting needs no runtime grant, so it returns true.
     */
    private fun canPostNotifications(): Boolean {
        return if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    /**
     * Without a token, it shows a login prompt and clears the list, with no request made.
     */
    private fun loadDashboardJobsAndMaybeNotify(showNotification: Boolean) {
        val token = SessionManager(this).getToken()
        if (token.isNullOrBlank()) {
            tvNewJobsCount.text = "Please login again"
            tvDashboardJobsEmpty.visibility = View.VISIBLE
            dashboardJobsAdapter.update(emptyList())
            return
        }

        RetrofitClient.api.getPartnerJobs(bearer()).enqueue(object : Callback<PartnerJobsResponse> {
            override fun onResponse(call: Call<PartnerJobsResponse>, response: Response<PartnerJobsResponse>) {
                val body = response.body()
                // An HTTP error, an empty body or success other than true shows the server's
                // message, or a default, and empties the list.
                if (!response.isSuccessful || body == null || !body.success) {
                    tvNewJobsCount.text = body?.message ?: "Unable to load jobs"
                    tvDashboardJobsEmpty.visibility = View.VISIBLE
                    dashboardJobsAdapter.update(emptyList())
                    return
                }

                val jobs = body.jobs ?: emptyList()
                // Today's date in the device's time zone, as yyyy-MM-dd in Latin digits. It is
                // compared as a plain string, so a scheduled_date that has a time part or another
                // format never counts as due today.
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                // Keeps only jobs scheduled for today that are neither done nor cancelled.
                val dashboardJobs = jobs.filter { job ->
                    val st = (job.status ?: "").trim().lowercase()
                    val date = (job.scheduled_date ?: "").trim()
                    val isDueToday = date.isNotBlank() && date == today
                    // Four spellings count as finished, and two count as cancelled. Any other
                    // status, including a blank one, stays in the list.
                    val done = st == "completed" || st == "complete" || st == "done" || st == "finished"
                    val cancelled = st == "cancelled" || st == "canceled"
                    isDueToday && !done && !cancelled
                }

                if (dashboardJobs.isEmpty()) {
                    tvNewJobsCount.text = "No jobs yet"
                    tvDashboardJobsEmpty.visibility = View.VISIBLE
                    dashboardJobsAdapter.update(emptyList())
                    return
                }

                tvNewJobsCount.text = "Total jobs: ${dashboardJobs.size}"
                // The count covers every matching job, but the list shows at most the first 10.
                // For example, 13 matches show "Total jobs: 13" with 10 rows.
                val topJobs = if (dashboardJobs.size > 10) dashboardJobs.subList(0, 10) else dashboardJobs
                tvDashboardJobsEmpty.visibility = View.GONE
                dashboardJobsAdapter.update(topJobs)

                // The first filtered job is taken as the newest. A missing or non-numeric id gives
                // 0, which never exceeds the stored marker, so it never raises an alert.
                val newestId = dashboardJobs[0].id?.toIntOrNull() ?: 0
                // Falls back to "#" plus the id, or "#-" when there is no id either.
                val newestCode = dashboardJobs[0].booking_code ?: "#${dashboardJobs[0].id ?: "-"}"

                // If the marker is 40 and the newest id is 42, it stores 42 and notifies once. The
                // next poll sees 42, which is not greater than 42, so it stays quiet.
                if (showNotification) {
                    val last = prefs.getInt("last_notified_job_id", 0)
                    if (newestId > last) {
                        prefs.edit().putInt("last_notified_job_id", newestId).apply()
                        showNewJobNotification(newestCode)
                    }
                } else {
                    // Seed the marker once so existing jobs don't trigger an alert later
                    val last = prefs.getInt("last_notified_job_id", 0)
                    // Seeds the marker only while it is still 0. Once it is set, these non-polling
                    // loads never move it.
                    if (last == 0) prefs.edit().putInt("last_notified_job_id", newestId).apply()
                }
            }

            // Shows the exception message, or "Network error", and clears the list.
            override fun onFailure(call: Call<PartnerJobsResponse>, t: Throwable) {
                tvNewJobsCount.text = t.message ?: "Network error"
                tvDashboardJobsEmpty.visibility = View.VISIBLE
                dashboardJobsAdapter.update(emptyList())
            }
        })
    }

    /**
     * Chooses the target screen from the normalised status.
     */
    private fun openJobDetails(job: PartnerJobDto) {
        val normalized = (job.status ?: "").trim().lowercase()

        // A missing or non-numeric id is passed as 0.
        val bookingId = job.id?.toIntOrNull() ?: 0

        // Builds "date time", "date" alone, or "-" when the date is missing. A missing date with a
        // time gives "- time".
        val scheduleText = buildString {
            val d = job.scheduled_date
            val t = job.scheduled_time
            if (!d.isNullOrBlank()) append(d) else append("-")
            if (!t.isNullOrBlank()) append(" ").append(t)
        }

        // In-progress jobs open the task screen with upper-case extra keys. All other jobs open
        // the detail screen with lower-case keys, which must match what each receiving activity
        // reads.
        val isInProgress = normalized == "in_progress" || normalized == "started" || normalized == "ongoing"
        if (isInProgress) {
            val tasksIntent = Intent(this, JobTasksActivity::class.java).apply {
                putExtra("EXTRA_BOOKING_ID", bookingId)
                putExtra("EXTRA_CUSTOMER_NAME", job.customer_name ?: "-")
                putExtra("EXTRA_ADDRESS", job.service_address ?: "-")
                putExtra("EXTRA_SCHEDULE", scheduleText)
            }
            startActivity(tasksIntent)
            return
        }

        val i = Intent(this, PartnerJobDetailActivity::class.java).apply {
            putExtra("extra_booking_id", bookingId)
            // Shows the booking code, falling back to the raw id and then to "-".
            putExtra("extra_booking_code", job.booking_code ?: job.id ?: "-")
            putExtra("extra_status", job.status ?: "-")
            putExtra("extra_service_name", job.service_name ?: "-")
            putExtra("extra_customer_name", job.customer_name ?: "-")
            putExtra("extra_customer_mobile", job.customer_mobile ?: "-")
            putExtra("extra_schedule_date", job.scheduled_date ?: "-")
            putExtra("extra_schedule_time", job.scheduled_time ?: "-")
            putExtra("extra_address", job.service_address ?: "-")
            putExtra("extra_payment_method", job.payment_method ?: "-")
            putExtra("extra_payment_status", job.payment_status ?: "-")
            putExtra("extra_amount", job.total_amount ?: "-")
            putExtra("extra_created_at", job.created_at ?: "-")
            // These three fields fall back to an empty string rather than "-".
            putExtra("extra_estimate_status", job.estimate_status ?: "")
            putExtra("extra_cash_collected_at", job.cash_collected_at ?: "")
            putExtra("extra_completed_at", job.completed_at ?: "")
        }
        startActivity(i)
    }

    /**
     * The address is URI-encoded so that spaces and commas survive. If Maps is not installed,
     * starting the activity throws, and a geo: URI lets any map app search the address instead.
     * With no map app at all, a toast says so.
     */
    private fun openNavigation(address: String) {
        // The encoded address is used in both the navigation URI and the fallback geo query.
        val q = Uri.encode(address)
        val nav = Uri.parse("google.navigation:q=$q")
        val intent = Intent(Intent.ACTION_VIEW, nav).apply { setPackage("com.google.android.apps.maps") }
        try {
            startActivity(intent)
        } catch (_: Throwable) {
            val geo = Uri.parse("geo:0,0?q=$q")
            try {
                startActivity(Intent(Intent.ACTION_VIEW, geo))
            } catch (_: Throwable) {
                Toast.makeText(this, "Unable to open maps", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns before doing anything, including playing the sound, when notifications may not be
     * posted.
     */
    private fun showNewJobNotification(bookingCode: String) {
        if (!canPostNotifications()) return

        val openIntent = Intent(this, PartnerJobsActivity::class.java)
        // With the parent stack, pressing Back from the jobs screen opened by the notification
        // goes to its declared parent instead of leaving the app.
        val pendingIntent = TaskStackBuilder.create(this)
            .addNextIntentWithParentStack(openIntent)
            .getPendingIntent(0, pendingIntentFlags())

        val builder = NotificationCompat.Builder(this, notificationChannelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("New Job Received")
            .setContentText("Booking $bookingCode")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // Before API 26 there is no channel to carry the vibration, so it is set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setVibrate(longArrayOf(0, 250, 200, 250))
        }

        // Reuses notificationIdJobAlert, so this replaces any alert still showing.
        NotificationManagerCompat.from(this).notify(notificationIdJobAlert, builder.build())

        // The sound plays only after a notification has actually been posted.
        playJobAlertSoundIfConfigured()
    }

    /**
     * The preferences key shared by the sound fetch and the sound player.
     */
    private val prefKeyJobAlertSoundUrl = "job_alert_sound_url"

    /**
     * Runs without a token. On any failure, or when the sound is absent or blank, the previously
     * cached URL is kept.
     */
    private fun fetchAndCacheJobAlertSoundUrl() {
        RetrofitClient.api.getAppSounds().enqueue(object : Callback<AppSoundsResponse> {
            override fun onResponse(call: Call<AppSoundsResponse>, response: Response<AppSoundsResponse>) {
                val body = response.body()
                if (!response.isSuccessful || body == null || !body.success) return

                // Reads the job-alert entry from the sounds map, if the response has one.
                val url = body.sounds?.get("sound_job_alert_notification")
                if (!url.isNullOrBlank()) {
                    prefs.edit().putString(prefKeyJobAlertSoundUrl, url).apply()
                }
            }

            override fun onFailure(call: Call<AppSoundsResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Plays nothing until a URL has been cached at least once.
     */
    private fun playJobAlertSoundIfConfigured() {
        val url = prefs.getString(prefKeyJobAlertSoundUrl, null)
        if (url.isNullOrBlank()) return

        try {
            val uri = Uri.parse(url)
            // Creates a new player for each alert. The completion and error listeners release it.
            val mp = MediaPlayer()
            mp.setDataSource(this, uri)
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener {
                try {
                    it.reset()
                    it.release()
                } catch (_: Throwable) {
                }
            }
            mp.setOnErrorListener { player, _, _ ->
                try {
                    player.reset()
                    player.release()
                } catch (_: Throwable) {
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            // Prepares in the background so loading a remote URL does not block the main thread.
            // Playback starts in the prepared listener.
            mp.prepareAsync()
        } catch (_: Throwable) {
        }
    }

    /**
     * Although it is declared below onCreate, this is a field initialiser, so it runs at
     * construction, before the button can launch it.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                Toast.makeText(this, "Job alerts enabled", Toast.LENGTH_SHORT).show()
                // Hides the prompt card only on grant. After a denial the card stays visible, so
                // the user can ask again.
                cardEnableAlerts.visibility = View.GONE
            } else {
                Toast.makeText(this, "Notification permission required for job alerts", Toast.LENGTH_LONG).show()
            }
        }

    /**
     * Requests both location permissions when neither is held. The launcher callback then goes
     * online or turns the switch back off.
     */
    private fun ensureLocationPermissionsThenGoOnline() {
        val fine = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarse = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (!fine && !coarse) {
            locationPermissionsLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
            return
        }

        updateOnlineStatusOnServer(true)
    }

    /**
     * Setting isChecked calls the listener synchronously, so the flag must be raised before and
     * lowered after this assignment.
     */
    private fun setSwitchChecked(checked: Boolean) {
        suppressOnlineListener = true
        swOnline.isChecked = checked
        suppressOnlineListener = false
    }

    /**
     * The switch ends up matching what the server accepted. Any rejection or failure leaves it off
     * with pings stopped.
     */
    private fun updateOnlineStatusOnServer(online: Boolean) {
        val token = SessionManager(this).getToken()
        if (token.isNullOrBlank()) {
            Toast.makeText(this, "Please login again", Toast.LENGTH_LONG).show()
            setSwitchChecked(false)
            return
        }

        // The first argument is null. The second is 1 for online and 0 for offline.
        val req = UpdateOnlineStatusRequest(null, if (online) 1 else 0)

        RetrofitClient.api.updatePartnerOnlineStatus(bearer(), req)
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null && body.success) {
                        Toast.makeText(this@PartnerDashboardActivity, if (online) "Online" else "Offline", Toast.LENGTH_SHORT).show()
                        setSwitchChecked(online)
                        // Pings follow the confirmed state and start only after the server has
                        // accepted online.
                        if (online) startLocationPings("online") else stopLocationPings()
                    } else {
                        val msg = body?.message ?: "Failed"
                        Toast.makeText(this@PartnerDashboardActivity, msg, Toast.LENGTH_LONG).show()
                        setSwitchChecked(false)
                        stopLocationPings()
                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    val msg = t.message ?: "Network error"
                    Toast.makeText(this@PartnerDashboardActivity, msg, Toast.LENGTH_LONG).show()
                    setSwitchChecked(false)
                    stopLocationPings()
                }
            })
    }

    /**
     * With no token this gives "Bearer " followed by nothing, so callers check the token first.
     */
    private fun bearer(): String = "Bearer ${SessionManager(this).getToken().orEmpty()}"

    /**
     * Without a token, it disables the switch and shows a login card, with no request made.
     */
    private fun loadApprovalStatus() {
        val token = SessionManager(this).getToken()
        if (token.isNullOrBlank()) {
            isVerifiedApproved = false
            cardVerification.visibility = View.VISIBLE
            tvVerificationTitle.text = "Login required"
            tvVerificationMessage.text = "Please login again."
            swOnline.isEnabled = false
            setSwitchChecked(false)
            return
        }

        RetrofitClient.api.getPartnerProfile(bearer()).enqueue(object : Callback<PartnerGetProfileResponse> {
            override fun onResponse(call: Call<PartnerGetProfileResponse>, response: Response<PartnerGetProfileResponse>) {
                // This does not check isSuccessful or success. A missing body or partner gives a
                // null status, which ends in the pending branch.
                val p = response.body()?.partner
                val status = p?.approval_status?.trim()?.lowercase()
                val approved = status == "approved"

                isVerifiedApproved = approved

                if (approved) {
                    cardVerification.visibility = View.GONE
                    swOnline.isEnabled = true

                    // Once approved, the switch mirrors the server's online_status, where only 1
                    // counts as online, and location pings follow it.
                    val online = p?.online_status == 1
                    setSwitchChecked(online)
                    if (online) startLocationPings("online") else stopLocationPings()
                    return
                }

                // Any status other than approved disables the switch and forces it off.
                swOnline.isEnabled = false
                setSwitchChecked(false)
                cardVerification.visibility = View.VISIBLE

                // Only "rejected" gets its own message. Null, pending and unknown statuses all
                // show the pending text.
                if (status == "rejected") {
                    tvVerificationTitle.text = "Verification Rejected"
                    tvVerificationMessage.text = "Your verification was rejected. Please update your details and submit again."
                } else {
                    tvVerificationTitle.text = "Verification Pending"
                    tvVerificationMessage.text = "Your profile is under review. You can explore the app, but you cannot go online until approval."
                }
            }

            // A network failure is treated like pending: the switch is disabled and off, and the
            // card asks to try again later.
            override fun onFailure(call: Call<PartnerGetProfileResponse>, t: Throwable) {
                isVerifiedApproved = false
                swOnline.isEnabled = false
                setSwitchChecked(false)
                cardVerification.visibility = View.VISIBLE
                tvVerificationTitle.text = "Verification Pending"
                tvVerificationMessage.text = "Unable to check verification status right now. Please try again later."
            }
        })
    }
}
