/*
 * Starts a job by OTP. On open it checks for a token and a positive booking id, then generateOtp
 * asks the server to send the start OTP to the customer. verifyOtp sends the typed code with the
 * same booking id. Both calls share setBusy and tvStatus, so the verify button is disabled while
 * the generate request is running. Only a successful verify sets RESULT_OK and closes the screen.
 * Any other outcome leaves the screen open with a message.
 */
package com.taldatix.partner.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.BaseResponse
import com.taldatix.partner.network.GenerateStartOtpRequest
import com.taldatix.partner.network.GenerateStartOtpResponse
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.VerifyStartOtpRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Asks the server to send the start OTP to the customer, then verifies the OTP the customer reads
 * out. The generated OTP is never shown here. RESULT_OK is set only after a successful verify.
 */
class StartJobOtpActivity : AppCompatActivity() {

    private var bookingId: Int = 0

    private lateinit var etOtp: EditText
    private lateinit var btnVerify: Button
    private lateinit var tvStatus: TextView
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (SessionManager(this).getToken().isNullOrBlank()) {
            startActivity(Intent(this, PartnerLoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_start_job_otp)
        supportActionBar?.hide()

        bookingId = intent.getIntExtra("EXTRA_BOOKING_ID", 0)
        if (bookingId <= 0) {
            Toast.makeText(this, "Booking id missing", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        etOtp = findViewById(R.id.etOtp)
        btnVerify = findViewById(R.id.btnVerify)
        tvStatus = findViewById(R.id.tvStatus)
        progress = findViewById(R.id.progress)

        btnVerify.setOnClickListener { verifyOtp() }

        // Runs on every onCreate, so a recreated activity, such as after rotation, asks for the
        // OTP to be sent again.
        generateOtp()
    }

    private fun bearer(): String = "Bearer ${SessionManager(this).getToken().orEmpty()}"

    /**
     * The OTP field itself is not disabled, only the button.
     */
    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        btnVerify.isEnabled = !busy
    }

    private fun generateOtp() {
        setBusy(true)
        tvStatus.text = "Sending OTP to customer..."

        RetrofitClient.api.partnerGenerateStartOtp(bearer(), GenerateStartOtpRequest(bookingId))
            .enqueue(object : Callback<GenerateStartOtpResponse> {
                override fun onResponse(call: Call<GenerateStartOtpResponse>, response: Response<GenerateStartOtpResponse>) {
                    // Runs before the body is read, so the verify button comes back whether
                    // generation succeeded or not.
                    setBusy(false)
                    val body = response.body()
                    // Only the message is shown; the OTP itself is for the customer.
                    tvStatus.text = if (response.isSuccessful && body?.success == true) {
                        body.message ?: "OTP sent to customer"
                    } else {
                        body?.message ?: "Unable to generate OTP"
                    }
                }

                override fun onFailure(call: Call<GenerateStartOtpResponse>, t: Throwable) {
                    setBusy(false)
                    tvStatus.text = "Network error"
                    Toast.makeText(this@StartJobOtpActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun verifyOtp() {
        val otp = etOtp.text?.toString()?.trim().orEmpty()
        // Only a blank entry is rejected locally. Length and digits are left for the server to
        // judge.
        if (otp.isBlank()) {
            etOtp.error = "Enter OTP"
            return
        }

        setBusy(true)
        tvStatus.text = "Verifying OTP..."

        // Uses the same bookingId sent to generateOtp, so the code is checked against that
        // booking.
        RetrofitClient.api.partnerVerifyStartOtp(bearer(), VerifyStartOtpRequest(bookingId, otp))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    setBusy(false)
                    val body = response.body()
                    // A null body, a non-2xx status or success=false all take the failure branch
                    // and keep the screen open.
                    if (response.isSuccessful && body?.success == true) {
                        Toast.makeText(this@StartJobOtpActivity, body.message ?: "OTP verified", Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        // Any rejection is shown in both the status line and a toast, and the
                        // entered OTP is kept for editing.
                        val msg = body?.message ?: "Invalid OTP"
                        tvStatus.text = msg
                        Toast.makeText(this@StartJobOtpActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    setBusy(false)
                    tvStatus.text = "Network error"
                    Toast.makeText(this@StartJobOtpActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }
}
