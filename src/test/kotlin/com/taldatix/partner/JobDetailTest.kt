/*
 * Drives PartnerJobDetailActivity through a booking's life on the Stub server: arrival, start
 * selfie, start OTP, the slider that opens the task list, cancellation, estimate, cash collection
 * and completion. actions() launches the screen with chosen status fields and reads back which
 * buttons it offers, which lets the status matrix be checked without server calls. Child screens
 * such as the selfie and OTP activities are launched separately from the Intents the detail screen
 * starts, and their results are handed back by hand. The dialog helpers wait for the newest
 * AlertDialog and idle the main looper after OK, so its work finishes before the assertions run.
 */
package com.taldatix.partner

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.partner.ui.JobTasksActivity
import com.taldatix.partner.ui.PartnerJobDetailActivity
import com.taldatix.partner.ui.PartnerRatingActivity
import com.taldatix.partner.ui.SelfieCaptureActivity
import com.taldatix.partner.ui.StartJobOtpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class JobDetailTest {
    @Before fun setUp() { fresh(); grantAll(); loginSeeded() }

    /** The Intent PartnerJobsActivity / PartnerDashboardActivity.openJobDetails build from the job. */
    private fun detailIntent(id: Int) = Stub.server.bookings.getValue(id).let { b ->
        Intent(app, PartnerJobDetailActivity::class.java)
            .putExtra("extra_booking_id", b.id).putExtra("extra_booking_code", b.booking_code ?: "-")
            .putExtra("extra_status", b.status).putExtra("extra_service_name", Stub.server.services.getValue(b.service_id).name)
            .putExtra("extra_customer_name", b.customer_name ?: "-").putExtra("extra_customer_mobile", b.customer_mobile ?: "-")
            .putExtra("extra_schedule_date", b.scheduled_date ?: "-").putExtra("extra_schedule_time", b.scheduled_time ?: "-")
            .putExtra("extra_address", b.service_address ?: "-").putExtra("extra_payment_method", b.payment_method ?: "-")
            .putExtra("extra_payment_status", b.payment_status ?: "-").putExtra("extra_amount", b.total_amount ?: "-")
            .putExtra("extra_created_at", b.created_at ?: "-").putExtra("extra_estimate_status", b.estimate_status ?: "")
            .putExtra("extra_cash_collected_at", b.cash_collected_at ?: "").putExtra("extra_completed_at", b.completed_at ?: "")
    }

    /**
     * Launches the detail screen for a seeded booking with the extras that detailIntent builds.
     */
    private fun detail(id: Int) = launch<PartnerJobDetailActivity>(detailIntent(id)).get()
    /**
     * The two action buttons, whose labels and enabled state follow the status, estimate status,
     * payment method, and the cash and completion times.
     */
    private val Activity.primary get() = findViewById<Button>(R.id.btnPrimaryAction)
    private val Activity.secondary get() = findViewById<Button>(R.id.btnSecondaryAction)

    /**
     * Waits for the newest dialog to be showing before casting it; a dialog that is not an
     * AlertDialog would fail the cast.
     */
    private fun shownDialog(): AlertDialog {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Clicks list item i the way a tap does, passing its view, position and id.
     */
    private fun AlertDialog.choose(i: Int) = listView.performItemClick(listView.getChildAt(i), i, i.toLong())
    private fun AlertDialog.ok() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the OK handler posted, so its effects are visible as soon as ok()
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Sends down at the left edge, then move and up at the right edge, all at mid height with one
     * timestamp, so the bar's progress reaches its end as a single drag.
     */
    private fun SeekBar.dragToEnd() {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to width.toFloat(), MotionEvent.ACTION_UP to width.toFloat())
            .forEach { (a, x) -> dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, height / 2f, 0)) }
    }

    @Test
    fun arrivedSelfieAndOtpShowTheSliderToTasks() {
        val a = detail(101)
        // Booking 101 is "assigned", so the screen offers "Arrived"; the tap updates the server,
        // and the label moves on to the selfie step.
        assertEquals("Arrived", a.primary.text)
        a.primary.performClick()
        waitUntil { a.primary.text == "Job Start (Selfie)" }
        assertEquals("arrived", Stub.server.bookings[101]!!.status)

        a.primary.performClick()
        val selfieReq = a.nextStarted()!!
        assertEquals(SelfieCaptureActivity::class.java.name, selfieReq.component?.className)
        // The selfie screen is launched from the Intent the detail screen started; after the
        // capture, the server holds a selfie path for 101.
        val selfie = launch<SelfieCaptureActivity>(selfieReq).get()
        selfie.findViewById<Button>(R.id.btnCapture).performClick()
        selfie.answerCamera()
        waitUntil { selfie.isFinishing }
        assertNotNull(Stub.server.bookings[101]!!.start_selfie_path)
        // Handing the selfie result back makes the detail screen start the OTP screen next, with
        // no further tap.
        shadowOf(a).receiveResult(selfieReq, shadowOf(selfie).resultCode, null)

        val otpReq = a.nextStarted()!!
        assertEquals(StartJobOtpActivity::class.java.name, otpReq.component?.className)
        val otp = launch<StartJobOtpActivity>(otpReq).get()
        // Waits until the server holds a start OTP for 101, then reads it.
        waitUntil { Stub.server.startOtp(101) != null }
        val code = Stub.server.startOtp(101)!!
        // Appending a digit makes the code wrong: the screen shows "Wrong OTP" and stays open, and
        // the booking stays "arrived".
        otp.findViewById<EditText>(R.id.etOtp).setText(code + "9")
        otp.findViewById<Button>(R.id.btnVerify).performClick()
        waitUntil { otp.findViewById<TextView>(R.id.tvStatus).text == "Wrong OTP" }
        assertFalse(otp.isFinishing)
        assertEquals("arrived", Stub.server.bookings[101]!!.status)

        otp.findViewById<EditText>(R.id.etOtp).setText(code)
        otp.findViewById<Button>(R.id.btnVerify).performClick()
        // The correct code moves the booking to "in_progress" and closes the OTP screen.
        waitUntil { otp.isFinishing }
        assertEquals("in_progress", Stub.server.bookings[101]!!.status)
        shadowOf(a).receiveResult(otpReq, shadowOf(otp).resultCode, null)
        // With the OTP result back, the slider card replaces the primary button.
        waitUntil { a.findViewById<View>(R.id.cardSlideStart).isShown }
        assertEquals(View.GONE, a.primary.visibility)

        // A full drag starts JobTasksActivity exactly once, hides the slider and shows the
        // in-progress actions.
        a.findViewById<SeekBar>(R.id.seekStartJob).dragToEnd()
        val tasks = a.nextStarted()!!
        assertEquals(JobTasksActivity::class.java.name, tasks.component?.className)
        assertEquals(101, tasks.getIntExtra("EXTRA_BOOKING_ID", 0))
        assertNull(a.nextStarted())
        assertEquals(View.GONE, a.findViewById<View>(R.id.cardSlideStart).visibility)
        assertEquals("Status: in_progress", a.findViewById<TextView>(R.id.tvBookingStatus).text.toString())
        assertEquals(listOf("In Progress", "Create Estimate"), listOf(a.primary, a.secondary).filter { it.isShown }.map { it.text.toString() })
    }

    @Test
    fun cancelNeedsAReasonThenCancelsOnServer() {
        val a = detail(108)
        a.findViewById<Button>(R.id.btnCancelJob).performClick()
        // Choosing item 4 with no reason typed is refused with a toast, and the booking stays
        // assigned.
        shownDialog().apply { choose(4); ok() }
        assertEquals("Please enter cancel reason", lastToast())
        assertEquals("assigned", Stub.server.bookings[108]!!.status)

        a.findViewById<Button>(R.id.btnCancelJob).performClick()
        // Item 1 is "Wrong address". The server records it as the cancel reason and marks the
        // booking cancelled, and the screen closes.
        shownDialog().apply { choose(1); ok() }
        waitUntil { a.isFinishing }
        assertEquals("cancelled", Stub.server.bookings[108]!!.status)
        assertEquals("Wrong address", Stub.server.bookings[108]!!.cancel_reason)
    }

    @Test
    fun contactAndDirectionsOpenDialerAndMaps() {
        val a = detail(101)
        // Contact dials the customer's mobile number, and directions open a geo query with the
        // URL-encoded address.
        a.findViewById<Button>(R.id.btnContact).performClick()
        val dial = a.nextStarted()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:9811111111", dial.data.toString())
        a.findViewById<Button>(R.id.btnDirections).performClick()
        val map = a.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, map.action)
        assertEquals("geo:0,0?q=" + Uri.encode("Flat 3, Sunshine Apts, Kothrud, Pune"), map.data.toString())
    }

    @Test
    fun estimateCashAndCompleteThenRating() {
        val a = detail(103)
        assertEquals("Create Estimate", a.secondary.text)
        a.secondary.performClick()
        // Confirming with no part selected shows a toast, and no estimate is sent.
        shownDialog().ok()
        assertEquals("Select at least 1 part", lastToast())
        assertTrue(Stub.server.estimates.isEmpty())

        a.secondary.performClick()
        val dlg = shownDialog()
        val rv = dlg.findViewById<RecyclerView>(R.id.rvParts)!!
        waitUntil { rv.findViewHolderForAdapterPosition(0) != null }
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        // Checking the first part and pressing plus gives quantity 2; ₹700.00 means that part
        // costs ₹350 each, shown here with two decimals.
        row.findViewById<View>(R.id.cbSelect).performClick()
        row.findViewById<View>(R.id.btnPlus).performClick()
        assertEquals("₹700.00", dlg.findViewById<TextView>(R.id.tvTotal)!!.text.toString())
        dlg.ok()
        waitUntil { a.secondary.text == "View/Resend Estimate" }
        val est = Stub.server.estimates.values.single()
        // The server estimate holds one line, part 1 at quantity 2, and the booking's estimate
        // status is "sent".
        assertEquals(listOf(1 to 2.0), est.lines.map { it.part_id to it.qty })
        assertEquals("sent", Stub.server.bookings[103]!!.estimate_status)

        Stub.server.customerRespondToEstimate(103, true)
        // A new screen is built from a fresh detailIntent so it sees the accepted estimate.
        // Because cash is due first, Collect Cash leads and Complete Job is disabled.
        val b = detail(103)
        assertEquals("Collect Cash", b.primary.text)
        assertFalse(b.secondary.isEnabled)
        b.primary.performClick()
        shownDialog().ok()
        // Collecting cash stamps cash_collected_at and leaves "Complete Job" as the primary
        // action.
        waitUntil { b.primary.text == "Complete Job" }
        assertNotNull(Stub.server.bookings[103]!!.cash_collected_at)

        b.primary.performClick()
        shownDialog().ok()
        // Completing marks the booking "completed", opens rating for 103 and finishes the screen.
        val rating = b.awaitStarted()!!
        assertEquals(PartnerRatingActivity::class.java.name, rating.component?.className)
        assertEquals(103, rating.getIntExtra("EXTRA_BOOKING_ID", 0))
        assertEquals("completed", Stub.server.bookings[103]!!.status)
        assertTrue(b.isFinishing)
    }

    /** Primary label, "(off)" when disabled, then the secondary button when shown. */
    private fun actions(status: String, est: String = "", pm: String = "cash", cash: String = "", done: String = ""): String {
        // Only the status, estimate, payment method, cash and completion extras vary; booking 101
        // and a customer name fill in the rest.
        val a = launch<PartnerJobDetailActivity>(
            Intent(app, PartnerJobDetailActivity::class.java).putExtra("extra_booking_id", 101)
                .putExtra("extra_status", status).putExtra("extra_estimate_status", est).putExtra("extra_payment_method", pm)
                .putExtra("extra_cash_collected_at", cash).putExtra("extra_completed_at", done).putExtra("extra_customer_name", "Anita")
        ).get()
        fun Button.label() = text.toString() + if (isEnabled) "" else " (off)"
        // For example, "Collect Cash | Complete Job (off)" means an enabled primary button and a
        // secondary that is shown but disabled.
        return a.primary.label() + if (a.secondary.isShown) " | " + a.secondary.label() else ""
    }

    @Test
    fun actionsBeforeStartAndWhenClosed() {
        // "accepted" and the placeholder "-" get the same Arrived action as "assigned".
        assertEquals("Arrived", actions("assigned"))
        assertEquals("Arrived", actions("accepted"))
        assertEquals("Arrived", actions("-"))
        assertEquals("Job Start (Selfie)", actions("arrived"))
        assertEquals("Verify OTP", actions("start_pending"))
        assertEquals("Completed (off)", actions("completed"))
        // A completed_at time wins over an in_progress status with an accepted estimate, so the
        // screen reads Completed, disabled.
        assertEquals("Completed (off)", actions("in_progress", est = "accepted", done = "2024-01-01 10:00:00"))
        assertEquals("Cancelled (off)", actions("cancelled"))

        // Booking 105 has no customer name, so its intent carries "-", and the screen hides
        // contact and cancel for it.
        val closed = launch<PartnerJobDetailActivity>(detailIntent(105)).get()
        assertEquals("-", closed.findViewById<TextView>(R.id.tvCustomerName).text)
        assertFalse(closed.findViewById<View>(R.id.btnContact).isShown)
        assertFalse(closed.findViewById<View>(R.id.btnCancelJob).isShown)
    }

    @Test
    fun inProgressActionsFollowEstimateAndCash() {
        // A rejected estimate is treated like none, so Create Estimate is offered again.
        assertEquals("In Progress (off) | Create Estimate", actions("in_progress"))
        assertEquals("In Progress (off) | Create Estimate", actions("in_progress", est = "rejected"))
        assertEquals("In Progress (off) | View/Resend Estimate", actions("in_progress", est = "sent"))
        // With an accepted estimate and cash due, Collect Cash comes first and Complete Job is
        // disabled; status, estimate status and method match regardless of case.
        assertEquals("Collect Cash | Complete Job (off)", actions("in_progress", est = "accepted"))
        assertEquals("Collect Cash | Complete Job (off)", actions("In_Progress", est = "ACCEPTED", pm = "Cash"))
        // Once cash is collected, or when the method is upi, only Complete Job shows.
        assertEquals("Complete Job", actions("in_progress", est = "accepted", cash = "2024-01-01 10:00:00"))
        assertEquals("Complete Job", actions("in_progress", est = "accepted", pm = "upi"))
    }
}
