/*
 * Tests InvoicePreviewActivity. It shows the totals passed in its Intent and creates an invoice on
 * the Stub server once the booking's estimate is accepted. shareAndAccept calls the share-estimate
 * API directly with the seeded login token and then answers as the customer, so a booking reaches
 * the accepted state without the estimate screen. After creating the invoice, a upi job moves on
 * to rating and a cash job to payment collection.
 */
package com.taldatix.partner

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.network.ShareEstimateV2Item
import com.taldatix.partner.network.ShareEstimateV2Request
import com.taldatix.partner.ui.CollectPaymentActivity
import com.taldatix.partner.ui.InvoicePreviewActivity
import com.taldatix.partner.ui.PartnerRatingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InvoiceTest {
    /**
     * The seeded login's token, kept for API calls made outside any screen.
     */
    private lateinit var token: String
    @Before fun setUp() { fresh(); grantAll(); token = loginSeeded() }

    /** The estimate screen's share, then the customer's acceptance. */
    private fun shareAndAccept(bookingId: Int, partId: Int) {
        // Sends a one-line estimate, quantity 1 of the given part, with the "Bearer " prefix.
        // execute() is synchronous, so the estimate exists before the customer responds.
        RetrofitClient.api.partnerShareEstimateV2("Bearer $token", ShareEstimateV2Request(bookingId, null, listOf(ShareEstimateV2Item(part_id = partId, qty = 1.0)))).execute()
        Stub.server.customerRespondToEstimate(bookingId, true)
    }

    /**
     * Builds the preview Intent from the booking id, total and payment method; the extras block
     * adds optional values such as the breakdown and labour amounts.
     */
    private fun preview(bookingId: Int, total: Double, method: String, extras: Intent.() -> Unit = {}) = launch<InvoicePreviewActivity>(
        Intent(app, InvoicePreviewActivity::class.java).putExtra("EXTRA_BOOKING_ID", bookingId).putExtra("EXTRA_TOTAL", total)
            .putExtra("EXTRA_METHOD", method).apply(extras)
    ).get()

    private fun InvoicePreviewActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun previewShowsTotalsAndCreatesInvoiceThenRating() {
        shareAndAccept(104, 9)
        val p = preview(104, 170.0, "upi") {
            putExtra("EXTRA_ITEM_TOTAL", 170.0); putExtra("EXTRA_PARTS_TOTAL", 120.0); putExtra("EXTRA_LABOUR_CHARGED", 50.0)
            putExtra("EXTRA_LABOUR_DISCOUNT", 0.0); putExtra("EXTRA_BREAKDOWN", "Sealant  Parts ₹120  Labour ₹50")
        }
        // All four amounts render in whole rupees, ₹0 included.
        assertEquals(listOf("₹170", "₹120", "₹50", "₹0"), listOf(R.id.tvItemTotal, R.id.tvPartsTotal, R.id.tvLabourCharged, R.id.tvLabourDiscount).map { p.text(it) })
        assertEquals("Sealant  Parts ₹120  Labour ₹50", p.text(R.id.tvBreakdown))
        assertEquals("Payment method: upi", p.text(R.id.tvPaymentNote))
        p.findViewById<Button>(R.id.btnCreateInvoice).performClick()
        val next = p.awaitStarted()!!
        assertEquals(PartnerRatingActivity::class.java.name, next.component?.className)
        assertEquals(104, next.getIntExtra("EXTRA_BOOKING_ID", 0))
        // The stored invoice amount is the EXTRA_TOTAL handed to the screen.
        assertEquals(170.0, Stub.server.invoices.values.single { it.booking_id == 104 }.total_amount, 0.0)
        assertEquals("Invoice created", lastToast())
    }

    @Test
    fun invoiceNeedsAcceptedEstimateAndCashGoesToCollectPayment() {
        // A zero total is refused at once with "Invalid invoice", checked here without any wait.
        val zero = preview(104, 0.0, "upi")
        zero.findViewById<Button>(R.id.btnCreateInvoice).performClick()
        assertEquals("Invalid invoice", lastToast())

        val p = preview(103, 2300.0, "cash")
        assertEquals("₹2300", p.text(R.id.tvItemTotal))
        assertTrue(p.text(R.id.tvPaymentNote).startsWith("Payment method: Cash."))
        val create = p.findViewById<Button>(R.id.btnCreateInvoice)
        create.performClick()
        // Without acceptance the server refuses: the button comes back enabled with its original
        // text, and no invoice is stored.
        waitUntil { lastToast() == "Estimate not accepted yet" }
        assertEquals(listOf(true, "Create invoice"), listOf(create.isEnabled, create.text.toString()))
        assertTrue(Stub.server.invoices.isEmpty())

        // Once the estimate is accepted, the same screen succeeds on retry; the cash method passes
        // the ₹2300 total on to CollectPaymentActivity and finishes the preview.
        shareAndAccept(103, 3)
        create.performClick()
        val next = p.awaitStarted()!!
        assertEquals(CollectPaymentActivity::class.java.name, next.component?.className)
        assertEquals(2300.0, next.getDoubleExtra("EXTRA_TOTAL", 0.0), 0.0)
        assertTrue(p.isFinishing)
        assertEquals(2300.0, Stub.server.invoices.values.single { it.booking_id == 103 }.total_amount, 0.0)
    }
}
