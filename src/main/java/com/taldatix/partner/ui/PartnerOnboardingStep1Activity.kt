/*
 * Collects the first page of a partner's onboarding profile (name, gender, two addresses, city,
 * pincode), pre-filling it from the server and saving it before moving to the second step.
 * onCreate first checks for a stored token and sends the user to login without one. Otherwise it
 * binds the views, sets up the gender list, wires the button and starts the profile load. Both the
 * load and the save run as enqueued Retrofit calls that toggle setBusy around the request and
 * report progress in tvStatus. Only a save the server reports as successful opens step two,
 * carrying the entered name.
 */
package com.taldatix.partner.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.BaseResponse
import com.taldatix.partner.network.PartnerGetProfileResponse
import com.taldatix.partner.network.PartnerUpdateProfileRequest
import com.taldatix.partner.network.RetrofitClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartnerOnboardingStep1Activity : AppCompatActivity() {

    private lateinit var etName: TextInputEditText
    private lateinit var etGender: MaterialAutoCompleteTextView
    private lateinit var etPermanentAddress: TextInputEditText
    private lateinit var etCurrentAddress: TextInputEditText
    private lateinit var etCity: TextInputEditText
    private lateinit var etPincode: TextInputEditText

    private lateinit var btnSaveNext: Button
    private lateinit var progress: ProgressBar
    private lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_onboarding_step1)
        supportActionBar?.hide()

        val session = SessionManager(this)
        val token = session.getToken()
        // Returning here matters: the lateinit views below stay unassigned, so nothing after
        // finish() may touch them.
        if (token.isNullOrBlank()) {
            startActivity(Intent(this, PartnerLoginActivity::class.java))
            finish()
            return
        }

        etName = findViewById(R.id.etName)
        etGender = findViewById(R.id.etGender)
        etPermanentAddress = findViewById(R.id.etPermanentAddress)
        etCurrentAddress = findViewById(R.id.etCurrentAddress)
        etCity = findViewById(R.id.etCity)
        etPincode = findViewById(R.id.etPincode)

        btnSaveNext = findViewById(R.id.btnSaveNext)
        progress = findViewById(R.id.progress)
        tvStatus = findViewById(R.id.tvStatus)

        setupGenderDropdown()

        btnSaveNext.setOnClickListener { saveAndNext() }

        loadExistingProfile()
    }

    /**
     * Reads the token fresh on each call; a missing token becomes an empty string, giving just
     * "Bearer " rather than throwing.
     */
    private fun bearer(): String = "Bearer ${SessionManager(this).getToken().orEmpty()}"

    /**
     * Disabling the button while busy stops a second save from being enqueued while one is in
     * flight. Because the load also sets busy, saving waits until the profile request returns.
     */
    private fun setBusy(b: Boolean) {
        progress.visibility = if (b) View.VISIBLE else View.GONE
        btnSaveNext.isEnabled = !b
    }

    private fun setupGenderDropdown() {
        val items = listOf("Male", "Female", "Other")
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items)
        etGender.setAdapter(adapter)
        // With the key listener cleared the field takes no typing, so gender comes only from the
        // dropdown or the loaded profile.
        etGender.keyListener = null
    }

    private fun loadExistingProfile() {
        setBusy(true)
        tvStatus.text = "Loading profile..."
        RetrofitClient.api.getPartnerProfile(bearer()).enqueue(object : Callback<PartnerGetProfileResponse> {
            override fun onResponse(call: Call<PartnerGetProfileResponse>, response: Response<PartnerGetProfileResponse>) {
                setBusy(false)
                // A non-2xx status, a missing body, or success other than true all leave the
                // fields untouched and just clear the status line.
                if (!response.isSuccessful || response.body()?.success != true) {
                    tvStatus.text = ""
                    return
                }

                // A null partner or null field is written as an empty string, replacing any text
                // the user typed while the load was running.
                val p = response.body()?.partner
                etName.setText(p?.name ?: "")
                etCity.setText(p?.city ?: "")
                etGender.setText(p?.gender ?: "")
                etPermanentAddress.setText(p?.permanent_address ?: "")
                etCurrentAddress.setText(p?.current_address ?: "")
                etPincode.setText(p?.pincode ?: "")

                tvStatus.text = ""
            }

            // Load failures are silent, and the form stays open for manual entry.
            override fun onFailure(call: Call<PartnerGetProfileResponse>, t: Throwable) {
                setBusy(false)
                tvStatus.text = ""
            }
        })
    }

    private fun saveAndNext() {
        // Each field is trimmed and null text becomes "", so the request carries no null values.
        val name = etName.text?.toString()?.trim().orEmpty()
        val gender = etGender.text?.toString()?.trim().orEmpty()
        val perm = etPermanentAddress.text?.toString()?.trim().orEmpty()
        val curr = etCurrentAddress.text?.toString()?.trim().orEmpty()
        val city = etCity.text?.toString()?.trim().orEmpty()
        val pincode = etPincode.text?.toString()?.trim().orEmpty()

        // Only name and city are required; gender, addresses and pincode are sent even when empty.
        // Name is checked first, so when both are blank only the name error shows.
        if (name.isBlank()) {
            etName.error = "Enter full name"
            etName.requestFocus()
            return
        }
        etName.error = null

        if (city.isBlank()) {
            etCity.error = "Enter city"
            etCity.requestFocus()
            return
        }
        etCity.error = null

        setBusy(true)
        tvStatus.text = "Saving..."

        RetrofitClient.api.updatePartnerProfile(
            bearer(),
            PartnerUpdateProfileRequest(
                name = name,
                city = city,
                gender = gender,
                permanent_address = perm,
                current_address = curr,
                pincode = pincode
            )
        ).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                setBusy(false)
                // ok needs both an HTTP success and success == true in the body.
                val ok = response.isSuccessful && response.body()?.success == true

                // The server's message is shown whenever present, even on failure. For example, a
                // 200 with success false and no message shows "Failed".
                val msg = response.body()?.message
                    ?: if (ok) "Saved" else "Failed"
                tvStatus.text = msg
                Toast.makeText(this@PartnerOnboardingStep1Activity, msg, Toast.LENGTH_SHORT).show()

                // finish() removes this step from the back stack, so pressing back in step two
                // does not return here.
                if (ok) {
                    val i = Intent(this@PartnerOnboardingStep1Activity, PartnerOnboardingStep2Activity::class.java)
                    i.putExtra("partner_name", name)
                    startActivity(i)
                    finish()
                }
            }

            // The form keeps its contents and the button is re-enabled, so the user can retry.
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                setBusy(false)
                tvStatus.text = "Network error"
            }
        })
    }
}
