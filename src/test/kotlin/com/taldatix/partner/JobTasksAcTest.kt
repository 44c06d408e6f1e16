/*
 * Drives the AC job screens against Stub.server: where the job tasks screen's proceed button
 * leads, the single-unit form with its edit round trip from the estimate, and the units list with
 * its add dialog. Each test reads and writes Stub.server maps directly, both to set up a case
 * before a screen acts and to check what a save stored. seedAcUnit and renameCategory lock on
 * Stub.server while writing. The tests then wait with waitUntil for each screen to show the result
 * before asserting.
 */
package com.taldatix.partner

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.taldatix.partner.ui.AcBasicDetailsActivity
import com.taldatix.partner.ui.AcDetailsActivity
import com.taldatix.partner.ui.AddWorkShareEstimateActivity
import com.taldatix.partner.ui.JobTasksActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.api.AcUnit
import stubs.api.Service

/** A unit already on the booking, as an earlier visit would have left it. */
fun seedAcUnit(bookingId: Int, id: Int = 900, brandId: Int = 2) = synchronized(Stub.server) {
    // The unit is of type split with brand 2, and the 1 is what the units list later shows as its
    // age. Id 900 is how unitsListShowsUnitsAddsOneByDialogAndContinues tells it apart from the
    // unit it adds. Seeding again with the same id replaces the earlier unit.
    Stub.server.acUnits[id] = AcUnit(id, bookingId, "split", brandId, 1, 0, "uploads/seed_ac_unit.png")
}

/** Gives the service of [bookingId] another category name, as the server's catalogue might. */
fun renameCategory(bookingId: Int, name: String) = synchronized(Stub.server) {
    // Follows booking, then service_id, then service; getValue throws if either id is missing, so
    // only existing bookings can be renamed.
    val s = Stub.server.services.getValue(Stub.server.bookings.getValue(bookingId).service_id)
    // Rebuilds the service with every field copied except the third constructor argument, which
    // takes [name]. Storing it under the same id changes the category for every booking that uses
    // this service.
    Stub.server.services[s.id] = Service(s.id, s.category_id, name, s.name, s.short_desc, s.base_price, s.approx_duration_min, s.thumb_image, s.rate, s.parts)
}

@RunWith(RobolectricTestRunner::class)
class JobTasksAcTest {
    @Before fun setUp() { fresh(); grantAll(); loginSeeded() }

    /**
     * The customer, address and schedule extras are fixed one-letter values, since these tests
     * only check where the proceed button leads.
     */
    private fun tasks(id: Int) = launch<JobTasksActivity>(
        Intent(app, JobTasksActivity::class.java).putExtra("EXTRA_BOOKING_ID", id).putExtra("EXTRA_CUSTOMER_NAME", "C")
            .putExtra("EXTRA_ADDRESS", "A").putExtra("EXTRA_SCHEDULE", "S")
    ).get()

    @Test
    fun tasksRouteAcJobsByUnitsAndOtherJobsToEstimate() {
        val ac = tasks(103)
        val proceed = ac.findViewById<Button>(R.id.btnProceed)
        // Booking 103 has no unit yet, so the label should become ADD AC. Waiting for it also
        // means the screen has loaded before the click.
        waitUntil { proceed.text == "ADD AC" }
        proceed.performClick()
        // With no units the click opens the unit form, carrying the booking id across.
        val form = ac.awaitStarted()!!
        assertEquals(AcBasicDetailsActivity::class.java.name, form.component?.className)
        assertEquals(103, form.getIntExtra("EXTRA_BOOKING_ID", 0))

        // The screen is not relaunched, yet once a unit exists the same button leads to the
        // estimate, so the route is not fixed by the label shown earlier.
        seedAcUnit(103)
        proceed.performClick()
        assertEquals(AddWorkShareEstimateActivity::class.java.name, ac.awaitStarted()?.component?.className)

        renameCategory(104, "Surface Cleaning")
        val other = tasks(104)
        val btn = other.findViewById<Button>(R.id.btnProceed)
        // runCatching lets this wait time out without failing the test, which gives the label time
        // to turn to ADD AC if it would. The assertion below then decides.
        runCatching { waitUntil(1500) { btn.text == "ADD AC" } }
        assertEquals("PROCEED", btn.text)
        btn.performClick()
        val next = other.nextStarted()!!
        assertEquals(AddWorkShareEstimateActivity::class.java.name, next.component?.className)
        assertEquals(104, next.getIntExtra("EXTRA_BOOKING_ID", 0))
    }

