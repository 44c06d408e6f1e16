/*
 * Builds a job estimate for one booking, lets the partner share it with the customer, waits for
 * acceptance and then leads into invoicing and job completion. The booking's service category sets
 * the mode: AC jobs list units from the server, each with its own saved work, while other jobs
 * keep a single work list under unit id 0. Selected work is stored as JSON in private
 * SharedPreferences, keyed by booking and unit. updateTotals and getAggregatedItems both re-read
 * that store, so every edit flows through loadUnits to updateTotals and then to refreshCtaUi.
 * After sharing, a five-minute countdown and a five-second status poll run side by side until the
 * server reports accepted or rejected or the countdown ends.
 */
package com.taldatix.partner.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.BaseResponse
import com.taldatix.partner.network.BookingAcUnitDto
import com.taldatix.partner.network.BookingAcUnitsResponse
import com.taldatix.partner.network.CompleteJobRequest
import com.taldatix.partner.network.DeleteAcUnitRequest
import com.taldatix.partner.network.MarkCashCollectedRequest
import com.taldatix.partner.network.PartnerBookingStatusResponse
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.ServicesByBookingResponse
import com.taldatix.partner.network.ShareEstimateV2Item
import com.taldatix.partner.network.ShareEstimateV2Request
import com.taldatix.partner.network.ShareEstimateV2Response
import java.util.Locale
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Needs EXTRA_BOOKING_ID greater than zero; otherwise onCreate shows a toast and finishes before
 * any network work starts.
 */
class AddWorkShareEstimateActivity : AppCompatActivity() {

    /**
     * Read once in onCreate and used in every request and every preference key.
     */
    private var bookingId: Int = 0

    private lateinit var rvEntities: RecyclerView
    private lateinit var adapter: EntitiesAdapter

    private lateinit var btnAddEntity: MaterialButton
    private lateinit var btnShareEstimate: MaterialButton

    private lateinit var tvItemTotal: TextView
    private lateinit var tvPartsTotal: TextView
    private lateinit var tvLabourCharged: TextView
    private lateinit var tvLabourDiscount: TextView
    private lateinit var tvEstimateBreakdown: TextView

    private lateinit var waitingBar: LinearLayout
    /**
     * Shows the remaining wait as mm:ss, written by the countdown timer.
     */
    lateinit var tvWaitingTimer: TextView

    private lateinit var cardCompleteWork: View
    private lateinit var btnConfirmWorkCompleted: MaterialButton
    /**
     * Mirrors a per-booking preference flag, so the button label survives the activity being
     * recreated; it switches the completion button from showing a confirmation sheet to starting
     * the invoice flow.
     */
    private var workCompletedConfirmed: Boolean = false

    /**
     * Set when the completion card is shown and cleared when a new wait starts or a rejection
     * arrives.
     */
    private var acceptedShown: Boolean = false

    /**
     * True from a successful share until acceptance, rejection or the countdown reaching zero;
     * refreshCtaUi shows the waiting bar while it holds.
     */
    private var isWaitingForConfirmation: Boolean = false
    private var waitingStartedAtMs: Long = 0L
    private var countdownTimer: CountDownTimer? = null
    private var statusPollTimer: CountDownTimer? = null

    /**
     * Snapshot from the latest updateTotals run, passed to the invoice preview so it shows the
     * same figures as this screen.
     */
    private var lastItemTotal: Double = 0.0
    private var lastPartsTotal: Double = 0.0
    private var lastLabourCharged: Double = 0.0
    private var lastLabourDiscount: Double = 0.0
    private var lastBreakdownText: String = ""

    /**
     * Starts false, so until the category call returns the screen behaves as a non-AC job, with
     * the add-work button and no unit list.
     */
    private var isAcJob: Boolean = false
    /**
     * Shared by reference with EntitiesAdapter; loadUnits mutates this same list and then notifies
     * the adapter, so it must not be replaced with a new list.
     */
    private val units = mutableListOf<BookingAcUnitDto>()

    /**
     * Holds the note from the most recent work screen result, whichever unit it came from, and
     * goes into the share request as the estimate note.
     */
    private var note: String? = null
    private var selectedItems: List<ShareEstimateV2Item> = emptyList()
    /**
     * Lowercased estimate status last read from the server, or "sent" set locally right after a
     * successful share; refreshCtaUi compares it with "accepted".
     */
    private var lastEstimateStatus: String = ""

    /**
     * Unit id whose work screen is open; -1 until openWork runs, and 0 stands for the single work
     * list of a non-AC job.
     */
    private var pendingUnitIdForWork: Int = -1

    companion object {
        /**
         * Intent extra keys; the two below are read from the work selection screen's result.
         */
        const val EXTRA_BOOKING_ID = "EXTRA_BOOKING_ID"

        const val EXTRA_SELECTED_ITEMS_JSON = "EXTRA_SELECTED_ITEMS_JSON"
        const val EXTRA_NOTE = "EXTRA_NOTE"
    }

    /**
     * Set by any change to units or work; while it is true an accepted status does not show the
     * completion card, so changed work has to be shared again. Only a share that succeeded, or may
     * have succeeded, clears it.
     */
    private var estimateDirty: Boolean = false

