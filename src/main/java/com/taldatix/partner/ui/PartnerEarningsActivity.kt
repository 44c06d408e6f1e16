/*
 * Shows a partner's earnings screen: it fetches the partner's jobs over Retrofit using the session
 * token, keeps the latest list in allJobs, and derives today, week, month and total sums from
 * completed jobs only. onCreate wires the views, insets and listeners, checks the All tab and
 * starts a load with the spinner; onResume runs after it and again on every return, reloading
 * without the spinner. Each successful response replaces allJobs, then updateSummary fills the
 * four totals and applyFilter pushes the current tab's sorted slice into EarningsAdapter. A failed
 * load clears the list and totals, and tapping a row with a numeric id opens the job detail screen
 * with the job's fields as extras.
 */
package com.taldatix.partner.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.PartnerJobDto
import com.taldatix.partner.network.PartnerJobsResponse
import com.taldatix.partner.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartnerEarningsActivity : AppCompatActivity() {

    /**
     * Summary labels, filled only by updateSummary as a rupee sign plus the whole-number sum.
     */
    private lateinit var tvToday: TextView
    private lateinit var tvWeek: TextView
    private lateinit var tvMonth: TextView
    private lateinit var tvTotal: TextView

    /**
     * These fields are lateinit, so they must be assigned in onCreate before the tab listener or
     * loadJobs can touch them.
     */
    private lateinit var tgFilter: MaterialButtonToggleGroup
    private lateinit var rv: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var tvEmpty: TextView

    private lateinit var adapter: EarningsAdapter

    /**
     * Last successful job list; every filter and summary reads from this, and a failed or
     * unsuccessful response resets it to empty.
     */
    private var allJobs: List<PartnerJobDto> = emptyList()
    private var selectedTabIndex: Int = 0 // 0=All,1=Completed,2=Pending

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_earnings)
        supportActionBar?.hide()

        // Root padding (top/bottom) for edge-to-edge safety
        val root = findViewById<View>(R.id.earningsRoot)
        // Base padding is read once so that repeated inset dispatches add system-bar space to the
        // layout's own padding instead of stacking on earlier results.
        val baseTop = root.paddingTop
        val baseBottom = root.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(top = baseTop + sys.top, bottom = baseBottom + sys.bottom)
            insets
        }

        // Toolbar back
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            // The toolbar only closes this screen; it does not navigate to a parent.
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { finish() }
        }

        // BottomNav padding/insets
        val bottomNav = findViewById<View>(R.id.bottomNavRoot)
        val baseBottomNav = bottomNav.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(bottom = baseBottomNav + sys.bottom)
            insets
        }

        // Bottom nav colors
        runCatching {
            // Any failure while styling, such as a missing nav view, is swallowed by runCatching
            // so the rest of onCreate still runs.
            val selected = ContextCompat.getColor(this, R.color.purple_500)
            val muted = ContextCompat.getColor(this, R.color.partner_muted)

            // Assumes child 0 is the icon and child 1 the label; a child of another type is left
            // unstyled because of the safe casts.
            fun styleNav(group: ViewGroup, isSelected: Boolean) {
                val icon = group.getChildAt(0) as? ImageView
                val text = group.getChildAt(1) as? TextView
                val tint = if (isSelected) selected else muted
                icon?.setColorFilter(tint)
                text?.setTextColor(tint)
            }

            styleNav(findViewById(R.id.navHome), false)
            styleNav(findViewById(R.id.navJobs), false)
            styleNav(findViewById(R.id.navEarnings), true)
            styleNav(findViewById(R.id.navProfile), false)
        }

        // Views
        tvToday = findViewById(R.id.tvToday)
        tvWeek = findViewById(R.id.tvWeek)
        tvMonth = findViewById(R.id.tvMonth)
        tvTotal = findViewById(R.id.tvTotal)

        tgFilter = findViewById(R.id.tgFilter)
        rv = findViewById(R.id.rvEarnings)
        progress = findViewById(R.id.progress)
        tvEmpty = findViewById(R.id.tvEmpty)

        // A job id is opened only if it parses to a positive Int, e.g. "42" opens booking 42 while
        // "BK-42" or null gives 0 and the tap does nothing.
        adapter = EarningsAdapter(emptyList()) { job ->
            val bookingId = job.id?.toIntOrNull() ?: 0
            if (bookingId > 0) {
                val i = Intent(this, PartnerJobDetailActivity::class.java)
                i.putExtra("extra_booking_id", bookingId)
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
                i.putExtra("extra_estimate_status", job.estimate_status ?: "")
                i.putExtra("extra_cash_collected_at", job.cash_collected_at ?: "")
                i.putExtra("extra_completed_at", job.completed_at ?: "")
                startActivity(i)
            }
        }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // Filter tabs
        tgFilter.addOnButtonCheckedListener { group, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            // The toggle group also reports the previously checked button being unchecked; those
            // events return early so only the newly checked tab sets the index.
            selectedTabIndex = when (checkedId) {
                R.id.btnFilterCompleted -> 1
                R.id.btnFilterPending -> 2
                else -> 0
            }
            applyFilter()
        }

        // default
        tgFilter.check(R.id.btnFilterAll)

        // Bottom nav click
        findViewById<View>(R.id.navHome).setOnClickListener {
            // Each tab finishes this activity after starting the next, so the earnings screen does
            // not stay on the back stack.
            startActivity(Intent(this, PartnerDashboardActivity::class.java))
            finish()
        }
        findViewById<View>(R.id.navJobs).setOnClickListener {
            startActivity(Intent(this, PartnerJobsActivity::class.java))
            finish()
        }
        // The current tab has an empty handler so a tap on it is a no-op.
        findViewById<View>(R.id.navEarnings).setOnClickListener { }
        findViewById<View>(R.id.navProfile).setOnClickListener {
            startActivity(Intent(this, PartnerProfileActivity::class.java))
            finish()
        }

        // Runs after the All tab is checked, so applyFilter has already run once on the empty
        // list; the visible loader hides the empty message it set.
        loadJobs(showLoader = true)
    }

    override fun onResume() {
        // After onCreate this fires too, so a first start issues two requests and the last
        // response to arrive wins.
        super.onResume()
        // Refresh on return to keep earnings updated
        loadJobs(showLoader = false)
    }

    /**
     * loadJobs checks for a blank token before calling this, so the orEmpty fallback is never
     * reached from there.
     */
    private fun bearer(): String = "Bearer ${SessionManager(this).getToken().orEmpty()}"

    private fun loadJobs(showLoader: Boolean) {
        val token = SessionManager(this).getToken()
        // Without a token nothing is requested; the list and totals are cleared and the empty view
        // shows the re-login message.
        if (token.isNullOrBlank()) {
            progress.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
            tvEmpty.text = "Please login again"
            adapter.update(emptyList())
            updateSummary(emptyList())
            return
        }

        // Silent refreshes leave the current list and empty view in place until the response
        // replaces them.
        if (showLoader) {
            tvEmpty.visibility = View.GONE
            progress.visibility = View.VISIBLE
        }

        // Retrofit delivers these callbacks on the main thread, so views are updated directly.
        RetrofitClient.api.getPartnerJobs(bearer()).enqueue(object : Callback<PartnerJobsResponse> {
            override fun onResponse(call: Call<PartnerJobsResponse>, response: Response<PartnerJobsResponse>) {
                progress.visibility = View.GONE
                val body = response.body()

                // A non-2xx status, a missing body or success=false are all handled like a network
                // failure, leaving an empty list and zero totals.
                if (!response.isSuccessful || body == null || !body.success) {
                    allJobs = emptyList()
                    adapter.update(emptyList())
                    tvEmpty.visibility = View.VISIBLE
                    updateSummary(emptyList())
                    return
                }

                // The summary is computed from every job, not the filtered tab, so switching tabs
                // never changes the totals.
                allJobs = body.jobs ?: emptyList()

                // summary + apply tab filter
                updateSummary(allJobs)
                applyFilter()
            }

            override fun onFailure(call: Call<PartnerJobsResponse>, t: Throwable) {
                progress.visibility = View.GONE
                allJobs = emptyList()
                adapter.update(emptyList())
                tvEmpty.visibility = View.VISIBLE
                updateSummary(emptyList())
            }
        })
    }

    // ----------------- Helpers -----------------

    private fun parseAmount(job: PartnerJobDto): Double {
        // total_amount wins over estimate_amount; rupee signs and thousands separators are
        // stripped, e.g. " ₹1,250.50 " gives 1250.5, while any other text or null gives 0.0.
        val raw = (job.total_amount ?: job.estimate_amount ?: "")
            .trim()
            .replace("₹", "")
            .replace(",", "")
            .trim()
        return raw.toDoubleOrNull() ?: 0.0
    }

    /**
     * The first non-null date field is used, even if it is blank or unparseable, in which case
     * later fields are not tried and null is returned.
     */
    private fun parseDateMillis(job: PartnerJobDto): Long? {
        val d = (job.completed_at
            ?: job.cash_collected_at
            ?: job.scheduled_date
            ?: job.created_at
            ?: "").trim()

        if (d.isBlank()) return null

        // Patterns are tried in order and the first one that parses wins; dates are read in the
        // device time zone.
        val patterns = listOf(
            "yyyy-MM-dd",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "dd-MM-yyyy",
            "dd/MM/yyyy"
        )
        for (p in patterns) {
            try {
                val sdf = SimpleDateFormat(p, Locale.getDefault())
                // Strict mode fails on out-of-range fields instead of rolling them over, so a
                // day-month-year date falls through to its own pattern. Parse errors are
                // swallowed and the next pattern is tried.
                sdf.isLenient = false
                val dt = sdf.parse(d)
                if (dt != null) return dt.time
            } catch (_: Throwable) {}
        }
        return null
    }

    /**
     * Case-insensitive, with surrounding spaces ignored; every other status, including null,
     * counts as pending in both the filter and the summary.
     */
    private fun isCompleted(job: PartnerJobDto): Boolean {
        val st = (job.status ?: "").trim().lowercase(Locale.ROOT)
        return st == "completed" || st == "complete" || st == "done" || st == "finished"
    }

    // Summary: Today/Week/Month/Total (Completed only = real earnings)
    private fun updateSummary(jobs: List<PartnerJobDto>) {
        // Earnings count only completed jobs; pending jobs never add to any total.
        val completed = jobs.filter { isCompleted(it) }

        // All three period starts are local midnight boundaries cloned from the same instant, so
        // they stay consistent within one call.
        val now = Calendar.getInstance()

        // Start of Today
        val startOfDay = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        // Start of Week (locale's first day of week, 00:00)
        val startOfWeek = (now.clone() as Calendar).apply {
            set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        // Start of Month
        val startOfMonth = (now.clone() as Calendar).apply {
            set(Calendar.DATE, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        // Total ignores dates, so a completed job whose date cannot be parsed still adds here.
        val total = completed.sumOf { parseAmount(it) }

        val today = completed.filter {
            // An unparseable date becomes 0L (the epoch), which is below every period start, so
            // such jobs fall out of today, week and month.
            val t = parseDateMillis(it) ?: 0L
            t >= startOfDay
        }.sumOf { parseAmount(it) }

        val week = completed.filter {
            val t = parseDateMillis(it) ?: 0L
            t >= startOfWeek
        }.sumOf { parseAmount(it) }

        val month = completed.filter {
            val t = parseDateMillis(it) ?: 0L
            t >= startOfMonth
        }.sumOf { parseAmount(it) }

        // "%.0f" rounds half up, so 1250.5 shows as ₹1251 and 1250.4 as ₹1250.
        tvTotal.text = "₹" + String.format("%.0f", total)
        tvToday.text = "₹" + String.format("%.0f", today)
        tvWeek.text = "₹" + String.format("%.0f", week)
        tvMonth.text = "₹" + String.format("%.0f", month)
    }

    private fun applyFilter() {
        // Index 2 means "not completed", so cancelled or unknown statuses also land under Pending.
        val filtered = when (selectedTabIndex) {
            1 -> allJobs.filter { isCompleted(it) }
            2 -> allJobs.filter { !isCompleted(it) } // pending = not completed
            else -> allJobs
        }.sortedByDescending { parseDateMillis(it) ?: 0L }

        adapter.update(filtered)
        // The "No earnings yet" text replaces any earlier message, such as the re-login prompt,
        // whenever a tab yields no rows.
        tvEmpty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        if (filtered.isEmpty()) tvEmpty.text = "No earnings yet"
    }

    // ----------------- Adapter -----------------

    private class EarningsAdapter(
        private var items: List<PartnerJobDto>,
        private val onClick: (PartnerJobDto) -> Unit
    ) : RecyclerView.Adapter<EarningsAdapter.VH>() {

        /**
         * The list reference is replaced and the whole list is rebound; there is no item diffing.
         */
        fun update(newItems: List<PartnerJobDto>) {
            items = newItems
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_earning_row, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val job = items[position]

            // This has to match isCompleted, or a row's label could disagree with the tab it
            // appears under; null maps to "-" and shows as Pending.
            val st = (job.status ?: "-").trim().lowercase(Locale.ROOT)
            val done = (st == "completed" || st == "complete" || st == "done" || st == "finished")

            holder.tvStatus.text = if (done) "Completed" else "Pending"

            // Unlike parseAmount the fallback is "0", but an unparseable value still shows ₹0 in
            // both.
            val amtStr = (job.total_amount ?: job.estimate_amount ?: "0")
                .trim()
                .replace("₹", "")
                .replace(",", "")
                .trim()

            val amt = amtStr.toDoubleOrNull() ?: 0.0
            holder.tvAmount.text = "₹" + String.format("%.0f", amt)

            // A null or whitespace-only service name both show as "Service".
            val title = (job.service_name ?: "Service").trim().ifBlank { "Service" }
            holder.tvTitle.text = title

            val pay = (job.payment_method ?: "").trim().ifBlank { "-" }
            val pst = (job.payment_status ?: "").trim()
            // The payment status is appended only when present, e.g. "Cash · paid"; a blank method
            // shows "-".
            holder.tvMeta.text = if (pst.isBlank()) pay else "$pay · $pst"

            // Date (prefer completed_at / cash_collected_at / scheduled_date / created_at)
            val millis = tryParseMillis(job)
            // A parsed date is shortened to day and month name; otherwise the raw scheduled_date
            // is shown, or "-" if that is blank.
            holder.tvDate.text = if (millis != null) {
                SimpleDateFormat("dd MMM", Locale.getDefault()).format(Date(millis))
            } else {
                (job.scheduled_date ?: "-").trim().ifBlank { "-" }
            }

            holder.itemView.setOnClickListener { onClick(job) }
        }

        /**
         * Mirrors parseDateMillis in the activity, which this nested class cannot call without an
         * activity instance; both must stay in step so row dates match the sort order and summary
         * buckets.
         */
        private fun tryParseMillis(job: PartnerJobDto): Long? {
            val d = (job.completed_at
                ?: job.cash_collected_at
                ?: job.scheduled_date
                ?: job.created_at
                ?: "").trim()

            if (d.isBlank()) return null

            val patterns = listOf(
                "yyyy-MM-dd",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "dd-MM-yyyy",
                "dd/MM/yyyy"
            )
            for (p in patterns) {
                try {
                    val sdf = SimpleDateFormat(p, Locale.getDefault())
                    sdf.isLenient = false
                    val dt = sdf.parse(d)
                    if (dt != null) return dt.time
                } catch (_: Throwable) {}
            }
            return null
        }

        /**
         * Each child view is looked up once when the holder is created and reused on every bind.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvDate: TextView = v.findViewById(R.id.tvDate)
            val tvAmount: TextView = v.findViewById(R.id.tvAmount)
            val tvTitle: TextView = v.findViewById(R.id.tvTitle)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvMeta: TextView = v.findViewById(R.id.tvMeta)
        }
    }
}