    @Test
    fun unitFormAddsThenOpensEstimateAndEditFromEstimateChangesBrand() {
        val form = launch<AcBasicDetailsActivity>(Intent(app, AcBasicDetailsActivity::class.java).putExtra("EXTRA_BOOKING_ID", 103)).get()
        val brand = form.findViewById<MaterialAutoCompleteTextView>(R.id.brandTv)
        waitUntil { brand.adapter?.count == 5 }
        // setText with filter false fills the dropdown without opening its suggestions. The save
        // maps Split AC to type split and LG to brand id 2.
        form.findViewById<MaterialAutoCompleteTextView>(R.id.acType).setText("Split AC", false)
        brand.setText("LG", false)
        form.findViewById<EditText>(R.id.etAge).setText("3")
        form.findViewById<Button>(R.id.btnCapturePhoto).performClick()
        // The capture button starts a camera request, which answerCamera answers; the photo label
        // confirms the capture before saving.
        form.answerCamera()
        assertEquals("Photo: captured", form.findViewById<TextView>(R.id.tvPhoto).text.toString())
        form.findViewById<Button>(R.id.btnSave).performClick()
        waitUntil { form.isFinishing }
        // single fails unless exactly one unit exists for booking 103, so a duplicate save fails
        // here.
        val unit = Stub.server.acUnits.values.single { it.booking_id == 103 }
        assertEquals(listOf("split", 2, 3), listOf(unit.ac_type, unit.brand_id, unit.age_years))
        // Kept to check later that changing the brand leaves the photo path untouched.
        val photo = unit.photo_path!!
        assertNotNull(Stub.server.uploads[photo])
        val next = form.nextStarted()!!
        assertEquals(AddWorkShareEstimateActivity::class.java.name, next.component?.className)

        val estimate = launch<AddWorkShareEstimateActivity>(next).get()
        val rv = estimate.findViewById<RecyclerView>(R.id.rvEntities)
        // The estimate lists a unit as type · brand, here Split · LG.
        waitUntil { rv.rowShowing("Split · LG") != null }
        rv.rowShowing("Split · LG")!!.findViewById<View>(R.id.tvEdit).performClick()
        // editReq is reused below to hand the edit form's result back to the estimate.
        val editReq = estimate.nextStarted()!!
        val edit = launch<AcBasicDetailsActivity>(editReq).get()
        val editBrand = edit.findViewById<MaterialAutoCompleteTextView>(R.id.brandTv)
        // A brand reading LG shows the form has loaded the existing unit, and the type is shown
        // again as Split AC from the stored split.
        waitUntil { editBrand.text.toString() == "LG" }
        assertEquals("Split AC", edit.findViewById<TextView>(R.id.acType).text.toString())
        editBrand.setText("Daikin", false)
        edit.findViewById<Button>(R.id.btnSave).performClick()
        waitUntil { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // unit is the object fetched before the edit, so this passes only if the server changed
        // that same instance. Daikin is brand id 3, and the photo path stays as first uploaded.
        assertEquals(listOf(3, photo), listOf(unit.brand_id, unit.photo_path))
        // The edit screen was launched on its own, so its result is delivered to the estimate by
        // hand; the row should read Daikin only after that.
        shadowOf(estimate).receiveResult(editReq, Activity.RESULT_OK, null)
        waitUntil { rv.rowShowing("Split · Daikin") != null }
    }

    @Test
    fun unitsListShowsUnitsAddsOneByDialogAndContinues() {
        seedAcUnit(103)
        val list = launch<AcDetailsActivity>(Intent(app, AcDetailsActivity::class.java).putExtra("EXTRA_BOOKING_ID", 103)).get()
        val rv = list.findViewById<RecyclerView>(R.id.rvUnits)
        waitUntil { rv.rowShowing("Split AC #1") != null }
        // The row's detail text has two spaces on each side of the bar.
        assertTrue("Brand: LG  |  Age: 1 year(s)" in rv.rowShowing("Split AC #1")!!.texts())

        list.findViewById<Button>(R.id.btnAddAc).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        waitUntil { dialog.isShowing }
        val fields = mutableListOf<EditText>()
        // Walks the dialog's views depth first and collects EditTexts in layout order. The
        // dropdowns count too, as they extend EditText, so the indexes below assume type, brand,
        // then age.
        fun collect(v: View) { if (v is EditText) fields += v else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(dialog.window!!.decorView)
        (fields[0] as MaterialAutoCompleteTextView).setText("Window AC", false)
        (fields[1] as MaterialAutoCompleteTextView).setText("Samsung", false)
        fields[2].setText("2")
        // The neutral button starts the photo capture, which answerCamera answers before the
        // positive button saves.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        list.answerCamera()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The new unit is numbered 2, after the seeded one.
        waitUntil { rv.rowShowing("Window AC #2") != null }
        assertTrue("Brand: Samsung  |  Age: 2 year(s)" in rv.rowShowing("Window AC #2")!!.texts())
        // Leaving out id 900 leaves only the unit the dialog added. Window AC is stored as window,
        // and Samsung as brand 4.
        val added = Stub.server.acUnits.values.single { it.booking_id == 103 && it.id != 900 }
        assertEquals(listOf("window", 4), listOf(added.ac_type, added.brand_id))
        assertNotNull(added.photo_path)

        list.findViewById<Button>(R.id.btnContinue).performClick()
        val next = list.nextStarted()!!
        assertEquals(AddWorkShareEstimateActivity::class.java.name, next.component?.className)
        assertEquals(103, next.getIntExtra("EXTRA_BOOKING_ID", 0))
    }
}
