/*
 * Shows the partner's profile screen. It pads the layout around the system bars, highlights the
 * profile tab in the bottom navigation, and links the tabs and menu rows to other screens. The
 * header is filled by an asynchronous profile request that runs only when the session holds a
 * non-blank token. The job alert dialog keeps a loud-mode switch in private preferences and saves
 * it when the dialog closes; it can also open the system notification settings for the job alert
 * channel. Logout clears the session before showing the login screen.
 */
package com.taldatix.partner.ui

import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.PartnerGetProfileResponse
import com.taldatix.partner.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartnerProfileActivity : AppCompatActivity() {

    companion object {
        /**
         * Sent as the channel extra when the system settings open, so on API 26 and later the user
         * lands on this channel's page.
         */
        private const val JOB_ALERT_CHANNEL_ID = "partner_job_alert_v3"
        private const val PREFS_NAME = "partner_alert_prefs"
        private const val KEY_LOUD_MODE = "loud_job_alerts"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_profile)

        supportActionBar?.hide()

        val root = findViewById<View>(R.id.profileRoot)
        // The base paddings are read once, before any inset pass. Each pass then adds the insets
        // to the original value instead of to padding already grown. With a base top of 16px and a
        // status bar of 24px, the top stays 40px on every pass, not 40, 64 and so on.
        val baseTop = root.paddingTop
        val baseBottomRoot = root.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, baseTop + sys.top, v.paddingRight, baseBottomRoot + sys.bottom)
            insets
        }

        val bottomNav = findViewById<View>(R.id.bottomNavRoot)
        val baseBottom = bottomNav.paddingBottom
        // Only the bottom padding of the nav bar follows the insets. Its top and sides keep
        // whatever they currently hold.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, baseBottom + sys.bottom)
            insets
        }

        // Any exception while colouring the tabs is ignored, and the tabs then keep their layout
        // colours.
        try {
            val selected = ContextCompat.getColor(this, R.color.purple_500)
            val muted = ContextCompat.getColor(this, R.color.partner_muted)
            val navHome = findViewById<ViewGroup>(R.id.navHome)
            val navJobs = findViewById<ViewGroup>(R.id.navJobs)
            val navEarnings = findViewById<ViewGroup>(R.id.navEarnings)
            val navProfile = findViewById<ViewGroup>(R.id.navProfile)
            // Expects the icon at child 0 and the label at child 1. A child of another type
            // becomes null through the safe cast and is left unchanged.
            fun setNavColors(group: ViewGroup, isSelected: Boolean) {
                val icon = group.getChildAt(0) as? ImageView
                val label = group.getChildAt(1) as? TextView
                val color = if (isSelected) selected else muted
                icon?.setColorFilter(color)
                label?.setTextColor(color)
            }
            setNavColors(navHome, false)
            setNavColors(navJobs, false)
            setNavColors(navEarnings, false)
            setNavColors(navProfile, true)
        } catch (_: Throwable) {
        }

        // Each tab finishes this screen after starting its target, so switching tabs replaces the
        // screen rather than stacking it.
        findViewById<View>(R.id.navHome).setOnClickListener {
            startActivity(Intent(this, PartnerDashboardActivity::class.java))
            finish()
        }
        findViewById<View>(R.id.navJobs).setOnClickListener {
            startActivity(Intent(this, PartnerJobsActivity::class.java))
            finish()
        }
        findViewById<View>(R.id.navEarnings).setOnClickListener {
            startActivity(Intent(this, PartnerEarningsActivity::class.java))
            finish()
        }
        findViewById<View>(R.id.navProfile).setOnClickListener {
            // already here
        }

        val tvPartnerName = findViewById<TextView>(R.id.tvPartnerName)
        val tvPartnerMeta = findViewById<TextView>(R.id.tvPartnerMeta)
        val tvPartnerRating = findViewById<TextView>(R.id.tvPartnerRating)

        loadHeader(tvPartnerName, tvPartnerMeta, tvPartnerRating)

        setupMenuRow(
            container = findViewById(R.id.menuProfile),
            title = "Profile",
            iconRes = R.drawable.ic_nav_profile
        ) {
            startActivity(Intent(this, PartnerProfileDetailsActivity::class.java))
        }

        setupMenuRow(
            container = findViewById(R.id.menuJobHistory),
            title = "Job History",
            iconRes = R.drawable.ic_nav_jobs
        ) {
            // Passes 2 under EXTRA_OPEN_TAB_INDEX for the jobs screen to read. Like the nav tabs,
            // this row finishes the profile screen.
            val i = Intent(this, PartnerJobsActivity::class.java)
            i.putExtra("EXTRA_OPEN_TAB_INDEX", 2)
            startActivity(i)
            finish()
        }

        setupMenuRow(
            container = findViewById(R.id.menuZone),
            title = "Zone",
            iconRes = R.drawable.ic_action_directions
        ) {
            // The remaining rows do not call finish(), so Back returns to this screen.
            startActivity(Intent(this, PartnerZonesActivity::class.java))
        }

        setupMenuRow(
            container = findViewById(R.id.menuServiceCategory),
            title = "Service Category",
            iconRes = R.drawable.ic_nav_home
        ) {
            startActivity(Intent(this, PartnerServiceCategoryActivity::class.java))
        }

        setupMenuRow(
            container = findViewById(R.id.menuJobAlerts),
            title = "Job Alert Settings",
            iconRes = R.drawable.ic_action_help
        ) {
            showJobAlertSettingsDialog()
        }

        setupMenuRow(
            container = findViewById(R.id.menuHelp),
            title = "Help",
            iconRes = R.drawable.ic_action_help
        ) {
            startActivity(Intent(this, SupportTicketActivity::class.java))
        }

        findViewById<Button>(R.id.btnLogout).setOnClickListener {
            // The session is cleared before login starts. finish() then keeps Back from reopening
            // this profile.
            SessionManager(this).clear()
            startActivity(Intent(this, PartnerLoginActivity::class.java))
            finish()
        }
    }

    /**
     * Each row container must hold views with the ids ivIcon and tvTitle. The click is set on the
     * whole container, not on the icon or title.
     */
    private fun setupMenuRow(container: View, title: String, iconRes: Int, onClick: () -> Unit) {
        val icon = container.findViewById<ImageView>(R.id.ivIcon)
        val tv = container.findViewById<TextView>(R.id.tvTitle)
        tv.text = title
        icon.setImageResource(iconRes)
        container.setOnClickListener { onClick() }
    }

    private fun bearer(): String {
        // A missing token still yields the "Bearer " prefix with nothing after it. loadHeader
        // checks for a blank token first, so the profile request is never sent that way.
        val token = SessionManager(this).getToken() ?: ""
        return "Bearer $token"
    }

    private fun loadHeader(tvName: TextView, tvMeta: TextView, tvRating: TextView) {
        val session = SessionManager(this)
        val token = session.getToken() ?: ""
        // A blank token shows placeholders and makes no network call.
        if (token.isBlank()) {
            tvName.text = "Partner"
            tvMeta.text = "Please login again"
            tvRating.text = "Rating: -"
            return
        }

        // On Android, Retrofit runs these callbacks on the main thread, so they can set the
        // TextViews directly.
        RetrofitClient.api.getPartnerProfile(bearer()).enqueue(object : Callback<PartnerGetProfileResponse> {
            override fun onResponse(
                call: Call<PartnerGetProfileResponse>,
                response: Response<PartnerGetProfileResponse>
            ) {
                // p is null when the HTTP status is not successful, the body is null, or its
                // success flag is not true. In that case the header falls back to "Partner", an
                // empty meta line and "Rating: -".
                val p = if (response.isSuccessful && response.body()?.success == true) response.body()?.partner else null
                val name = p?.name?.trim()
                tvName.text = if (name.isNullOrBlank()) "Partner" else name

                val mobile = p?.mobile?.trim().orEmpty()
                val city = p?.city?.trim().orEmpty()
                // Blank parts are dropped before joining. A mobile of "98765" with city "Pune"
                // gives "98765 · Pune", while a blank city gives just "98765" with no separator.
                val meta = listOf(mobile, city).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
                tvMeta.text = meta

                val r = p?.rating_avg ?: 0.0
                // A missing rating and a rating of 0 both show "-". Otherwise the value is
                // formatted to one decimal in the default locale, so 4.26 shows as "4.3".
                tvRating.text = if (r > 0.0) "Rating: ${String.format("%.1f", r)}" else "Rating: -"
            }

            // Reached on a network or conversion error. The header then shows the same
            // placeholders as an unusable response.
            override fun onFailure(call: Call<PartnerGetProfileResponse>, t: Throwable) {
                tvName.text = "Partner"
                tvMeta.text = ""
                tvRating.text = "Rating: -"
            }
        })
    }

    private fun showJobAlertSettingsDialog() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // The switch starts off until a value has been saved.
        val current = prefs.getBoolean(KEY_LOUD_MODE, false)
        val wrap = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Converts 16dp to pixels, so a density of 2.0 gives 32px of padding.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        val sw = SwitchCompat(this).apply {
            text = "Loud Job Alerts (set phone notification volume to max)"
            isChecked = current
        }
        wrap.addView(sw)

        AlertDialog.Builder(this)
            .setTitle("Job Alert Settings")
            .setView(wrap)
            .setMessage("If job alerts are silent, open channel settings and set Sound to ON / Alerting.")
            .setPositiveButton("Open Job Alert Sound Settings") { _, _ ->
                openJobAlertChannelSettings()
            }
            .setNegativeButton("Close") { d, _ -> d.dismiss() }
            .setOnDismissListener {
                // Every way of closing the dialog passes through this listener, whether Close, the
                // settings button, Back or a tap outside. The switch state is therefore saved on
                // each of them.
                prefs.edit().putBoolean(KEY_LOUD_MODE, sw.isChecked).apply()
            }
            .show()
    }

    private fun openJobAlertChannelSettings() {
        try {
            // Per-channel settings exist only from API 26 on. Older versions fall back to the
            // app-wide notification settings.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    putExtra(Settings.EXTRA_CHANNEL_ID, JOB_ALERT_CHANNEL_ID)
                }
            } else {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                }
            }
            // If no activity can handle the intent, the exception is ignored and nothing opens.
            startActivity(intent)
        } catch (_: Throwable) {
        }
    }
}
