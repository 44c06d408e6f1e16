/*
 * Exercises the estimate flow. AddWorkShareEstimateActivity lists a booking's AC units,
 * PartsSelectionActivity returns the chosen parts and services as JSON, and the estimate screen
 * totals them, shares them with the Stub server and then waits for the customer's answer. The
 * server's customerRespondToEstimate gives that answer, and the tests advance the main looper so
 * the screen notices it or gives up waiting. Totals charge only the largest labour line and list
 * the others as a labour discount. The last test drives the parts screen alone: search, quantity
 * buttons, the result JSON and restoring a preselection.
 */
package com.taldatix.partner

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.partner.ui.AddWorkShareEstimateActivity
import com.taldatix.partner.ui.InvoicePreviewActivity
import com.taldatix.partner.ui.PartsSelectionActivity
import java.time.Duration
import java.util.Collections
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EstimateTest {
    @Before fun setUp() { fresh(); grantAll(); loginSeeded() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The screen's grand total; work summary rows in the list reuse the id tvItemTotal. */
    private fun Activity.total(): String {
        // Climbs two levels from the labour discount label to the container holding both the
        // summary views and the entity list. It then searches only the non-list children, so a
        // row's tvItemTotal is never returned.
        val content = findViewById<View>(R.id.tvLabourDiscount).parent.parent as ViewGroup
        return (0 until content.childCount).map { content.getChildAt(it) }.filter { it !is RecyclerView }
            .firstNotNullOf { it.findViewById<TextView>(R.id.tvItemTotal) }.text.toString()
    }

    /**
     * Opens the estimate screen for one booking id passed as EXTRA_BOOKING_ID.
     */
    private fun estimate(id: Int) = launch<AddWorkShareEstimateActivity>(
        Intent(app, AddWorkShareEstimateActivity::class.java).putExtra("EXTRA_BOOKING_ID", id)
    ).get()

    /** Opens the work screen from [button], picks parts or services by name and quantity, confirms it. */
    private fun Activity.addWork(button: View, vararg picks: Pair<String, Int>) {
        button.performClick()
        // The Intent the tap started is launched as a real PartsSelectionActivity so that its rows
        // can be driven.
        val req = nextStarted()!!
        val parts = launch<PartsSelectionActivity>(req).get()
        val rv = parts.findViewById<RecyclerView>(R.id.rvParts)
        for ((name, qty) in picks) {
            waitUntil { rv.rowShowing(name) != null }
            // btnAdd puts the item in at quantity 1 and btnPlus adds qty - 1 more; for example,
            // ("PCB repair", 2) makes one add tap and one plus tap.
            rv.rowShowing(name)!!.findViewById<View>(R.id.btnAdd).performClick()
            repeat(qty - 1) { rv.rowShowing(name)!!.findViewById<View>(R.id.btnPlus).performClick() }
        }
        parts.findViewById<View>(R.id.btnConfirm).performClick()
        // The two activities were built separately, so the parts screen's result reaches this
        // screen only through receiveResult with the original request.
        shadowOf(this).receiveResult(req, Activity.RESULT_OK, shadowOf(parts).resultIntent)
    }

    /**
     * Moves the main looper 5 s ahead so work delayed on it, such as the screen's next check of
     * the estimate status, can run.
     */
    private fun pollAgain() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun unitWorkSharedWaitsForCustomerThenConfirmsWorkAndOpensInvoice() {
        seedAcUnit(103)
        val est = estimate(103)
        val rv = est.findViewById<RecyclerView>(R.id.rvEntities)
        waitUntil { rv.rowShowing("Split · LG") != null }
        est.addWork(rv.rowShowing("Split · LG")!!.findViewById(R.id.btnAddWork), "Gas R32" to 1)
        // One Gas R32 line on the LG unit gives ₹2300; the invoice later shows ₹500 of that as
        // labour charged.
        waitUntil { est.total() == "₹2300" }
        assertTrue("Add more work" in rv.rowShowing("Split · LG")!!.texts())

        val share = est.findViewById<Button>(R.id.btnShareEstimate)
        share.performClick()
        // Sharing hides the share button and shows the waiting bar, while the server records a
        // ₹2300 estimate and marks the booking "sent".
        waitUntil { est.findViewById<View>(R.id.waitingBar).visibility == View.VISIBLE }
        assertEquals(View.GONE, share.visibility)
        assertEquals(2300.0, Stub.server.estimates.values.single { it.booking_id == 103 }.total, 0.0)
        assertEquals("sent", Stub.server.bookings[103]!!.estimate_status)

        Stub.server.customerRespondToEstimate(103, true)
        pollAgain()
        waitUntil { est.findViewById<View>(R.id.cardCompleteWork).visibility == View.VISIBLE }
        assertEquals(View.GONE, est.findViewById<View>(R.id.waitingBar).visibility)
        val confirm = est.findViewById<Button>(R.id.btnConfirmWorkCompleted)
        // The first tap asks for confirmation in a dialog. After yes, the same button turns into
        // "Create invoice", and a second tap opens the preview with the total, labour and cash
        // method.
        confirm.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick()
        assertEquals("Create invoice", confirm.text.toString())
        confirm.performClick()
        val inv = est.awaitStarted()!!
        assertEquals(InvoicePreviewActivity::class.java.name, inv.component?.className)
        assertEquals(2300.0, inv.getDoubleExtra("EXTRA_TOTAL", 0.0), 0.0)
        assertEquals(500.0, inv.getDoubleExtra("EXTRA_LABOUR_CHARGED", 0.0), 0.0)
        assertEquals("cash", inv.getStringExtra("EXTRA_METHOD"))
    }

    @Test
    fun totalsChargeLargestLabourLineAndSummaryLinesSplitAtFirstRupee() {
        seedAcUnit(103)
        // Adds a second unit, id 901, shown as "Split · Daikin", so work can be spread over two
        // units.
        seedAcUnit(103, 901, 3)
        val est = estimate(103)
        val rv = est.findViewById<RecyclerView>(R.id.rvEntities)
        waitUntil { rv.rowShowing("Split · Daikin") != null }
        est.addWork(rv.rowShowing("Split · LG")!!.findViewById(R.id.btnAddWork), "PCB repair" to 2, "Capacitor" to 1)
        waitUntil { rv.rowShowing("PCB repair") != null }
        val shown = rv.rowShowing("Split · LG")!!.texts()
        // Each summary line lists the name, then the quantity when above 1, then the line amount
        // with its labour in brackets: PCB repair x2 is ₹3200, including ₹800 of labour.
        assertTrue(Collections.indexOfSubList(shown, listOf("PCB repair", "x2", "₹3200 (Labour ₹800)")) >= 0)
        assertTrue(Collections.indexOfSubList(shown, listOf("Capacitor", "₹500 (Labour ₹150)")) >= 0)

        est.addWork(rv.rowShowing("Split · Daikin")!!.findViewById(R.id.btnAddWork), "Gas R32" to 1)
        // Lines of ₹3200 (labour 800), ₹500 (150) and ₹2300 (500) sum to 6000. Only the largest
        // labour, 800, is charged, and 150 + 500 = 650 is discounted, so the total is 6000 - 650 =
        // 5350. Parts make up 2400 + 350 + 1800 = 4550 of it.
        waitUntil { est.total() == "₹5350" }
        assertEquals(listOf("₹4550", "₹800", "₹650"), listOf(R.id.tvPartsTotal, R.id.tvLabourCharged, R.id.tvLabourDiscount).map { est.text(it) })
        assertTrue(est.text(R.id.tvEstimateBreakdown).endsWith("Labour discount applied: ₹650"))

        // Deleting the Daikin unit after confirming also removes it on the server; the LG lines
        // alone give 3700 - 150 = 3550, with ₹150 discounted.
        rv.rowShowing("Split · Daikin")!!.findViewById<View>(R.id.ivDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { est.total() == "₹3550" }
        assertFalse(901 in Stub.server.acUnits)
        assertEquals("₹150", est.text(R.id.tvLabourDiscount))

        est.findViewById<Button>(R.id.btnShareEstimate).performClick()
        waitUntil { Stub.server.bookings[103]!!.estimate_status == "sent" }
        // The server receives the amount as a string with two decimals.
        assertEquals("3550.00", Stub.server.bookings[103]!!.estimate_amount)
        // A rejection brings the share button back with a toast asking the partner to share again.
        Stub.server.customerRespondToEstimate(103, false)
        pollAgain()
        waitUntil { lastToast() == "Estimate rejected. Please share again." }
        assertEquals(View.VISIBLE, est.findViewById<View>(R.id.btnShareEstimate).visibility)

        est.findViewById<Button>(R.id.btnShareEstimate).performClick()
        waitUntil { est.findViewById<View>(R.id.waitingBar).visibility == View.VISIBLE }
        // Five minutes without an answer ends the waiting: the bar hides and sharing is offered
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        waitUntil { est.findViewById<View>(R.id.btnShareEstimate).visibility == View.VISIBLE }
        assertEquals(View.GONE, est.findViewById<View>(R.id.waitingBar).visibility)
    }

    @Test
    fun nonAcJobAddsWorkWithoutUnits() {
        // A category outside AC work turns the add button into "Add work +" and hides the unit
        // list.
        renameCategory(104, "Surface Cleaning")
        val est = estimate(104)
        val add = est.findViewById<Button>(R.id.btnAddEntity)
        // Gives the screen time to load the category; this wait is expected to time out, because
        // the label should never read "Add entity +".
        runCatching { waitUntil(1500) { add.text == "Add entity +" } }
        assertEquals("Add work +", add.text.toString())
        assertEquals(View.GONE, est.findViewById<View>(R.id.rvEntities).visibility)
        est.addWork(add, "Tap cartridge" to 1)
        // One tap cartridge at a ₹250 unit price plus ₹100 labour totals ₹350.
        waitUntil { est.total() == "₹350" }
    }

    @Test
    fun partsSelectionSearchesTotalsReturnsItemsAndRestoresThem() {
        val ps = launch<PartsSelectionActivity>(Intent(app, PartsSelectionActivity::class.java).putExtra("EXTRA_BOOKING_ID", 104)).get()
        val rv = ps.findViewById<RecyclerView>(R.id.rvParts)
        val confirm = ps.findViewById<Button>(R.id.btnConfirm)
        // Eight items load for booking 104, and confirm stays disabled until something is picked.
        waitUntil { rv.adapter!!.itemCount == 8 }
        assertFalse(confirm.isEnabled)
        ps.findViewById<EditText>(R.id.etSearch).setText("tap")
        // The search "tap" keeps four items, matching "Tap cartridge" and "Tap Repair" regardless
        // of case.
        assertEquals(4, rv.adapter!!.itemCount)
        rv.rowShowing("Tap cartridge")!!.findViewById<View>(R.id.btnAdd).performClick()
        rv.rowShowing("Tap cartridge")!!.findViewById<View>(R.id.btnPlus).performClick()
        rv.rowShowing("Tap Repair")!!.findViewById<View>(R.id.btnAdd).performClick()
        // Tap cartridge x2 at 350 each is 700, and Tap Repair adds 199, giving ₹899. Pressing
        // minus at quantity 1 removes Tap Repair, bringing the total back to ₹700.
        assertEquals("₹899", ps.text(R.id.tvTotal))
        rv.rowShowing("Tap Repair")!!.findViewById<View>(R.id.btnMinus).performClick()
        assertEquals("₹700", ps.text(R.id.tvTotal))
        // Clearing the search shows every item again and keeps the quantities already picked.
        ps.findViewById<EditText>(R.id.etSearch).setText("")
        rv.rowShowing("Pipe Leakage")!!.findViewById<View>(R.id.btnAdd).performClick()
        ps.findViewById<EditText>(R.id.etNote).setText("Leak fixed")
        confirm.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(ps).resultCode)
        val result = shadowOf(ps).resultIntent
        // Result items carry service_id for services and part_id for parts. Pipe Leakage (service
        // 5, 349) comes first, then Tap cartridge (part 6, qty 2, 250 plus 100 labour).
        val items = JSONArray(result.getStringExtra("EXTRA_SELECTED_ITEMS_JSON"))
        val s = items.getJSONObject(0)
        val p = items.getJSONObject(1)
        assertEquals(2, items.length())
        assertEquals(listOf(5, 1.0, 349.0), listOf(s.getInt("service_id"), s.getDouble("qty"), s.getDouble("unit_price")))
        assertEquals(listOf(6, 2.0, 250.0, 100.0), listOf(p.getInt("part_id"), p.getDouble("qty"), p.getDouble("unit_price"), p.getDouble("labour_charge")))
        assertEquals("Leak fixed", result.getStringExtra("EXTRA_NOTE"))

        // Reopening with that JSON and note restores both: 700 + 349 = ₹1049, the note text, and a
        // quantity of 2 on Tap cartridge.
        val again = launch<PartsSelectionActivity>(Intent(app, PartsSelectionActivity::class.java).putExtra("EXTRA_BOOKING_ID", 104)
            .putExtra("EXTRA_PRESELECTED_ITEMS_JSON", items.toString()).putExtra("EXTRA_PRE_NOTE", "Leak fixed")).get()
        waitUntil { again.text(R.id.tvTotal) == "₹1049" }
        assertEquals("Leak fixed", again.text(R.id.etNote))
        assertTrue("2" in again.findViewById<RecyclerView>(R.id.rvParts).rowShowing("Tap cartridge")!!.texts())
    }
}
