/*
 * Support tickets must carry the booking id when raised from a job's detail screen and none when
 * raised from the help menu. send fills both fields and taps submit.
 */
package com.taldatix.partner

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.taldatix.partner.ui.PartnerJobDetailActivity
import com.taldatix.partner.ui.SupportTicketActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportTicketTest {
    @Before fun setUp() { fresh(); grantAll(); loginSeeded() }

    private fun SupportTicketActivity.send(subject: String, message: String) {
        findViewById<EditText>(R.id.etSubject).setText(subject)
        findViewById<EditText>(R.id.etMessage).setText(message)
        findViewById<Button>(R.id.btnSubmit).performClick()
    }

    @Test
    fun ticketFromJobDetailCarriesTheBooking() {
        val detail = launch<PartnerJobDetailActivity>(
            Intent(app, PartnerJobDetailActivity::class.java).putExtra("extra_booking_id", 102).putExtra("extra_status", "arrived")
        ).get()
        detail.findViewById<Button>(R.id.btnSupport).performClick()
        // Launching the very intent the detail screen started carries its extras into the ticket
        // screen.
        val a = launch<SupportTicketActivity>(detail.nextStarted()!!).get()

        // A message of spaces is refused on the form itself, so nothing reaches the server.
        a.send("Gate locked", "   ")
        assertEquals("Enter message", a.findViewById<EditText>(R.id.etMessage).error)
        assertTrue(Stub.server.tickets.isEmpty())

        a.send("Gate locked", "Customer not answering")
        waitUntil { a.isFinishing }
        val t = Stub.server.tickets.values.single()
        // The server keeps 102 only because that booking belongs to the logged-in partner; any
        // other booking would be refused.
        assertEquals(102, t.booking_id)
        assertEquals("Gate locked", t.subject)
        assertEquals("Ticket created", lastToast())
    }

    @Test
    fun ticketFromHelpHasNoBooking() {
        val a = launch<SupportTicketActivity>(Intent(app, SupportTicketActivity::class.java)).get()
        a.send("Payout", "Where is my payout?")
        waitUntil { a.isFinishing }
        // The server reads a missing or non-positive booking_id as 0 and stores null.
        assertNull(Stub.server.tickets.values.single().booking_id)
    }
}
