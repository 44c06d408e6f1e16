/*
 * Runs a partner's onboarding screen. It collects a name and city, one zone, one service category
 * and document images, then saves them to the server. Zone and service lists load in the
 * background in onCreate and feed the two selection dialogs. The chosen ids live in shared sets,
 * which refreshSelectionUi turns into labels and a progress percentage. Documents come from a
 * content picker or the camera, are copied to a cache file, uploaded, and on success store the
 * returned path and show a preview. Submission saves profile, zones, services and the final submit
 * in strict sequence, each step started only from the previous step's success callback.
 */
package com.taldatix.partner.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.ApiConfig
import com.taldatix.partner.network.BaseResponse
import com.taldatix.partner.network.PartnerUpdateProfileRequest
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.ServiceDto
import com.taldatix.partner.network.ServicesResponse
import com.taldatix.partner.network.UpdateServicesRequest
import com.taldatix.partner.network.UpdateZonesRequest
import com.taldatix.partner.network.UploadDocumentResponse
import com.taldatix.partner.network.ZoneDto
import com.taldatix.partner.network.ZonesResponse
import java.io.File
import java.net.URL
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartnerOnboardingActivity : AppCompatActivity() {
  private lateinit var etName: EditText
  private lateinit var etCity: EditText
  private lateinit var btnSelectZones: Button
  private lateinit var btnSelectServices: Button
  private lateinit var btnUploadAadhaarFront: Button
  private lateinit var btnUploadAadhaarBack: Button
  private lateinit var btnUploadPan: Button
  private lateinit var btnUploadPhoto: Button
  private lateinit var btnUploadBank: Button
  private lateinit var btnSubmit: Button
  private lateinit var progress: ProgressBar
  private lateinit var tvStatus: TextView
  /**
   * These views are nullable and are only touched through ?. or a null check, so a layout without
   * them does not throw at lookup or later.
   */
  private var tvZonesSelected: TextView? = null
  private var tvServicesSelected: TextView? = null
  private var piOnboarding: LinearProgressIndicator? = null
  private var ivAadhaarFront: ImageView? = null
  private var ivAadhaarBack: ImageView? = null
  private var ivPan: ImageView? = null
  private var ivPhoto: ImageView? = null
  private var ivBank: ImageView? = null

  /**
   * Filled by the loadLists callbacks and empty until the responses arrive; the dialogs check for
   * emptiness before opening.
   */
  private var zones: List<ZoneDto> = emptyList()
  private var services: List<ServiceDto> = emptyList()

  /**
   * Kept as a set, but showZonesDialog clears it before each add, so it holds zero or one id.
   */
  private val selectedZoneIds = mutableSetOf<Int>()
  /**
   * Replaced in full whenever a category is chosen, and then holds every service id whose
   * category_id matches that category.
   */
  private val selectedServiceIds = mutableSetOf<Int>()
  private var selectedServiceCategoryId: Int? = null
  private var selectedServiceCategoryName: String? = null
  private var uploadedAadhaarFront: Boolean = false
  private var uploadedAadhaarBack: Boolean = false
  private var uploadedPan: Boolean = false
  private var uploadedPhoto: Boolean = false
  private var uploadedBank: Boolean = false

  /**
   * Server-relative paths returned by the upload endpoint; each is set only when the response
   * carries a non-blank file_path.
   */
  private var uploadedPathAadhaarFront: String? = null
  private var uploadedPathAadhaarBack: String? = null
  private var uploadedPathPan: String? = null
  private var uploadedPathPhoto: String? = null
  private var uploadedPathBank: String? = null

  /**
   * TakePicture's callback receives only a success flag, so the target uri and doc type are kept
   * here between launch and result and cleared in the callback.
   */
  private var pendingCameraUri: Uri? = null
  private var pendingCameraDocType: String? = null

  /**
   * GetContent returns only a uri, so this pair carries the doc type and number across the picker.
   * It is cleared before use so a stale pair never attaches to a later pick.
   */
  private var pendingUpload: Pair<String, String>? = null

  private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
    val pending = pendingUpload
    pendingUpload = null
    // A cancelled pick delivers a null uri and ends here with nothing uploaded.
    if (uri != null && pending != null) {
      uploadDoc(uri, docType = pending.first, docNumber = pending.second)
    }
  }

  /**
   * On grant the capture starts at once; on denial only a toast shows and nothing else changes.
   */
  private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    if (granted) captureProfilePhotoInternal() else Toast.makeText(this, "Camera permission required", Toast.LENGTH_SHORT).show()
  }

  private val takePictureLauncher: ActivityResultLauncher<Uri> = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
    val docType = pendingCameraDocType
    val uri = pendingCameraUri
    pendingCameraDocType = null
    pendingCameraUri = null

    // ok is false when the user backs out of the camera. The profile photo is uploaded with an
    // empty document number, like the picker uploads.
    if (ok && docType != null && uri != null) {
      // Use file from captured URI and upload.
      uploadDoc(uri, docType = docType, docNumber = "")
    } else {
      Toast.makeText(this, "Camera cancelled", Toast.LENGTH_SHORT).show()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_partner_onboarding)
    supportActionBar?.hide()

    // Without a stored token every later call would carry an empty bearer. The screen hands off to
    // login and returns before any view lookup or network call.
    val sm = SessionManager(this)
    if (sm.getToken().isNullOrBlank()) {
      startActivity(Intent(this, PartnerLoginActivity::class.java))
      finish()
      return
    }

    etName = findViewById(R.id.etName)
    etCity = findViewById(R.id.etCity)
    btnSelectZones = findViewById(R.id.btnSelectZones)
    btnSelectServices = findViewById(R.id.btnSelectServices)
    btnUploadAadhaarFront = findViewById(R.id.btnUploadAadhaarFront)
    btnUploadAadhaarBack = findViewById(R.id.btnUploadAadhaarBack)
    btnUploadPan = findViewById(R.id.btnUploadPan)
    btnUploadPhoto = findViewById(R.id.btnUploadPhoto)
    btnUploadBank = findViewById(R.id.btnUploadBank)
    btnSubmit = findViewById(R.id.btnSubmit)
    progress = findViewById(R.id.progress)
    tvStatus = findViewById(R.id.tvStatus)
    tvZonesSelected = findViewById(R.id.tvZonesSelected)
    tvServicesSelected = findViewById(R.id.tvServicesSelected)
    piOnboarding = findViewById(R.id.piOnboarding)
    ivAadhaarFront = findViewById(R.id.ivAadhaarFront)
    ivAadhaarBack = findViewById(R.id.ivAadhaarBack)
    ivPan = findViewById(R.id.ivPan)
    ivPhoto = findViewById(R.id.ivPhoto)
    ivBank = findViewById(R.id.ivBank)

    btnSelectZones.setOnClickListener { showZonesDialog() }
    btnSelectServices.setOnClickListener { showServicesDialog() }
    btnUploadAadhaarFront.setOnClickListener { pickForUpload("aadhaar_front", "") }
    btnUploadAadhaarBack.setOnClickListener { pickForUpload("aadhaar_back", "") }
    btnUploadPan.setOnClickListener { pickForUpload("pan", "") }
    btnUploadPhoto.setOnClickListener { captureProfilePhoto() }
    btnUploadBank.setOnClickListener { pickForUpload("bank", "") }
    btnSubmit.setOnClickListener { submitAll() }

    // The lists load in the background. This first refresh sees empty fields and selections, so
    // the indicator starts at the base 10.
    loadLists()
    refreshSelectionUi()

    // Keep progress updated as user fills fields.
    val watcher = object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) {
        refreshSelectionUi()
      }
    }
    etName.addTextChangedListener(watcher)
    etCity.addTextChangedListener(watcher)
  }

  /**
   * Reads the token from SessionManager on every call, so each request uses whatever token is
   * stored at that moment.
   */
  private fun bearer(): String {
    val sm = SessionManager(this)
    return "Bearer ${sm.getToken() ?: ""}"
  }

  /**
   * Disables only the submit button; the upload and selection buttons stay usable while busy.
   */
  private fun setBusy(b: Boolean) {
    progress.visibility = if (b) View.VISIBLE else View.GONE
    btnSubmit.isEnabled = !b
  }

  private fun refreshSelectionUi() {
    // Zone choice is single, so this label only ever reads 0 or 1.
    tvZonesSelected?.text = if (selectedZoneIds.isEmpty()) "0 zones selected" else "1 zone selected"
    tvServicesSelected?.text = if (selectedServiceCategoryId == null) {
      "0 services selected"
    } else {
      val catName = selectedServiceCategoryName?.trim().orEmpty()
      if (catName.isNotBlank()) "$catName (${selectedServiceIds.size} services)" else "${selectedServiceIds.size} services selected"
    }
    // Progress is a weighted sum starting at 10: name adds 15, city 10, a zone 25 and services 25.
    // Example: name and one zone filled gives 10+15+25 = 50.
    var pct = 10
    val nameOk = etName.text?.toString()?.trim()?.isNotBlank() == true
    val cityOk = etCity.text?.toString()?.trim()?.isNotBlank() == true
    if (nameOk) pct += 15
    if (cityOk) pct += 10
    if (selectedZoneIds.isNotEmpty()) pct += 25
    if (selectedServiceIds.isNotEmpty()) pct += 25
    if (pct > 100) pct = 100
    piOnboarding?.progress = pct
  }

  /**
   * Both requests run in parallel with no ordering. A failure or a null body, which Retrofit
   * returns for non-2xx responses, leaves the list empty, so the dialog shows "not loaded" instead
   * of opening.
   */
  private fun loadLists() {
    RetrofitClient.api.getZones().enqueue(object : Callback<ZonesResponse> {
      override fun onResponse(call: Call<ZonesResponse>, response: Response<ZonesResponse>) {
        zones = response.body()?.zones ?: emptyList()
      }
      override fun onFailure(call: Call<ZonesResponse>, t: Throwable) {
        zones = emptyList()
      }
    })

    RetrofitClient.api.getActiveServices().enqueue(object : Callback<ServicesResponse> {
      override fun onResponse(call: Call<ServicesResponse>, response: Response<ServicesResponse>) {
        services = response.body()?.services ?: emptyList()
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
    // Labels follow the order of zones, so the clicked index maps straight back to zones[which].
    val names = zones.map { "${it.city.orEmpty()} - ${it.name.orEmpty()}" }.toTypedArray()
    // -1 means no item is checked. It is also -1 when the stored id is absent from the loaded
    // list.
    val preselect = selectedZoneIds.firstOrNull()?.let { id -> zones.indexOfFirst { it.id == id } } ?: -1

    AlertDialog.Builder(this)
      .setTitle("Select zone")
      .setSingleChoiceItems(names, preselect) { d, which ->
        val id = zones[which].id
        selectedZoneIds.clear()
        selectedZoneIds.add(id)
        d.dismiss()
        refreshSelectionUi()
      }
      .setPositiveButton("OK") { d, _ -> d.dismiss(); refreshSelectionUi() }
      .show()
  }

  private fun showServicesDialog() {
    if (services.isEmpty()) {
      Toast.makeText(this, "Services not loaded yet", Toast.LENGTH_SHORT).show()
      return
    }
    // LinkedHashMap keeps categories in first-seen order and keeps the first name seen for each
    // id. Services without category_id are skipped. Example: services in categories 4, 2, 4 give
    // catIds [4, 2].
    val categories = LinkedHashMap<Int, String>()
    for (s in services) {
      val cid = s.category_id ?: continue
      if (!categories.containsKey(cid)) {
        categories[cid] = s.category_name ?: "Category #$cid"
      }
    }
    val catIds = categories.keys.toList()
    if (catIds.isEmpty()) {
      Toast.makeText(this, "Categories not available", Toast.LENGTH_SHORT).show()
      return
    }
    val names = catIds.map { id -> categories[id] ?: "Category #$id" }.toTypedArray()
    val existing = selectedServiceCategoryId
    val preselect = if (existing != null) catIds.indexOf(existing) else -1

    AlertDialog.Builder(this)
      .setTitle("Select category")
      .setSingleChoiceItems(names, preselect) { d, which ->
        val catId = catIds[which]
        // Choosing a category selects every service in it; there is no per-service choice. The id
        // list is rebuilt from services each time.
        selectedServiceCategoryId = catId
        selectedServiceCategoryName = categories[catId]
        selectedServiceIds.clear()
        for (s in services) {
          if (s.category_id == catId) selectedServiceIds.add(s.id)
        }
        d.dismiss()
        refreshSelectionUi()
      }
      .setPositiveButton("Close") { d, _ -> d.dismiss() }
      .show()
  }

  private fun pickForUpload(docType: String, docNumber: String) {
    // Must be set before launch, because the result callback reads it and then clears it.
    pendingUpload = Pair(docType, docNumber)
    pickFileLauncher.launch("image/*")
  }

  /**
   * Marks a document as uploaded and relabels its button. An unknown doc type matches no branch
   * and changes nothing.
   */
  private fun updateDocButtonState(docType: String) {
    when (docType) {
      "aadhaar_front" -> {
        uploadedAadhaarFront = true
        btnUploadAadhaarFront.text = "Aadhaar Front Uploaded (Re-upload)"
      }
      "aadhaar_back" -> {
        uploadedAadhaarBack = true
        btnUploadAadhaarBack.text = "Aadhaar Back Uploaded (Re-upload)"
      }
      "pan" -> {
        uploadedPan = true
        btnUploadPan.text = "PAN Uploaded (Re-upload)"
      }
      "profile_photo" -> {
        uploadedPhoto = true
        btnUploadPhoto.text = "Photo Uploaded (Re-upload)"
      }
      "bank" -> {
        uploadedBank = true
        btnUploadBank.text = "Bank Proof Uploaded (Re-upload)"
      }
    }
  }

  private fun captureProfilePhoto() {
    // When permission is missing, the request callback continues to captureProfilePhotoInternal if
    // the user grants it.
    val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    if (!granted) {
      cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
      return
    }
    captureProfilePhotoInternal()
  }

  private fun captureProfilePhotoInternal() {
    // The camera app writes into this uri, so it must exist before launch; a null uri stops here
    // with a toast.
    val uri = createTempImageUri()
    if (uri == null) {
      Toast.makeText(this, "Unable to start camera", Toast.LENGTH_SHORT).show()
      return
    }
    pendingCameraDocType = "profile_photo"
    pendingCameraUri = uri
    takePictureLauncher.launch(uri)
  }

  private fun createTempImageUri(): Uri? {
    return try {
      // Only the file name is chosen here; the camera app writes the file. FileProvider throws if
      // the authority or path is not configured, which the catch turns into null.
      val dir = File(cacheDir, "camera")
      if (!dir.exists()) dir.mkdirs()
      val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
      FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
    } catch (_: Throwable) {
      null
    }
  }

  private fun uploadDoc(uri: Uri, docType: String, docNumber: String) {
    // The content is copied to a local cache file first, because the upload body is built from a
    // File.
    val file = uriToFile(uri) ?: run {
      Toast.makeText(this, "Unable to read file", Toast.LENGTH_SHORT).show()
      return
    }
    setBusy(true)

    // docType and docNumber are sent as separate text/plain parts next to the file part named
    // "file".
    val mediaType = "image/*".toMediaType()
    val body = file.asRequestBody(mediaType)
    val part = MultipartBody.Part.createFormData("file", file.name, body)

    RetrofitClient.api.uploadPartnerDocument(
      bearer(),
      docType.toRequestBody("text/plain".toMediaType()),
      docNumber.toRequestBody("text/plain".toMediaType()),
      part
    ).enqueue(object : Callback<UploadDocumentResponse> {
      override fun onResponse(call: Call<UploadDocumentResponse>, response: Response<UploadDocumentResponse>) {
        setBusy(false)
        val body = response.body()
        // Success needs both a 2xx status and success == true in the body. The path and preview
        // are stored only for a non-blank file_path, but the button is relabelled either way.
        if (response.isSuccessful && body?.success == true) {
          val path = body.file_path
          if (!path.isNullOrBlank()) {
            when (docType) {
              "aadhaar_front" -> {
                uploadedPathAadhaarFront = path
                loadPreviewInto(ivAadhaarFront, path)
              }
              "aadhaar_back" -> {
                uploadedPathAadhaarBack = path
                loadPreviewInto(ivAadhaarBack, path)
              }
              "pan" -> {
                uploadedPathPan = path
                loadPreviewInto(ivPan, path)
              }
              "profile_photo" -> {
                uploadedPathPhoto = path
                loadPreviewInto(ivPhoto, path)
              }
              "bank" -> {
                uploadedPathBank = path
                loadPreviewInto(ivBank, path)
              }
            }
          }
          updateDocButtonState(docType)
        }
        // The server message is shown whenever present, even on success; otherwise the text
        // follows the same success test.
        val msg = body?.message ?: if (response.isSuccessful && body?.success == true) "Uploaded" else "Upload failed"
        Toast.makeText(this@PartnerOnboardingActivity, msg, Toast.LENGTH_SHORT).show()
      }
      override fun onFailure(call: Call<UploadDocumentResponse>, t: Throwable) {
        setBusy(false)
        Toast.makeText(this@PartnerOnboardingActivity, "Network error", Toast.LENGTH_SHORT).show()
      }
    })
  }

  /**
   * Checks run in the order name, city, zone, services. The first failure shows its hint and
   * returns before any network call.
   */
  private fun submitAll() {
    val name = etName.text?.toString()?.trim().orEmpty()
    val city = etCity.text?.toString()?.trim().orEmpty()
    // Recomputes labels and progress from the current field values before validating.
    refreshSelectionUi()

    if (name.isBlank()) {
      etName.error = "Enter full name"
      etName.requestFocus()
      Toast.makeText(this, "Enter name", Toast.LENGTH_SHORT).show()
      return
    } else {
      etName.error = null
    }

    if (city.isBlank()) {
      etCity.error = "Enter city"
      etCity.requestFocus()
      Toast.makeText(this, "Enter city", Toast.LENGTH_SHORT).show()
      return
    } else {
      etCity.error = null
    }

    if (selectedZoneIds.isEmpty()) {
      Toast.makeText(this, "Select at least 1 zone", Toast.LENGTH_SHORT).show()
      return
    }
    if (selectedServiceIds.isEmpty()) {
      Toast.makeText(this, "Select at least 1 service", Toast.LENGTH_SHORT).show()
      return
    }

    // Disabling submit stops a second tap from starting a parallel chain while this one runs.
    setBusy(true)
    tvStatus.text = "Saving profile..."

    // 1) profile
    RetrofitClient.api.updatePartnerProfile(bearer(), PartnerUpdateProfileRequest(name = name, city = city))
      .enqueue(object : Callback<BaseResponse> {
        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
          if (!response.isSuccessful || response.body()?.success != true) {
            setBusy(false)
            tvStatus.text = response.body()?.message ?: "Failed"
            return
          }
          tvStatus.text = "Saving zones..."
          saveZones()
        }
        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
          setBusy(false)
          tvStatus.text = "Network error"
        }
      })
  }

  /**
   * Step 2 sends the zone set, which holds a single id.
   */
  private fun saveZones() {
    RetrofitClient.api.updatePartnerZones(bearer(), UpdateZonesRequest(zone_ids = selectedZoneIds.toList()))
      .enqueue(object : Callback<BaseResponse> {
        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
          if (!response.isSuccessful || response.body()?.success != true) {
            setBusy(false)
            tvStatus.text = response.body()?.message ?: "Failed"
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

  /**
   * Step 3 sends every service id of the chosen category.
   */
  private fun saveServices() {
    RetrofitClient.api.updatePartnerServices(bearer(), UpdateServicesRequest(service_ids = selectedServiceIds.toList()))
      .enqueue(object : Callback<BaseResponse> {
        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
          if (!response.isSuccessful || response.body()?.success != true) {
            setBusy(false)
            tvStatus.text = response.body()?.message ?: "Failed"
            return
          }
          tvStatus.text = "Submitting onboarding..."
          submitOnboarding()
        }
        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
          setBusy(false)
          tvStatus.text = "Network error"
        }
      })
  }

  /**
   * Final step, and the only one that clears busy on success as well as on failure.
   */
  private fun submitOnboarding() {
    RetrofitClient.api.submitPartnerOnboarding(bearer())
      .enqueue(object : Callback<BaseResponse> {
        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
          setBusy(false)
          val ok = response.isSuccessful && response.body()?.success == true
          tvStatus.text = if (ok) {
            response.body()?.message ?: "Submitted"
          } else {
            val code = response.code()
            val body = response.body()?.message
            val err = try { response.errorBody()?.string() } catch (_: Throwable) { null }
            // Failure text falls back from the body message, to the raw error body, to the status
            // code. Example: a 500 with no message and an empty error body shows "HTTP 500
            // Failed".
            body?.takeIf { it.isNotBlank() }
              ?: err?.takeIf { it.isNotBlank() }
              ?: "HTTP $code Failed"
          }
          Toast.makeText(this@PartnerOnboardingActivity, tvStatus.text, Toast.LENGTH_LONG).show()
          // On success the status text is passed on as the "message" extra, and this screen
          // finishes so Back does not return to it.
          if (ok) {
            val i = Intent(this@PartnerOnboardingActivity, PartnerVerificationSubmittedActivity::class.java)
            i.putExtra("message", tvStatus.text?.toString())
            startActivity(i)
            finish()
          }
        }
        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
          setBusy(false)
          tvStatus.text = t.message ?: "Network error"
        }
      })
  }

  /**
   * Each call writes a new timestamped file in cacheDir. Any read or write error returns null,
   * which uploadDoc reports as "Unable to read file".
   */
  private fun uriToFile(uri: Uri): File? {
    return try {
      val input = contentResolver.openInputStream(uri) ?: return null
      val out = File(cacheDir, "upload_${System.currentTimeMillis()}.jpg")
      // use closes both streams even if the copy throws.
      input.use { inp -> out.outputStream().use { outp -> inp.copyTo(outp) } }
      out
    } catch (_: Throwable) {
      null
    }
  }

  private fun loadPreviewInto(iv: ImageView?, relPath: String) {
    if (iv == null) return
    // Stored paths are relative to the site root, so "api/" is removed from the API base, while
    // paths starting with http are used as they are. Example: a base ending in /api/ with
    // uploads/a.jpg gives a URL ending in /uploads/a.jpg.
    val base = ApiConfig.BASE_URL.replace("api/", "")
    val url = if (relPath.startsWith("http")) relPath else (base + relPath)
    iv.visibility = View.VISIBLE
    // The download runs on a plain thread, because network reads are not allowed on the main
    // thread; only setImageBitmap goes back to the UI thread. Any error leaves the view visible
    // with its old image.
    Thread {
      try {
        val bytes = URL(url).openStream().use { it.readBytes() }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        runOnUiThread { iv.setImageBitmap(bmp) }
      } catch (_: Throwable) {
        // ignore
      }
    }.start()
  }
}
