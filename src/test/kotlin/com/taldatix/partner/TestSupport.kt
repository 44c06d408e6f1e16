package com.taldatix.partner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.RetrofitClient
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.api.PartnerApiStub

/** One stand-in server for the whole run: the app's Retrofit client is built once, against its URL. */
object Stub {
    val server: PartnerApiStub by lazy {
        PartnerApiStub().start().also { System.setProperty("partner.api.base_url", it.baseUrl) }
    }
    const val MOBILE = "9876543210"
}

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/**
 * Starts a case from the seed: the server's state is loaded again. FileProvider keeps its roots in
 * a static cache, while Robolectric gives every case a new cache folder: drop them too.
 */
fun fresh() {
    Stub.server.reset()
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Grants the runtime permissions the screens ask for. */
fun grantAll() = shadowOf(app).grantPermissions(
    Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES
)

/** Stores the seeded partner's token, as a login would. */
fun loginSeeded(): String = Stub.server.issueToken(Stub.MOBILE).also { SessionManager(app).saveToken(it) }

/** Idles the main looper until [cond] holds, letting OkHttp's threads answer. */
fun waitUntil(timeoutMs: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
        Thread.sleep(20)
    }
}

/** Waits until no app request is in flight and the main looper has run every reply. */
fun settle() {
    val client = RetrofitClient::class.java.getDeclaredField("okHttp\$delegate")
        .apply { isAccessible = true }.get(null).let { (it as Lazy<*>).value as OkHttpClient }
    waitUntil { client.dispatcher.runningCallsCount() == 0 }
    shadowOf(Looper.getMainLooper()).idle()
}

inline fun <reified A : Activity> launch(intent: Intent = Intent(app, A::class.java)): ActivityController<A> {
    Stub.server
    return Robolectric.buildActivity(A::class.java, intent).setup()
}

fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

/** The next activity this one starts, waiting up to [ms] for a server answer; null if none. */
fun Activity.awaitStarted(ms: Long = 5000): Intent? {
    var next: Intent? = null
    runCatching { waitUntil(ms) { next = nextStarted(); next != null } }
    return next
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Every visible text on the screen, for asserting what a person sees. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    this is TextView -> listOf(text.toString())
    else -> emptyList()
}

/** A small real JPEG, as a camera or gallery would give. */
fun jpeg(): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
}.toByteArray()

/** Answers the camera intent this screen started (TakePicture): writes a JPEG to its EXTRA_OUTPUT, or cancels. */
fun Activity.answerCamera(ok: Boolean = true) {
    val req = checkNotNull(nextStarted()) { "no camera intent" }
    if (ok) {
        @Suppress("DEPRECATION") val out = req.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        contentResolver.openOutputStream(out)!!.use { it.write(jpeg()) }
    }
    shadowOf(this).receiveResult(req, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
}

/** Answers a picker intent this screen started (GetContent) with a real image file. */
fun Activity.answerPicker() {
    val req = checkNotNull(nextStarted()) { "no picker intent" }
    val f = File(cacheDir, "picked_${System.nanoTime()}.jpg").apply { writeBytes(jpeg()) }
    shadowOf(this).receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
}

/** Lays a list out on a tall screen, so that its rows exist. */
fun RecyclerView.laidOut(): RecyclerView = apply {
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 20000)
}

fun RecyclerView.row(i: Int): View = laidOut().findViewHolderForAdapterPosition(i)!!.itemView

fun RecyclerView.rowShowing(text: String): View? =
    laidOut().let { (0 until childCount).map { getChildAt(it) }.firstOrNull { text in it.texts() } }
