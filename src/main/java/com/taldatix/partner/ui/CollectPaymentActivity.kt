/*
 * Confirms cash payment for a booking through two chained network calls. It first marks the cash
 * as collected, then marks the job complete. The booking id, total and breakdown text come from
 * the launching intent. The second call is only sent after the first reports success. If either
 * call fails, the button is re-enabled with its label restored and a toast is shown. Once both
 * succeed, the rating screen opens and the task's activities are finished.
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
import com.taldatix.partner.network.BaseResponse
import com.taldatix.partner.network.CompleteJobRequest
import com.taldatix.partner.network.MarkCashCollectedRequest
import com.taldatix.partner.network.RetrofitClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CollectPaymentActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_BOOKING_ID = "EXTRA_BOOKING_ID"
        const val EXTRA_TOTAL = "EXTRA_TOTAL"
        const val EXTRA_BREAKDOWN = "EXTRA_BREAKDOWN"
    }

    /**
     * The token is read from the session each time this is called, so both chained requests build
     * their header independently. A null token is turned into an empty string instead of failing.
     */
    private fun bearer(): String = "Bearer ${SessionManager(this).getToken().orEmpty()}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect_payment)
        supportActionBar?.hide()

        // A missing extra defaults to 0. The click handler rejects ids of 0 or less, so a bad
        // launch only shows up when the button is tapped.
        val bookingId = intent.getIntExtra(EXTRA_BOOKING_ID, 0)
        val total = intent.getDoubleExtra(EXTRA_TOTAL, 0.0)
        val breakdown = intent.getStringExtra(EXTRA_BREAKDOWN).orEmpty()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        // "%.0f" rounds to a whole number using the default locale. For example, 499.5 is shown as
        // ₹500.
        findViewById<TextView>(R.id.tvAmount).text = "₹${String.format("%.0f", total)}"

        val tvBreakdown = findViewById<TextView>(R.id.tvBreakdown)
        // A blank breakdown leaves the view at whatever visibility the layout gives it.
        if (breakdown.isNotBlank()) {
            tvBreakdown.text = breakdown
            tvBreakdown.visibility = View.VISIBLE
        }

        val btn = findViewById<MaterialButton>(R.id.btnCashCollected)
        btn.setOnClickListener {
            if (bookingId <= 0) {
                Toast.makeText(this, "Invalid booking", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabling the button blocks repeat taps from sending duplicate requests while the
            // calls are in flight.
            btn.isEnabled = false
            btn.text = "Processing..."

            RetrofitClient.api.partnerMarkCashCollected(bearer(), MarkCashCollectedRequest(bookingId))
                .enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        // Success needs both a 2xx status and a body whose success flag is true. A
                        // 2xx with a null body counts as failure.
                        val ok = response.isSuccessful && response.body()?.success == true
                        if (!ok) {
                            btn.isEnabled = true
                            btn.text = "Cash collected"
                            val msg = response.body()?.message ?: "Failed"
                            Toast.makeText(this@CollectPaymentActivity, msg, Toast.LENGTH_SHORT).show()
                            return
                        }

                        // Mark job completed after cash collected
                        RetrofitClient.api.partnerCompleteJob(bearer(), CompleteJobRequest(bookingId))
                            .enqueue(object : Callback<BaseResponse> {
                                // If this second call fails, the button comes back and a new tap
                                // repeats both calls, starting again with the cash-collected one.
                                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                                    val ok2 = response.isSuccessful && response.body()?.success == true
                                    if (!ok2) {
                                        btn.isEnabled = true
                                        btn.text = "Cash collected"
                                        val msg = response.body()?.message ?: "Failed"
                                        Toast.makeText(this@CollectPaymentActivity, msg, Toast.LENGTH_SHORT).show()
                                        return
                                    }
                                    startActivity(
                                        Intent(this@CollectPaymentActivity, PartnerRatingActivity::class.java).apply {
                                            // This is a literal key string. It has the same text
                                            // as this class's EXTRA_BOOKING_ID constant.
                                            putExtra("EXTRA_BOOKING_ID", bookingId)
                                        }
                                    )
                                    // finishAffinity closes this activity and those below it in
                                    // the task with the same affinity. Going back from the rating
                                    // screen therefore does not return into the payment flow.
                                    finishAffinity()
                                }

                                // A transport failure of the complete-job call, with no HTTP
                                // response. The button is restored so the user can retry.
                                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                                    btn.isEnabled = true
                                    btn.text = "Cash collected"
                                    Toast.makeText(this@CollectPaymentActivity, "Network error", Toast.LENGTH_SHORT).show()
                                }
                            })
                    }

                    // A transport failure of the first call. Nothing was recorded, so restoring
                    // the button allows a clean retry.
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        btn.isEnabled = true
                        btn.text = "Cash collected"
                        Toast.makeText(this@CollectPaymentActivity, "Network error", Toast.LENGTH_SHORT).show()
                    }
                })
        }
    }
}
