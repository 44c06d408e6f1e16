/*
 * Signs a partner in with two calls. requestOtp sends the mobile number so an OTP is issued, and
 * verifyOtp sends the number and the OTP and gets back a token. The otpSent flag links the two
 * steps: setBusy reads it to decide whether the OTP field and verify button are usable, so
 * verification is blocked until a request has succeeded. On a good verify the token is saved
 * through SessionManager, and the screen opens home or onboarding step 1 and then closes.
 */
package com.taldatix.partner.ui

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
import com.taldatix.partner.network.PartnerRequestOtpBody
import com.taldatix.partner.network.PartnerVerifyOtpBody
import com.taldatix.partner.network.PartnerVerifyOtpResponse
import com.taldatix.partner.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Login by mobile OTP. On success the token is saved and the screen routes like the splash.
 */
class PartnerLoginActivity : AppCompatActivity() {

    private lateinit var etMobile: EditText
    private lateinit var etOtp: EditText
    private lateinit var btnRequestOtp: Button
    private lateinit var btnVerifyOtp: Button
    private lateinit var progress: ProgressBar
    private lateinit var tvStatus: TextView

    // The OTP field and verify button stay disabled until an OTP has been sent.
    private var otpSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_login)
        supportActionBar?.hide()

        etMobile = findViewById(R.id.etMobile)
        etOtp = findViewById(R.id.etOtp)
        btnRequestOtp = findViewById(R.id.btnRequestOtp)
        btnVerifyOtp = findViewById(R.id.btnVerifyOtp)
        progress = findViewById(R.id.progress)
        tvStatus = findViewById(R.id.tvStatus)

        // At this point otpSent is false, so the OTP field and verify button start disabled.
        setBusy(false)
        btnRequestOtp.setOnClickListener { requestOtp() }
        btnVerifyOtp.setOnClickListener { verifyOtp() }
    }

    /**
     * For example, busy=false with otpSent=true enables verify, while busy=true disables it
     * regardless. The OTP field follows only otpSent, so it stays editable during a request once
     * an OTP has been sent.
     */
    private fun setBusy(b: Boolean) {
        progress.visibility = if (b) View.VISIBLE else View.GONE
        btnRequestOtp.isEnabled = !b
        btnVerifyOtp.isEnabled = !b && otpSent
        etOtp.isEnabled = otpSent
    }

    private fun showMessage(msg: String) {
        tvStatus.text = msg
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun requestOtp() {
        // Only blank input is rejected. The format of the number is not checked here.
        val mobile = etMobile.text?.toString()?.trim().orEmpty()
        if (mobile.isBlank()) {
            etMobile.error = "Enter mobile number"
            etMobile.requestFocus()
            return
        }
        etMobile.error = null

        setBusy(true)
        tvStatus.text = "Sending OTP..."
        RetrofitClient.api.requestPartnerOtp(PartnerRequestOtpBody(mobile))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    val body = response.body()
                    // Comparing with == true treats a null body the same as success=false.
                    val ok = response.isSuccessful && body?.success == true
                    // Set before setBusy so the next call enables verify. In the other order the
                    // button would stay disabled until the next setBusy call.
                    if (ok) otpSent = true
                    setBusy(false)
                    // A server message takes priority over the local default in both outcomes.
                    showMessage(body?.message ?: if (ok) "OTP sent" else "Unable to send OTP")
                    if (ok) etOtp.requestFocus()
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    setBusy(false)
                    showMessage("Network error")
                }
            })
    }

    private fun verifyOtp() {
        // The number is read again at verify time, so changing it after requesting the OTP sends
        // the new number.
        val mobile = etMobile.text?.toString()?.trim().orEmpty()
        val otp = etOtp.text?.toString()?.trim().orEmpty()
        if (mobile.isBlank()) {
            etMobile.error = "Enter mobile number"
            etMobile.requestFocus()
            return
        }
        etMobile.error = null
        if (otp.isBlank()) {
            etOtp.error = "Enter OTP"
            etOtp.requestFocus()
            return
        }
        etOtp.error = null

        setBusy(true)
        tvStatus.text = "Verifying..."
        RetrofitClient.api.verifyPartnerOtp(PartnerVerifyOtpBody(mobile, otp))
            .enqueue(object : Callback<PartnerVerifyOtpResponse> {
                override fun onResponse(
                    call: Call<PartnerVerifyOtpResponse>,
                    response: Response<PartnerVerifyOtpResponse>
                ) {
                    // Runs first so the buttons come back on every outcome, including a rejected
                    // OTP.
                    setBusy(false)
                    val body = response.body()
                    val token = body?.token
                    // A blank or missing token counts as failure even when success is true, so no
                    // empty token is ever saved.
                    if (!response.isSuccessful || body == null || !body.success || token.isNullOrBlank()) {
                        showMessage(body?.message ?: "Invalid OTP")
                        return
                    }

                    SessionManager(this@PartnerLoginActivity).saveToken(token)
                    // Same routing as the splash: a null onboarding flag counts as not completed.
                    val next = if (body.onboarding_completed == true) {
                        PartnerHomeActivity::class.java
                    } else {
                        PartnerOnboardingStep1Activity::class.java
                    }
                    startActivity(Intent(this@PartnerLoginActivity, next))
                    // Closes the login screen, so Back from the next screen does not return here.
                    finish()
                }

                override fun onFailure(call: Call<PartnerVerifyOtpResponse>, t: Throwable) {
                    setBusy(false)
                    showMessage("Network error")
                }
            })
    }
}