    /**
     * Ignores cancelled results and results without item JSON. Otherwise it stores the JSON and
     * note under the unit that was opened, then reloads, which recomputes the totals.
     */
    private val addWorkLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode != RESULT_OK) return@registerForActivityResult
            val data = res.data ?: return@registerForActivityResult
            val json = data.getStringExtra(EXTRA_SELECTED_ITEMS_JSON) ?: return@registerForActivityResult
            note = data.getStringExtra(EXTRA_NOTE)

            estimateDirty = true
            if (pendingUnitIdForWork >= 0) {
                saveWork(pendingUnitIdForWork, itemsJson = json, note = note)
            }
            loadUnits()
        }

    /**
     * Marks the estimate dirty and reloads whatever the result code, so even a cancelled visit
     * refreshes the list.
     */
    private val addEntityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            estimateDirty = true
            loadUnits()
        }

    /**
     * Same as adding: any return, including a cancel, marks the estimate dirty and reloads.
     */
    private val editEntityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            estimateDirty = true
            loadUnits()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_work_share_estimate)

        supportActionBar?.hide()

        // Keep content clear of the status and navigation bars
        val root = findViewById<View>(R.id.addWorkRoot)
        // Layout padding is captured once, so repeated inset dispatches add the bar sizes to this
        // base instead of stacking on earlier values.
        val baseTop = root.paddingTop
        val baseBottom = root.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                v.paddingLeft,
                baseTop + sys.top,
                v.paddingRight,
                baseBottom + sys.bottom
            )
            insets
        }

        // A missing extra gives 0, which the check below rejects.
        bookingId = intent.getIntExtra(EXTRA_BOOKING_ID, 0)
        if (bookingId <= 0) {
            Toast.makeText(this, "Booking id missing", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        toolbar.setNavigationOnClickListener { finish() }

        rvEntities = findViewById(R.id.rvEntities)
        btnAddEntity = findViewById(R.id.btnAddEntity)
        btnShareEstimate = findViewById(R.id.btnShareEstimate)

        tvItemTotal = findViewById(R.id.tvItemTotal)
        tvPartsTotal = findViewById(R.id.tvPartsTotal)
        tvLabourCharged = findViewById(R.id.tvLabourCharged)
        tvLabourDiscount = findViewById(R.id.tvLabourDiscount)
        tvEstimateBreakdown = findViewById(R.id.tvEstimateBreakdown)

        waitingBar = findViewById(R.id.waitingBar)
        tvWaitingTimer = findViewById(R.id.tvWaitingTimer)

        cardCompleteWork = findViewById(R.id.cardCompleteWork)
        btnConfirmWorkCompleted = findViewById(R.id.btnConfirmWorkCompleted)

        // These labels use the default isAcJob of false; detectCategoryThenInitUi sets them again
        // once the category is known.
        btnAddEntity.text = if (isAcJob) "Add entity +" else "Add work +"
        rvEntities.visibility = if (isAcJob) View.VISIBLE else View.GONE

        // Restores the two-step completion state for this booking, so a partner who confirmed
        // earlier goes straight to Create invoice.
        workCompletedConfirmed = prefs().getBoolean(keyWorkCompletedConfirmed(), false)
        btnConfirmWorkCompleted.text = if (workCompletedConfirmed) "Create invoice" else "Confirm work completed"
        btnConfirmWorkCompleted.setOnClickListener { onConfirmWorkCompletedClicked() }

        // The add and edit callbacks both open the same work screen, which is prefilled from
        // whatever is already saved for that unit.
        adapter = EntitiesAdapter(
            units = units,
            onAddWork = { unit -> openWork(unit.id) },
            onDelete = { unit -> confirmDelete(unit) },
            getWorkSummary = { unitId -> getWorkSummary(unitId) },
            onEditWork = { unit -> openWork(unit.id) },
            onEditDetails = { unit -> openEditDetails(unit) }
        )

        rvEntities.layoutManager = LinearLayoutManager(this)
        rvEntities.adapter = adapter

        // Non-AC jobs open the work screen directly for unit 0. AC jobs first add a unit through
        // the details screen, and work is then added to it from its row.
        btnAddEntity.setOnClickListener {
            if (!isAcJob) {
                openWork(0)
                return@setOnClickListener
            }

            val i = Intent(this, AcBasicDetailsActivity::class.java)
            i.putExtra("EXTRA_BOOKING_ID", bookingId)
            i.putExtra("EXTRA_RETURN_TO_ESTIMATE", true)
            addEntityLauncher.launch(i)
        }

        // Checks the same aggregated list that gets sent, so saved work where no entry has a
        // positive quantity and a part or service id counts as empty.
        btnShareEstimate.setOnClickListener {
            val itemsAll = getAggregatedItems()
            if (itemsAll.isEmpty()) {
                Toast.makeText(this, "Please add work", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            shareEstimate()
        }

        // These three start together. The category call later reloads the units. The status poll
        // may show the completion card if the estimate is already accepted. updateTotals renders
        // at once from the unit-0 work list because isAcJob is still false.
        detectCategoryThenInitUi()
        pollBookingStatus()
        updateTotals()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping both timers keeps them from ticking into this activity's views after it is
        // destroyed.
        countdownTimer?.cancel()
        statusPollTimer?.cancel()
    }

    /**
     * On failure isAcJob stays false, so the screen stays in single-list mode and units are never
     * loaded.
     */
    private fun detectCategoryThenInitUi() {
        RetrofitClient.api.getServicesByBooking(bearer(), bookingId)
            .enqueue(object : Callback<ServicesByBookingResponse> {
                override fun onResponse(
                    call: Call<ServicesByBookingResponse>,
                    response: Response<ServicesByBookingResponse>
                ) {
                    // A missing body or name ends up non-AC. For example "AC Repair" and "Split-AC
                    // Service" pass the test below, while "Acme Plumbing" does not.
                    val cat = response.body()?.category_name?.trim().orEmpty()
                    // A category name holding "ac" as a whole word, ignoring case, makes this an AC
                    // job. A blank or missing category leaves it as non-AC.
                    isAcJob = if (cat.isBlank()) false else Regex("\\bac\\b", RegexOption.IGNORE_CASE).containsMatchIn(cat)

                    btnAddEntity.text = if (isAcJob) "Add entity +" else "Add work +"
                    rvEntities.visibility = if (isAcJob) View.VISIBLE else View.GONE

                    // For non-AC jobs loadUnits only clears the list and recomputes totals.
                    loadUnits()
                }

                override fun onFailure(call: Call<ServicesByBookingResponse>, t: Throwable) {
                    // keep defaults
                }
            })
    }

    /**
     * Work, notes and the completion flag for every booking share this one preferences file, kept
     * apart by the booking id in each key.
     */
    private fun prefs() = getSharedPreferences("ac_work", MODE_PRIVATE)

    private fun keyWorkCompletedConfirmed() = "work_completed_confirmed_$bookingId"

    /**
     * For example booking 42 with unit 7 gives "work_42_7"; a non-AC job uses unit 0, giving
     * "work_42_0".
     */
    private fun keyFor(unitId: Int) = "work_${bookingId}_${unitId}"
    private fun keyForNote(unitId: Int) = "work_note_${bookingId}_${unitId}"

    /**
     * A null note removes the note key, because SharedPreferences treats putting a null string as
     * a removal.
     */
    private fun saveWork(unitId: Int, itemsJson: String, note: String?) {
        prefs().edit()
            .putString(keyFor(unitId), itemsJson)
            .putString(keyForNote(unitId), note)
            .apply()
    }

    private fun getSavedWorkJson(unitId: Int): String? = prefs().getString(keyFor(unitId), null)
    private fun getSavedNote(unitId: Int): String? = prefs().getString(keyForNote(unitId), null)

    /**
     * Records the unit before launching, so the result callback knows where to save. Saved items
     * and note are passed in so the screen opens with the current selection.
     */
    private fun openWork(unitId: Int) {
        pendingUnitIdForWork = unitId

        val i = Intent(this, PartsSelectionActivity::class.java)
        i.putExtra("EXTRA_BOOKING_ID", bookingId)

        val savedWorkJson = getSavedWorkJson(unitId)
        if (savedWorkJson != null) {
            i.putExtra("EXTRA_PRESELECTED_ITEMS_JSON", savedWorkJson)
        }

        val savedNote = getSavedNote(unitId)
        if (savedNote != null) {
            i.putExtra("EXTRA_PRE_NOTE", savedNote)
        }

        addWorkLauncher.launch(i)
    }

    /**
     * The token is read from the session on each call, so the next request picks up a changed
     * token.
     */
    private fun bearer(): String = "Bearer ${SessionManager(this).getToken() ?: ""}"

    /**
     * Non-AC jobs have no server units, so the list is emptied and totals use unit 0 alone. For AC
     * jobs a failed or unsuccessful response leaves the current list and totals untouched.
     */
    private fun loadUnits() {
        if (!isAcJob) {
            units.clear()
            adapter.notifyDataSetChanged()
            updateTotals()
            return
        }

        RetrofitClient.api.partnerGetAcUnits(bearer(), bookingId)
            .enqueue(object : Callback<BookingAcUnitsResponse> {
                override fun onResponse(
                    call: Call<BookingAcUnitsResponse>,
                    response: Response<BookingAcUnitsResponse>
                ) {
                    val body = response.body()
                    if (!response.isSuccessful || body == null || !body.success) return

                    // Units the server no longer returns drop out of the totals and the share
                    // list, because both walk only the ids in this list; their saved work stays in
                    // preferences.
                    units.clear()
                    units.addAll(body.units ?: emptyList())
                    adapter.notifyDataSetChanged()
                    updateTotals()
                }

                override fun onFailure(call: Call<BookingAcUnitsResponse>, t: Throwable) {
                    // keep silent
                }
            })
    }

    /**
     * Chooses one of three bottom states. An accepted estimate with no changes since sharing shows
     * the completion card. A running wait shows the waiting bar. Otherwise the share button shows,
     * dimmed and disabled when there is nothing to share. Accepted is checked before waiting, so a
     * late accepted status also ends the wait here.
     */
    private fun refreshCtaUi() {
        val itemsPresent = getAggregatedItems().isNotEmpty()

        val estSt = lastEstimateStatus.trim().lowercase(Locale.ROOT)
        if (estSt == "accepted" && !estimateDirty) {
            isWaitingForConfirmation = false
            waitingBar.visibility = View.GONE
            btnShareEstimate.visibility = View.GONE
            cardCompleteWork.visibility = View.VISIBLE
            acceptedShown = true
            btnConfirmWorkCompleted.text = if (workCompletedConfirmed) "Create invoice" else "Confirm work completed"
            return
        }

        // While waiting, both the share button and the completion card are hidden; the countdown
        // keeps updating text inside the bar.
        if (isWaitingForConfirmation) {
            btnShareEstimate.visibility = View.GONE
            cardCompleteWork.visibility = View.GONE
            waitingBar.visibility = View.VISIBLE
            return
        }

        waitingBar.visibility = View.GONE
        cardCompleteWork.visibility = View.GONE
        btnShareEstimate.visibility = View.VISIBLE
        // Enabled state and alpha are only set in this branch; the other two branches hide the
        // button instead.
        btnShareEstimate.isEnabled = itemsPresent
        btnShareEstimate.alpha = if (itemsPresent) 1f else 0.4f
    }

    /**
     * Prefills the details screen from the unit, sending 0 for a missing age. The result goes to
     * editEntityLauncher, which reloads the list.
     */
    private fun openEditDetails(unit: BookingAcUnitDto) {
        val i = Intent(this, AcBasicDetailsActivity::class.java)
        i.putExtra("EXTRA_BOOKING_ID", bookingId)
        i.putExtra("EXTRA_RETURN_TO_ESTIMATE", true)
        i.putExtra("EXTRA_UNIT_ID", unit.id)

        i.putExtra("EXTRA_PREFILL_AC_TYPE", unit.ac_type)
        i.putExtra("EXTRA_PREFILL_BRAND_ID", unit.brand_id)
        i.putExtra("EXTRA_PREFILL_AGE_YEARS", unit.age_years ?: 0)
        i.putExtra("EXTRA_EXISTING_PHOTO_PATH", unit.photo_path)

        editEntityLauncher.launch(i)
    }

    /**
     * The label reads like "Window · -" when the brand is blank; any AC type other than split or
     * window shows as "AC".
     */
    private fun confirmDelete(unit: BookingAcUnitDto) {
        val type = when ((unit.ac_type ?: "").lowercase(Locale.ROOT)) {
            "split" -> "Split"
            "window" -> "Window"
            else -> "AC"
        }
        val brand = unit.brand_name?.trim().orEmpty().ifBlank { "-" }

        AlertDialog.Builder(this)
            .setTitle("Delete entity?")
            .setMessage("$type · $brand will be removed.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ -> deleteEntity(unit) }
            .show()
    }

    /**
     * The server performs the delete. On success the list reloads, which also recomputes totals;
     * on refusal the server's message is shown when there is one.
     */
    private fun deleteEntity(unit: BookingAcUnitDto) {
        RetrofitClient.api.partnerDeleteAcUnit(
            bearer(),
            DeleteAcUnitRequest(bookingId, unit.id)
        ).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                val body = response.body()
                if (!response.isSuccessful || body == null || !body.success) {
                    Toast.makeText(this@AddWorkShareEstimateActivity, body?.message ?: "Unable to delete", Toast.LENGTH_SHORT).show()
                    return
                }

                Toast.makeText(this@AddWorkShareEstimateActivity, "Deleted", Toast.LENGTH_SHORT).show()
                loadUnits()
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                Toast.makeText(this@AddWorkShareEstimateActivity, "Network error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Recomputes the money figures from the saved work of every current unit, or of unit 0 for a
     * non-AC job. Parts are charged in full, but only the largest single labour line is charged,
     * and the rest of the labour becomes a discount.
     */
    private fun updateTotals() {
        var partsTotal = 0.0
        var labourTotalAll = 0.0
        var labourMaxLine = 0.0
        val breakdownLines = mutableListOf<String>()

        val unitIds = if (isAcJob) units.map { it.id } else listOf(0)

        for (uid in unitIds) {
            // A unit with no saved work or with unparsable JSON adds nothing.
            val itemsJson = getSavedWorkJson(uid) ?: continue
            val arr = try { JSONArray(itemsJson) } catch (_: Throwable) { continue }

            for (i in 0 until arr.length()) {
                // A non-object entry stops reading the rest of this unit's array; lines read
                // before it stay counted.
                val o = try { arr.getJSONObject(i) } catch (_: Throwable) { break }
                val name = o.optString("name").trim().ifBlank { "Part" }
                val qty = o.optDouble("qty").coerceAtLeast(0.0)
                // Zero or negative quantities are skipped and add no breakdown line.
                if (qty <= 0.0) continue

                // An absent price or labour charge counts as zero.
                val unitPrice = if (o.has("unit_price")) o.optDouble("unit_price") else 0.0
                val labour = if (o.has("labour_charge")) o.optDouble("labour_charge") else 0.0

                val partsLine = qty * unitPrice
                val labourLine = qty * labour

                partsTotal += partsLine

                labourTotalAll += labourLine
                if (labourLine > labourMaxLine) labourMaxLine = labourLine

                // The quantity shows truncated, so 2.5 displays as " x2".
                val suffix = if (qty > 1.0) " x${qty.toInt()}" else ""
                breakdownLines += if (labourLine > 0) {
                    "${name}$suffix  Parts ₹${"%.0f".format(partsLine)}  Labour ₹${"%.0f".format(labourLine)}"
                } else {
                    "${name}$suffix  ₹${"%.0f".format(partsLine)}"
                }
            }
        }

        // Worked example: a line with qty 2, price 300 and labour 200, plus a line with qty 1,
        // price 100 and labour 500, gives parts 700 and labour lines of 400 and 500. Labour
        // charged is 500, the discount is 900 − 500 = 400, and the total is 700 + 500 = 1200.
        val labourCharged = labourMaxLine
        val labourDiscount = (labourTotalAll - labourCharged).coerceAtLeast(0.0)
        val total = partsTotal + labourCharged

        lastPartsTotal = partsTotal
        lastLabourCharged = labourCharged
        lastLabourDiscount = labourDiscount
        lastItemTotal = total

        // Amounts are formatted with no decimals, so they display rounded to whole numbers.
        tvPartsTotal.text = "₹${"%.0f".format(partsTotal)}"
        tvLabourCharged.text = "₹${"%.0f".format(labourCharged)}"
        tvLabourDiscount.text = "₹${"%.0f".format(labourDiscount)}"
        tvItemTotal.text = "₹${"%.0f".format(total)}"

        tvEstimateBreakdown.visibility = if (breakdownLines.isEmpty()) View.GONE else View.VISIBLE
        if (breakdownLines.isNotEmpty()) {
            val sb = StringBuilder()
            breakdownLines.forEach { sb.append(it).append("\n") }
            if (labourDiscount > 0.0) {
                sb.append("\nLabour discount applied: ₹").append("%.0f".format(labourDiscount))
            }
            // Trimming removes the trailing newline; the copy kept in lastBreakdownText goes to
            // the invoice preview.
            tvEstimateBreakdown.text = sb.toString().trim()
            lastBreakdownText = tvEstimateBreakdown.text?.toString().orEmpty()
        } else {
            lastBreakdownText = ""
        }

        // The totals decide whether the share button is enabled, so each recompute also refreshes
        // the bottom controls.
        refreshCtaUi()
    }

    /**
     * Disables the button first to block repeat taps while the request is in flight. The request
     * carries the aggregated items and the current note.
     */
    private fun shareEstimate() {
        btnShareEstimate.isEnabled = false
        btnShareEstimate.text = "Sharing..."

        val itemsAll = getAggregatedItems()

        RetrofitClient.api.partnerShareEstimateV2(
            bearer(),
            ShareEstimateV2Request(bookingId, note, itemsAll)
        ).enqueue(object : Callback<ShareEstimateV2Response> {
            override fun onResponse(
                call: Call<ShareEstimateV2Response>,
                response: Response<ShareEstimateV2Response>
            ) {
                // The label is reset on every response; the enabled state depends on the outcome
                // below.
                btnShareEstimate.text = "Share estimate"

                val body = response.body()

                // A successful status with no parsable body is treated as a share that may have
                // worked. The button stays disabled, and the status call decides whether to start
                // waiting.
                if (response.isSuccessful && body == null) {
                    btnShareEstimate.isEnabled = false
                    estimateDirty = false
                    recoverAfterShareMaybeSucceeded(showToastOnSuccess = true)
                    return
                }

                if (!response.isSuccessful || body == null || !body.success) {
                    btnShareEstimate.isEnabled = true
                    val serverMsg = body?.message
                    // Reading the error body may throw, and then it counts as absent. The message
                    // shown is the server message first, then the raw error body, then a generic
                    // text.
                    val errBody = try { response.errorBody()?.string() } catch (_: Throwable) { null }
                    val msg = when {
                        !serverMsg.isNullOrBlank() -> serverMsg
                        !errBody.isNullOrBlank() -> errBody
                        else -> "Unable to share estimate"
                    }
                    Toast.makeText(this@AddWorkShareEstimateActivity, msg, Toast.LENGTH_SHORT).show()
                    return
                }

                Toast.makeText(this@AddWorkShareEstimateActivity, "Estimate shared", Toast.LENGTH_SHORT).show()
                btnShareEstimate.isEnabled = false
                estimateDirty = false
                // Set locally so refreshCtaUi does not treat an older "accepted" as current once
                // estimateDirty is cleared.
                lastEstimateStatus = "sent"
                startWaitingForConfirmation()
            }

            override fun onFailure(call: Call<ShareEstimateV2Response>, t: Throwable) {
                btnShareEstimate.text = "Share estimate"
                btnShareEstimate.isEnabled = true
                Toast.makeText(
                    this@AddWorkShareEstimateActivity,
                    t.message ?: "Network error",
                    Toast.LENGTH_SHORT
                ).show()

                // The request may have reached the server before failing, so the status is checked
                // quietly; if it shows sent or pending, the wait starts without a toast.
                recoverAfterShareMaybeSucceeded(showToastOnSuccess = false)
            }
        })
    }

    /**
     * Asks the server for the estimate status after an uncertain share. Accepted shows the
     * completion card, and sent or pending starts the wait. A blank status is ignored, and any
     * other status is only stored. A failed call changes nothing.
     */
    private fun recoverAfterShareMaybeSucceeded(showToastOnSuccess: Boolean) {
        RetrofitClient.api.partnerBookingStatus(bearer(), bookingId)
            .enqueue(object : Callback<PartnerBookingStatusResponse> {
                override fun onResponse(
                    call: Call<PartnerBookingStatusResponse>,
                    response: Response<PartnerBookingStatusResponse>
                ) {
                    val b = response.body() ?: return
                    if (!response.isSuccessful || !b.success) return

                    val st = (b.booking?.estimate_status ?: "").trim().lowercase(Locale.ROOT)
                    if (st.isBlank()) return

                    lastEstimateStatus = st

                    when (st) {
                        "accepted" -> {
                            isWaitingForConfirmation = false
                            refreshCtaUi()
                            if (showToastOnSuccess) {
                                Toast.makeText(this@AddWorkShareEstimateActivity, "Estimate accepted", Toast.LENGTH_SHORT).show()
                            }
                        }
                        "sent", "pending" -> {
                            if (showToastOnSuccess) {
                                Toast.makeText(this@AddWorkShareEstimateActivity, "Estimate shared", Toast.LENGTH_SHORT).show()
                            }
                            startWaitingForConfirmation()
                        }
                    }
                }

                override fun onFailure(call: Call<PartnerBookingStatusResponse>, t: Throwable) {
                }
            })
    }

    /**
     * Starts a fresh wait: it stamps the start time, shows the waiting bar and restarts both
     * timers, each of which cancels any earlier one.
     */
    private fun startWaitingForConfirmation() {
        acceptedShown = false
        waitingStartedAtMs = System.currentTimeMillis()
        isWaitingForConfirmation = true
        refreshCtaUi()

        startCountdown(5 * 60 * 1000L)
        startStatusPolling()
    }

    /**
     * Ticks once a second. For example, 299,500 ms left gives 299 s, shown as "04:59".
     */
    private fun startCountdown(durationMs: Long) {
        countdownTimer?.cancel()
        countdownTimer = object : CountDownTimer(durationMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val totalSec = (millisUntilFinished / 1000).toInt()
                val mm = totalSec / 60
                val ss = totalSec % 60
                tvWaitingTimer.text = String.format(Locale.getDefault(), "%02d:%02d", mm, ss)
            }

            override fun onFinish() {
                // Reaching zero ends the wait: the waiting bar goes and the share button is back.
                // A final poll that reports accepted still shows the complete card.
                tvWaitingTimer.text = "00:00"
                isWaitingForConfirmation = false
                refreshCtaUi()
            }
        }.start()
    }

    /**
     * Polls every five seconds for five minutes, and once more when the timer ends.
     */
    private fun startStatusPolling() {
        statusPollTimer?.cancel()
        statusPollTimer = object : CountDownTimer(5 * 60 * 1000L, 5000L) {
            override fun onTick(millisUntilFinished: Long) {
                pollBookingStatus()
            }

            override fun onFinish() {
                pollBookingStatus()
            }
        }.start()
    }

    /**
     * Also called once from onCreate, so an estimate that is already accepted or rejected shows at
     * once. Unlike the recovery call, it stores a blank status too. Accepted or rejected stops
     * both timers; rejected also ends the wait and brings back the share button.
     */
    private fun pollBookingStatus() {
        RetrofitClient.api.partnerBookingStatus(bearer(), bookingId)
            .enqueue(object : Callback<PartnerBookingStatusResponse> {
                override fun onResponse(
                    call: Call<PartnerBookingStatusResponse>,
                    response: Response<PartnerBookingStatusResponse>
                ) {
                    val b = response.body() ?: return
                    if (!response.isSuccessful || !b.success) return

                    val st = (b.booking?.estimate_status ?: "").trim().lowercase(Locale.ROOT)
                    lastEstimateStatus = st
                    if (st == "accepted") {
                        isWaitingForConfirmation = false
                        countdownTimer?.cancel()
                        statusPollTimer?.cancel()
                        refreshCtaUi()
                        return
                    }

                    if (st == "rejected") {
                        acceptedShown = false
                        isWaitingForConfirmation = false
                        countdownTimer?.cancel()
                        statusPollTimer?.cancel()
                        refreshCtaUi()
                        Toast.makeText(this@AddWorkShareEstimateActivity, "Estimate rejected. Please share again.", Toast.LENGTH_SHORT).show()
                        return
                    }

                    // Other statuses change nothing visible unless a wait is running.
                    if (isWaitingForConfirmation) {
                        refreshCtaUi()
                    }
                }

                override fun onFailure(call: Call<PartnerBookingStatusResponse>, t: Throwable) {
                }
            })
    }

    /**
     * Two-step button. The first press asks for confirmation in a bottom sheet and stores the flag
     * for this booking. Once the flag is set, a press starts the invoice flow.
     */
    private fun onConfirmWorkCompletedClicked() {
        if (!workCompletedConfirmed) {
            val sheet = BottomSheetDialog(this)
            val v = layoutInflater.inflate(R.layout.bottomsheet_work_completed, null)

            val tvTitle = v.findViewById<TextView>(R.id.tvTitle)
            val tvMessage = v.findViewById<TextView>(R.id.tvMessage)
            val btnYes = v.findViewById<MaterialButton>(R.id.btnYes)
            val btnCancel = v.findViewById<MaterialButton>(R.id.btnCancel)

            tvTitle.text = "Work completed"
            tvMessage.text = "Confirm work completed? Next step is Create invoice."

            btnCancel.setOnClickListener { sheet.dismiss() }
            btnYes.setOnClickListener {
                sheet.dismiss()
                workCompletedConfirmed = true
                prefs().edit().putBoolean(keyWorkCompletedConfirmed(), true).apply()
                btnConfirmWorkCompleted.text = "Create invoice"
                Toast.makeText(this@AddWorkShareEstimateActivity, "Now create invoice", Toast.LENGTH_SHORT).show()
            }

            sheet.setContentView(v)
            sheet.show()
            return
        }

        startCreateInvoiceThenCompleteFlow()
    }

    /**
     * Fetches the booking again so the invoice uses the server's estimate amount and payment
     * method; the local totals go along as a breakdown. The button is disabled during the call and
     * restored on every outcome.
     */
    private fun startCreateInvoiceThenCompleteFlow() {
        btnConfirmWorkCompleted.isEnabled = false
        btnConfirmWorkCompleted.text = "Creating..."

        RetrofitClient.api.partnerBookingStatus(bearer(), bookingId)
            .enqueue(object : Callback<PartnerBookingStatusResponse> {
                override fun onResponse(call: Call<PartnerBookingStatusResponse>, response: Response<PartnerBookingStatusResponse>) {
                    val b = response.body()
                    if (!response.isSuccessful || b == null || !b.success) {
                        resetCreateInvoiceCta()
                        Toast.makeText(this@AddWorkShareEstimateActivity, b?.message ?: "Unable to load status", Toast.LENGTH_SHORT).show()
                        return
                    }

                    // The amount arrives as text. Non-numeric or non-positive values such as "abc"
                    // or "0" stop the flow.
                    val total = (b.booking?.estimate_amount ?: "").trim().toDoubleOrNull() ?: 0.0
                    if (total <= 0.0) {
                        resetCreateInvoiceCta()
                        Toast.makeText(this@AddWorkShareEstimateActivity, "Estimate amount missing", Toast.LENGTH_SHORT).show()
                        return
                    }

                    // The payment method is lowercased and passed on unchanged for the preview to
                    // use.
                    val method = (b.booking?.payment_method ?: "").trim().lowercase(Locale.ROOT)
                    val i = Intent(this@AddWorkShareEstimateActivity, InvoicePreviewActivity::class.java)
                    i.putExtra("EXTRA_BOOKING_ID", bookingId)
                    i.putExtra("EXTRA_TOTAL", total)
                    i.putExtra("EXTRA_METHOD", method)

                    i.putExtra("EXTRA_ITEM_TOTAL", lastItemTotal)
                    i.putExtra("EXTRA_PARTS_TOTAL", lastPartsTotal)
                    i.putExtra("EXTRA_LABOUR_CHARGED", lastLabourCharged)
                    i.putExtra("EXTRA_LABOUR_DISCOUNT", lastLabourDiscount)
                    i.putExtra("EXTRA_BREAKDOWN", lastBreakdownText)

                    // The button is reset before opening the preview, so it is usable again on
                    // return.
                    resetCreateInvoiceCta()
                    startActivity(i)
                }

                override fun onFailure(call: Call<PartnerBookingStatusResponse>, t: Throwable) {
                    resetCreateInvoiceCta()
                    Toast.makeText(this@AddWorkShareEstimateActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun confirmCreateInvoice(total: Double, method: String) {
        resetCreateInvoiceCta()
    }

    private fun createInvoice(total: Double, method: String) {
        resetCreateInvoiceCta()
    }

    /**
     * Puts the completion button back to its Create invoice state after an invoice or completion
     * step ends.
     */
    private fun resetCreateInvoiceCta() {
        btnConfirmWorkCompleted.isEnabled = true
        btnConfirmWorkCompleted.text = "Create invoice"
    }

    private fun confirmCashCollectedThenComplete(total: Double) {
        resetCreateInvoiceCta()
    }

    /**
     * Asks before completing. No restores the button, and Yes calls the complete-job endpoint.
     */
    private fun confirmCompleteJobThenGoHome() {
        AlertDialog.Builder(this)
            .setTitle("Complete Job")
            .setMessage("Confirm job completed?")
            .setNegativeButton("No") { _, _ -> resetCreateInvoiceCta() }
            .setPositiveButton("Yes") { _, _ -> completeJobThenRate() }
            .show()
    }

    /**
     * On success it clears this booking's confirmation flag, opens the rating screen and finishes
     * this activity together with those below it in the task's affinity, so back does not return
     * here. On any failure the button is restored.
     */
    private fun completeJobThenRate() {
        RetrofitClient.api.partnerCompleteJob(bearer(), CompleteJobRequest(bookingId))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    val body = response.body()
                    val ok = response.isSuccessful && body != null && body.success

                    // The server message is shown when present, whether or not the call worked.
                    Toast.makeText(this@AddWorkShareEstimateActivity, body?.message ?: if (ok) "Completed" else "Failed", Toast.LENGTH_SHORT).show()

                    if (ok) {
                        prefs().edit().remove(keyWorkCompletedConfirmed()).apply()
                        val i = Intent(this@AddWorkShareEstimateActivity, PartnerRatingActivity::class.java)
                        i.putExtra("EXTRA_BOOKING_ID", bookingId)
                        startActivity(i)
                        finishAffinity()
                    } else {
                        resetCreateInvoiceCta()
                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Toast.makeText(this@AddWorkShareEstimateActivity, "Network error", Toast.LENGTH_SHORT).show()
                    resetCreateInvoiceCta()
                }
            })
    }

    /**
     * The dialog cannot be cancelled, so the only way out is Go Home, which opens the home screen
     * and closes this task's stack.
     */
    private fun showGoHomeDialog() {
        AlertDialog.Builder(this)
            .setTitle("Done")
            .setMessage("Go Home")
            .setCancelable(false)
            .setPositiveButton("Go Home") { _, _ ->
                val i = Intent(this, PartnerHomeActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(i)
                finishAffinity()
            }
            .show()
    }

    /**
     * Reports the outcome through done: true only for a successful response whose body reports
     * success. A network failure also gives false.
     */
    private fun markCashCollected(done: (Boolean) -> Unit) {
        RetrofitClient.api.partnerMarkCashCollected(bearer(), MarkCashCollectedRequest(bookingId))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    val body = response.body()
                    val ok = response.isSuccessful && body != null && body.success
                    Toast.makeText(this@AddWorkShareEstimateActivity, body?.message ?: if (ok) "Cash collected" else "Failed", Toast.LENGTH_SHORT).show()
                    done(ok)
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Toast.makeText(this@AddWorkShareEstimateActivity, "Network error", Toast.LENGTH_SHORT).show()
                    done(false)
                }
            })
    }

    private fun confirmCompleteJob() { confirmCompleteJobThenGoHome() }

    private fun completeJob() { completeJobThenRate() }

    /**
     * Turns one unit's saved JSON into request items, keeping entries with a positive quantity and
     * a positive part or service id. Any parse error returns an empty list, which drops all of
     * that unit's entries and not only the bad one.
     */
    private fun parseItems(json: String): List<ShareEstimateV2Item> {
        return try {
            val arr = JSONArray(json)
            val list = mutableListOf<ShareEstimateV2Item>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val partId = o.optInt("part_id")
                val serviceId = o.optInt("service_id")
                val qty = o.optDouble("qty")
                // An absent price stays null here, unlike updateTotals, where it counts as zero.
                val unitPrice = if (o.has("unit_price")) o.optDouble("unit_price") else null
                if (qty > 0.0 && (partId > 0 || serviceId > 0)) {
                    list.add(ShareEstimateV2Item(part_id = partId, service_id = serviceId, qty = qty, unit_price = unitPrice))
                }
            }
            list
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Merges work across units into one item per part and one per service, summing the quantities.
     * Services come first, then parts, each in first-seen order. Non-AC jobs read only unit 0.
     */
    private fun getAggregatedItems(): List<ShareEstimateV2Item> {
        val mapParts = LinkedHashMap<Int, Pair<Double, Double?>>()
        val mapServices = LinkedHashMap<Int, Pair<Double, Double?>>()

        val unitIds = if (isAcJob) units.map { it.id } else listOf(0)

        for (uid in unitIds) {
            val j = getSavedWorkJson(uid) ?: continue
            val items = parseItems(j)
            items.forEach {
                // An entry with both ids set counts as a part.
                if (it.part_id > 0) {
                    val cur = mapParts[it.part_id]
                    val newQty = (cur?.first ?: 0.0) + it.qty
                    // For parts the latest unit's price wins, even when it is null: part 5 at qty
                    // 1 for 200, then qty 2 with no price, gives qty 3 and a null price.
                    mapParts[it.part_id] = Pair(newQty, it.unit_price)
                } else if (it.service_id > 0) {
                    val cur = mapServices[it.service_id]
                    val newQty = (cur?.first ?: 0.0) + it.qty
                    // For services a missing price keeps the earlier one: a price of 200 followed
                    // by none gives 200.
                    val price = it.unit_price ?: cur?.second
                    mapServices[it.service_id] = Pair(newQty, price)
                }
            }
        }

        val out = mutableListOf<ShareEstimateV2Item>()
        mapServices.forEach { (serviceId, v) ->
            out.add(ShareEstimateV2Item(part_id = 0, service_id = serviceId, qty = v.first, unit_price = v.second))
        }
        mapParts.forEach { (partId, v) ->
            out.add(ShareEstimateV2Item(part_id = partId, service_id = 0, qty = v.first, unit_price = v.second))
        }
        return out
    }

    /**
     * Builds the text shown under a unit's row, one line per entry, or null when nothing is saved,
     * the array is empty or parsing fails. Service lines total price × qty. Part lines add labour
     * into the total and also show it in brackets; for example qty 2, price 300 and labour 200
     * give "Name x2  ₹1000 (Labour ₹400)". renderWorkSummary splits these lines back apart, so the
     * format must stay in step with it.
     */
    private fun getWorkSummary(unitId: Int): String? {
        val json = getSavedWorkJson(unitId) ?: return null
        return try {
            val arr = JSONArray(json)
            if (arr.length() == 0) return null

            val lines = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val isService = o.optInt("service_id") > 0
                val name = o.optString("name").trim().ifBlank { "Part" }
                val qty = o.optDouble("qty")
                val unitPrice = if (o.has("unit_price")) o.optDouble("unit_price") else 0.0
                val labour = if (o.has("labour_charge")) o.optDouble("labour_charge") else 0.0
                val suffix = if (qty > 1.0) " x${qty.toInt()}" else ""
                val lineTotal = if (isService) unitPrice * qty else (unitPrice + labour) * qty
                val extraLabour = if (!isService && labour > 0.0) " (Labour ₹${"%.0f".format(labour * qty)})" else ""
                lines += "${name}$suffix  ₹${"%.0f".format(lineTotal)}$extraLabour"
            }
            lines.joinToString("\n")
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Shows one card per AC unit. It reads the activity's list directly and asks the activity for
     * each unit's summary on every bind, so saved work changes appear after notifyDataSetChanged.
     */
    private class EntitiesAdapter(
        private val units: List<BookingAcUnitDto>,
        private val onAddWork: (BookingAcUnitDto) -> Unit,
        private val onDelete: (BookingAcUnitDto) -> Unit,
        private val getWorkSummary: (Int) -> String?,
        private val onEditWork: (BookingAcUnitDto) -> Unit,
        private val onEditDetails: (BookingAcUnitDto) -> Unit
    ) : RecyclerView.Adapter<EntitiesAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvAcMeta: TextView = v.findViewById(R.id.tvAcMeta)
            val tvEdit: TextView = v.findViewById(R.id.tvEdit)
            val btnAddWork: MaterialButton = v.findViewById(R.id.btnAddWork)
            val ivDelete: ImageView = v.findViewById(R.id.ivDelete)
            val workSummaryContainer: LinearLayout = v.findViewById(R.id.workSummaryContainer)
            val tvEditWork: TextView = v.findViewById(R.id.tvEditWork)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_estimate_entity, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = units.size

        /**
         * Listeners are set on each bind because holders are reused for different units.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val u = units[position]
            val type = when ((u.ac_type ?: "").lowercase(Locale.ROOT)) {
                "split" -> "Split"
                "window" -> "Window"
                else -> "AC"
            }
            val brand = u.brand_name?.trim().orEmpty().ifBlank { "-" }
            holder.tvAcMeta.text = "$type · $brand"

            val summary = getWorkSummary(u.id)
            val hasWork = !summary.isNullOrBlank()

            holder.workSummaryContainer.visibility = if (hasWork) View.VISIBLE else View.GONE
            holder.tvEditWork.visibility = if (hasWork) View.VISIBLE else View.GONE

            // Clearing first stops rows left from a recycled holder's previous unit from staying
            // visible.
            holder.workSummaryContainer.removeAllViews()
            if (hasWork) {
                renderWorkSummary(holder.itemView.context, holder.workSummaryContainer, summary ?: "")
            }

            holder.btnAddWork.text = if (hasWork) "Add more work" else "Add work"
            holder.btnAddWork.setOnClickListener { onAddWork(u) }
            holder.tvEditWork.setOnClickListener { onEditWork(u) }
            holder.tvEdit.setOnClickListener { onEditDetails(u) }
            holder.ivDelete.setOnClickListener { onDelete(u) }
        }

        // Splits each summary line into name, quantity suffix and the trailing ₹ amount
        private fun renderWorkSummary(context: android.content.Context, container: LinearLayout, summary: String) {
            // Blank lines are dropped before any row is inflated.
            val lines = summary.split("\n").map { it.trim() }.filter { it.isNotBlank() }
            for (line in lines) {
                val row = LayoutInflater.from(context).inflate(R.layout.item_work_summary_line, container, false)
                val tvName = row.findViewById<TextView>(R.id.tvItemName)
                val tvMeta = row.findViewById<TextView>(R.id.tvItemMeta)
                val tvTotal = row.findViewById<TextView>(R.id.tvItemTotal)

                // Worked example: "Gas refill x2  ₹1000 (Labour ₹400)" splits at the first ₹ into
                // "Gas refill x2" and "₹1000 (Labour ₹400)", then at the last " x" into the name
                // "Gas refill" and the meta "x2".
                val rsIndex = line.indexOf("₹")
                val leftPart = if (rsIndex >= 0) line.substring(0, rsIndex).trim() else line
                val totalPart = if (rsIndex >= 0) line.substring(rsIndex).trim() else ""

                val xIndex = leftPart.lastIndexOf(" x")
                val name: String
                val meta: String?
                if (xIndex >= 0) {
                    name = leftPart.substring(0, xIndex).trim()
                    meta = leftPart.substring(xIndex).trim()
                } else {
                    name = leftPart.trim()
                    meta = null
                }

                // A blank name falls back to "Part".
                tvName.text = if (name.isNotBlank()) name else "Part"
                tvMeta.text = meta ?: ""
                tvMeta.visibility = if (meta.isNullOrBlank()) View.GONE else View.VISIBLE
                tvTotal.text = totalPart

                container.addView(row)
            }
        }
    }
}
