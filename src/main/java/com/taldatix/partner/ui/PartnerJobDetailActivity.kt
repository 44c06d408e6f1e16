/*
 * Shows one booked job to a service partner and walks it through its stages: arrival, selfie,
 * start OTP, a slide-to-start gesture, a parts estimate, cash collection and completion, or
 * cancellation. Job data arrives only through intent extras in onCreate and is kept in plain
 * fields. currentStatus, estimateStatus, paymentMethod, cashCollectedAt, completedAt and
 * pendingStartJobSlider together decide what refreshActionUi draws. handlePrimaryAction reads the
 * same fields to pick the server call or screen for the main button. Each successful Retrofit
 * callback or activity result then moves the state through setStatus or a sibling setter, which
 * redraws the buttons, and applyPrivacyUi blanks customer details once the job is completed or
 * cancelled.
 */
package com.taldatix.partner.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.BaseResponse
import com.taldatix.partner.network.CancelJobRequest
import com.taldatix.partner.network.CompleteJobRequest
import com.taldatix.partner.network.MarkArrivedRequest
import com.taldatix.partner.network.MarkCashCollectedRequest
import com.taldatix.partner.network.PartDto
import com.taldatix.partner.network.PartsByBookingResponse
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.ShareEstimateRequest
import com.taldatix.partner.network.ShareEstimateV2Item
import com.taldatix.partner.network.ShareEstimateV2Request
import com.taldatix.partner.network.ShareEstimateV2Response
import com.taldatix.partner.network.VerifyStartOtpRequest
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartnerJobDetailActivity : AppCompatActivity() {

    /**
     * Intent extra keys a caller fills before starting this screen. onCreate reads each one once;
     * a missing string extra falls back to an empty string or a "-" label, and a missing booking
     * id becomes 0.
     */
    companion object {
        const val EXTRA_BOOKING_ID = "extra_booking_id"
        const val EXTRA_BOOKING_CODE = "extra_booking_code"
        const val EXTRA_SERVICE_NAME = "extra_service_name"
        const val EXTRA_STATUS = "extra_status"
        const val EXTRA_ESTIMATE_STATUS = "extra_estimate_status"
        const val EXTRA_CASH_COLLECTED_AT = "extra_cash_collected_at"
        const val EXTRA_COMPLETED_AT = "extra_completed_at"

        const val EXTRA_CUSTOMER_NAME = "extra_customer_name"
        const val EXTRA_CUSTOMER_MOBILE = "extra_customer_mobile"
        const val EXTRA_SCHEDULE_DATE = "extra_schedule_date"
        const val EXTRA_SCHEDULE_TIME = "extra_schedule_time"
        const val EXTRA_ADDRESS = "extra_address"

        const val EXTRA_PAYMENT_METHOD = "extra_payment_method"
        const val EXTRA_PAYMENT_STATUS = "extra_payment_status"
        const val EXTRA_AMOUNT = "extra_amount"
        const val EXTRA_CREATED_AT = "extra_created_at"
    }

    /**
     * Zero until onCreate reads EXTRA_BOOKING_ID. The entry points handlePrimaryAction,
     * handleSecondaryAction and showCancelReasonDialog reject values of 0 or below before any
     * request is made.
     */
    var bookingId: Int = 0
    /**
     * Raw status as given by the caller or written by setStatus. It is always compared through
     * normalizeStatus, so case and surrounding spaces do not matter: " In_Progress " matches
     * "in_progress".
     */
    private var currentStatus: String = ""

    private lateinit var tvBookingStatus: TextView
    private lateinit var tvActionHint: TextView
    private lateinit var btnPrimary: Button
    private lateinit var btnSecondary: Button

    /**
     * Only blank versus non-blank is read for cashCollectedAt and completedAt, so the literal
     * "done" written by setCashCollectedNow and setCompletedNow is enough to flip them.
     * estimateStatus is compared as "accepted" or "sent" after lowercasing, and paymentMethod is
     * compared to "cash".
     */
    private var estimateStatus: String = ""
    private var cashCollectedAt: String = ""
    private var completedAt: String = ""
    private var paymentMethod: String = ""

    // Selfie flow launcher
    private val selfieLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == RESULT_OK) {
            // After selfie, move to OTP screen
            setStatus("start_pending")
            // The job becomes start_pending before the OTP screen opens. If that screen returns
            // without success, the primary button still reads Verify OTP and reopens it; a failed
            // selfie leaves the status at arrived, so the button relaunches the selfie screen.
            openStartOtp()
        }
    }

    /**
     * Receives the result of StartJobOtpActivity, launched from openStartOtp; any result other
     * than RESULT_OK leaves the status as it was.
     */
    private val otpLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == RESULT_OK) {
            // The OTP screen verified the start, so the job is in progress; the slider flag keeps
            // the buttons hidden behind the slider until it is used.
            pendingStartJobSlider = true
            // Runs after the flag is set, so its refreshActionUi pass shows the slide card and
            // hides the buttons instead of drawing the in-progress actions.
            setStatus("in_progress")
            applyPrivacyUi()
        }
    }

    /**
     * Declared after otpLauncher, which writes it; its callback only runs after the activity is
     * created, by which time this field is initialised.
     */
    private var pendingStartJobSlider: Boolean = false

    /**
     * Customer details kept from the intent so applyPrivacyUi can restore them and the dialer,
     * maps and tasks screen can use them. scheduleText is the date plus optional time built in
     * onCreate.
     */
    private var customerName: String = ""
    private var customerMobile: String = ""
    private var scheduleText: String = ""
    private var customerAddress: String = ""

    /**
     * Lets the partner pick a cancellation reason and sends it through cancelJob. A completed or
     * cancelled status, in either spelling, only produces a toast, and so does an invalid booking
     * id.
     */
    private fun showCancelReasonDialog() {
        val s = normalizeStatus()
        if (bookingId <= 0) {
            Toast.makeText(this, "Invalid booking", Toast.LENGTH_SHORT).show()
            return
        }
        if (s == "completed" || s == "finished" || s == "complete" || s == "done") {
            Toast.makeText(this, "Job already completed", Toast.LENGTH_SHORT).show()
            return
        }
        if (s == "cancelled" || s == "canceled") {
            Toast.makeText(this, "Job already cancelled", Toast.LENGTH_SHORT).show()
            return
        }

        // Only the last entry reveals the free-text field. Its label "Other" is matched as a
        // string in the choice listener and in the positive button, so renaming it means changing
        // all three places.
        val reasons = arrayOf(
            "Customer not available",
            "Wrong address",
            "Unable to reach customer",
            "Need more time / reschedule",
            "Other"
        )
        // Index of the checked reason; it starts at 0, so the first reason is preselected. The
        // choice listener updates it and the Cancel Job handler reads it.
        var selected = 0

        // Hidden until "Other" is chosen. Switching back to a listed reason clears the field, so
        // earlier text is not sent later.
        val input = EditText(this).also { et ->
            et.hint = "Enter reason"
            et.visibility = View.GONE
        }

        AlertDialog.Builder(this)
            .setTitle("Cancel job")
            .setSingleChoiceItems(reasons, selected) { _, which ->
                selected = which
                input.visibility = if (reasons[which] == "Other") View.VISIBLE else View.GONE
                if (input.visibility == View.GONE) input.setText("")
            }
            .setView(input)
            .setNegativeButton("Close") { d, _ -> d.dismiss() }
            .setPositiveButton("Cancel Job") { d, _ ->
                val chosen = reasons.getOrNull(selected) ?: ""
                // With "Other" checked and "  gate locked " typed, the reason sent is "gate
                // locked"; with "Wrong address" checked, any typed text is ignored. A blank custom
                // reason stops here with a toast and sends no request.
                val finalReason = if (chosen == "Other") input.text?.toString()?.trim().orEmpty() else chosen
                if (finalReason.isBlank()) {
                    Toast.makeText(this, "Please enter cancel reason", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                d.dismiss()
                cancelJob(finalReason)
            }
            .show()
    }

    /**
     * Posts the cancellation and, only on success, marks the job cancelled and closes the screen.
     * The server message wins over the local toast text in both outcomes, and a transport failure
     * shows the exception text when there is one.
     */
    private fun cancelJob(reason: String) {
        setBusy(true)
        RetrofitClient.api.partnerCancelJob(bearer(), CancelJobRequest(booking_id = bookingId, reason = reason))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    setBusy(false)
                    // Success needs both a 2xx response and success true in the body. For an error
                    // response Retrofit's body() is null, so the local fallback text is shown.
                    val ok = response.isSuccessful && response.body()?.success == true
                    val msg = response.body()?.message ?: if (ok) "Job cancelled" else "Unable to cancel"
                    Toast.makeText(this@PartnerJobDetailActivity, msg, Toast.LENGTH_SHORT).show()
                    if (ok) {
                        setStatus("cancelled")
                        finish()
                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    setBusy(false)
                    Toast.makeText(this@PartnerJobDetailActivity, t.message ?: "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Hides the customer name, phone, address and the contact, directions, translate and cancel
     * controls once the job is completed or cancelled, and restores them otherwise. Completion
     * counts either by status or by a non-blank completedAt. It is called from refreshActionUi, so
     * every state change passes through it.
     */
    private fun applyPrivacyUi() {
        val s = normalizeStatus()
        val isCompleted = completedAt.isNotBlank() || s == "completed" || s == "complete" || s == "done" || s == "finished"
        val isCancelled = s == "cancelled" || s == "canceled"
        val shouldHide = isCompleted || isCancelled

        val tvName = findViewById<TextView>(R.id.tvCustomerName)
        val tvAvatar = findViewById<TextView>(R.id.tvCustomerAvatar)
        val tvMobile = findViewById<TextView>(R.id.tvCustomerMobile)
        val tvAddress = findViewById<TextView>(R.id.tvAddress)
        val tvTranslate = findViewById<TextView>(R.id.tvTranslate)
        val btnContact = findViewById<Button>(R.id.btnContact)
        val btnDirections = findViewById<Button>(R.id.btnDirections)

        val btnCancelJob = findViewById<Button>(R.id.btnCancelJob)

        if (shouldHide) {
            tvName.text = "-"
            tvAvatar.text = "-"
            tvMobile.text = ""
            tvAddress.text = "-"
            tvTranslate.visibility = View.GONE
            btnContact.visibility = View.GONE
            btnDirections.visibility = View.GONE

            btnCancelJob.visibility = View.GONE
        } else {
            tvName.text = customerName.ifBlank { "-" }
            // The avatar is the first letter of the trimmed name in upper case, so " abc" gives
            // "A"; a blank name gives "-".
            tvAvatar.text = customerName.trim().firstOrNull()?.toString()?.uppercase() ?: "-"
            tvMobile.text = customerMobile.ifBlank { "-" }
            tvAddress.text = customerAddress.ifBlank { "-" }
            tvTranslate.visibility = View.VISIBLE
            btnContact.visibility = View.VISIBLE
            btnDirections.visibility = View.VISIBLE

            btnCancelJob.visibility = View.VISIBLE
        }
    }

    /**
     * Reads every extra into fields and views, wires all click and slider listeners, then calls
     * refreshActionUi once to draw the action area for the starting state. The lateinit views used
     * by refreshActionUi and setBusy are assigned here, so no redraw may run before btnSecondary
     * is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_job_detail)

        supportActionBar?.hide()

        val bottomNav = findViewById<View>(R.id.bottomNavRoot)
        // Taken once, outside the listener, so repeated inset dispatches add the system bar height
        // to the layout padding instead of stacking it.
        val basePaddingBottom = bottomNav.paddingBottom
        // Pads the bottom navigation by the system bar inset so it sits above the gesture or
        // button bar: a base padding of 8px with a 48px bar gives 56px. The insets are returned
        // unconsumed, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(bottom = sys.bottom + basePaddingBottom)
            insets
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        toolbar.setNavigationOnClickListener { finish() }

        // A missing id yields 0, which the action handlers reject.
        bookingId = intent.getIntExtra(EXTRA_BOOKING_ID, 0)
        currentStatus = (intent.getStringExtra(EXTRA_STATUS) ?: "").trim()

        estimateStatus = (intent.getStringExtra(EXTRA_ESTIMATE_STATUS) ?: "").trim()
        cashCollectedAt = (intent.getStringExtra(EXTRA_CASH_COLLECTED_AT) ?: "").trim()
        completedAt = (intent.getStringExtra(EXTRA_COMPLETED_AT) ?: "").trim()
        paymentMethod = (intent.getStringExtra(EXTRA_PAYMENT_METHOD) ?: "").trim()

        findViewById<TextView>(R.id.tvBookingCode).text = intent.getStringExtra(EXTRA_BOOKING_CODE) ?: "-"
        tvBookingStatus = findViewById(R.id.tvBookingStatus)
        // The first label shows the raw status in upper case with underscores turned into spaces,
        // so "start_pending" becomes "START PENDING". setStatus later replaces it with "Status: "
        // followed by the raw value.
        tvBookingStatus.text = (intent.getStringExtra(EXTRA_STATUS) ?: "-").trim().replace('_', ' ').uppercase()

        // The service extra may hold several names separated by commas; blank and "-" entries are
        // dropped. "AC Repair, , Gas Refill" shows two bulleted lines, "Deep Clean" shows as plain
        // text, and a missing extra shows "-".
        val serviceRaw = (intent.getStringExtra(EXTRA_SERVICE_NAME) ?: "-").trim()
        val services = serviceRaw
            .split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "-" }
        findViewById<TextView>(R.id.tvServiceName).text = when {
            services.isEmpty() -> "-"
            services.size == 1 -> services.first()
            else -> services.joinToString(separator = "\n") { "• $it" }
        }

        customerName = (intent.getStringExtra(EXTRA_CUSTOMER_NAME) ?: "").trim()
        customerMobile = (intent.getStringExtra(EXTRA_CUSTOMER_MOBILE) ?: "").trim()
        // Joins the date and time with a single space. A missing date gives "-", so a time alone
        // reads "- 10:00 AM" and having neither reads "-".
        scheduleText = buildString {
            val d = intent.getStringExtra(EXTRA_SCHEDULE_DATE)
            val t = intent.getStringExtra(EXTRA_SCHEDULE_TIME)
            if (!d.isNullOrBlank()) append(d) else append("-")
            if (!t.isNullOrBlank()) append(" ").append(t)
        }
        findViewById<TextView>(R.id.tvSchedule).text = scheduleText

        customerAddress = (intent.getStringExtra(EXTRA_ADDRESS) ?: "").trim()
        // These four labels show the extras verbatim; only the amount is reformatted below for the
        // cash-to-collect line.
        findViewById<TextView>(R.id.tvPaymentMethod).text = intent.getStringExtra(EXTRA_PAYMENT_METHOD) ?: "-"
        findViewById<TextView>(R.id.tvPaymentStatus).text = intent.getStringExtra(EXTRA_PAYMENT_STATUS) ?: "-"
        findViewById<TextView>(R.id.tvAmount).text = intent.getStringExtra(EXTRA_AMOUNT) ?: "-"
        findViewById<TextView>(R.id.tvCreatedAt).text = intent.getStringExtra(EXTRA_CREATED_AT) ?: "-"

        val amountRaw = (intent.getStringExtra(EXTRA_AMOUNT) ?: "").trim()
        // Adds the rupee sign unless it is already there: "450" becomes "₹450", "₹450" stays as it
        // is, and blank becomes "₹0". Only a cash payment method, in any case such as "CASH",
        // shows this amount as money to collect; every other method shows "₹0".
        val amountDisplay = if (amountRaw.startsWith("₹")) amountRaw else if (amountRaw.isNotBlank()) "₹$amountRaw" else "₹0"
        val pm = paymentMethod.lowercase(Locale.ROOT)
        val paymentToCollect = if (pm == "cash") amountDisplay else "₹0"
        findViewById<TextView>(R.id.tvPaymentToCollect).text = paymentToCollect

        tvActionHint = findViewById(R.id.tvActionHint)
        btnPrimary = findViewById(R.id.btnPrimaryAction)
        btnSecondary = findViewById(R.id.btnSecondaryAction)

        // Both buttons are reused across stages. Their text and enabled state come from
        // refreshActionUi, and the click handlers decide what to do from the same fields, so the
        // two sides must stay in step.
        btnPrimary.setOnClickListener { handlePrimaryAction() }
        btnSecondary.setOnClickListener { handleSecondaryAction() }

        // Inline slide-to-start card, visible only while pendingStartJobSlider is set after a
        // successful OTP result.
        val seekStart = findViewById<SeekBar>(R.id.seekStartJob)
        seekStart.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The resets to 0 made by refreshActionUi and onStopTrackingTouch arrive with
                // fromUser false and are ignored here.
                if (!fromUser) return
                // Reaching 100 counts as a completed slide; the flag is cleared and the card
                // gives way to the action buttons before the tasks screen opens.
                if (progress >= 100 && pendingStartJobSlider) {
                    pendingStartJobSlider = false
                    refreshActionUi()
                    // The UP (or a further MOVE) at the end reports 100 again with fromUser = true;
                    // the cleared flag keeps it from launching a second time.
                    seekBar?.progress = 0
                    // The tasks screen receives the booking id, customer name, address and
                    // schedule under plain string keys rather than this class's EXTRA_ constants.
                    val i = Intent(this@PartnerJobDetailActivity, JobTasksActivity::class.java)
                    i.putExtra("EXTRA_BOOKING_ID", bookingId)
                    i.putExtra("EXTRA_CUSTOMER_NAME", customerName)
                    i.putExtra("EXTRA_ADDRESS", customerAddress)
                    i.putExtra("EXTRA_SCHEDULE", scheduleText.ifBlank { "-" })
                    startActivity(i)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

            // Releasing the bar short of the end snaps it back to 0, so a partial slide never
            // counts.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val p = seekBar?.progress ?: 0
                if (p < 100) seekBar?.progress = 0
            }
        })

        findViewById<Button>(R.id.btnContact).setOnClickListener {
            openDialer(customerMobile)
        }

        findViewById<Button>(R.id.btnDirections).setOnClickListener {
            openMaps(customerAddress)
        }

        findViewById<Button>(R.id.btnCancelJob).setOnClickListener {
            showCancelReasonDialog()
        }

        // Support opens with only the booking id and stays reachable in every state, since
        // applyPrivacyUi never hides it.
        findViewById<Button>(R.id.btnSupport).setOnClickListener {
            val i = Intent(this, SupportTicketActivity::class.java)
            i.putExtra("EXTRA_BOOKING_ID", bookingId)
            startActivity(i)
        }

        // Draws the action area for the incoming status; it must run after every view field above
        // is assigned.
        refreshActionUi()

        // Bottom nav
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
            startActivity(Intent(this, PartnerProfileActivity::class.java))
            finish()
        }
    }

    /**
     * Starts the OTP screen through otpLauncher so its result reaches the launcher callback. It
     * runs right after a successful selfie and again from the Verify OTP button.
     */
    private fun openStartOtp() {
        val i = Intent(this, StartJobOtpActivity::class.java)
        i.putExtra("EXTRA_BOOKING_ID", bookingId)
        otpLauncher.launch(i)
    }

    /**
     * Opens the dialer with the number filled in but not yet called; ACTION_DIAL needs no call
     * permission. If no dialer app is present, startActivity throws and the exception becomes a
     * toast.
     */
    private fun openDialer(mobile: String) {
        val m = mobile.trim()
        if (m.isBlank()) {
            Toast.makeText(this, "Customer mobile not available", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val i = Intent(Intent.ACTION_DIAL)
            i.data = Uri.parse("tel:$m")
            startActivity(i)
        } catch (_: Throwable) {
            Toast.makeText(this, "Unable to open dialer", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openMaps(address: String) {
        val a = address.trim()
        if (a.isBlank()) {
            Toast.makeText(this, "Address not available", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // A geo URI with 0,0 coordinates and a q query asks the maps app to search for the
            // address text. Encoding keeps spaces, commas and # from breaking the URI.
            val gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(a))
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            startActivity(mapIntent)
        } catch (_: Throwable) {
            Toast.makeText(this, "Unable to open maps", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the Authorization header from the stored token, read fresh on every request.
     */
    private fun bearer(): String {
        val sm = SessionManager(this)
        return "Bearer ${sm.getToken() ?: ""}"
    }

    /**
     * Disables both action buttons while a request is in flight so a second tap cannot resend it.
     * Each network callback in this class re-enables them in both onResponse and onFailure.
     */
    fun setBusy(busy: Boolean) {
        btnPrimary.isEnabled = !busy
        btnSecondary.isEnabled = !busy
    }

    /**
     * Every status comparison goes through here. Locale.ROOT keeps lowercasing stable on devices
     * with a Turkish locale, where "I" would otherwise lower to a dotless i.
     */
    private fun normalizeStatus(): String {
        return currentStatus.trim().lowercase(Locale.ROOT)
    }

    private fun normalizeEstimateStatus(): String {
        return estimateStatus.trim().lowercase(Locale.ROOT)
    }

    /**
     * Each state setter stores its value and redraws the action area, so a state change needs no
     * separate redraw call.
     */
    private fun setStatus(newStatus: String) {
        currentStatus = newStatus
        tvBookingStatus.text = "Status: ${newStatus}"
        refreshActionUi()
    }

    private fun setEstimateStatus(newStatus: String) {
        estimateStatus = newStatus
        refreshActionUi()
    }

    /**
     * Only non-blankness is read, so "done" marks cash as collected for the rest of this screen's
     * life; nothing here reloads it from the server.
     */
    fun setCashCollectedNow() {
        cashCollectedAt = "done"
        refreshActionUi()
    }

    private fun setCompletedNow() {
        completedAt = "done"
        refreshActionUi()
    }

    /**
     * Central mapping from state to UI, run after every state change. Order matters: the
     * cancel-button state and privacy come first, then the slide card, which hides everything else
     * and returns early, then completed, then cancelled, then the per-status buttons. Because
     * completion is decided by completedAt as well as status, it wins over an in_progress status.
     */
    private fun refreshActionUi() {
        val s = normalizeStatus()
        val est = normalizeEstimateStatus()
        val pm = paymentMethod.trim().lowercase(Locale.ROOT)
        val cashCollected = cashCollectedAt.isNotBlank()
        val isCompleted = completedAt.isNotBlank() || s == "completed" || s == "complete" || s == "done" || s == "finished"

        run {
            val btnCancelJob = findViewById<Button>(R.id.btnCancelJob)
            val isCancelled = s == "cancelled" || s == "canceled"
            btnCancelJob.isEnabled = !isCompleted && !isCancelled
            // Once the job is finished or cancelled, the cancel button stays in the layout but is
            // disabled and greyed to 40%; applyPrivacyUi may also hide it.
            btnCancelJob.alpha = if (btnCancelJob.isEnabled) 1f else 0.4f
        }

        applyPrivacyUi()

        // Starts from a clean slate, with the hint and secondary button hidden; each branch below
        // shows only what it needs.
        tvActionHint.visibility = View.GONE
        btnSecondary.visibility = View.GONE

        val cardSlide = findViewById<View>(R.id.cardSlideStart)
        val seekStart = findViewById<SeekBar>(R.id.seekStartJob)
        // While the slide is pending, the buttons are hidden and the bar is reset to 0, so each
        // redraw starts the slide from the beginning.
        if (pendingStartJobSlider) {
            cardSlide.visibility = View.VISIBLE
            seekStart.progress = 0
            btnPrimary.visibility = View.GONE
            btnSecondary.visibility = View.GONE
            tvActionHint.visibility = View.GONE
            return
        } else {
            cardSlide.visibility = View.GONE
        }

        btnPrimary.visibility = View.VISIBLE

        // In a terminal state the primary button becomes a disabled label and the hint says why.
        if (isCompleted) {
            btnPrimary.text = "Completed"
            btnPrimary.isEnabled = false
            tvActionHint.visibility = View.VISIBLE
            tvActionHint.text = "Job completed"
            return
        }

        if (s == "cancelled" || s == "canceled") {
            btnPrimary.text = "Cancelled"
            btnPrimary.isEnabled = false
            tvActionHint.visibility = View.VISIBLE
            tvActionHint.text = "Job cancelled"
            return
        }

        // "assigned" and "accepted" both lead to Arrived. Any other status not listed here also
        // shows Arrived, and handlePrimaryAction treats it the same way by sending markArrived.
        when (s) {
            "assigned", "accepted" -> {
                btnPrimary.text = "Arrived"
            }
            "arrived" -> {
                btnPrimary.text = "Job Start (Selfie)"
            }
            "start_pending" -> {
                btnPrimary.text = "Verify OTP"
                tvActionHint.visibility = View.VISIBLE
                tvActionHint.text = "Ask customer for OTP shown in user app"
            }
            "in_progress" -> {
                // Worked cases for in_progress: an accepted estimate, payment "cash" and cash not
                // yet collected give Collect Cash with a disabled Complete Job beside it. An
                // accepted estimate with "upi", or with cash collected, gives an enabled Complete
                // Job. An estimate status of "sent" offers View/Resend, and anything else offers
                // Create Estimate; handlePrimaryAction applies the same conditions.
                if (est == "accepted" && pm == "cash" && !cashCollected) {
                    btnPrimary.text = "Collect Cash"
                    btnPrimary.isEnabled = true
                    btnSecondary.visibility = View.VISIBLE
                    btnSecondary.text = "Complete Job"
                    btnSecondary.isEnabled = false
                    tvActionHint.visibility = View.VISIBLE
                    tvActionHint.text = "Collect cash before completing job"
                    return
                }
                if (est == "accepted" && (pm != "cash" || cashCollected)) {
                    btnPrimary.text = "Complete Job"
                    btnPrimary.isEnabled = true
                    tvActionHint.visibility = View.VISIBLE
                    tvActionHint.text = "Estimate accepted. You can complete the job."
                    return
                }
                if (est == "sent") {
                    btnPrimary.text = "In Progress"
                    btnPrimary.isEnabled = false
                    btnSecondary.visibility = View.VISIBLE
                    btnSecondary.text = "View/Resend Estimate"
                    btnSecondary.isEnabled = true
                    tvActionHint.visibility = View.VISIBLE
                    tvActionHint.text = "Estimate sent. Waiting for customer acceptance."
                    return
                }

                btnPrimary.text = "In Progress"
                btnPrimary.isEnabled = false
                btnSecondary.visibility = View.VISIBLE
                btnSecondary.text = "Create Estimate"
                btnSecondary.isEnabled = true
                tvActionHint.visibility = View.VISIBLE
                tvActionHint.text = "Create estimate using parts and share to customer"
            }

            else -> {
                btnPrimary.text = "Arrived"
            }
        }
    }

    /**
     * Acts only for in_progress, where the secondary button reads Create Estimate or View/Resend
     * Estimate. Both open the parts-based estimate flow, which loads fresh parts each time.
     */
    private fun handleSecondaryAction() {
        if (bookingId <= 0) return
        val s = normalizeStatus()

        if (s == "in_progress") {
            showEstimateDialogV2()
        }
    }

    /**
     * Runs the step named on the primary button, after a missing token or booking id stops it with
     * a toast. Each branch mirrors a label from refreshActionUi: Arrived sends markArrived, the
     * selfie label opens SelfieCaptureActivity, Verify OTP opens the OTP screen, and the
     * in_progress cases go to cash collection or completion.
     */
    private fun handlePrimaryAction() {
        val sm = SessionManager(this)
        val token = sm.getToken()
        if (token.isNullOrBlank()) {
            Toast.makeText(this, "Please login again", Toast.LENGTH_SHORT).show()
            return
        }
        if (bookingId <= 0) {
            Toast.makeText(this, "Booking id missing", Toast.LENGTH_SHORT).show()
            return
        }

        when (normalizeStatus()) {
            "assigned", "accepted" -> markArrived()
            "arrived" -> {
                // An OK result from the selfie screen moves the job to start_pending and opens the
                // OTP screen.
                val i = Intent(this, SelfieCaptureActivity::class.java)
                i.putExtra("EXTRA_BOOKING_ID", bookingId)
                selfieLauncher.launch(i)
            }
            "start_pending" -> openStartOtp()

            "in_progress" -> {
                val est = normalizeEstimateStatus()
                val pm = paymentMethod.trim().lowercase(Locale.ROOT)
                val cashCollected = cashCollectedAt.isNotBlank()
                when {
                    est == "accepted" && pm == "cash" && !cashCollected -> markCashCollected()
                    est == "accepted" && (pm != "cash" || cashCollected) -> confirmCompleteJob()
                    else -> Toast.makeText(this, "Create/Send estimate first", Toast.LENGTH_SHORT).show()
                }
            }
            else -> markArrived()
        }
    }

    /**
     * Tells the server the partner is at the address. On success the job advances to arrived,
     * which turns the button into Job Start (Selfie).
     */
    private fun markArrived() {
        setBusy(true)
        val body = MarkArrivedRequest(booking_id = bookingId)
        RetrofitClient.api.partnerMarkArrived(bearer(), body)
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    setBusy(false)
                    val ok = response.isSuccessful && response.body()?.success == true
                    val msg = response.body()?.message ?: if (ok) "Updated" else "Failed"
                    Toast.makeText(this@PartnerJobDetailActivity, msg, Toast.LENGTH_SHORT).show()
                    if (ok) setStatus("arrived")
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    setBusy(false)
                    Toast.makeText(this@PartnerJobDetailActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Dialog version of the slide-to-start gesture, shown after verifyOtp succeeds. The opened
     * flag makes the tasks screen open once even though the bar keeps reporting 100 while the
     * finger stays at the end. It also stops onStopTrackingTouch from resetting a finished slide.
     */
    private fun showSlideToStartAndOpenJobTasks() {
        val view = layoutInflater.inflate(R.layout.dialog_slide_start, null)
        val seek = view.findViewById<SeekBar>(R.id.seekSlide)
        var opened = false

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .create()

        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!fromUser || opened) return
                if (progress >= 100) {
                    opened = true
                    dialog.dismiss()
                    val i = Intent(this@PartnerJobDetailActivity, JobTasksActivity::class.java)
                    i.putExtra("EXTRA_BOOKING_ID", bookingId)
                    i.putExtra("EXTRA_CUSTOMER_NAME", customerName)
                    i.putExtra("EXTRA_ADDRESS", customerAddress)
                    i.putExtra("EXTRA_SCHEDULE", scheduleText.ifBlank { "—" })
                    startActivity(i)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val p = seekBar?.progress ?: 0
                if (!opened && p < 100) seekBar?.progress = 0
            }
        })

        dialog.show()
    }

    /**
     * Prompts for the start OTP in a dialog and passes a non-blank value to verifyOtp; an empty
     * entry only shows a toast.
     */
    private fun showOtpDialog() {
        val et = EditText(this).apply { hint = "Enter OTP" }
        AlertDialog.Builder(this)
            .setTitle("Job Start OTP")
            .setView(et)
            .setPositiveButton("Verify") { d, _ ->
                val otp = et.text?.toString()?.trim().orEmpty()
                d.dismiss()
                if (otp.isBlank()) {
                    Toast.makeText(this, "Enter OTP", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                verifyOtp(otp)
            }
            .setNegativeButton("Cancel") { d, _ -> d.dismiss() }
            .show()
    }

    /**
     * Checks the OTP with the server. On success the job becomes in_progress and the slide dialog
     * opens, which leads to JobTasksActivity.
     */
    private fun verifyOtp(otp: String) {
        setBusy(true)
        val body = VerifyStartOtpRequest(booking_id = bookingId, otp = otp)
        RetrofitClient.api.partnerVerifyStartOtp(bearer(), body)
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    setBusy(false)
                    val ok = response.isSuccessful && response.body()?.success == true
                    val msg = response.body()?.message ?: if (ok) "Verified" else "Wrong OTP"
                    Toast.makeText(this@PartnerJobDetailActivity, msg, Toast.LENGTH_SHORT).show()
                    if (ok) {
                        setStatus("in_progress")
                        showSlideToStartAndOpenJobTasks()
                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    setBusy(false)
                    Toast.makeText(this@PartnerJobDetailActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Single-amount estimate form. The amount field accepts decimals and must parse to a number
     * above 0, so "0" or "abc" is rejected with a toast; a blank note is sent as null.
     */
    private fun showEstimateDialog() {
        if (bookingId <= 0) return
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        val etAmount = EditText(this).apply {
            hint = "Estimate amount"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val etNote = EditText(this).apply { hint = "Note (optional)" }
        layout.setPadding(40, 20, 40, 0)
        layout.addView(etAmount)
        layout.addView(etNote)

        AlertDialog.Builder(this)
            .setTitle("Share Estimate")
            .setView(layout)
            .setPositiveButton("Send") { d, _ ->
                val amtStr = etAmount.text?.toString()?.trim().orEmpty()
                val note = etNote.text?.toString()?.trim().orEmpty()
                d.dismiss()
                val amt = amtStr.toDoubleOrNull()
                if (amt == null || amt <= 0) {
                    Toast.makeText(this, "Enter valid amount", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                shareEstimate(amt, note.ifBlank { null })
            }
            .setNegativeButton("Cancel") { d, _ -> d.dismiss() }
            .show()
    }

    /**
     * Sends the single-amount estimate. Unlike shareEstimateV2 it leaves estimateStatus unchanged,
     * so the action area stays as it was.
     */
    private fun shareEstimate(amount: Double, note: String?) {
        setBusy(true)
        val body = ShareEstimateRequest(booking_id = bookingId, estimate_amount = amount, estimate_note = note)
        RetrofitClient.api.partnerShareEstimate(bearer(), body)
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    setBusy(false)
                    val ok = response.isSuccessful && response.body()?.success == true
                    val msg = response.body()?.message ?: if (ok) "Sent" else "Failed"
                    Toast.makeText(this@PartnerJobDetailActivity, msg, Toast.LENGTH_SHORT).show()
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    setBusy(false)
                    Toast.makeText(this@PartnerJobDetailActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * First half of the estimate flow: loads the parts for this booking. It opens the selection
     * dialog only when the call succeeds and returns at least one part; a null parts list counts
     * as empty.
     */
    private fun showEstimateDialogV2() {
        setBusy(true)
        RetrofitClient.api.getPartsByBooking(bearer(), bookingId)
            .enqueue(object : Callback<PartsByBookingResponse> {
                override fun onResponse(call: Call<PartsByBookingResponse>, response: Response<PartsByBookingResponse>) {
                    setBusy(false)
                    val body = response.body()
                    if (!response.isSuccessful || body?.success != true) {
                        Toast.makeText(this@PartnerJobDetailActivity, body?.message ?: "Unable to load parts", Toast.LENGTH_SHORT).show()
                        return
                    }
                    val parts = body.parts ?: emptyList()
                    if (parts.isEmpty()) {
                        Toast.makeText(this@PartnerJobDetailActivity, "No parts configured for this service", Toast.LENGTH_SHORT).show()
                        return
                    }
                    showPartsSelectionDialog(parts)
                }

                override fun onFailure(call: Call<PartsByBookingResponse>, t: Throwable) {
                    setBusy(false)
                    Toast.makeText(this@PartnerJobDetailActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Per-row editing state for the estimate dialog. The adapter changes selected and qty in
     * place, and updateTotal and the Send handler read the same objects.
     */
    private data class PartState(
        val part: PartDto,
        var selected: Boolean,
        var qty: Double
    )

    /**
     * Lists parts with a checkbox and plus/minus quantity controls. It writes user changes
     * straight into the shared PartState list and calls onChanged so the dialog total is
     * recomputed. It never notifies itself, because each row updates its own views.
     */
    private class PartsEstimateAdapter(
        private val states: MutableList<PartState>,
        private val onChanged: () -> Unit
    ) : RecyclerView.Adapter<PartsEstimateAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val cb: CheckBox = v.findViewById(R.id.cbSelect)
            val tvName: TextView = v.findViewById(R.id.tvName)
            val tvPrice: TextView = v.findViewById(R.id.tvPrice)
            val qtyContainer: View = v.findViewById(R.id.qtyContainer)
            val btnMinus: MaterialButton = v.findViewById(R.id.btnMinus)
            val btnPlus: MaterialButton = v.findViewById(R.id.btnPlus)
            val tvQty: TextView = v.findViewById(R.id.tvQty)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_estimate_part, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = states.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val st = states[position]
            val p = st.part

            // A part with a unit shows as "Copper pipe (m)"; a missing or blank unit shows the
            // name alone, and a missing name shows "Part".
            val label = p.name ?: "Part"
            val unit = p.unit?.takeIf { it.isNotBlank() } ?: ""
            holder.tvName.text = if (unit.isNotBlank()) "$label ($unit)" else label

            // Prices arrive as text; a missing or unparseable price shows as, and counts as, 0.00.
            val price = p.price?.trim()?.toDoubleOrNull() ?: 0.0
            holder.tvPrice.text = "₹" + String.format("%.2f", price)

            // Set current values
            holder.cb.setOnCheckedChangeListener(null)
            // The listener was removed first because a recycled holder still carries the listener
            // bound to another row. Setting isChecked with that listener attached would write this
            // row's value into the other row's state.
            holder.cb.isChecked = st.selected
            holder.qtyContainer.visibility = if (st.selected) View.VISIBLE else View.GONE
            // Whole quantities print without decimals: 2.0 shows "2" and 1.5 shows "1.5".
            holder.tvQty.text = if (st.qty % 1.0 == 0.0) st.qty.toInt().toString() else st.qty.toString()

            // Local helper bound to this row's state and holder. It keeps the quantity at 1 or
            // more, so minus at 1 stays at 1, and it refreshes the total only for selected rows.
            fun setQty(newQty: Double) {
                val q = newQty.coerceAtLeast(1.0)
                st.qty = q
                holder.tvQty.text = if (q % 1.0 == 0.0) q.toInt().toString() else q.toString()
                if (st.selected) onChanged()
            }

            holder.cb.setOnCheckedChangeListener { _, checked ->
                st.selected = checked
                // Rows start at quantity 1 and setQty keeps them at 1 or more, so this reset only
                // matters if a state arrives with 0 or less.
                if (checked && st.qty <= 0.0) {
                    st.qty = 1.0
                    holder.tvQty.text = "1"
                }
                holder.qtyContainer.visibility = if (checked) View.VISIBLE else View.GONE
                onChanged()
            }

            // Plus and minus do nothing on unselected rows, whose quantity controls are hidden
            // anyway.
            holder.btnMinus.setOnClickListener {
                if (!st.selected) return@setOnClickListener
                setQty(st.qty - 1.0)
            }
            holder.btnPlus.setOnClickListener {
                if (!st.selected) return@setOnClickListener
                setQty(st.qty + 1.0)
            }
        }
    }

    /**
     * Second half of the estimate flow: builds one unselected row per part with quantity 1 and
     * shows a live total. On Send it collects the selected rows into request items.
     */
    private fun showPartsSelectionDialog(parts: List<PartDto>) {
        val view = layoutInflater.inflate(R.layout.dialog_estimate_parts, null)
        val etNote = view.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.etNote)
        val tvTotal = view.findViewById<TextView>(R.id.tvTotal)
        val rv = view.findViewById<RecyclerView>(R.id.rvParts)

        val states = parts.map { p -> PartState(part = p, selected = false, qty = 1.0) }.toMutableList()
        val adapter = PartsEstimateAdapter(states) {
            updateTotal(states, tvTotal)
        }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // The first total reads ₹0.00 because nothing is selected yet.
        updateTotal(states, tvTotal)

        AlertDialog.Builder(this)
            .setTitle("Create Estimate")
            .setView(view)
            .setPositiveButton("Send") { d, _ ->
                d.dismiss()
                // A row is skipped if it is unselected, if its part id is missing or not positive,
                // or if its quantity is not positive; if no row remains, nothing is sent. The
                // dialog is already dismissed at this point, so the partner reopens it to try
                // again.
                val items = ArrayList<ShareEstimateV2Item>()
                for (st in states) {
                    if (!st.selected) continue
                    val id = st.part.id ?: 0
                    if (id <= 0) continue
                    if (st.qty <= 0.0) continue
                    items.add(ShareEstimateV2Item(part_id = id, qty = st.qty))
                }
                if (items.isEmpty()) {
                    Toast.makeText(this, "Select at least 1 part", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val note = etNote.text?.toString()?.trim().orEmpty()
                shareEstimateV2(items, note.ifBlank { null })
            }
            .setNegativeButton("Cancel") { d, _ -> d.dismiss() }
            .show()
    }

    /**
     * Sums qty times price over selected rows only. Two of a part priced "150.50" plus one priced
     * "abc" give ₹301.00, since an unparseable price counts as 0.
     */
    private fun updateTotal(states: List<PartState>, tvTotal: TextView) {
        var total = 0.0
        for (st in states) {
            if (!st.selected) continue
            val price = st.part.price?.trim()?.toDoubleOrNull() ?: 0.0
            total += (st.qty.coerceAtLeast(0.0) * price)
        }
        tvTotal.text = "₹" + String.format("%.2f", total)
    }

    /**
     * Sends the chosen parts and the optional note. On success estimateStatus becomes sent, so the
     * primary button shows In Progress and the secondary offers View/Resend Estimate; this class
     * itself never sets estimateStatus to accepted.
     */
    private fun shareEstimateV2(items: List<ShareEstimateV2Item>, note: String?) {
        setBusy(true)
        val body = ShareEstimateV2Request(booking_id = bookingId, note = note, items = items)
        RetrofitClient.api.partnerShareEstimateV2(bearer(), body)
            .enqueue(object : Callback<ShareEstimateV2Response> {
                override fun onResponse(call: Call<ShareEstimateV2Response>, response: Response<ShareEstimateV2Response>) {
                    setBusy(false)
                    val b = response.body()
                    val ok = response.isSuccessful && b?.success == true
                    val msg = b?.message ?: if (ok) "Estimate sent" else "Failed"
                    Toast.makeText(this@PartnerJobDetailActivity, msg, Toast.LENGTH_SHORT).show()
                    if (ok) {
                        setEstimateStatus("sent")
                    }
                }

                override fun onFailure(call: Call<ShareEstimateV2Response>, t: Throwable) {
                    setBusy(false)
                    Toast.makeText(this@PartnerJobDetailActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Asks for confirmation, then reports cash as collected. On success cashCollectedAt is set,
     * which turns the primary button into Complete Job; a failure leaves the Collect Cash state in
     * place.
     */
    private fun markCashCollected() {
        AlertDialog.Builder(this)
            .setTitle("Cash Collected")
            .setMessage("Confirm cash collected from customer?")
            .setPositiveButton("Yes") { d, _ ->
                d.dismiss()
                setBusy(true)
                RetrofitClient.api.partnerMarkCashCollected(bearer(), MarkCashCollectedRequest(booking_id = bookingId))
                    .enqueue(object : Callback<BaseResponse> {
                        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                            setBusy(false)
                            refreshActionUi()
                            val ok = response.isSuccessful && response.body()?.success == true
                            val msg = response.body()?.message ?: if (ok) "Saved" else "Failed"
                            Toast.makeText(this@PartnerJobDetailActivity, msg, Toast.LENGTH_SHORT).show()
                            if (ok) {
                                setCashCollectedNow()
                            }
                        }

                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            setBusy(false)
                            refreshActionUi()
                            Toast.makeText(this@PartnerJobDetailActivity, "Network error", Toast.LENGTH_SHORT).show()
                        }
                    })
            }
            .setNegativeButton("No") { d, _ -> d.dismiss() }
            .show()
    }

    /**
     * Asks for confirmation before completeJob sends the request.
     */
    private fun confirmCompleteJob() {
        AlertDialog.Builder(this)
            .setTitle("Complete Job")
            .setMessage("Confirm job completed?")
            .setPositiveButton("Yes") { d, _ ->
                d.dismiss()
                completeJob()
            }
            .setNegativeButton("No") { d, _ -> d.dismiss() }
            .show()
    }

    /**
     * Completes the job on the server. On success it marks the job completed locally, opens the
     * rating screen and finishes this activity together with those below it in the task, so going
     * back from the rating screen does not return to this job or the screens beneath it.
     */
    private fun completeJob() {
        setBusy(true)
        RetrofitClient.api.partnerCompleteJob(bearer(), CompleteJobRequest(booking_id = bookingId))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    setBusy(false)
                    val ok = response.isSuccessful && response.body()?.success == true
                    val msg = response.body()?.message ?: if (ok) "Completed" else "Failed"
                    Toast.makeText(this@PartnerJobDetailActivity, msg, Toast.LENGTH_SHORT).show()
                    if (ok) {
                        setStatus("completed")
                        setCompletedNow()

                        val i = Intent(this@PartnerJobDetailActivity, PartnerRatingActivity::class.java)
                        i.putExtra("EXTRA_BOOKING_ID", bookingId)
                        startActivity(i)
                        finishAffinity()
                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    setBusy(false)
                    Toast.makeText(this@PartnerJobDetailActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }
}
