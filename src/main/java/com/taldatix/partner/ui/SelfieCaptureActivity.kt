/*
 * Takes the partner's start-of-job selfie for a booking and uploads it right after capture.
 * onCreate requires a saved token and a positive booking id. A capture tap passes through the
 * permission check to captureInternal, which creates a cache file and its FileProvider Uri and
 * launches the camera. pendingFile carries that file across to the result callback, which shows a
 * reduced preview and calls uploadSelfie. After a failed upload the screen stays open with the
 * button relabelled, so another tap repeats the whole capture-and-upload sequence.
 */
package com.taldatix.partner.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.taldatix.partner.R
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.UploadDocumentResponse
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Takes the partner's start-of-job selfie and uploads it as soon as it is captured. RESULT_OK is
 * set only after a successful upload.
 */
class SelfieCaptureActivity : AppCompatActivity() {

    private var bookingId: Int = 0
    /**
     * Set just before the camera launches and cleared in the result callback. It is the only link
     * between a launch and its result.
     */
    private var pendingFile: File? = null

    private lateinit var ivSelfie: ImageView
    private lateinit var tvStatus: TextView
    private lateinit var btnCapture: Button
    private lateinit var progress: ProgressBar

    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            if (ok) captureInternal()
            else Toast.makeText(this, "Camera permission required", Toast.LENGTH_SHORT).show()
        }

    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            val f = pendingFile
            pendingFile = null
            if (!ok || f == null) {
                tvStatus.text = "Camera cancelled"
                Toast.makeText(this, "Camera cancelled", Toast.LENGTH_SHORT).show()
                return@registerForActivityResult
            }
            // inSampleSize 4 keeps every fourth pixel in each dimension, so a 4000×3000 shot
            // previews at 1000×750. The upload still sends the full-size file.
            ivSelfie.setImageBitmap(BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = 4 }))
            ivSelfie.visibility = View.VISIBLE
            uploadSelfie(f)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before the layout is set. Without a token the screen hands off to login and
        // closes.
        if (SessionManager(this).getToken().isNullOrBlank()) {
            startActivity(Intent(this, PartnerLoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_selfie_capture)
        supportActionBar?.hide()

        // The literal key has the same value as AcBasicDetailsActivity.EXTRA_BOOKING_ID.
        bookingId = intent.getIntExtra("EXTRA_BOOKING_ID", 0)
        if (bookingId <= 0) {
            Toast.makeText(this, "Booking id missing", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        ivSelfie = findViewById(R.id.ivSelfie)
        tvStatus = findViewById(R.id.tvStatus)
        btnCapture = findViewById(R.id.btnCapture)
        progress = findViewById(R.id.progress)

        btnCapture.setOnClickListener { capture() }
    }

    private fun bearer(): String = "Bearer ${SessionManager(this).getToken().orEmpty()}"

    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        btnCapture.isEnabled = !busy
    }

    private fun capture() {
        // Without CAMERA permission the capture starts from the permission callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        captureInternal()
    }

    /**
     * Catching Throwable covers getUriForFile failing, for example when no provider authority
     * matches, as well as a failing launch.
     */
    private fun captureInternal() {
        try {
            val dir = File(cacheDir, "camera")
            if (!dir.exists()) dir.mkdirs()
            val f = File(dir, "selfie_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", f)
            // Assigned before launch because the result callback reads it to find the captured
            // image.
            pendingFile = f
            takePictureLauncher.launch(uri)
        } catch (_: Throwable) {
            pendingFile = null
            Toast.makeText(this, "Unable to start camera", Toast.LENGTH_SHORT).show()
        }
    }

    private fun uploadSelfie(file: File) {
        setBusy(true)
        tvStatus.text = "Selfie taken. Uploading..."

        // The multipart field name is "selfie". The file name is the cache name
        // selfie_<millis>.jpg.
        val part = MultipartBody.Part.createFormData("selfie", file.name, file.asRequestBody("image/*".toMediaType()))

        RetrofitClient.api.partnerUploadStartSelfie(
            bearer(),
            bookingId.toString().toRequestBody("text/plain".toMediaType()),
            part
        ).enqueue(object : Callback<UploadDocumentResponse> {
            override fun onResponse(call: Call<UploadDocumentResponse>, response: Response<UploadDocumentResponse>) {
                setBusy(false)
                val body = response.body()
                // Only a 2xx response with success=true counts. A null body takes the failure
                // branch.
                if (response.isSuccessful && body?.success == true) {
                    Toast.makeText(this@SelfieCaptureActivity, body.message ?: "Selfie uploaded", Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    val msg = body?.message ?: "Upload failed"
                    tvStatus.text = msg
                    // Both failure paths relabel the button. Tapping it takes a new photo, because
                    // there is no way to resend the old file.
                    btnCapture.text = "Retake selfie"
                    Toast.makeText(this@SelfieCaptureActivity, msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<UploadDocumentResponse>, t: Throwable) {
                setBusy(false)
                tvStatus.text = "Network error"
                btnCapture.text = "Retake selfie"
                Toast.makeText(this@SelfieCaptureActivity, "Network error", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
