/*
 * Exercises the partner profile hub, the details page and the zone and service-category pickers
 * against the stub server's seeded partner 1. Screens load over HTTP, so each test waits for a
 * known text or item count before acting. The partner property is the server's live record: tests
 * change it before launching a screen and read it after a save to see what the app sent. switch
 * and checked reach views the tests cannot find by id, or need to read row by row.
 */
package com.taldatix.partner

import android.content.Context
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.ui.PartnerJobsActivity
import com.taldatix.partner.ui.PartnerLoginActivity
import com.taldatix.partner.ui.PartnerProfileActivity
import com.taldatix.partner.ui.PartnerProfileDetailsActivity
import com.taldatix.partner.ui.PartnerServiceCategoryActivity
import com.taldatix.partner.ui.PartnerZonesActivity
import com.taldatix.partner.ui.SupportTicketActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Before fun setUp() { fresh(); grantAll(); loginSeeded() }

    /**
     * Depth-first search that returns the view itself if it is a SwitchCompat, else the first
     * switch found among its children in order, else null.
     */
    private fun View.switch(): SwitchCompat? = this as? SwitchCompat
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).switch() } }

    /**
     * A row counts as checked only when its ivCheck is VISIBLE, so GONE and INVISIBLE both read as
     * unchecked.
     */
    private fun RecyclerView.checked(i: Int) = row(i).findViewById<View>(R.id.ivCheck).visibility == View.VISIBLE
    private val partner get() = Stub.server.partners[1]!!

    @Test
    fun profileHubMenuAlertSettingsAndLogout() {
        val p = launch<PartnerProfileActivity>().get()
        waitUntil { p.findViewById<TextView>(R.id.tvPartnerName).text == "Ravi Kumar" }
        assertEquals("9876543210 · Pune", p.findViewById<TextView>(R.id.tvPartnerMeta).text.toString())
        assertEquals("Rating: 4.6", p.findViewById<TextView>(R.id.tvPartnerRating).text.toString())
        val menu = mapOf(
            R.id.menuProfile to PartnerProfileDetailsActivity::class.java, R.id.menuZone to PartnerZonesActivity::class.java,
            R.id.menuServiceCategory to PartnerServiceCategoryActivity::class.java, R.id.menuHelp to SupportTicketActivity::class.java
        )
        // nextStarted pops one intent per call, so each click must start exactly the one screen
        // mapped to it for the following checks to line up.
        menu.forEach { (id, cls) ->
            p.findViewById<View>(id).performClick()
            assertEquals(cls.name, p.nextStarted()?.component?.className)
        }

        p.findViewById<View>(R.id.menuJobAlerts).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's switch has no id the test can use, so it is found by walking the dialog
        // window's views.
        dialog.window!!.decorView.switch()!!.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
        val settings = p.nextStarted()!!
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("partner_job_alert_v3", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        // This is polled rather than read once, so a preference write that lands after the dialog
        // closes still counts.
        waitUntil { app.getSharedPreferences("partner_alert_prefs", Context.MODE_PRIVATE).getBoolean("loud_job_alerts", false) }

        p.findViewById<View>(R.id.menuJobHistory).performClick()
        val history = p.nextStarted()!!
        assertEquals(PartnerJobsActivity::class.java.name, history.component?.className)
        // Defaulting to 0 means a missing extra fails rather than passes.
        assertEquals(2, history.getIntExtra("EXTRA_OPEN_TAB_INDEX", 0))

        p.findViewById<View>(R.id.btnLogout).performClick()
        assertNull(SessionManager(app).getToken())
        assertEquals(PartnerLoginActivity::class.java.name, p.nextStarted()?.component?.className)
    }

    @Test
    fun profileDetailsShowServerFieldsWithFallbacks() {
        // Gson leaves a null pincode out of the server's JSON, so this checks that both a blank
        // field and a missing field fall back to "-".
        partner.email = " "; partner.pincode = null; partner.online_status = 1
        val d = launch<PartnerProfileDetailsActivity>().get()
        waitUntil { d.findViewById<TextView>(R.id.tvName).text == "Ravi Kumar" }
        val shown = d.window.decorView.texts()
        assertTrue(shown.containsAll(listOf(
            "Partner ID: MFP0001", "ID Status: Approved", "Online: Yes", "Mobile: 9876543210", "Email: -", "City: Pune",
            "Current Address: 44 Karve Road, Kothrud, Pune", "Permanent Address: 12 MG Road, Pune", "Pincode: -"
        )))

        // With no token the screen finishes and toasts during setup, before any request, so no
        // wait is needed.
        SessionManager(app).clear()
        val out = launch<PartnerProfileDetailsActivity>().get()
        assertTrue(out.isFinishing)
        assertEquals("Please login again", lastToast())
    }

    @Test
    fun zoneSelectionSavesOneZone() {
        val z = launch<PartnerZonesActivity>().get()
        val rv = z.findViewById<RecyclerView>(R.id.rvZones)
        waitUntil { rv.adapter!!.itemCount == 4 }
        assertTrue(rv.checked(0))
        rv.row(1).performClick()
        assertFalse(rv.checked(0))
        assertTrue(rv.checked(1))
        z.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { z.isFinishing }
        // The server replaces zone_ids with whatever list it gets, so [2] shows that the app sent
        // only the new choice, not the old one added to it.
        assertEquals(listOf(2), partner.zone_ids)
        assertEquals("Zones updated", lastToast())
    }

    @Test
    fun categorySelectionSavesItsServices() {
        val c = launch<PartnerServiceCategoryActivity>().get()
        val rv = c.findViewById<RecyclerView>(R.id.rvCategories)
        waitUntil { rv.adapter!!.itemCount == 2 }
        assertTrue(rv.checked(0))
        assertEquals("Plumbing", rv.row(1).findViewById<TextView>(R.id.tvTitle).text.toString())
        rv.row(1).performClick()
        c.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { c.isFinishing }
        // Picking a category sends every service in it and none of the first category's, since the
        // server replaces service_ids with the list it is sent.
        assertEquals(listOf(4, 5), partner.service_ids)
        assertEquals("Services updated", lastToast())
    }

    @Test
    fun zoneAndCategoryRefuseToSaveWithoutAChoice() {
        partner.zone_ids = mutableListOf(); partner.service_ids = mutableListOf()
        val z = launch<PartnerZonesActivity>().get()
        waitUntil { z.findViewById<TextView>(R.id.tvStatus).text == "Select your zone" }
        z.findViewById<View>(R.id.btnSave).performClick()
        // The server would refuse an empty list with "Select at least one zone", so this different
        // text shows that the app refused without calling it.
        assertEquals("Select 1 zone", lastToast())
        val c = launch<PartnerServiceCategoryActivity>().get()
        waitUntil { c.findViewById<TextView>(R.id.tvStatus).text == "Select service category" }
        c.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("Select 1 category", lastToast())
        assertFalse(z.isFinishing || c.isFinishing)
        assertTrue(partner.zone_ids.isEmpty() && partner.service_ids.isEmpty())
    }
}
