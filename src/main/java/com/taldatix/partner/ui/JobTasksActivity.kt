/*
 * Shows a booking's schedule, customer and address from intent extras and routes the proceed
 * button to the next step. On create it asks the server for the booking's service category, and
 * the answer sets isAcJob and the button label that a later tap reads. A non-AC tap goes straight
 * to AddWorkShareEstimateActivity. An AC tap first fetches the booking's AC units and opens the
 * estimate screen only when units exist, otherwise AcBasicDetailsActivity. Both requests send the
 * session token through bearer().
 */
package com.taldatix.partner.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.BookingAcUnitsResponse
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.ServicesByBookingResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JobTasksActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_BOOKING_ID = "EXTRA_BOOKING_ID"
        const val EXTRA_SCHEDULE = "EXTRA_SCHEDULE"
        const val EXTRA_CUSTOMER_NAME = "EXTRA_CUSTOMER_NAME"
        const val EXTRA_ADDRESS = "EXTRA_ADDRESS"
    }

    /**
     * Public because JobTasksAcUnitsCallback reads it. It stays 0 until onCreate reads the extra,
     * and any value at or below 0 closes the screen.
     */
    var bookingId: Int = 0
    /**
     * Only the category callback writes this. While that call is pending, or after it fails, it
     * stays false, so a tap takes the non-AC path.
     */
    private var isAcJob: Boolean = false

    /**
     * A new SessionManager is built on each call, so each request reads the token stored at that
     * moment.
     */
    private fun bearer(): String = "Bearer ${SessionManager(this).getToken().orEmpty()}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_tasks)
        supportActionBar?.hide()

        // Add the system bar insets on top of the layout's own top and bottom padding
        val root = findViewById<View>(R.id.jobTasksRoot)
        // The padding is read once, before any insets arrive, so each inset pass adds to the
        // layout's own values and not to padding set by an earlier pass. For example, a base of 16
        // px plus a 24 px status bar gives 40 px on every pass, not 64 px on the second.
        val baseTop = root.paddingTop
        val baseBottom = root.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, sys.top + baseTop, v.paddingRight, sys.bottom + baseBottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        // A missing extra reads as 0, so the check below catches it.
        bookingId = intent.getIntExtra(EXTRA_BOOKING_ID, 0)
        if (bookingId <= 0) {
            Toast.makeText(this, "Booking id missing", Toast.LENGTH_SHORT).show()
            finish()
            // finish() does not stop onCreate, so this return keeps the requests below from
            // running with an invalid id.
            return
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        toolbar.setNavigationOnClickListener { finish() }

        // Display booking details
        findViewById<TextView>(R.id.tvSchedule).text = intent.getStringExtra(EXTRA_SCHEDULE) ?: "-"
        findViewById<TextView>(R.id.tvCustomer).text = intent.getStringExtra(EXTRA_CUSTOMER_NAME) ?: "-"
        findViewById<TextView>(R.id.tvAddress).text = intent.getStringExtra(EXTRA_ADDRESS) ?: "-"

        val btnProceed = findViewById<MaterialButton>(R.id.btnProceed)
        // This label stays until the category response arrives and replaces it.
        btnProceed.text = "PROCEED" // Default label

        // Check booking services category to determine if it's an AC job
        RetrofitClient.api.getServicesByBooking(bearer(), bookingId)
            .enqueue(object : Callback<ServicesByBookingResponse> {
                override fun onResponse(call: Call<ServicesByBookingResponse>, response: Response<ServicesByBookingResponse>) {
                    val cat = response.body()?.category_name?.trim().orEmpty()
                    // The match is "ac" as a whole word, ignoring case, so "AC Repair" counts and
                    // "Vacuum" does not. A null body, for example on an HTTP error, gives an empty
                    // name and a non-AC job.
                    isAcJob = cat.isNotBlank() && Regex("\\bac\\b", RegexOption.IGNORE_CASE).containsMatchIn(cat)
                    // Retrofit's Android enqueue delivers callbacks on the main thread, so the
                    // button can be updated here directly.
                    btnProceed.text = if (isAcJob) "ADD AC" else "PROCEED"
                }
                // A failure leaves isAcJob false and the label "PROCEED", so the job is handled as
                // non-AC.
                override fun onFailure(call: Call<ServicesByBookingResponse>, t: Throwable) { }
            })

        btnProceed.setOnClickListener {
            if (!isAcJob) {
                // Non-AC job -> Add Work/Share Estimate
                startActivity(Intent(this, AddWorkShareEstimateActivity::class.java).apply {
                    putExtra(EXTRA_BOOKING_ID, bookingId)
                })
                // This returns from the click lambda only, so the units request is skipped.
                return@setOnClickListener
            }

            // For AC jobs, check if units exist
            RetrofitClient.api.partnerGetAcUnits(bearer(), bookingId)
                .enqueue(object : Callback<BookingAcUnitsResponse> {
                    override fun onResponse(
                        call: Call<BookingAcUnitsResponse>,
                        response: Response<BookingAcUnitsResponse>
                    ) {
                        // A 200 response with success false, or with no units, counts as having no
                        // units and leads to basic details.
                        val hasUnits = response.isSuccessful &&
                                response.body()?.success == true &&
                                !response.body()?.units.isNullOrEmpty()

                        if (hasUnits) {
                            // Inside the anonymous callback `this` is the callback object, so the
                            // activity is named explicitly as the Context.
                            startActivity(Intent(this@JobTasksActivity, AddWorkShareEstimateActivity::class.java).apply {
                                putExtra(EXTRA_BOOKING_ID, bookingId)
                            })
                        } else {
                            startActivity(Intent(this@JobTasksActivity, AcBasicDetailsActivity::class.java).apply {
                                putExtra(EXTRA_BOOKING_ID, bookingId)
                            })
                        }
                    }

                    override fun onFailure(call: Call<BookingAcUnitsResponse>, t: Throwable) {
                        // In case of failure, proceed to basic details for AC jobs
                        startActivity(Intent(this@JobTasksActivity, AcBasicDetailsActivity::class.java).apply {
                            putExtra(EXTRA_BOOKING_ID, bookingId)
                        })
                    }
                })
        }
    }
}
