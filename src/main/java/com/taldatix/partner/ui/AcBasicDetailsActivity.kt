/*
 * Collects an AC unit's type, brand, age and a camera photo for a booking, then sends them as a
 * multipart form that either adds a new unit or updates the unit whose id came in the intent.
 * onCreate reads the intent, fills in any prefill values and starts the brand download. The
 * downloaded brand list is later used to turn the typed brand label into an id. A photo passes
 * from requestPhotoCapture through the permission launcher to launchCamera, and
 * takePictureLauncher keeps the resulting Uri. onSaveClicked checks the form, copies that Uri into
 * a cache file and posts it. onSaveResult either hands RESULT_OK back to the caller or opens the
 * estimate screen, then finishes.
 */
package com.taldatix.partner.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.AcBrandDto
import com.taldatix.partner.network.AcBrandsResponse
import com.taldatix.partner.network.AddAcUnitResponse
import com.taldatix.partner.network.BaseResponse
import com.taldatix.partner.network.RetrofitClient
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Form for one AC unit: adds a unit, or edits one when EXTRA_UNIT_ID is given. */
class AcBasicDetailsActivity : AppCompatActivity() {

    /**
     * Intent keys for this screen. onSaveResult also uses EXTRA_BOOKING_ID as the key when it
     * starts AddWorkShareEstimateActivity.
     */
    companion object {
        const val EXTRA_BOOKING_ID = "EXTRA_BOOKING_ID"
        const val EXTRA_RETURN_TO_ESTIMATE = "EXTRA_RETURN_TO_ESTIMATE"
        const val EXTRA_UNIT_ID = "EXTRA_UNIT_ID"
        const val EXTRA_PREFILL_AC_TYPE = "EXTRA_PREFILL_AC_TYPE"
        const val EXTRA_PREFILL_BRAND_ID = "EXTRA_PREFILL_BRAND_ID"
        const val EXTRA_PREFILL_AGE_YEARS = "EXTRA_PREFILL_AGE_YEARS"
        const val EXTRA_EXISTING_PHOTO_PATH = "EXTRA_EXISTING_PHOTO_PATH"
    }

    /**
     * Must be positive, or onCreate closes the screen before anything else runs.
     */
    private var bookingId: Int = 0
    /**
     * Null means add mode. Any value, even 0, means update mode, because it is set whenever the
     * extra is present.
     */
    private var unitId: Int? = null
    private var returnToEstimate: Boolean = false

    private lateinit var acType: MaterialAutoCompleteTextView
    private lateinit var brandTv: MaterialAutoCompleteTextView
    private lateinit var etAge: EditText
    private lateinit var tvPhoto: TextView
    private lateinit var btnCapturePhoto: MaterialButton
    private lateinit var btnSave: MaterialButton
    private lateinit var progress: ProgressBar

    /**
     * Filled by loadBrands. If that call fails the list stays empty, so onSaveClicked can never
     * match a brand and every save is rejected.
     */
    private var brands: List<AcBrandDto> = emptyList()

