/*
 * With no stored token and all permissions granted, the splash must start login during setup
 * itself, before any wait.
 */
package com.taldatix.partner

import com.taldatix.partner.ui.PartnerLoginActivity
import com.taldatix.partner.ui.PartnerSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashWithoutTokenOpensLogin() {
        grantAll()
        val splash = launch<PartnerSplashActivity>().get()
        assertEquals(PartnerLoginActivity::class.java.name, splash.nextStarted()?.component?.className)
    }
}
