package com.taldatix.partner

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.taldatix.partner.ui.SelfieCaptureActivity
import com.taldatix.partner.ui.StartJobOtpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobStartTest {
    @Before fun setUp() { fresh(); grantAll(); loginSeeded() }

    @Test
    fun selfieThenOtpStartsTheJob() {
        val intent = android.content.Intent(app, SelfieCaptureActivity::class.java).putExtra("EXTRA_BOOKING_ID", 102)
        val selfie = launch<SelfieCaptureActivity>(intent).get()
        selfie.findViewById<Button>(R.id.btnCapture).performClick()
        selfie.answerCamera()
        waitUntil { selfie.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(selfie).resultCode)
        assertNotNull(Stub.server.bookings[102]!!.start_selfie_path)

        val otp = launch<StartJobOtpActivity>(android.content.Intent(app, StartJobOtpActivity::class.java).putExtra("EXTRA_BOOKING_ID", 102)).get()
        waitUntil { Stub.server.startOtp(102) != null }
        otp.findViewById<EditText>(R.id.etOtp).setText(Stub.server.startOtp(102))
        otp.findViewById<Button>(R.id.btnVerify).performClick()
        waitUntil { otp.isFinishing }
        assertEquals("in_progress", Stub.server.bookings[102]!!.status)
    }
}
