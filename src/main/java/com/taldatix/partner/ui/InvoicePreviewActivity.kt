/*
 * Shows an invoice summary built from intent extras and creates the invoice with a single network
 * call. The payment method decides what follows a successful creation. For cash, the booking id,
 * total and breakdown are forwarded to CollectPaymentActivity. Any other method goes straight to
 * the rating screen and clears the task's activities. A failed or rejected call re-enables the
 * create button and shows a toast. The button is disabled while the request is in flight.
 */
package com.taldatix.partner.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.CreateInvoiceRequest
import com.taldatix.partner.network.CreateInvoiceResponse
import com.taldatix.partner.network.RetrofitClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InvoicePreviewActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_BOOKING_ID = "EXTRA_BOOKING_ID"
        const val EXTRA_TOTAL = "EXTRA_TOTAL"
        const val EXTRA_METHOD = "EXTRA_METHOD"
        const val EXTRA_ITEM_TOTAL = "EXTRA_ITEM_TOTAL"
        const val EXTRA_PARTS_TOTAL = "EXTRA_PARTS_TOTAL"
        const val EXTRA_LABOUR_CHARGED = "EXTRA_LABOUR_CHARGED"
        const val EXTRA_LABOUR_DISCOUNT = "EXTRA_LABOUR_DISCOUNT"
        const val EXTRA_BREAKDOWN = "EXTRA_BREAKDOWN"
    }

    /**
     * Builds the Authorization value from the stored token at call time. A null token becomes an
     * empty string.
     */
    private fun bearer(): String = "Bearer ${SessionManager(this).getToken().orEmpty()}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_preview)
        supportActionBar?.hide()

        val bookingId = intent.getIntExtra(EXTRA_BOOKING_ID, 0)
        val total = intent.getDoubleExtra(EXTRA_TOTAL, 0.0)
        // A null method becomes an empty string and is lowercased. This lets "Cash" or "CASH"
        // match the "cash" checks used for the note and for the routing after success.
        val method = (intent.getStringExtra(EXTRA_METHOD) ?: "").lowercase()
        // A missing or non-positive item total falls back to the overall total. For example, with
        // no item extra and a total of 1200.0, getDoubleExtra returns 0.0, takeIf gives null, and
        // 1200.0 is shown.
        val itemTotal = intent.getDoubleExtra(EXTRA_ITEM_TOTAL, 0.0).takeIf { it > 0 } ?: total
        val partsTotal = intent.getDoubleExtra(EXTRA_PARTS_TOTAL, 0.0)
        val labourCharged = intent.getDoubleExtra(EXTRA_LABOUR_CHARGED, 0.0)
        val labourDiscount = intent.getDoubleExtra(EXTRA_LABOUR_DISCOUNT, 0.0)
        val breakdown = intent.getStringExtra(EXTRA_BREAKDOWN).orEmpty()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        // These amounts are display only. The invoice request sends just booking_id and
        // total_amount.
        findViewById<TextView>(R.id.tvItemTotal).text = "₹${String.format("%.0f", itemTotal)}"
        findViewById<TextView>(R.id.tvPartsTotal).text = "₹${String.format("%.0f", partsTotal)}"
        findViewById<TextView>(R.id.tvLabourCharged).text = "₹${String.format("%.0f", labourCharged)}"
        findViewById<TextView>(R.id.tvLabourDiscount).text = "₹${String.format("%.0f", labourDiscount)}"

        // The breakdown view only becomes visible when text is present. The same string is
        // forwarded to the cash collection screen.
        val tvBreakdown = findViewById<TextView>(R.id.tvBreakdown)
        if (breakdown.isNotBlank()) {
            tvBreakdown.text = breakdown
            tvBreakdown.visibility = View.VISIBLE
        }

        val tvPaymentNote = findViewById<TextView>(R.id.tvPaymentNote)
        // Any method other than cash is shown in its lowercased form.
        tvPaymentNote.text = if (method == "cash") {
            "Payment method: Cash. After invoice creation you will collect payment."
        } else {
            "Payment method: $method"
        }

        findViewById<MaterialButton>(R.id.btnCreateInvoice).setOnClickListener {
            // Both the id and the total must be positive. Missing extras default to 0 and so are
            // rejected here before any request is made.
            if (bookingId <= 0 || total <= 0) {
                Toast.makeText(this, "Invalid invoice", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The button is looked up by id again rather than held in a variable. These lookups
            // return the same view that received the click.
            findViewById<MaterialButton>(R.id.btnCreateInvoice).apply {
                isEnabled = false
                text = "Creating..."
            }

            RetrofitClient.api.partnerCreateInvoice(
                bearer(),
                CreateInvoiceRequest(
                    booking_id = bookingId,
                    total_amount = total
                )
            ).enqueue(object : Callback<CreateInvoiceResponse> {
                override fun onResponse(
                    call: Call<CreateInvoiceResponse>,
                    response: Response<CreateInvoiceResponse>
                ) {
                    val body = response.body()
                    // A 2xx response with a null body, or with success not true, takes the failure
                    // path.
                    val ok = response.isSuccessful && body?.success == true
                    if (!ok) {
                        findViewById<MaterialButton>(R.id.btnCreateInvoice).apply {
                            isEnabled = true
                            text = "Create invoice"
                        }
                        Toast.makeText(
                            this@InvoicePreviewActivity,
                            body?.message ?: "Unable to create invoice",
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }

                    Toast.makeText(this@InvoicePreviewActivity, "Invoice created", Toast.LENGTH_SHORT).show()
                    // The payment method chosen here decides the next screen. Only cash needs a
                    // separate collection step.
                    if (method == "cash") {
                        startActivity(
                            Intent(this@InvoicePreviewActivity, CollectPaymentActivity::class.java).apply {
                                putExtra(CollectPaymentActivity.EXTRA_BOOKING_ID, bookingId)
                                putExtra(CollectPaymentActivity.EXTRA_TOTAL, total)
                                putExtra(CollectPaymentActivity.EXTRA_BREAKDOWN, breakdown)
                            }
                        )
                        // Only this activity is finished, so the earlier screens stay below the
                        // collection screen. That screen runs finishAffinity itself after
                        // completing the job.
                        finish()
                    } else {
                        startActivity(
                            Intent(this@InvoicePreviewActivity, PartnerRatingActivity::class.java).apply {
                                putExtra("EXTRA_BOOKING_ID", bookingId)
                            }
                        )
                        // For non-cash payments no collection step is needed, so the whole task's
                        // affinity stack is closed and the rating screen is left on top.
                        finishAffinity()
                    }
                }

                // A transport failure means no invoice was confirmed, so the button is restored
                // for a retry.
                override fun onFailure(call: Call<CreateInvoiceResponse>, t: Throwable) {
                    findViewById<MaterialButton>(R.id.btnCreateInvoice).apply {
                        isEnabled = true
                        text = "Create invoice"
                    }
                    Toast.makeText(this@InvoicePreviewActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
        }
    }
}
