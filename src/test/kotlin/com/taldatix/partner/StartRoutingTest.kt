package com.taldatix.partner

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

@RunWith(RobolectricTestRunner::class)
class StartRoutingTest {
    @Before fun setUp() { fresh(); grantAll() }

    private fun splashRoute() = launch<PartnerSplashActivity>().get().awaitStarted()

    @Test
    fun approvedPartnerGoesHomeThenDashboard() {
        loginSeeded()
        val next = splashRoute()!!
        assertEquals(PartnerHomeActivity::class.java.name, next.component?.className)
        val home = launch<PartnerHomeActivity>(next).get()
        val started = generateSequence { home.nextStarted() }.map { it.component?.className }.toList()
        assertTrue(PartnerDashboardActivity::class.java.name in started)
        assertTrue(home.isFinishing)
    }

    @Test
    fun rejectedTokenClearsSessionAndOpensLogin() {
        SessionManager(app).saveToken("999")
        assertEquals(PartnerLoginActivity::class.java.name, splashRoute()?.component?.className)
        assertNull(SessionManager(app).getToken())
    }

    @Test
    fun unfinishedOnboardingOpensStep1() {
        Stub.server.partners[1]!!.onboarding_completed = false
        val token = loginSeeded()
        assertEquals(PartnerOnboardingStep1Activity::class.java.name, splashRoute()?.component?.className)
        assertEquals(token, SessionManager(app).getToken())
    }
}
