/*
 * Checks where the splash screen sends the app. It first asks for notification permission and then
 * location permission, then routes to login, home or onboarding step 1 by the stored token and the
 * server's answer. allow plays Android's permission dialog by hand, collecting every started
 * intent in one list so later checks can look at the whole history.
 */
package com.taldatix.partner

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.ui.PartnerDashboardActivity
import com.taldatix.partner.ui.PartnerHomeActivity
import com.taldatix.partner.ui.PartnerLoginActivity
import com.taldatix.partner.ui.PartnerOnboardingStep1Activity
import com.taldatix.partner.ui.PartnerSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StartRoutingTest {
    @Before fun setUp() { fresh(); grantAll() }

    /**
     * This is null if nothing starts within five seconds, since awaitStarted swallows the timeout.
     */
    private fun splashRoute() = launch<PartnerSplashActivity>().get().awaitStarted()

    /**
     * Allows [perms] in the permission dialog the splash opened last, as Android does: the splash
     * is paused while it shows, gets the answer, then resumes. Everything started lands in [seen].
     */
    private fun ActivityController<PartnerSplashActivity>.allow(seen: MutableList<Intent>, vararg perms: String) {
        // Drains every intent started so far; the sequence ends at the first null.
        generateSequence { get().nextStarted() }.toCollection(seen)
        val dialog = seen.last { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        pause()
        shadowOf(app).grantPermissions(*perms)
        // One GRANTED result is given per name, in the order of perms.
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(get()).receiveResult(dialog, Activity.RESULT_OK, answer)
        resume()
        generateSequence { get().nextStarted() }.toCollection(seen)
    }

    @Test
    fun firstStartAsksNotificationsThenLocationWithoutOpeningSettings() {
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val splash = launch<PartnerSplashActivity>()
        val seen = mutableListOf<Intent>()
        splash.allow(seen, POST_NOTIFICATIONS)
        // No settings screen may open between the two prompts: a granted notification permission
        // must lead straight to the location request.
        assertTrue(seen.none { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        splash.allow(seen, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        assertEquals(PartnerLoginActivity::class.java.name, seen.last().component?.className)
    }

    @Test
    fun approvedPartnerGoesHomeThenDashboard() {
        loginSeeded()
        val next = splashRoute()!!
        assertEquals(PartnerHomeActivity::class.java.name, next.component?.className)
        val home = launch<PartnerHomeActivity>(next).get()
        // Gathers everything home started, so the dashboard may come after other screens.
        val started = generateSequence { home.nextStarted() }.map { it.component?.className }.toList()
        assertTrue(PartnerDashboardActivity::class.java.name in started)
        assertTrue(home.isFinishing)
    }

    @Test
    fun rejectedTokenClearsSessionAndOpensLogin() {
        // "999" was never issued by the stub, so every authorised call gets 401, which must clear
        // the session.
        SessionManager(app).saveToken("999")
        assertEquals(PartnerLoginActivity::class.java.name, splashRoute()?.component?.className)
        assertNull(SessionManager(app).getToken())
    }

    @Test
    fun unfinishedOnboardingOpensStep1() {
        Stub.server.partners[1]!!.onboarding_completed = false
        val token = loginSeeded()
        assertEquals(PartnerOnboardingStep1Activity::class.java.name, splashRoute()?.component?.className)
        // The token survives: unfinished onboarding is a route, not a logout.
        assertEquals(token, SessionManager(app).getToken())
    }
}
