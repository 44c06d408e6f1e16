/*
 * Runs the second onboarding step, where a signed-in partner picks a work city, one zone and one
 * service category and saves them. onCreate checks for a stored token, binds the views and starts
 * four independent async loads: the profile, zones, active services and cities. The profile
 * supplies ids to prefill. applyPrefillIfPossible runs after the profile, zones and services
 * callbacks, so the prefill lands whichever of them finishes last. Saving is a chain of three
 * calls: name plus city, then zones, then services. Each call starts only from the previous one's
 * success callback, and the last one opens step 3.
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
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.BaseResponse
import com.taldatix.partner.network.CitiesResponse
import com.taldatix.partner.network.PartnerGetProfileResponse
import com.taldatix.partner.network.PartnerUpdateProfileRequest
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.ServiceDto
import com.taldatix.partner.network.ServicesResponse
import com.taldatix.partner.network.UpdateServicesRequest
import com.taldatix.partner.network.UpdateZonesRequest
import com.taldatix.partner.network.ZoneDto
import com.taldatix.partner.network.ZonesResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartnerOnboardingStep2Activity : AppCompatActivity() {

    private lateinit var etWorkCity: MaterialAutoCompleteTextView
    private lateinit var btnSelectZones: Button
    private lateinit var btnSelectServices: Button
    private lateinit var tvZonesSelected: TextView
    private lateinit var tvServicesSelected: TextView
    private lateinit var btnSaveNext: Button
    private lateinit var progress: ProgressBar
    private lateinit var tvStatus: TextView

    /**
     * Filled from the "partner_name" extra, or from the profile name only while still blank. The
     * save button stays disabled while this is blank, and saveAndNext sends it with the city.
     */
    private var partnerName: String = ""

    /**
     * Replaced wholesale by the load callbacks and left empty on failure. While empty, the
     * matching dialog refuses to open and prefill cannot match anything.
     */
    private var zones: List<ZoneDto> = emptyList()
    private var services: List<ServiceDto> = emptyList()

    /**
     * A set, but every writer clears it before adding, so it holds at most one zone id.
     */
    private val selectedZoneIds = mutableSetOf<Int>()
    /**
     * Null means no category has been chosen. selectedServiceIds then holds every service of this
     * category rather than services picked one by one.
     */
    private var selectedServiceCategoryId: Int? = null
    private var selectedServiceCategoryName: String? = null
    private val selectedServiceIds = mutableSetOf<Int>()

    /**
     * When non-empty, saveAndNext only accepts a trimmed city text that equals one of these
     * entries exactly.
     */
    private var workCities: List<String> = emptyList()

    // prefill
    private var prefillZoneIds: List<Int> = emptyList()
    /**
     * Only the first zone id is used. The service ids serve only to find a category.
     */
    private var prefillServiceIds: List<Int> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_onboarding_step2)

        supportActionBar?.hide()

        val session = SessionManager(this)
        val token = session.getToken()
        // Returns before any view is bound, so none of the lateinit views or network loads below
        // are touched on this path.
        if (token.isNullOrBlank()) {
            startActivity(Intent(this, PartnerLoginActivity::class.java))
            finish()
            return
        }

        etWorkCity = findViewById(R.id.etWorkCity)
        btnSelectZones = findViewById(R.id.btnSelectZones)
        btnSelectServices = findViewById(R.id.btnSelectServices)
        tvZonesSelected = findViewById(R.id.tvZonesSelected)
        tvServicesSelected = findViewById(R.id.tvServicesSelected)
        btnSaveNext = findViewById(R.id.btnSaveNext)
        progress = findViewById(R.id.progress)
        tvStatus = findViewById(R.id.tvStatus)

        btnSelectZones.setOnClickListener { showZonesDialog() }
        btnSelectServices.setOnClickListener { showServicesDialog() }
        btnSaveNext.setOnClickListener { saveAndNext() }

        val passedName = intent.getStringExtra("partner_name")
        if (!passedName.isNullOrBlank()) partnerName = passedName.trim()

        // Runs before loadExistingProfile calls setBusy(true), so it reads the layout's initial
        // progress visibility.
        updateSaveEnabled()

        refreshSelectionUi()
        // Only the profile load shows the busy state. The zone, service and city loads run
        // alongside it, and their callbacks may arrive in any order.
        loadExistingProfile()

        loadLists()
        loadCities()
    }

    /**
     * Each part applies only when its data is present and nothing is selected yet, so later calls
     * do not overwrite the user's choice. Example: profile zone_ids [7, 3] selects 7 if zones
     * contain 7. If zones have not arrived yet, this part is retried from the zones callback.
     */
    private fun applyPrefillIfPossible() {
        // Prefill zone (only if none selected)
        if (selectedZoneIds.isEmpty() && prefillZoneIds.isNotEmpty()) {
            val z = prefillZoneIds.firstOrNull()
            if (z != null && zones.any { it.id == z }) {
                selectedZoneIds.clear()
                selectedZoneIds.add(z)
            }
        }

        // Prefill services (only if none selected)
        if (selectedServiceIds.isEmpty() && prefillServiceIds.isNotEmpty() && services.isNotEmpty()) {
            // Takes the first service in list order whose id was saved, then selects its whole
            // category. Example: saved [12], where 12 is in category 4 with services 10, 11 and
            // 12, gives {10, 11, 12}.
            val firstService = services.firstOrNull { prefillServiceIds.contains(it.id) }
            val cid = firstService?.category_id

            if (firstService != null && cid != null) {
                selectedServiceCategoryId = cid
                selectedServiceCategoryName = firstService.category_name
                selectedServiceIds.clear()
                services.forEach { s ->
                    if (s.category_id == cid) selectedServiceIds.add(s.id)
                }
            }
        }

        refreshSelectionUi()
    }

    /**
     * Prefers the raw error body, then the fallback, always prefixed with the status code.
     * Example: 422 with body "bad city" gives "HTTP 422: bad city". A 2xx reply whose success flag
     * is not true usually has no error body, giving "HTTP 200: <message>". If reading throws, the
     * bare fallback is returned.
     */
    private fun extractErrorMessage(
        response: Response<*>,
        fallback: String,
    ): String {
        return try {
            val code = response.code()
            val text = response.errorBody()?.string()?.trim().orEmpty()
            if (text.isNotBlank()) "HTTP $code: $text"
            else if (fallback.isNotBlank()) "HTTP $code: $fallback"
            else "HTTP $code Failed"
        } catch (_: Throwable) {
            fallback
        }
    }

    private fun bearer(): String {
        // Reads the token on every call. A missing token yields "Bearer " with nothing after it.
        val token = SessionManager(this).getToken() ?: ""
        return "Bearer $token"
    }

    private fun setBusy(b: Boolean) {
        progress.visibility = if (b) View.VISIBLE else View.GONE
        // Same rule as updateSaveEnabled, which infers busy from the progress bar's visibility
        // instead of taking a flag.
        btnSaveNext.isEnabled = !b && partnerName.isNotBlank()
        btnSelectZones.isEnabled = !b
        btnSelectServices.isEnabled = !b
    }

    private fun updateSaveEnabled() {
        btnSaveNext.isEnabled = partnerName.isNotBlank() && progress.visibility != View.VISIBLE
    }

    private fun refreshSelectionUi() {
        // Only two texts are possible because the set holds zero or one id.
        tvZonesSelected.text = if (selectedZoneIds.isEmpty()) "0 zones selected" else "1 zone selected"

        tvServicesSelected.text =
            if (selectedServiceCategoryId == null) {
                "0 services selected"
            } else {
                val cn = selectedServiceCategoryName?.trim().orEmpty()
                val count = selectedServiceIds.size
                // Example: category "Cleaning" with three services shows "Cleaning (3 services)".
                if (cn.isNotBlank()) "$cn ($count services)" else "$count services selected"
            }
    }

    private fun loadExistingProfile() {
        setBusy(true)
        tvStatus.text = "Loading profile..."

        // Loads the saved profile so the step can be prefilled when the partner returns to it.
        RetrofitClient.api.getPartnerProfile(bearer()).enqueue(object : Callback<PartnerGetProfileResponse> {
            override fun onResponse(
                call: Call<PartnerGetProfileResponse>,
                response: Response<PartnerGetProfileResponse>,
            ) {
                setBusy(false)
                val body = response.body()
                // On failure the prefill lists stay empty, so no saved zone or services will be
                // preselected.
                if (!response.isSuccessful || body?.success != true) {
                    tvStatus.text = extractErrorMessage(response, body?.message ?: "Failed")
                    updateSaveEnabled()
                    return
                }

                val p = body.partner
                prefillZoneIds = body.zone_ids ?: emptyList()
                prefillServiceIds = body.service_ids ?: emptyList()

                // An extra passed by the caller wins over the stored name.
                if (partnerName.isBlank()) partnerName = p?.name.orEmpty()

                val city = p?.city.orEmpty()
                // Passing false sets the text without filtering or opening the dropdown. A city
                // that is not in a later-loaded city list will be rejected at save.
                if (city.isNotBlank()) etWorkCity.setText(city, false)

                tvStatus.text = ""

                applyPrefillIfPossible()
                updateSaveEnabled()
            }

            override fun onFailure(call: Call<PartnerGetProfileResponse>, t: Throwable) {
                setBusy(false)
                tvStatus.text = t.message ?: "Network error"
                updateSaveEnabled()
            }
        })
    }

    private fun loadCities() {
        RetrofitClient.api.getCities()
            .enqueue(object : Callback<CitiesResponse> {
                override fun onResponse(call: Call<CitiesResponse>, response: Response<CitiesResponse>) {
                    val body = response.body()
                    // A non-2xx reply or a false success flag gives null, which ends as an empty
                    // list. Names are trimmed, and null or blank names are dropped.
                    val list = if (response.isSuccessful && body?.success == true) body.cities else null

                    workCities = list
                        ?.mapNotNull { it.name?.trim() }
                        ?.filter { it.isNotBlank() }
                        ?: emptyList()

                    val adapter = ArrayAdapter(
                        this@PartnerOnboardingStep2Activity,
                        android.R.layout.simple_list_item_1,
                        workCities,
                    )
                    etWorkCity.setAdapter(adapter)
                    // Removing the key listener makes the field pick-only from the dropdown. If
                    // cities fail to load, workCities stays empty, the field stays typeable and
                    // saveAndNext accepts any non-blank typed city.
                    if (workCities.isNotEmpty()) etWorkCity.keyListener = null
                }

                override fun onFailure(call: Call<CitiesResponse>, t: Throwable) {
                    workCities = emptyList()
                }
            })
    }

    private fun loadLists() {
        RetrofitClient.api.getZones().enqueue(object : Callback<ZonesResponse> {
            override fun onResponse(call: Call<ZonesResponse>, response: Response<ZonesResponse>) {
                // Takes the body without checking the success flag. A non-2xx reply has no body
                // and yields an empty list.
                zones = response.body()?.zones.orEmpty()
                // Retried here because zone prefill needs the loaded zones to validate the saved
                // id.
                applyPrefillIfPossible()
            }

            override fun onFailure(call: Call<ZonesResponse>, t: Throwable) {
                // No prefill retry follows, so a saved zone stays unselected.
                zones = emptyList()
            }
        })

        RetrofitClient.api.getActiveServices().enqueue(object : Callback<ServicesResponse> {
            override fun onResponse(call: Call<ServicesResponse>, response: Response<ServicesResponse>) {
                services = response.body()?.services.orEmpty()
                applyPrefillIfPossible()
            }

            override fun onFailure(call: Call<ServicesResponse>, t: Throwable) {
                services = emptyList()
            }
        })
    }

    private fun showZonesDialog() {
        if (zones.isEmpty()) {
            Toast.makeText(this, "Zones not loaded yet", Toast.LENGTH_SHORT).show()
            return
        }

        // Labels are built in zones order, so the dialog's `which` index maps straight back into
        // zones.
        val names = zones.map { "${it.city ?: ""} - ${it.name ?: ""}" }.toTypedArray()

        val preSelectedId = selectedZoneIds.firstOrNull()
        // -1 checks nothing. This happens both when no zone is selected and when the selected id
        // is no longer in zones.
        val preChecked = preSelectedId?.let { sid -> zones.indexOfFirst { it.id == sid } } ?: -1

        AlertDialog.Builder(this)
            .setTitle("Select zone")
            .setSingleChoiceItems(names, preChecked) { dialog, which ->
                val id = zones[which].id
                selectedZoneIds.clear()
                selectedZoneIds.add(id)
                // Tapping an item saves the choice and closes the dialog at once, so OK only
                // closes it.
                dialog.dismiss()
                refreshSelectionUi()
            }
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
                refreshSelectionUi()
            }
            .show()
    }

    private fun showServicesDialog() {
        if (services.isEmpty()) {
            Toast.makeText(this, "Services not loaded yet", Toast.LENGTH_SHORT).show()
            return
        }

        // Keeps categories in first-seen order. Each name comes from the first service carrying
        // that category id. Services without a category_id can never be selected.
        val catMap = LinkedHashMap<Int, String>()
        services.forEach { s ->
            val cid = s.category_id
            if (cid != null && !catMap.containsKey(cid)) {
                catMap[cid] = s.category_name ?: "Category #$cid"
            }
        }

        if (catMap.isEmpty()) {
            Toast.makeText(this, "Categories not available", Toast.LENGTH_SHORT).show()
            return
        }

        val catIds = catMap.keys.toList()
        val catNames = catIds.map { catMap[it] ?: "Category #$it" }.toTypedArray()

        // indexOf gives -1 if the previously chosen category is no longer among the loaded
        // services.
        val preChecked = selectedServiceCategoryId?.let { catIds.indexOf(it) } ?: -1

        AlertDialog.Builder(this)
            .setTitle("Select category")
            .setSingleChoiceItems(catNames, preChecked) { dialog, which ->
                val catId = catIds[which]
                selectedServiceCategoryId = catId
                selectedServiceCategoryName = catMap[catId]

                // Choosing a category selects all of its services. The user cannot pick a subset.
                selectedServiceIds.clear()
                services.forEach { s ->
                    if (s.category_id == catId) selectedServiceIds.add(s.id)
                }

                dialog.dismiss()
                refreshSelectionUi()
            }
            .setPositiveButton("Close") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun saveAndNext() {
        val city = etWorkCity.text?.toString()?.trim().orEmpty()

        if (partnerName.isBlank()) {
            Toast.makeText(this, "Name missing. Please complete Step 1.", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, PartnerOnboardingStep1Activity::class.java))
            finish()
            return
        }

        // This check runs before the blank check. While the list is loaded, a blank city gets this
        // toast rather than the field error, because blanks are filtered out of workCities.
        if (workCities.isNotEmpty() && !workCities.contains(city)) {
            Toast.makeText(this, "Please select work city from list", Toast.LENGTH_SHORT).show()
            return
        }

        if (city.isBlank()) {
            etWorkCity.error = "Enter city"
            etWorkCity.requestFocus()
            return
        }
        etWorkCity.error = null

        if (selectedZoneIds.isEmpty()) {
            Toast.makeText(this, "Select 1 zone", Toast.LENGTH_SHORT).show()
            return
        }

        if (selectedServiceIds.isEmpty()) {
            Toast.makeText(this, "Select 1 service category", Toast.LENGTH_SHORT).show()
            return
        }

        // Stays busy across the whole chain, which also disables both selection dialogs. Every
        // failure path clears the busy state itself.
        setBusy(true)
        tvStatus.text = "Saving city..."

        // Save city together with the name, then zones, then services
        RetrofitClient.api.updatePartnerProfile(
            bearer(),
            PartnerUpdateProfileRequest(
                name = partnerName,
                city = city
            ),
        ).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                val b = response.body()
                if (!response.isSuccessful || b?.success != true) {
                    setBusy(false)
                    tvStatus.text = extractErrorMessage(response, b?.message ?: "Failed to save city")
                    return
                }

                tvStatus.text = "Saving zone..."
                // Zones are sent only after name and city succeed. Steps that already succeeded
                // are not undone if a later one fails. Tapping save again resends all three.
                saveZones()
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                setBusy(false)
                tvStatus.text = "Network error"
            }
        })
    }

    private fun saveZones() {
        RetrofitClient.api.updatePartnerZones(
            bearer(),
            UpdateZonesRequest(zone_ids = selectedZoneIds.toList()),
        ).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                val b = response.body()
                if (!response.isSuccessful || b?.success != true) {
                    setBusy(false)
                    tvStatus.text = extractErrorMessage(response, b?.message ?: "Failed to save zone")
                    return
                }

                tvStatus.text = "Saving services..."
                saveServices()
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                setBusy(false)
                tvStatus.text = "Network error"
            }
        })
    }

    private fun saveServices() {
        RetrofitClient.api.updatePartnerServices(
            bearer(),
            UpdateServicesRequest(service_ids = selectedServiceIds.toList()),
        ).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                // Cleared before navigating, so the button state is reset whether or not the save
                // succeeded.
                setBusy(false)
                val b = response.body()
                if (response.isSuccessful && b?.success == true) {
                    tvStatus.text = b.message ?: "Saved"
                    // Step 3 opens only when all three saves report success, and this activity
                    // finishes so back does not return here.
                    startActivity(Intent(this@PartnerOnboardingStep2Activity, PartnerOnboardingStep3Activity::class.java))
                    finish()
                } else {
                    tvStatus.text = extractErrorMessage(response, b?.message ?: "Failed to save services")
                }
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                setBusy(false)
                tvStatus.text = "Network error"
            }
        })
    }
}
