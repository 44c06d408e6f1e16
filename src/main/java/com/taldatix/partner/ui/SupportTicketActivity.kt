/*
 * Creates a support ticket from a subject and a message, linked to a booking when a positive
 * booking id is passed. onCreate requires a saved token and routes to login without one. The token
 * read there goes into the click listener, so every submit from this screen uses that same value.
 * submit checks both fields, posts the request and either closes the screen on success or leaves
 * the form as it is with a message.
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
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.SupportTicketRequest
import com.taldatix.partner.network.SupportTicketResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Creates a support ticket, tied to the booking in "EXTRA_BOOKING_ID" when one is passed.
 */
class SupportTicketActivity : AppCompatActivity() {

    private var bookingId: Int = 0

    private lateinit var etSubject: EditText
    private lateinit var etMessage: EditText
    private lateinit var btnSubmit: Button
    private lateinit var progress: ProgressBar
    private lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read once here. A token saved or cleared later is not seen by this screen.
        val token = SessionManager(this).getToken()
        if (token.isNullOrBlank()) {
            startActivity(Intent(this, PartnerLoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_support_ticket)
        supportActionBar?.hide()

        // Optional: a missing extra gives 0, which the request sends as a null booking_id.
        bookingId = intent.getIntExtra("EXTRA_BOOKING_ID", 0)

        etSubject = findViewById(R.id.etSubject)
        etMessage = findViewById(R.id.etMessage)
        btnSubmit = findViewById(R.id.btnSubmit)
        progress = findViewById(R.id.progress)
        tvStatus = findViewById(R.id.tvStatus)

        // Builds the header string once at launch from the token captured above.
        btnSubmit.setOnClickListener { submit("Bearer $token") }
    }

    private fun setBusy(b: Boolean) {
        progress.visibility = if (b) View.VISIBLE else View.GONE
        btnSubmit.isEnabled = !b
    }

    private fun showMessage(msg: String) {
        tvStatus.text = msg
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun submit(bearer: String) {
        val subject = etSubject.text?.toString()?.trim().orEmpty()
        val message = etMessage.text?.toString()?.trim().orEmpty()
        // The subject is checked first, so when both fields are blank only the subject error is
        // shown.
        if (subject.isBlank()) {
            etSubject.error = "Enter subject"
            etSubject.requestFocus()
            return
        }
        etSubject.error = null
        if (message.isBlank()) {
            etMessage.error = "Enter message"
            etMessage.requestFocus()
            return
        }
        etMessage.error = null

        setBusy(true)
        tvStatus.text = "Submitting..."
        // For example, bookingId 0 or a negative value is sent as null instead of being sent as a
        // number.
        val req = SupportTicketRequest(
            booking_id = if (bookingId > 0) bookingId else null,
            subject = subject,
            message = message
        )
        RetrofitClient.api.partnerCreateSupportTicket(bearer, req)
            .enqueue(object : Callback<SupportTicketResponse> {
                override fun onResponse(call: Call<SupportTicketResponse>, response: Response<SupportTicketResponse>) {
                    setBusy(false)
                    val body = response.body()
                    // A non-2xx status, an empty body or success=false all keep the form open with
                    // the server message or a default.
                    if (!response.isSuccessful || body == null || !body.success) {
                        showMessage(body?.message ?: "Unable to create ticket")
                        return
                    }
                    // The server message comes first. Without it, a ticket_id of 42 gives "Ticket
                    // #42 created", and with neither the plain default is used.
                    showMessage(body.message ?: body.ticket_id?.let { "Ticket #$it created" } ?: "Ticket created")
                    // The toast outlives finish, so the confirmation stays visible after the
                    // screen closes.
                    finish()
                }

                override fun onFailure(call: Call<SupportTicketResponse>, t: Throwable) {
                    setBusy(false)
                    showMessage("Network error")
                }
            })
    }
}
