package com.taldatix.partner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.taldatix.partner.data.SessionManager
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
