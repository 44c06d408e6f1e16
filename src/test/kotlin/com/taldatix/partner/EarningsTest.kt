/*
 * Checks the earnings screen against the Stub server's bookings for the seeded partner. It covers
 * the total, today, week and month labels, the row list with its Completed and Pending filters,
 * and row and navigation taps. The second test first edits booking fields to show which status
 * words and date formats count as completed, and how amounts with a rupee sign and commas are
 * parsed. It ends with a cleared session.
 */
package com.taldatix.partner

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.ui.PartnerEarningsActivity
import com.taldatix.partner.ui.PartnerJobDetailActivity
import com.taldatix.partner.ui.PartnerJobsActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EarningsTest {
    @Before fun setUp() { fresh(); grantAll(); loginSeeded() }

    private fun PartnerEarningsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private val PartnerEarningsActivity.rv get() = findViewById<RecyclerView>(R.id.rvEarnings)
    /**
     * Counts the adapter's items, so the number reflects the active filter rather than only the
     * rows laid out on screen.
     */
    private val PartnerEarningsActivity.shown get() = rv.adapter!!.itemCount
    private fun PartnerEarningsActivity.filter(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun earningsSumCompletedJobsAndFilterRows() {
        val e = launch<PartnerEarningsActivity>().get()
        // Seed data has two completed jobs: ₹420 for booking 107 today and ₹850 for booking 105,
        // making ₹1270. The other six rows are pending.
        waitUntil { e.text(R.id.tvTotal) == "₹1270" }
        assertEquals("₹420", e.text(R.id.tvToday))
        assertEquals(8, e.shown)

        e.filter(R.id.btnFilterCompleted)
        assertEquals(2, e.shown)
        val top = e.rv.row(0).texts()
        assertTrue(top.containsAll(listOf("Completed", "₹420", "Pipe Leakage", "upi · paid")))
        e.rv.row(0).performClick()
        val detail = e.nextStarted()!!
        assertEquals(PartnerJobDetailActivity::class.java.name, detail.component?.className)
        assertEquals(107, detail.getIntExtra("extra_booking_id", 0))

        e.filter(R.id.btnFilterPending)
        // Tapping Pending twice keeps it checked, so a second tap on a filter does not toggle it
        // off.
        e.filter(R.id.btnFilterPending)
        assertTrue(e.findViewById<MaterialButton>(R.id.btnFilterPending).isChecked)
        assertEquals(6, e.shown)
        assertTrue((0 until 6).all { e.rv.row(it).texts().contains("Pending") })

        e.findViewById<View>(R.id.navJobs).performClick()
        assertEquals(PartnerJobsActivity::class.java.name, e.nextStarted()?.component?.className)
    }

    @Test
    fun bucketsCountCompletedWordsByDateAndParseAmounts() {
        val b = Stub.server.bookings
        // "₹1,250.50" must parse to 1250.50 despite the sign and the comma.
        b[107]!!.total_amount = "₹1,250.50"
        b[105]!!.completed_at = "2000-01-05 10:00:00"
        // Booking 103 becomes completed through a capitalised "Done" and a dd-MM-yyyy date, and
        // both must be recognised.
        b[103]!!.status = "Done"
        b[103]!!.completed_at = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        val e = launch<PartnerEarningsActivity>().get()
        // 1250.50 + 1499 + 850 totals ₹3600 in whole rupees. Booking 105, moved to 5 Jan 2000,
        // falls outside today, week and month, so each of those shows 1250.50 + 1499 = 2749.50,
        // displayed as ₹2750.
        waitUntil { e.text(R.id.tvTotal) == "₹3600" }
        assertEquals(listOf("₹2750", "₹2750", "₹2750"), listOf(e.text(R.id.tvToday), e.text(R.id.tvWeek), e.text(R.id.tvMonth)))
        e.filter(R.id.btnFilterCompleted)
        assertEquals(3, e.shown)
        assertTrue(e.rv.rowShowing("₹1499")!!.texts().contains(LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM", Locale.getDefault()))))
        assertTrue(e.rv.row(2).texts().containsAll(listOf("05 Jan", "₹850")))

        // With the session cleared, the screen asks for a new login and shows a zero total.
        SessionManager(app).clear()
        val out = launch<PartnerEarningsActivity>().get()
        assertEquals("Please login again", out.text(R.id.tvEmpty))
        assertEquals("₹0", out.text(R.id.tvTotal))
    }
}
