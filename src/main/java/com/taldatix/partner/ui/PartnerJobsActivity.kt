/*
 * Shows a partner's jobs fetched from the server, split into four status tabs, and refreshes them
 * every five seconds while the screen is in the foreground. onCreate sets up the adapter, tabs and
 * bottom navigation, then loads with a spinner. onResume reloads quietly and starts polling, and
 * onPause stops it. Each successful fetch replaces allJobs, and applyFilter narrows that list by
 * selectedTabIndex before passing it to the adapter. Tapping a job opens a task screen if the job
 * is in progress and a detail screen otherwise.
 */
package com.taldatix.partner.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.PartnerJobDto
import com.taldatix.partner.network.PartnerJobsResponse
import com.taldatix.partner.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class PartnerJobsActivity : AppCompatActivity() {

    private lateinit var progress: View
    private lateinit var tvEmpty: View
    private lateinit var tabJobs: TabLayout
    private lateinit var adapter: PartnerJobsAdapter

    private var token: String? = null
    private var allJobs: List<PartnerJobDto> = emptyList()
    private var selectedTabIndex = 0

    private val pollingHandler = Handler(Looper.getMainLooper())
    private var pollingRunnable: Runnable? = null
    private var pollingStarted = false

    companion object {
        const val EXTRA_OPEN_TAB_INDEX = "EXTRA_OPEN_TAB_INDEX"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_jobs)
        supportActionBar?.hide()
        
        // Clamped to the four tab positions, so an extra of 7 opens Cancelled (3) and -1 opens New
        // Job (0).
        selectedTabIndex = intent.getIntExtra(EXTRA_OPEN_TAB_INDEX, 0).coerceIn(0, 3)

        val bottomNav = findViewById<View>(R.id.bottomNavRoot)
        // Captured once, so each insets pass adds the system bar height to the layout's own
        // padding instead of to padding already enlarged; a base of 8 with a 48 bar gives 56 on
        // every pass.
        val baseBottom = bottomNav.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, sys.bottom + baseBottom)
            insets
        }

        progress = findViewById(R.id.progress)
        tvEmpty = findViewById(R.id.tvEmpty)
        tabJobs = findViewById(R.id.tabJobs)
        val rvJobs = findViewById<RecyclerView>(R.id.rvJobs)

        // Starts empty and is filled by applyFilter after a fetch; the navigate action does
        // nothing for jobs with a null or blank address.
        adapter = PartnerJobsAdapter(
            emptyList(),
            onClick = { openJobDetails(it) },
            onNavigate = { job ->
                val address = job.service_address
                if (!address.isNullOrBlank()) openNavigation(address)
            }
        )

        rvJobs.layoutManager = LinearLayoutManager(this)
        rvJobs.adapter = adapter

        // Runs after selectedTabIndex is read from the intent, because setupTabs selects that tab.
        setupTabs()

        // Read once per creation; with no token, loadJobs only shows the empty label and never
        // calls the server.
        token = SessionManager(this).getToken()
        // onResume follows onCreate, so a second, quiet load starts right after this one, and
        // whichever response arrives last sets the list.
        loadJobs(showLoading = true)

        findViewById<View>(R.id.navHome).setOnClickListener {
            startActivity(Intent(this, PartnerDashboardActivity::class.java))
            finish()
        }

        // This is the current screen, so the tap is ignored.
        findViewById<View>(R.id.navJobs).setOnClickListener { }

        findViewById<View>(R.id.navEarnings).setOnClickListener {
            startActivity(Intent(this, PartnerEarningsActivity::class.java))
            finish()
        }

        findViewById<View>(R.id.navProfile).setOnClickListener {
            startActivity(Intent(this, PartnerProfileActivity::class.java))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        loadJobs(showLoading = false)
        startJobPolling()
    }

    override fun onPause() {
        super.onPause()
        stopJobPolling()
    }

    // Reloads the job list every 5 seconds while the screen is visible.
    private fun startJobPolling() {
        // Guards against a second onResume without an onPause, which would otherwise start two
        // timer chains.
        if (pollingStarted) return
        pollingStarted = true

        pollingRunnable = Runnable {
            loadJobs(showLoading = false)
            // The runnable reposts itself, so the chain continues until stopJobPolling removes the
            // pending post. Requests are not awaited, so a slow one can overlap the next tick.
            pollingHandler.postDelayed(pollingRunnable!!, 5000)
        }

        // The first tick waits five seconds because onResume has just loaded.
        pollingHandler.postDelayed(pollingRunnable!!, 5000)
    }

    private fun stopJobPolling() {
        pollingStarted = false
        // Removes only the tick that is waiting; a request already in flight still delivers its
        // response.
        pollingRunnable?.let { pollingHandler.removeCallbacks(it) }
        pollingRunnable = null
    }

    private fun loadJobs(showLoading: Boolean) {
        val t = token
        if (t.isNullOrBlank()) {
            progress.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
            return
        }

        // Quiet refreshes leave the current list, spinner and label as they are.
        if (showLoading) {
            tvEmpty.visibility = View.GONE
            progress.visibility = View.VISIBLE
        }

        // Retrofit delivers these callbacks on the main thread, so they can touch views directly.
        RetrofitClient.api.getPartnerJobs("Bearer $t").enqueue(object : Callback<PartnerJobsResponse> {
            override fun onResponse(call: Call<PartnerJobsResponse>, response: Response<PartnerJobsResponse>) {
                progress.visibility = View.GONE
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    // A null jobs field counts as an empty list, which then shows the empty label
                    // through applyFilter.
                    allJobs = body.jobs ?: emptyList()
                    applyFilter()
                } else if (allJobs.isEmpty()) {
                    // Jobs already listed stay on screen without the empty label.
                    tvEmpty.visibility = View.VISIBLE
                }
            }

            override fun onFailure(call: Call<PartnerJobsResponse>, t: Throwable) {
                progress.visibility = View.GONE
                // A failed refresh keeps the last good list on screen.
                if (allJobs.isEmpty()) tvEmpty.visibility = View.VISIBLE
            }
        })
    }

    private fun setupTabs() {
        // Clears tabs first so the four are never added twice.
        tabJobs.removeAllTabs()
        tabJobs.addTab(tabJobs.newTab().setText("New Job"))
        tabJobs.addTab(tabJobs.newTab().setText("Pending"))
        tabJobs.addTab(tabJobs.newTab().setText("Complete"))
        tabJobs.addTab(tabJobs.newTab().setText("Cancelled"))

        tabJobs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedTabIndex = tab.position
                applyFilter()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // getTabAt returns null for an index outside the tabs, so nothing is selected in that
        // case.
        tabJobs.getTabAt(selectedTabIndex)?.select()
    }

    private fun applyFilter() {
        val filtered = allJobs.filter { job ->
            val status = (job.status ?: "").trim().lowercase(Locale.ROOT)
            // Tabs 0 to 3 split the statuses so that each job appears in exactly one tab; a status
            // such as "assigned" falls into tab 0.
            when (selectedTabIndex) {
                // New jobs: anything not yet started, completed or cancelled
                0 -> status !in setOf("in_progress", "started", "ongoing", "completed", "cancelled", "canceled")
                1 -> status in setOf("in_progress", "started", "ongoing")
                2 -> status == "completed"
                3 -> status == "cancelled" || status == "canceled"
                else -> true
            }
        }

        // The label shows whenever the chosen tab is empty, even if other tabs hold jobs.
        tvEmpty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        adapter.update(filtered)
    }

    private fun openJobDetails(job: PartnerJobDto) {
        val status = (job.status ?: "").trim().lowercase(Locale.ROOT)
        // An id that is missing or not numeric, such as "B12", becomes 0.
        val bookingId = job.id?.toIntOrNull() ?: 0

        // A blank date gives "-", so a blank date with time "10:00" reads "- 10:00", and a date
        // with a blank time reads as the date alone.
        val scheduleLine = StringBuilder().also {
            val date = job.scheduled_date
            val time = job.scheduled_time
            if (!date.isNullOrBlank()) it.append(date) else it.append("-")
            if (!time.isNullOrBlank()) it.append(" ").append(time)
        }.toString()

        // Same in-progress set as tab 1, so every job in that tab opens the task screen.
        if (status == "in_progress" || status == "started" || status == "ongoing") {
            val i = Intent(this, JobTasksActivity::class.java)
            // The two target screens read different extra keys, uppercase here and lowercase
            // below, so each key must match its own screen.
            i.putExtra("EXTRA_BOOKING_ID", bookingId)
            i.putExtra("EXTRA_CUSTOMER_NAME", job.customer_name ?: "-")
            i.putExtra("EXTRA_ADDRESS", job.service_address ?: "-")
            i.putExtra("EXTRA_SCHEDULE", scheduleLine)
            startActivity(i)
        } else {
            val i = Intent(this, PartnerJobDetailActivity::class.java)
            i.putExtra("extra_booking_id", bookingId)
            // Falls back to the raw id string, then to "-".
            i.putExtra("extra_booking_code", job.booking_code ?: job.id ?: "-")
            i.putExtra("extra_status", job.status ?: "-")
            i.putExtra("extra_service_name", job.service_name ?: "-")
            i.putExtra("extra_customer_name", job.customer_name ?: "-")
            i.putExtra("extra_customer_mobile", job.customer_mobile ?: "-")
            i.putExtra("extra_schedule_date", job.scheduled_date ?: "-")
            i.putExtra("extra_schedule_time", job.scheduled_time ?: "-")
            i.putExtra("extra_address", job.service_address ?: "-")
            i.putExtra("extra_payment_method", job.payment_method ?: "-")
            i.putExtra("extra_payment_status", job.payment_status ?: "-")
            i.putExtra("extra_amount", job.total_amount ?: "-")
            i.putExtra("extra_created_at", job.created_at ?: "-")
            // These three default to an empty string rather than "-", so the receiving screen can
            // treat them as unset.
            i.putExtra("extra_estimate_status", job.estimate_status ?: "")
            i.putExtra("extra_cash_collected_at", job.cash_collected_at ?: "")
            i.putExtra("extra_completed_at", job.completed_at ?: "")
            startActivity(i)
        }
    }

    private fun openNavigation(address: String) {
        // Uri.encode escapes spaces and commas in the address, and the package pins the intent to
        // Google Maps turn-by-turn navigation.
        val uri = Uri.parse("google.navigation:q=" + Uri.encode(address))
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage("com.google.android.apps.maps")

        try {
            startActivity(intent)
        } catch (e: Throwable) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))))
        }
    }
}
