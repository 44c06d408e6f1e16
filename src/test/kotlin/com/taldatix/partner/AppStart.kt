package com.taldatix.partner

import android.app.Activity
import com.taldatix.partner.ui.PartnerSplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): runs the launcher activity under Robolectric against the
 * stand-in server and prints the screen it lands on. -Dstart.asPartner=true stores the seeded
 * partner's token first. Not a test: surefire's default includes skip this class.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        grantAll()
        if (System.getProperty("start.asPartner") == "true") loginSeeded()
        var screen: Activity = launch<PartnerSplashActivity>().get()
        // Follow each screen the app opens until one stays.
        while (true) {
            val next = screen.awaitStarted(3000) ?: break
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            screen = Robolectric.buildActivity(cls, next).setup().get()
        }
        runCatching { waitUntil(1500) { false } }
        println("Landed on: ${screen.javaClass.simpleName}")
        screen.window.decorView.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
