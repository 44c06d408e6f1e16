/*
 * Drives the last two screens of a job against the stub server: collecting cash for booking 103,
 * then rating the customer of booking 107. Each check reads both what the app shows (toasts,
 * labels, the next started intent) and what the server stored in its maps.
 */
package com.taldatix.partner

import android.content.Intent
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.taldatix.partner.ui.CollectPaymentActivity
import com.taldatix.partner.ui.PartnerHomeActivity
import com.taldatix.partner.ui.PartnerRatingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentRatingTest {
    /**
     * fresh() must run before loginSeeded(), because the server's reset empties its token map, and
     * a token issued before it would then be answered with 401.
     */
    @Before fun setUp() { fresh(); grantAll(); loginSeeded() }

    @Test
    fun collectCashCompletesTheJobAndOpensRating() {
        val a = launch<CollectPaymentActivity>(
            Intent(app, CollectPaymentActivity::class.java).putExtra(CollectPaymentActivity.EXTRA_BOOKING_ID, 103)
                .putExtra(CollectPaymentActivity.EXTRA_TOTAL, 1499.6).putExtra(CollectPaymentActivity.EXTRA_BREAKDOWN, "Gas R32 x1")
        ).get()
        assertEquals("₹1500", a.findViewById<TextView>(R.id.tvAmount).text)
        assertTrue(a.findViewById<TextView>(R.id.tvBreakdown).text.contains("Gas R32"))
        val btn = a.findViewById<MaterialButton>(R.id.btnCashCollected)

        // The server refuses cash collection until the estimate is accepted. The app turns that
        // refusal into a toast and re-enables the button, so waiting for isEnabled waits for the
        // reply.
        btn.performClick()
        waitUntil { btn.isEnabled }
        assertEquals("Estimate not accepted yet", lastToast())
        assertEquals("Cash collected", btn.text)
        assertEquals("in_progress", Stub.server.bookings[103]!!.status)

        // Writing the field directly stands for the customer accepting. customerRespondToEstimate
        // would also demand that the estimate be in the "sent" state.
        Stub.server.bookings[103]!!.estimate_status = "accepted"
        btn.performClick()
        val next = a.awaitStarted()!!
        assertEquals(PartnerRatingActivity::class.java.name, next.component?.className)
        assertEquals(103, next.getIntExtra("EXTRA_BOOKING_ID", 0))
        // Both fields are asserted because the server sets cash_collected_at and the completed
        // status in separate calls, so the app must have made both before opening the rating
        // screen.
        assertNotNull(Stub.server.bookings[103]!!.cash_collected_at)
        assertEquals("completed", Stub.server.bookings[103]!!.status)
        assertTrue(a.isFinishing)
    }

    @Test
    fun ratingNeedsStarsThenIsStored() {
        val a = launch<PartnerRatingActivity>(Intent(app, PartnerRatingActivity::class.java).putExtra("EXTRA_BOOKING_ID", 107)).get()
        val submit = a.findViewById<MaterialButton>(R.id.btnSubmitRating)
        submit.performClick()
        assertEquals("Please select rating", lastToast())
        assertTrue(Stub.server.ratings.isEmpty())

        a.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        a.findViewById<EditText>(R.id.etComment).setText("  Polite customer ")
        submit.performClick()
        val home = a.awaitStarted()!!
        assertEquals(PartnerHomeActivity::class.java.name, home.component?.className)
        val r = Stub.server.ratings[107]!!
        assertEquals(4, r.rating)
        // The stub stores the comment exactly as sent, so the trimming seen here is done by the
        // app.
        assertEquals("Polite customer", r.comment)
    }
}
