/*
 * Lets a partner rate a customer for one booking. onCreate sends the user to login when no token
 * is stored, and it finishes when the intent lacks a positive booking id; both checks run before
 * any view is bound. Submit reads a whole-star rating and an optional comment. It disables the
 * button while one request is in flight. On success it returns to the home screen and clears this
 * task, and on failure it re-enables the button for another try.
 */
package com.taldatix.partner.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.PartnerSubmitUserRatingRequest
import com.taldatix.partner.network.PartnerSubmitUserRatingResponse
import com.taldatix.partner.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartnerRatingActivity : AppCompatActivity() {

    /**
     * Set from EXTRA_BOOKING_ID in onCreate; zero is the absent default and is rejected there.
     */
    private var bookingId: Int = 0

    private lateinit var ratingBar: RatingBar
    private lateinit var etComment: EditText
    private lateinit var btnSubmitRating: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val token = SessionManager(this).getToken()
        if (token.isNullOrBlank()) {
            startActivity(Intent(this, PartnerLoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_partner_rating)
        supportActionBar?.hide()

        // Callers must pass a positive Int under EXTRA_BOOKING_ID; a missing extra reads as 0.
        bookingId = intent.getIntExtra(EXTRA_BOOKING_ID, 0)
        if (bookingId <= 0) {
            Toast.makeText(this, "Booking not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        ratingBar = findViewById(R.id.ratingBar)
        etComment = findViewById(R.id.etComment)
        btnSubmitRating = findViewById(R.id.btnSubmitRating)

        btnSubmitRating.setOnClickListener {
            // toInt truncates: 3.5 stars sends 3, and 0.5 becomes 0, which is rejected below.
            val r = ratingBar.rating.toInt()
            if (r <= 0) {
                Toast.makeText(this, "Please select rating", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The button stays disabled until the callback runs, so repeated taps cannot send
            // duplicate ratings; both failure paths restore it.
            btnSubmitRating.isEnabled = false
            btnSubmitRating.text = "Submitting..."

            // A blank or whitespace-only comment is sent as null rather than as an empty string.
            val comment = etComment.text?.toString()?.trim()
            val req = PartnerSubmitUserRatingRequest(
                booking_id = bookingId,
                rating = r,
                comment = if (comment.isNullOrBlank()) null else comment
            )

            // Uses the token read at the start of onCreate, which the earlier check proved
            // non-blank.
            RetrofitClient.api.partnerSubmitUserRating(bearer(token), req)
                .enqueue(object : Callback<PartnerSubmitUserRatingResponse> {
                    override fun onResponse(
                        call: Call<PartnerSubmitUserRatingResponse>,
                        response: Response<PartnerSubmitUserRatingResponse>
                    ) {
                        val body = response.body()
                        // A non-2xx status, an empty body or success false restores the button. It
                        // then shows the server's message, or "Unable to submit" when there is no
                        // body.
                        if (!response.isSuccessful || body == null || !body.success) {
                            btnSubmitRating.isEnabled = true
                            btnSubmitRating.text = "Submit rating"
                            Toast.makeText(this@PartnerRatingActivity, body?.message ?: "Unable to submit", Toast.LENGTH_SHORT).show()
                            return
                        }

                        Toast.makeText(this@PartnerRatingActivity, "Thank you", Toast.LENGTH_SHORT).show()

                        val i = Intent(this@PartnerRatingActivity, PartnerHomeActivity::class.java)
                        // CLEAR_TOP clears the screens above an existing home screen. finishAffinity
                        // then closes this task's remaining activities, so Back cannot return here.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(i)
                        finishAffinity()
                    }

                    override fun onFailure(call: Call<PartnerSubmitUserRatingResponse>, t: Throwable) {
                        btnSubmitRating.isEnabled = true
                        btnSubmitRating.text = "Submit rating"
                        Toast.makeText(this@PartnerRatingActivity, "Network error", Toast.LENGTH_SHORT).show()
                    }
                })
        }
    }

    /**
     * Trims surrounding whitespace from the token, whereas the profile screen's helper sends the
     * token as stored.
     */
    private fun bearer(token: String): String = "Bearer ${token.trim()}"

    companion object {
        /**
         * Key of the Int extra that onCreate reads; callers put the booking id under it.
         */
        const val EXTRA_BOOKING_ID = "EXTRA_BOOKING_ID"
    }
}