    /**
     * Holds the Uri handed to the camera only until the result arrives. capturedPhotoUri keeps the
     * last successful capture, and that is the one sent on save.
     */
    private var pendingCameraUri: Uri? = null
    private var capturedPhotoUri: Uri? = null
    /** True when editing a unit whose stored photo is kept unless a new one is taken. */
    private var hasExistingPhoto: Boolean = false

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity reaches STARTED.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                launchCamera()
            } else {
                Toast.makeText(this, "Camera permission required", Toast.LENGTH_SHORT).show()
            }
        }

    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            val uri = pendingCameraUri
            // Cleared before the result is checked, so a later launch can never pick up a stale
            // Uri.
            pendingCameraUri = null
            if (success && uri != null) {
                // A failed or cancelled capture only shows a toast, so an earlier successful
                // capture stays in place.
                capturedPhotoUri = uri
                tvPhoto.text = "Photo: captured"
            } else {
                Toast.makeText(this, "Camera cancelled", Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ac_basic_details)
        supportActionBar?.hide()

        bookingId = intent.getIntExtra(EXTRA_BOOKING_ID, 0)
        // A missing extra falls back to the default 0, which fails this check.
        if (bookingId <= 0) {
            Toast.makeText(this, "Booking id missing", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // hasExtra is what switches the screen into edit mode. getIntExtra alone could not tell an
        // absent id from 0.
        if (intent.hasExtra(EXTRA_UNIT_ID)) unitId = intent.getIntExtra(EXTRA_UNIT_ID, 0)
        returnToEstimate = intent.getBooleanExtra(EXTRA_RETURN_TO_ESTIMATE, false)

        acType = findViewById(R.id.acType)
        brandTv = findViewById(R.id.brandTv)
        etAge = findViewById(R.id.etAge)
        tvPhoto = findViewById(R.id.tvPhoto)
        btnCapturePhoto = findViewById(R.id.btnCapturePhoto)
        btnSave = findViewById(R.id.btnSave)
        progress = findViewById(R.id.progress)

        acType.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, listOf("Window AC", "Split AC")))

        // Prefill when editing
        val prefillType = when (intent.getStringExtra(EXTRA_PREFILL_AC_TYPE).orEmpty().lowercase()) {
            "window" -> "Window AC"
            "split" -> "Split AC"
            else -> ""
        }
        // The stored values "window" and "split" map to the dropdown labels, and any other value
        // leaves the field empty. Passing false as the filter argument sets the text without
        // opening the suggestion list.
        if (prefillType.isNotEmpty()) acType.setText(prefillType, false)
        if (intent.hasExtra(EXTRA_PREFILL_AGE_YEARS)) {
            etAge.setText(intent.getIntExtra(EXTRA_PREFILL_AGE_YEARS, 0).toString())
        }
        // Only whether the path is non-blank matters. The path is never read, and a non-blank
        // value lets a save go through without a new capture.
        hasExistingPhoto = !intent.getStringExtra(EXTRA_EXISTING_PHOTO_PATH).isNullOrBlank()
        tvPhoto.text = if (hasExistingPhoto) "Photo: saved" else "Photo: not captured"

        btnCapturePhoto.setOnClickListener { requestPhotoCapture() }
        btnSave.setOnClickListener { onSaveClicked() }

        loadBrands()
    }

    /**
     * A missing token still produces the "Bearer " prefix with nothing after it.
     */
    private fun bearer(): String = "Bearer ${SessionManager(this).getToken().orEmpty()}"

    /**
     * Disables both buttons while a request is in flight, so a second save or a new capture cannot
     * start. Every save callback path calls this again with false.
     */
    private fun setBusy(busy: Boolean) {
        btnSave.isEnabled = !busy
        btnCapturePhoto.isEnabled = !busy
        progress.visibility = if (busy) View.VISIBLE else View.GONE
    }

    private fun loadBrands() {
        RetrofitClient.api.getAcBrands().enqueue(object : Callback<AcBrandsResponse> {
            override fun onResponse(call: Call<AcBrandsResponse>, response: Response<AcBrandsResponse>) {
                val body = response.body()
                // A non-2xx status, an empty body or success=false all count as failure. The
                // server message is shown when there is one.
                if (!response.isSuccessful || body == null || !body.success) {
                    Toast.makeText(
                        this@AcBasicDetailsActivity,
                        body?.message ?: "Unable to load brands",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                brands = body.brands ?: emptyList()
                // Blank names are left out of the dropdown, but brands still keeps every entry for
                // the id lookup on save.
                val brandNames = brands.map { it.name.orEmpty() }.filter { it.isNotBlank() }
                brandTv.setAdapter(
                    ArrayAdapter(this@AcBasicDetailsActivity, android.R.layout.simple_list_item_1, brandNames)
                )
                // The prefill is applied only if the field is still empty, because the response
                // can arrive after the user has already picked a brand. For example, prefill id 7
                // selects the brand whose id is 7, and an id with no match leaves the field blank.
                if (intent.hasExtra(EXTRA_PREFILL_BRAND_ID) && brandTv.text.isNullOrBlank()) {
                    val id = intent.getIntExtra(EXTRA_PREFILL_BRAND_ID, 0)
                    brands.firstOrNull { it.id == id }?.name?.let { brandTv.setText(it, false) }
                }
            }

            override fun onFailure(call: Call<AcBrandsResponse>, t: Throwable) {
                Toast.makeText(this@AcBasicDetailsActivity, "Network error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun onSaveClicked() {
        // Turns the label back into the API value, so "Split AC" becomes "split". Free text that
        // matches neither label becomes "" and fails validation.
        val type = when (acType.text?.toString()?.trim().orEmpty().lowercase()) {
            "window ac" -> "window"
            "split ac" -> "split"
            else -> ""
        }
        val brandLabel = brandTv.text?.toString()?.trim().orEmpty()
        // Matches by exact, case-sensitive name after trimming, so typing "lg" does not select
        // "LG".
        val selectedBrand = brands.firstOrNull { it.name.orEmpty().trim() == brandLabel }
        // Empty or non-numeric input becomes null, and the request then sends 0 for it.
        val age = etAge.text?.toString()?.trim()?.toIntOrNull()
        val photoUri = capturedPhotoUri

        // The photo rule is met either by a new capture or by an existing photo while editing.
        if (type.isBlank() || selectedBrand == null || (photoUri == null && !hasExistingPhoto)) {
            Toast.makeText(this, "Type, Brand, and Photo are required", Toast.LENGTH_SHORT).show()
            return
        }

        // A new photo is sent as a file; an edit without one sends an empty "photo" part.
        val photoPart = if (photoUri != null) {
            // The return inside run leaves onSaveClicked before setBusy(true), so the form stays
            // usable after the toast.
            val file = uriToFile(photoUri) ?: run {
                Toast.makeText(this, "Unable to read photo", Toast.LENGTH_SHORT).show()
                return
            }
            // The file name comes from uriToFile, of the form upload_<millis>.jpg.
            MultipartBody.Part.createFormData("photo", file.name, file.asRequestBody("image/*".toMediaType()))
        } else {
            // With no new capture this sends a "photo" part with an empty value and no file name.
            MultipartBody.Part.createFormData("photo", "")
        }

        val reqType = "text/plain".toMediaType()
        val booking = bookingId.toString().toRequestBody(reqType)
        val typeBody = type.toRequestBody(reqType)
        val brandBody = selectedBrand.id.toString().toRequestBody(reqType)
        val ageBody = (age ?: 0).toString().toRequestBody(reqType)
        val damagedBody = "0".toRequestBody(reqType) // is_damaged is always sent as 0

        setBusy(true)
        // Copied into a local val because unitId is a mutable property, and Kotlin cannot
        // smart-cast it to non-null.
        val editId = unitId
        if (editId == null) {
            RetrofitClient.api.partnerAddAcUnit(bearer(), booking, typeBody, brandBody, ageBody, damagedBody, photoPart)
                .enqueue(object : Callback<AddAcUnitResponse> {
                    override fun onResponse(call: Call<AddAcUnitResponse>, response: Response<AddAcUnitResponse>) {
                        val body = response.body()
                        onSaveResult(response.isSuccessful && body != null && body.success, body?.message)
                    }

                    override fun onFailure(call: Call<AddAcUnitResponse>, t: Throwable) {
                        setBusy(false)
                        Toast.makeText(this@AcBasicDetailsActivity, "Network error", Toast.LENGTH_SHORT).show()
                    }
                })
        } else {
            // The update call sends the unit id as an extra text part right after the booking id.
            // The remaining parts are the same as in the add call.
            RetrofitClient.api.partnerUpdateAcUnit(
                bearer(), booking, editId.toString().toRequestBody(reqType),
                typeBody, brandBody, ageBody, damagedBody, photoPart
            ).enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    val body = response.body()
                    onSaveResult(response.isSuccessful && body != null && body.success, body?.message)
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    setBusy(false)
                    Toast.makeText(this@AcBasicDetailsActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    /**
     * Both request types end here on an HTTP response. Network failures are handled in their own
     * onFailure blocks.
     */
    private fun onSaveResult(ok: Boolean, message: String?) {
        setBusy(false)
        if (!ok) {
            Toast.makeText(this, message ?: "Unable to save AC", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "AC saved", Toast.LENGTH_SHORT).show()
        // A caller that started this screen for a result gets RESULT_OK back. Otherwise the flow
        // moves on to the estimate screen for the same booking. Both branches then finish.
        if (returnToEstimate) {
            setResult(RESULT_OK)
        } else {
            val i = Intent(this, AddWorkShareEstimateActivity::class.java)
            i.putExtra(EXTRA_BOOKING_ID, bookingId)
            startActivity(i)
        }
        finish()
    }

    // ---------------- Camera helpers (NO gallery) ----------------

    private fun requestPhotoCapture() {
        // When permission is already granted the camera starts at once. Otherwise it starts from
        // the permission callback only if the user grants it.
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        if (!granted) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        launchCamera()
    }

    private fun launchCamera() {
        // This only builds a content Uri. The camera app writes the image into the file behind it.
        val uri = createTempImageUri()
        if (uri == null) {
            Toast.makeText(this, "Unable to start camera", Toast.LENGTH_SHORT).show()
            return
        }
        pendingCameraUri = uri
        takePictureLauncher.launch(uri)
    }

    private fun createTempImageUri(): Uri? {
        return runCatching {
            val dir = File(cacheDir, "camera")
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, "ac_${System.currentTimeMillis()}.jpg")
            // getUriForFile throws when no provider with this authority covers the path.
            // runCatching turns that into null, which shows "Unable to start camera".
            FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
        }.getOrNull()
    }

    private fun uriToFile(uri: Uri): File? {
        return runCatching {
            // runCatching is inline, so this return null exits uriToFile itself when the resolver
            // gives no stream.
            val input = contentResolver.openInputStream(uri) ?: return null
            val file = File(cacheDir, "upload_${System.currentTimeMillis()}.jpg")
            // Copies the content into a new cache file, and use closes both streams even if the
            // copy throws. Any exception makes the function return null.
            file.outputStream().use { out -> input.use { it.copyTo(out) } }
            file
        }.getOrNull()
    }
}
