/*
 * Tests the OTP login screen against Stub.server: requesting a code, reading the code the server
 * kept and verifying it. The screen that follows depends on whether the mobile is new or the
 * seeded one. A saved token is checked by mapping it back to a partner id through
 * Stub.server.tokens. The last test covers the checks that stop a request or a verify, and a wrong
 * code.
 */
package com.taldatix.partner

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.ui.PartnerHomeActivity
import com.taldatix.partner.ui.PartnerLoginActivity
import com.taldatix.partner.ui.PartnerOnboardingStep1Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before fun setUp() { fresh() }

    private fun PartnerLoginActivity.field(id: Int) = findViewById<EditText>(id)
    private fun PartnerLoginActivity.status() = findViewById<TextView>(R.id.tvStatus).text.toString()

    /**
     * The code is read only after the verify button is enabled, and the !! fails the test if the
     * server kept no code for this mobile.
     */
    private fun PartnerLoginActivity.requestOtp(mobile: String): String {
        field(R.id.etMobile).setText(mobile)
        findViewById<Button>(R.id.btnRequestOtp).performClick()
        waitUntil { findViewById<Button>(R.id.btnVerifyOtp).isEnabled }
        return Stub.server.lastOtp(mobile)!!
    }

    private fun PartnerLoginActivity.verify(otp: String) {
        field(R.id.etOtp).setText(otp)
        findViewById<Button>(R.id.btnVerifyOtp).performClick()
    }

    @Test
    fun newMobileLogsInAndOpensOnboardingStep1() {
        val login = launch<PartnerLoginActivity>().get()
        login.verify(login.requestOtp("9000000001"))
        assertEquals(PartnerOnboardingStep1Activity::class.java.name, login.awaitStarted()?.component?.className)
        // The new mobile now has exactly one partner, and the saved token must belong to it.
        val p = Stub.server.partners.values.single { it.mobile == "9000000001" }
        assertEquals(p.id, Stub.server.tokens[SessionManager(app).getToken()])
        assertTrue(login.isFinishing)
    }

    @Test
    fun seededPartnerLogsInToHome() {
        val login = launch<PartnerLoginActivity>().get()
        login.verify(login.requestOtp(Stub.MOBILE))
        assertEquals(PartnerHomeActivity::class.java.name, login.awaitStarted()?.component?.className)
        assertEquals(1, Stub.server.tokens[SessionManager(app).getToken()])
    }

    @Test
    fun blankFieldsSendNothingAndRefusalsShowServerMessage() {
        val login = launch<PartnerLoginActivity>().get()
        // An empty mobile is stopped on the screen: the field gets an error and the server stores
        // no OTP.
        login.findViewById<Button>(R.id.btnRequestOtp).performClick()
        assertEquals("Enter mobile number", login.field(R.id.etMobile).error)
        assertTrue(Stub.server.otps.isEmpty())

        login.field(R.id.etMobile).setText("98ab")
        login.findViewById<Button>(R.id.btnRequestOtp).performClick()
        // This message has to be awaited, unlike the blank-field error, and the verify button
        // stays disabled.
        waitUntil { login.status() == "Enter a valid mobile number" }
        assertFalse(login.findViewById<Button>(R.id.btnVerifyOtp).isEnabled)

        val otp = login.requestOtp(Stub.MOBILE)
        // An empty OTP only sets the field error; the status still shows the text from the earlier
        // request.
        login.verify("")
        assertEquals("Enter OTP", login.field(R.id.etOtp).error)
        assertEquals("OTP sent", login.status())

        // Picks a code that differs from the real one, whatever code the server issued.
        login.verify(if (otp == "000000") "111111" else "000000")
        waitUntil { login.status() == "Invalid OTP" }
        assertEquals("Invalid OTP", lastToast())
        // After the refusal no screen starts, no token is saved and the login screen stays open.
        assertNull(login.nextStarted())
        assertNull(SessionManager(app).getToken())
        assertFalse(login.isFinishing)
    }
}
