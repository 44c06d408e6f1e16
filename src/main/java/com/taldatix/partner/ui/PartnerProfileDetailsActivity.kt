/*
 * Shows the signed-in partner's profile as read-only labelled text. onCreate inflates the layout,
 * pads the root for the system bars, binds every text view and only then calls loadProfile, so
 * each lateinit view is set before the network callback writes to it. loadProfile checks the
 * stored token and sends one authenticated profile request. Its callback either shows an error
 * toast or fills each view, putting "-" or a default word in place of blank fields. No state is
 * kept beyond the view references.
 */
package com.taldatix.partner.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.MaterialToolbar
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.PartnerGetProfileResponse
import com.taldatix.partner.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class PartnerProfileDetailsActivity : AppCompatActivity() {

    private lateinit var tvName: TextView
    private lateinit var tvSub: TextView
    private lateinit var tvRating: TextView
    private lateinit var tvPartnerId: TextView
    private lateinit var tvAccountStatus: TextView
    private lateinit var tvOnlineStatus: TextView
    private lateinit var tvMobile: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvCity: TextView
    private lateinit var tvCurrentAddress: TextView
    private lateinit var tvPermanentAddress: TextView
    private lateinit var tvPincode: TextView
    private lateinit var tvLoading: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_profile_details)

        supportActionBar?.hide()

        val root = findViewById<View>(R.id.profileDetailsRoot)
        // The base padding is captured once, so each insets pass adds the system bar sizes to the
        // layout padding rather than to an already padded value, which would grow on every
        // dispatch.
        val baseTop = root.paddingTop
        val baseBottom = root.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, baseTop + sys.top, v.paddingRight, baseBottom + sys.bottom)
            insets
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        toolbar.setNavigationOnClickListener { finish() }

        tvName = findViewById(R.id.tvName)
        tvSub = findViewById(R.id.tvSub)
        tvRating = findViewById(R.id.tvRating)

        tvPartnerId = findViewById(R.id.tvPartnerId)
        tvAccountStatus = findViewById(R.id.tvAccountStatus)
        tvOnlineStatus = findViewById(R.id.tvOnlineStatus)

        tvMobile = findViewById(R.id.tvMobile)
        tvEmail = findViewById(R.id.tvEmail)
        tvCity = findViewById(R.id.tvCity)

        tvCurrentAddress = findViewById(R.id.tvCurrentAddress)
        tvPermanentAddress = findViewById(R.id.tvPermanentAddress)
        tvPincode = findViewById(R.id.tvPincode)

        tvLoading = findViewById(R.id.tvLoading)

        loadProfile()
    }

    /**
     * Reads the token again at call time; a null token becomes an empty string after "Bearer ".
     */
    private fun bearer(): String {
        val token = SessionManager(this).getToken()
        return "Bearer ${token ?: ""}"
    }

    private fun formatPartnerId(id: Int?): String {
        // Zero-pads to at least four digits under Locale.US so the digits stay ASCII: 7 becomes
        // "MFP0007", while 12345 stays "MFP12345".
        return if (id == null) "-" else String.format(Locale.US, "MFP%04d", id)
    }

    private fun loadProfile() {
        val token = SessionManager(this).getToken()
        // A missing or blank token closes the screen before any request is sent or any field is
        // filled.
        if (token.isNullOrBlank()) {
            Toast.makeText(this, "Please login again", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        tvLoading.text = "Loading..."

        RetrofitClient.api.getPartnerProfile(bearer())
            .enqueue(object : Callback<PartnerGetProfileResponse> {
                override fun onResponse(
                    call: Call<PartnerGetProfileResponse>,
                    response: Response<PartnerGetProfileResponse>
                ) {
                    // Cleared first so the loading text disappears on both the error and success
                    // paths.
                    tvLoading.text = ""

                    val body = response.body()
                    // A non-2xx status, an empty body or success false all end here. The server's
                    // message is shown when a body exists, otherwise "Failed", and the fields keep
                    // their layout text.
                    if (!response.isSuccessful || body == null || !body.success) {
                        val msg = body?.message ?: "Failed"
                        Toast.makeText(this@PartnerProfileDetailsActivity, msg, Toast.LENGTH_LONG).show()
                        return
                    }

                    // partner may be null even on success; every field below then falls back to
                    // its empty or default value.
                    val p = body.partner

                    val name = (p?.name ?: "").trim()
                    tvName.text = name.ifBlank { "Partner" }

                    val mobile = (p?.mobile ?: "").trim()
                    val city = (p?.city ?: "").trim()
                    // Joins only the non-blank parts: mobile "98765" and city "Delhi" give "98765
                    // · Delhi", a blank city gives "98765", and both blank give empty text.
                    tvSub.text = listOf(mobile, city).filter { it.isNotBlank() }.joinToString(" · ")

                    val rating = p?.rating_avg ?: 0.0
                    // A missing, zero or negative rating shows "-". Otherwise it is shown with one
                    // decimal in the default locale, so 4.27 becomes "4.3".
                    tvRating.text = if (rating > 0.0) "Rating: ${"%.1f".format(rating)}" else "Rating: -"

                    tvPartnerId.text = "Partner ID: ${formatPartnerId(p?.id)}"

                    val approval = (p?.approval_status ?: "").trim()
                    // Only the first character is capitalised: "approved" becomes "Approved" and
                    // the rest is unchanged. A blank or null status shows "Unknown".
                    tvAccountStatus.text = "ID Status: " + if (approval.isBlank()) "Unknown" else approval.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase() else c.toString() }

                    // Only the exact value 1 counts as online; null or any other number shows
                    // "No".
                    val online = p?.online_status == 1
                    tvOnlineStatus.text = "Online: " + if (online) "Yes" else "No"

                    tvMobile.text = "Mobile: " + (if (mobile.isBlank()) "-" else mobile)

                    val email = (p?.email ?: "").trim()
                    tvEmail.text = "Email: " + (if (email.isBlank()) "-" else email)

                    tvCity.text = "City: " + (if (city.isBlank()) "-" else city)

                    val ca = (p?.current_address ?: "").trim()
                    val pa = (p?.permanent_address ?: "").trim()
                    val pin = (p?.pincode ?: "").trim()

                    tvCurrentAddress.text = "Current Address: " + (if (ca.isBlank()) "-" else ca)
                    tvPermanentAddress.text = "Permanent Address: " + (if (pa.isBlank()) "-" else pa)
                    tvPincode.text = "Pincode: " + (if (pin.isBlank()) "-" else pin)
                }

                // Transport or parsing failure: the loading text is cleared and the fields keep
                // what they had.
                override fun onFailure(call: Call<PartnerGetProfileResponse>, t: Throwable) {
                    tvLoading.text = ""
                    Toast.makeText(this@PartnerProfileDetailsActivity, "Network error", Toast.LENGTH_LONG).show()
                }
            })
    }
}
