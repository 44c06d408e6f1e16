/*
 * Runs the third onboarding step, where a signed-in partner uploads five document images and then
 * submits them for verification. On start it checks for a stored token, wires the buttons and
 * fetches the profile, so documents already on the server are marked as uploaded and their
 * previews are loaded. Gallery picks and the profile-photo camera capture both end in uploadDoc.
 * That method copies the content to a cache file, sends it as multipart and, on success, sets the
 * matching uploaded flag and button label. The pending fields carry the document type across each
 * launcher round trip, and submission is refused until all five flags are true.
 */
package com.taldatix.partner.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.ApiConfig
import com.taldatix.partner.network.BaseResponse
import com.taldatix.partner.network.PartnerGetProfileResponse
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.UploadDocumentResponse
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartnerOnboardingStep3Activity : AppCompatActivity() {

    /**
     * These six buttons are enabled and disabled together by setBusy while any request is in
     * flight.
     */
    private lateinit var btnUploadAadhaarFront: Button
    private lateinit var btnUploadAadhaarBack: Button
    private lateinit var btnUploadPan: Button
    private lateinit var btnUploadPhoto: Button
    private lateinit var btnUploadBank: Button
    private lateinit var btnSubmit: Button

    private lateinit var progress: ProgressBar
    private lateinit var tvStatus: TextView

    /**
     * The preview views are nullable, and loadPreviewInto returns early for a null view.
     */
    private var ivAadhaarFront: ImageView? = null
    private var ivAadhaarBack: ImageView? = null
    private var ivPan: ImageView? = null
    private var ivPhoto: ImageView? = null
    private var ivBank: ImageView? = null

    /**
     * The flags are only ever set to true, either by the profile prefill or by a successful
     * upload, and submitForVerification requires all five.
     */
    private var uploadedAadhaarFront = false
    private var uploadedAadhaarBack = false
    private var uploadedPan = false
    private var uploadedPhoto = false
    private var uploadedBank = false

    /**
     * Holds the document type and number chosen by pickForUpload until the gallery result arrives;
     * pickFileLauncher reads it and then clears it.
     */
    private var pendingUpload: Pair<String, String>? = null
    /**
     * Set together in captureProfilePhotoInternal just before the camera launches, and consumed by
     * takePictureLauncher.
     */
    private var pendingCameraUri: Uri? = null
    private var pendingCameraDocType: String? = null

    /**
     * With no pending pair the result is ignored. A null uri means nothing was picked, so nothing
     * is uploaded, but the pending pair is still cleared.
     */
    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val (docType, docNumber) = pendingUpload ?: return@registerForActivityResult
        if (uri != null) uploadDoc(uri, docType, docNumber)
        pendingUpload = null
    }

    /**
     * When permission is granted, capture starts immediately, so the user does not need to tap the
     * photo button again.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            if (ok) {
                captureProfilePhotoInternal()
            } else {
                Toast.makeText(this, "Camera permission required", Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * The pending values are copied and cleared before anything is checked, so a cancelled or
     * failed capture cannot leave them behind for the next one.
     */
    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            val docType = pendingCameraDocType
            val uri = pendingCameraUri
            pendingCameraDocType = null
            pendingCameraUri = null

            // A missing type or uri is treated the same as a cancelled capture.
            if (!ok || docType == null || uri == null) {
                Toast.makeText(this, "Camera cancelled", Toast.LENGTH_SHORT).show()
                return@registerForActivityResult
            }

            // The camera path only ever captures profile_photo, and it sends an empty document
            // number.
            uploadDoc(uri, docType, "")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_onboarding_step3)
        supportActionBar?.hide()

        // The token is checked before any view is bound. The early return after finish keeps the
        // rest of onCreate from running on the way to the login screen.
        val token = SessionManager(this).getToken().orEmpty()
        if (token.isBlank()) {
            startActivity(Intent(this, PartnerLoginActivity::class.java))
            finish(); return
        }

        btnUploadAadhaarFront = findViewById(R.id.btnUploadAadhaarFront)
        btnUploadAadhaarBack = findViewById(R.id.btnUploadAadhaarBack)
        btnUploadPan = findViewById(R.id.btnUploadPan)
        btnUploadPhoto = findViewById(R.id.btnUploadPhoto)
        btnUploadBank = findViewById(R.id.btnUploadBank)
        btnSubmit = findViewById(R.id.btnSubmit)
        progress = findViewById(R.id.progress)
        tvStatus = findViewById(R.id.tvStatus)

        ivAadhaarFront = findViewById(R.id.ivAadhaarFront)
        ivAadhaarBack = findViewById(R.id.ivAadhaarBack)
        ivPan = findViewById(R.id.ivPan)
        ivPhoto = findViewById(R.id.ivPhoto)
        ivBank = findViewById(R.id.ivBank)

        // Every gallery button passes an empty document number, so the server always receives an
        // empty field for it.
        btnUploadAadhaarFront.setOnClickListener { pickForUpload("aadhaar_front", "") }
        btnUploadAadhaarBack.setOnClickListener { pickForUpload("aadhaar_back", "") }
        btnUploadPan.setOnClickListener { pickForUpload("pan", "") }
        btnUploadPhoto.setOnClickListener { captureProfilePhoto() }
        btnUploadBank.setOnClickListener { pickForUpload("bank", "") }

        btnSubmit.setOnClickListener { submitForVerification() }

        // Prefill runs after the listeners are wired, and it disables the buttons until the
        // profile response arrives.
        prefillExistingDocuments()
    }

    /**
     * The token is read again on each call. A missing token produces the header "Bearer " with
     * nothing after it.
     */
    private fun bearer(): String {
        val token = SessionManager(this).getToken().orEmpty()
        return "Bearer $token"
    }

    /**
     * The submit button and all five upload buttons share one state, so only one request can be
     * started from this screen at a time.
     */
    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        btnSubmit.isEnabled = !busy
        btnUploadAadhaarFront.isEnabled = !busy
        btnUploadAadhaarBack.isEnabled = !busy
        btnUploadPan.isEnabled = !busy
        btnUploadPhoto.isEnabled = !busy
        btnUploadBank.isEnabled = !busy
    }

    /**
     * For example, a 422 with error body "bad file" gives "HTTP 422: bad file". An empty body with
     * fallback "Failed" gives "HTTP 422: Failed". If reading the error body throws, the plain
     * fallback is returned.
     */
    private fun <T> extractErrorMessage(response: Response<T>, fallback: String): String {
        return try {
            val code = response.code()
            // The error body stream can only be read once, so this call consumes it.
            val raw = response.errorBody()?.string()?.trim().orEmpty()
            when {
                raw.isNotBlank() -> "HTTP $code: $raw"
                fallback.isNotBlank() -> "HTTP $code: $fallback"
                else -> "HTTP $code Failed"
            }
        } catch (_: Throwable) {
            fallback
        }
    }

    private fun prefillExistingDocuments() {
        setBusy(true)
        tvStatus.text = "Loading documents..."

        RetrofitClient.api.getPartnerProfile(bearer())
            .enqueue(object : Callback<PartnerGetProfileResponse> {
                override fun onResponse(
                    call: Call<PartnerGetProfileResponse>,
                    response: Response<PartnerGetProfileResponse>
                ) {
                    setBusy(false)
                    // Success requires both an HTTP 2xx code and success == true in the body;
                    // anything else goes to the error message.
                    if (response.isSuccessful && response.body()?.success == true) {
                        val docs = response.body()?.documents ?: emptyList()
                        docs.forEach { d ->
                            val dt = (d.doc_type ?: "").trim()
                            val fp = (d.file_path ?: "").trim()
                            // Entries with a blank type or path are skipped, and unknown types
                            // match no branch. If a type appears twice, the later entry's preview
                            // request wins.
                            if (dt.isBlank() || fp.isBlank()) return@forEach

                            when (dt) {
                                "aadhaar_front" -> {
                                    uploadedAadhaarFront = true
                                    btnUploadAadhaarFront.text = "Aadhaar Front Uploaded (Re-upload)"
                                    loadPreviewInto(ivAadhaarFront, fp)
                                }
                                "aadhaar_back" -> {
                                    uploadedAadhaarBack = true
                                    btnUploadAadhaarBack.text = "Aadhaar Back Uploaded (Re-upload)"
                                    loadPreviewInto(ivAadhaarBack, fp)
                                }
                                "pan" -> {
                                    uploadedPan = true
                                    btnUploadPan.text = "PAN Uploaded (Re-upload)"
                                    loadPreviewInto(ivPan, fp)
                                }
                                "profile_photo" -> {
                                    uploadedPhoto = true
                                    btnUploadPhoto.text = "Photo Uploaded (Re-upload)"
                                    loadPreviewInto(ivPhoto, fp)
                                }
                                "bank" -> {
                                    uploadedBank = true
                                    btnUploadBank.text = "Bank Proof Uploaded (Re-upload)"
                                    loadPreviewInto(ivBank, fp)
                                }
                            }
                        }
                        // The status text is cleared only on the success path; errors stay
                        // visible.
                        tvStatus.text = ""
                    }
                    else { tvStatus.text = extractErrorMessage(response, response.body()?.message ?: "Failed") }
                }

                override fun onFailure(call: Call<PartnerGetProfileResponse>, t: Throwable) {
                    setBusy(false)
                    tvStatus.text = t.message ?: "Network error"
                }
            })
    }

    /**
     * When media permission is missing, the request is made and this tap ends there. The picker
     * opens on a later tap once access is granted.
     */
    private fun pickForUpload(docType: String, docNumber: String) {
        if (!ensureMediaPermission()) return
        pendingUpload = docType to docNumber
        pickFileLauncher.launch("image/*")
    }

    /**
     * On API 33 and above the check is for READ_MEDIA_IMAGES, and below that for
     * READ_EXTERNAL_STORAGE. Both paths use the same request code and return false while the
     * prompt is shown.
     */
    private fun ensureMediaPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= 33) {
            val ok = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
            if (!ok) {
                requestPermissions(arrayOf(Manifest.permission.READ_MEDIA_IMAGES), 901)
                false
            } else true
        } else {
            val ok = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            if (!ok) {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 901)
                false
            } else true
        }
    }

    /**
     * Mirrors the flag and label updates done in prefillExistingDocuments, without loading a
     * preview.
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

    /**
     * Without camera permission, capture continues from the permission launcher's callback instead
     * of here.
     */
    private fun captureProfilePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        captureProfilePhotoInternal()
    }

    /**
     * Both pending fields are set before launch because the result callback receives only a
     * success flag.
     */
    private fun captureProfilePhotoInternal() {
        val uri = createTempImageUri()
        if (uri == null) {
            Toast.makeText(this, "Unable to start camera", Toast.LENGTH_SHORT).show()
            return
        }
        pendingCameraDocType = "profile_photo"
        pendingCameraUri = uri
        takePictureLauncher.launch(uri)
    }

    /**
     * Builds an empty target file under cacheDir/camera, named with the current millis, for
     * TakePicture to write into. The FileProvider authority must match a provider declared for
     * packageName + ".fileprovider", and any failure returns null.
     */
    private fun createTempImageUri(): Uri? {
        return try {
            val dir = File(cacheDir, "camera")
            if (!dir.exists()) dir.mkdirs()
            val f = File(dir, "photo_${System.currentTimeMillis()}.jpg")
            FileProvider.getUriForFile(this, "${packageName}.fileprovider", f)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Copies the content uri into a local file and uploads it with the type and number as text
     * parts. On success it updates the preview, flag and label, and every response ends in a
     * toast.
     */
    private fun uploadDoc(uri: Uri, docType: String, docNumber: String) {
        val file = uriToFile(uri)
        if (file == null) {
            Toast.makeText(this, "Unable to read file", Toast.LENGTH_SHORT).show()
            return
        }

        // Busy is set only after the copy succeeds, so a failed read never leaves the buttons
        // disabled.
        setBusy(true)

        val req = file.asRequestBody("image/*".toMediaType())
        val filePart = MultipartBody.Part.createFormData("file", file.name, req)

        RetrofitClient.api.uploadPartnerDocument(
            bearer(),
            docType.toRequestBody("text/plain".toMediaType()),
            docNumber.toRequestBody("text/plain".toMediaType()),
            filePart
        ).enqueue(object : Callback<UploadDocumentResponse> {
            override fun onResponse(call: Call<UploadDocumentResponse>, response: Response<UploadDocumentResponse>) {
                setBusy(false)
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    val fp = body.file_path
                    if (!fp.isNullOrBlank()) {
                        when (docType) {
                            "aadhaar_front" -> loadPreviewInto(ivAadhaarFront, fp)
                            "aadhaar_back" -> loadPreviewInto(ivAadhaarBack, fp)
                            "pan" -> loadPreviewInto(ivPan, fp)
                            "profile_photo" -> loadPreviewInto(ivPhoto, fp)
                            "bank" -> loadPreviewInto(ivBank, fp)
                        }
                    }
                    // The flag and label are updated even when the server returns no file_path, in
                    // which case no preview is loaded.
                    updateDocButtonState(docType)
                }
                // A server message is shown on both success and failure. Only when it is absent is
                // "Uploaded" or "Upload failed" chosen, based on the outcome.
                val msg = body?.message ?: if (response.isSuccessful && body?.success == true) "Uploaded" else "Upload failed"
                Toast.makeText(this@PartnerOnboardingStep3Activity, msg, Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call<UploadDocumentResponse>, t: Throwable) {
                setBusy(false)
                Toast.makeText(this@PartnerOnboardingStep3Activity, "Network error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The outer try catches exceptions thrown while building or enqueueing the call, and it
     * restores the buttons.
     */
    private fun submitForVerification() {
        try {
            if (!uploadedAadhaarFront || !uploadedAadhaarBack || !uploadedPan || !uploadedPhoto || !uploadedBank) {
                Toast.makeText(this, "Please upload all documents", Toast.LENGTH_SHORT).show()
                return
            }

            setBusy(true)
            tvStatus.text = "Submitting onboarding..."

            RetrofitClient.api.submitPartnerOnboarding(bearer())
                .enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        setBusy(false)
                        val ok = response.isSuccessful && response.body()?.success == true
                        if (ok) {
                            // The status text is also used as the "message" extra for the next
                            // screen.
                            tvStatus.text = response.body()?.message ?: "Submitted"
                            // If navigation throws, the user stays here with the error in the
                            // status text and a toast.
                            try {
                                val i = Intent(this@PartnerOnboardingStep3Activity, PartnerVerificationSubmittedActivity::class.java)
                                i.putExtra("message", tvStatus.text?.toString())
                                startActivity(i)
                                finish()
                            } catch (t: Throwable) {
                                val msg = t.message ?: "Navigation error"
                                tvStatus.text = msg
                                Toast.makeText(this@PartnerOnboardingStep3Activity, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                        else { 
                            val msg = extractErrorMessage(response, response.body()?.message ?: "Failed")
                            tvStatus.text = msg
                            Toast.makeText(this@PartnerOnboardingStep3Activity, msg, Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        setBusy(false)
                        tvStatus.text = t.message ?: "Network error"
                    }
                })
        } catch (t: Throwable) {
            setBusy(false)
            val msg = t.message ?: "Unexpected error"
            tvStatus.text = msg
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Copies the stream into cacheDir as upload_<millis>.jpg. It returns null if the resolver
     * yields no stream or if the open or copy throws.
     */
    private fun uriToFile(uri: Uri): File? {
        return try {
            val input = contentResolver.openInputStream(uri) ?: return null
            val outFile = File(cacheDir, "upload_${System.currentTimeMillis()}.jpg")
            input.use { inp -> FileOutputStream(outFile).use { out -> inp.copyTo(out) } }
            outFile
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Resolves a relative path against the site root. For example, a base of ".../api/" becomes
     * ".../" and "uploads/x.jpg" is appended to it. Note that replace removes every "api/" in the
     * base, not just the last one.
     */
    private fun loadPreviewInto(iv: ImageView?, relPath: String) {
        if (iv == null) return
        // Relative document paths are served from the site root, not the API path
        val base = ApiConfig.BASE_URL.replace("api/", "")
        // Paths starting with "http" are treated as absolute URLs and used unchanged.
        val url = if (relPath.startsWith("http")) relPath else base + relPath
        // The view is shown before the bytes arrive, so it stays visible and empty if the download
        // fails.
        iv.visibility = View.VISIBLE

        // The download runs on a plain thread because Android forbids network I/O on the main
        // thread. Errors are swallowed, and undecodable bytes give a null bitmap, which clears the
        // image.
        Thread {
            try {
                val bytes = URL(url).openStream().use { it.readBytes() }
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                runOnUiThread { iv.setImageBitmap(bmp) }
            } catch (_: Throwable) {
            }
        }.start()
    }
}
