/*
 * Shows the AC units recorded for one booking and lets the partner add more, each with a type,
 * brand, optional age and a camera photo. onCreate checks the booking id, wires the list and
 * buttons, then calls loadBrands; only when brands load does loadUnits run and refill the units
 * list that UnitsAdapter reads. The add dialog needs the loaded brands, and photo capture passes
 * through a permission launcher and a camera launcher that share pendingCameraUri and
 * onPhotoCaptured. Save copies the photo into a cache file, posts a multipart request and reloads
 * the list on success.
 */
package com.taldatix.partner.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.AcBrandDto
import com.taldatix.partner.network.AcBrandsResponse
import com.taldatix.partner.network.AddAcUnitResponse
import com.taldatix.partner.network.BookingAcUnitDto
import com.taldatix.partner.network.BookingAcUnitsResponse
import com.taldatix.partner.network.RetrofitClient
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AcDetailsActivity : AppCompatActivity() {

    companion object {
        /**
         * One key serves both to read the incoming booking id and to pass it on to
         * AddWorkShareEstimateActivity.
         */
        const val EXTRA_BOOKING_ID = "EXTRA_BOOKING_ID"
    }

    /**
     * Stays 0 until onCreate reads it; a missing or non-positive id finishes the activity, so
     * every later call can rely on a positive id.
     */
    private var bookingId: Int = 0
    private lateinit var rvUnits: RecyclerView
    private lateinit var btnAddAc: MaterialButton
    private lateinit var btnContinue: MaterialButton

    private lateinit var adapter: UnitsAdapter

    /**
     * The same list object is handed to UnitsAdapter, so loadUnits must change it in place rather
     * than assign a new list, or the adapter would keep showing the old one.
     */
    private val units = mutableListOf<BookingAcUnitDto>()
    /**
     * Empty until loadBrands succeeds; showAddAcDialog refuses to open while it is empty, and the
     * Save handler looks up the chosen brand id in it.
     */
    private var brands: List<AcBrandDto> = emptyList()

    // Camera capture
    private var pendingCameraUri: Uri? = null
    /**
     * Holds the dialog's callback across the permission and camera round trips;
     * requestPhotoCapture sets it, and it is cleared after a successful capture or when no temp
     * URI can be made.
     */
    private var onPhotoCaptured: ((Uri) -> Unit)? = null

    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // The callback stored by requestPhotoCapture before the permission prompt is still
                // in onPhotoCaptured, so capture goes on from here.
                launchCameraInternal()
            } else {
                Toast.makeText(this, "Camera permission required", Toast.LENGTH_SHORT).show()
            }
        }

    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            val uri = pendingCameraUri
            pendingCameraUri = null
            if (success && uri != null) {
                onPhotoCaptured?.invoke(uri)
                onPhotoCaptured = null
            } else {
                Toast.makeText(this, "Camera cancelled", Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ac_details)
        supportActionBar?.hide()

        // getIntExtra returns 0 when the extra is absent, which the check below rejects.
        bookingId = intent.getIntExtra(EXTRA_BOOKING_ID, 0)
        if (bookingId <= 0) {
            Toast.makeText(this, "Booking id missing", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        // The action bar is hidden, so this toolbar supplies the back navigation.
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        toolbar.setNavigationOnClickListener { finish() }

        rvUnits = findViewById(R.id.rvUnits)
        btnAddAc = findViewById(R.id.btnAddAc)
        btnContinue = findViewById(R.id.btnContinue)

        adapter = UnitsAdapter(units)
        rvUnits.layoutManager = LinearLayoutManager(this)
        rvUnits.adapter = adapter

        btnAddAc.setOnClickListener { showAddAcDialog() }

        btnContinue.setOnClickListener {
            val i = Intent(this, AddWorkShareEstimateActivity::class.java)
            i.putExtra(EXTRA_BOOKING_ID, bookingId)
            startActivity(i)
        }

        // Brands load first and the units only load after them; if the brand request fails, the
        // list is never filled on this screen.
        loadBrands()
    }

    private fun bearer(): String {
        // Read from SessionManager on each call, so a refreshed token is picked up; a missing
        // token leaves only the prefix.
        val token = SessionManager(this).getToken().orEmpty()
        return "Bearer $token"
    }

    private fun loadBrands() {
        RetrofitClient.api.getAcBrands().enqueue(object : Callback<AcBrandsResponse> {
            override fun onResponse(call: Call<AcBrandsResponse>, response: Response<AcBrandsResponse>) {
                val body = response.body()
                // An HTTP error, a missing body or success=false all count as failure; the
                // server's message is shown when there is a body.
                if (!response.isSuccessful || body == null || !body.success) {
                    Toast.makeText(
                        this@AcDetailsActivity,
                        body?.message ?: "Unable to load brands",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // A null brand list becomes empty, which keeps the add dialog blocked.
                brands = body.brands ?: emptyList()
                loadUnits()
            }

            override fun onFailure(call: Call<AcBrandsResponse>, t: Throwable) {
                Toast.makeText(this@AcDetailsActivity, "Network error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadUnits() {
        RetrofitClient.api.partnerGetAcUnits(bearer(), bookingId)
            .enqueue(object : Callback<BookingAcUnitsResponse> {
                override fun onResponse(
                    call: Call<BookingAcUnitsResponse>,
                    response: Response<BookingAcUnitsResponse>
                ) {
                    val body = response.body()
                    if (!response.isSuccessful || body == null || !body.success) {
                        Toast.makeText(
                            this@AcDetailsActivity,
                            body?.message ?: "Unable to load ACs",
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    // The whole list is replaced, so notifyDataSetChanged is used instead of
                    // per-item notifications.
                    units.clear()
                    units.addAll(body.units ?: emptyList())
                    adapter.notifyDataSetChanged()
                }

                override fun onFailure(call: Call<BookingAcUnitsResponse>, t: Throwable) {
                    Toast.makeText(this@AcDetailsActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    // ---------------- Add AC Dialog (Type + Brand dropdown + Age + Photo) ----------------

    private fun showAddAcDialog() {
        if (brands.isEmpty()) {
            Toast.makeText(this, "Brands not loaded yet", Toast.LENGTH_SHORT).show()
            return
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(10, 10, 10, 0)
        }

        // AC Type dropdown
        val typeItems = listOf("Window AC", "Split AC")
        val tilType = TextInputLayout(this).apply { hint = "AC Type" }
        val acType = MaterialAutoCompleteTextView(this).apply {
            setAdapter(ArrayAdapter(this@AcDetailsActivity, android.R.layout.simple_list_item_1, typeItems))
        }
        tilType.addView(acType)
        root.addView(tilType)

        // Brand dropdown
        val brandNames = brands.map { it.name.orEmpty() }.filter { it.isNotBlank() }
        val tilBrand = TextInputLayout(this).apply { hint = "Brand" }
        val brandTv = MaterialAutoCompleteTextView(this).apply {
            setAdapter(ArrayAdapter(this@AcDetailsActivity, android.R.layout.simple_list_item_1, brandNames))
        }
        tilBrand.addView(brandTv)
        root.addView(tilBrand)

        // Age
        val tilAge = TextInputLayout(this).apply { hint = "Age (years)" }
        val etAge = EditText(this).apply {
            // This limits the keyboard to digits; an empty or too-large value still becomes null
            // through toIntOrNull on save.
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        tilAge.addView(etAge)
        root.addView(tilAge)

        // Photo row (camera)
        val tvPhoto = TextView(this).apply {
            text = "Photo: not captured"
            alpha = 0.8f
            setPadding(0, 18, 0, 10)
        }
        root.addView(tvPhoto)

        // Local to this dialog and captured by both the capture button's listener and the Save
        // handler, so each dialog tracks its own photo.
        var capturedPhotoUri: Uri? = null

        // The neutral button gets a null listener here; its real listener is set in onShow,
        // because AlertDialog's own button handling would close the dialog on click.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Add AC")
            .setView(root)
            .setNeutralButton("Capture Photo", null)
            .setPositiveButton("Save") { d, _ ->
                d.dismiss()

                val typeLabel = acType.text?.toString()?.trim().orEmpty()
                // Maps the shown label to the value sent to the server, e.g. "Split AC" becomes
                // "split"; any other typed text gives "", which fails the required check.
                val type = when (typeLabel.lowercase()) {
                    "window ac" -> "window"
                    "split ac" -> "split"
                    else -> ""
                }

                val brandLabel = brandTv.text?.toString()?.trim().orEmpty()
                // Needs an exact, case-sensitive match with a trimmed brand name; free text not in
                // the list gives null and blocks the save.
                val selectedBrand = brands.firstOrNull { it.name.orEmpty().trim() == brandLabel }

                // Age is optional: blank or non-numeric input gives null, which uploadAcUnit sends
                // as 0.
                val age = etAge.text?.toString()?.trim()?.toIntOrNull()
                val photoUri = capturedPhotoUri

                if (type.isBlank() || selectedBrand == null || photoUri == null) {
                    Toast.makeText(this, "Type, Brand, and Photo are required", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                uploadAcUnit(type, selectedBrand.id, age, photoUri)
            }
            .setNegativeButton("Cancel") { d, _ -> d.dismiss() }
            .create()

        // getButton only returns the button once the dialog is shown, so the listener is swapped
        // in here.
        dialog.setOnShowListener {
            // Override neutral button click to capture photo and KEEP dialog open
            val neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            neutral.setOnClickListener {
                // Each new capture replaces the previous URI; the label only says that some photo
                // exists.
                requestPhotoCapture { uri ->
                    capturedPhotoUri = uri
                    tvPhoto.text = "Photo: captured"
                }
            }
        }

        dialog.show()
    }

    // ---------------- Camera helpers (NO gallery) ----------------

    private fun requestPhotoCapture(onDone: (Uri) -> Unit) {
        // Both branches store onDone before launching, since the camera result may arrive only
        // after a permission prompt.
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED

        if (!granted) {
            onPhotoCaptured = onDone
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }

        // Store callback then launch
        onPhotoCaptured = onDone
        launchCameraInternal()
    }

    private fun launchCameraInternal() {
        val uri = createTempImageUri()
        if (uri == null) {
            Toast.makeText(this, "Unable to start camera", Toast.LENGTH_SHORT).show()
            // Clearing the callback here stops a later capture from calling into this dialog's
            // callback.
            onPhotoCaptured = null
            return
        }
        pendingCameraUri = uri
        takePictureLauncher.launch(uri)
    }

    private fun createTempImageUri(): Uri? {
        // getUriForFile throws if no FileProvider with this authority covers the path; runCatching
        // turns that, or any file error, into null.
        return runCatching {
            val dir = File(cacheDir, "camera")
            if (!dir.exists()) dir.mkdirs()
            // The timestamp gives each capture its own file name, so a new photo never overwrites
            // an older one.
            val file = File(dir, "ac_${System.currentTimeMillis()}.jpg")
            FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
        }.getOrNull()
    }

    /**
     * The content URI is copied to a real file because asRequestBody needs a File; the inner
     * return null leaves uriToFile at once when the stream cannot be opened.
     */
    private fun uriToFile(uri: Uri): File? {
        return runCatching {
            val input = contentResolver.openInputStream(uri) ?: return null
            val file = File(cacheDir, "upload_${System.currentTimeMillis()}.jpg")
            // Both streams are closed by use even when the copy throws, and the throw then becomes
            // null.
            input.use { inp -> file.outputStream().use { out -> inp.copyTo(out) } }
            file
        }.getOrNull()
    }

    private fun uploadAcUnit(acType: String, brandId: Int, ageYears: Int?, photoUri: Uri) {
        val file = uriToFile(photoUri) ?: run {
            Toast.makeText(this, "Unable to read photo", Toast.LENGTH_SHORT).show()
            return
        }

        // Every non-file field is sent as a text/plain part in the same multipart request as the
        // photo.
        val reqType = "text/plain".toMediaType()

        val photoPart = MultipartBody.Part.createFormData(
            "photo",
            file.name,
            file.asRequestBody("image/*".toMediaType())
        )

        RetrofitClient.api.partnerAddAcUnit(
            bearer(),
            bookingId.toString().toRequestBody(reqType),
            acType.toRequestBody(reqType),
            brandId.toString().toRequestBody(reqType),
            ((ageYears ?: 0).toString()).toRequestBody(reqType),
            "0".toRequestBody(reqType), // is_damaged is always sent as 0
            photoPart
        ).enqueue(object : Callback<AddAcUnitResponse> {
            override fun onResponse(call: Call<AddAcUnitResponse>, response: Response<AddAcUnitResponse>) {
                val body = response.body()
                if (!response.isSuccessful || body == null || !body.success) {
                    Toast.makeText(
                        this@AcDetailsActivity,
                        body?.message ?: "Unable to save AC",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                Toast.makeText(this@AcDetailsActivity, "AC saved", Toast.LENGTH_SHORT).show()
                // The list is fetched again so the new unit shows as the server stored it.
                loadUnits()
            }

            override fun onFailure(call: Call<AddAcUnitResponse>, t: Throwable) {
                Toast.makeText(this@AcDetailsActivity, "Network error", Toast.LENGTH_SHORT).show()
            }
        })
    }


    // ---------------- RecyclerView adapter ----------------

    private class UnitsAdapter(
        private val items: List<BookingAcUnitDto>
    ) : RecyclerView.Adapter<UnitsAdapter.VH>() {

        /**
         * Holds the three text views so binding does not search the layout again.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvTitle: TextView = v.findViewById(R.id.tvTitle)
            val tvMeta: TextView = v.findViewById(R.id.tvMeta)
            val tvPhoto: TextView = v.findViewById(R.id.tvPhoto)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_ac_unit, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val u = items[position]
            // This reverses the dialog's mapping; any ac_type other than window or split is shown
            // as plain "AC".
            val typeLabel = when (u.ac_type.orEmpty().lowercase()) {
                "window" -> "Window AC"
                "split" -> "Split AC"
                else -> "AC"
            }
            // The number comes from the list position, 1-based, not from any server id, so it can
            // change when the list reloads.
            holder.tvTitle.text = "$typeLabel #${position + 1}"

            // Null brand or age values are shown as "-" so the row never shows "null".
            val brand = u.brand_name ?: "-"
            val age = u.age_years?.toString() ?: "-"
            holder.tvMeta.text = "Brand: $brand  |  Age: $age year(s)"

            // Only checks that a photo path is present; the image itself is not loaded here.
            val hasPhoto = !u.photo_path.isNullOrBlank()
            holder.tvPhoto.text = if (hasPhoto) "Photo: saved" else "Photo: -"
        }

        override fun getItemCount(): Int = items.size
    }
}
