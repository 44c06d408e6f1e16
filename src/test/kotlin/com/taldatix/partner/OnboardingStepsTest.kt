/*
 * Covers partner onboarding in both forms, the three step screens and the single
 * PartnerOnboardingActivity, plus the screen shown after submitting. newPartner logs a new mobile
 * in and returns the live Partner object held by Stub.server, so assertions read what each screen
 * saved straight from that object. The private helpers type into fields, pick from selection
 * dialogs and run uploads through the picker or camera, waiting each time for the screen to show
 * the result. Setup calls fresh and grantAll but not loginSeeded; newPartner provides the session
 * instead.
 */
package com.taldatix.partner

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.taldatix.partner.data.SessionManager
import com.taldatix.partner.network.PartnerRequestOtpBody
import com.taldatix.partner.network.PartnerVerifyOtpBody
import com.taldatix.partner.network.RetrofitClient
import com.taldatix.partner.ui.PartnerHomeActivity
import com.taldatix.partner.ui.PartnerLoginActivity
import com.taldatix.partner.ui.PartnerOnboardingActivity
import com.taldatix.partner.ui.PartnerOnboardingStep1Activity
import com.taldatix.partner.ui.PartnerOnboardingStep2Activity
import com.taldatix.partner.ui.PartnerOnboardingStep3Activity
import com.taldatix.partner.ui.PartnerVerificationSubmittedActivity
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.api.Partner

/**
 * The five document types a full upload must leave, one per upload button.
 */
private val DOC_TYPES = setOf("aadhaar_front", "aadhaar_back", "pan", "bank", "profile_photo")
/**
 * The four buttons answered through the file picker; the profile photo goes through the camera
 * instead.
 */
private val PICKED = listOf(R.id.btnUploadAadhaarFront, R.id.btnUploadAadhaarBack, R.id.btnUploadPan, R.id.btnUploadBank)

/** Logs a new mobile in through the stand-in, stores its token and returns the server's partner. */
private fun newPartner(mobile: String): Partner {
    // The value is discarded; the line only makes Stub.server be accessed before the requests
    // below.
    Stub.server
    RetrofitClient.api.requestPartnerOtp(PartnerRequestOtpBody(mobile)).execute()
    val otp = Stub.server.lastOtp(mobile)!!
    // The !! on body and token make a refused verify fail here instead of saving a null token.
    SessionManager(app).saveToken(RetrofitClient.api.verifyPartnerOtp(PartnerVerifyOtpBody(mobile, otp)).execute().body()!!.token!!)
    return Stub.server.partners.values.single { it.mobile == mobile }
}

private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
private fun Activity.type(vararg fields: Pair<Int, String>) = fields.forEach { (id, s) -> findViewById<EditText>(id).setText(s) }
private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
/**
 * The loading wait counts as over once the progress view is GONE.
 */
private fun Activity.loaded() = waitUntil { findViewById<View>(R.id.progress).visibility == View.GONE }
private fun Intent?.target() = this?.component?.className

/** Opens a selection dialog once its list has loaded and picks the item at [index]. */
private fun Activity.choose(button: Int, index: Int) {
    // The click is repeated inside the wait, so a click that shows no dialog is retried; the loop
    // ends once a dialog is showing.
    waitUntil { click(button); (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, 0)
}

/** Taps an upload button, answers the picker (or camera) and waits for the button to show the upload. */
private fun Activity.upload(button: Int, camera: Boolean = false) {
    click(button)
    if (camera) answerCamera() else answerPicker()
    // The upload counts as done once the label ends in Uploaded (Re-upload), for example PAN
    // Uploaded (Re-upload).
    waitUntil { text(button).endsWith("Uploaded (Re-upload)") }
}

private fun Activity.uploadAll() {
    PICKED.forEach { upload(it) }
    upload(R.id.btnUploadPhoto, camera = true)
}

private fun assertDocumentsStored(p: Partner) {
    // Compared as sets, so repeated uploads of one type still pass, but all five types must be
    // present and no others.
    assertEquals(DOC_TYPES, p.documents.map { it.doc_type }.toSet())
    // Each stored file must begin with the byte 0xFF; the !! fails if a document's path has no
    // stored upload.
    p.documents.forEach { assertEquals(0xFF.toByte(), Stub.server.uploads[it.file_path]!![0]) }
}

@RunWith(RobolectricTestRunner::class)
class OnboardingStepsTest {
    @Before fun setUp() { fresh(); grantAll() }

    @Test
    fun step1SavesPersonalDetailsAndOpensStep2() {
        val p = newPartner("9000000001")
        val s1 = launch<PartnerOnboardingStep1Activity>().get()
        s1.loaded()
        // The name is typed with spaces around it; both the extra passed on and the saved name are
        // expected trimmed.
        s1.type(R.id.etName to " Asha Patel ", R.id.etGender to "Female", R.id.etPermanentAddress to "1 Hill Rd",
            R.id.etCurrentAddress to "2 Lake Rd", R.id.etCity to "Pune", R.id.etPincode to "411001")
        s1.click(R.id.btnSaveNext)
        val next = s1.awaitStarted()
        assertEquals(PartnerOnboardingStep2Activity::class.java.name, next.target())
        assertEquals("Asha Patel", next!!.getStringExtra("partner_name"))
        // p is the server's live partner, so these are the values step 1 saved. Gender, addresses
        // and pincode are saved along with name and city.
        assertEquals(listOf("Asha Patel", "Female", "1 Hill Rd", "2 Lake Rd", "Pune", "411001"),
            listOf(p.name, p.gender, p.permanent_address, p.current_address, p.city, p.pincode))
    }

    @Test
    fun step2SavesCityZoneAndCategoryAndOpensStep3() {
        val p = newPartner("9000000002")
        val s2 = launch<PartnerOnboardingStep2Activity>(
            Intent(app, PartnerOnboardingStep2Activity::class.java).putExtra("partner_name", "Asha Patel")).get()
        // Waits for the two work cities to load, since the typed city must match that list.
        waitUntil { s2.findViewById<AutoCompleteTextView>(R.id.etWorkCity).adapter?.count == 2 }
        s2.findViewById<AutoCompleteTextView>(R.id.etWorkCity).setText("Pune", false)
        s2.choose(R.id.btnSelectZones, 0)
        // Index 0 picks zone id 1 and the AC Services category, which saves as its three service
        // ids 1, 2 and 3.
        s2.choose(R.id.btnSelectServices, 0)
        assertEquals("1 zone selected", s2.text(R.id.tvZonesSelected))
        assertEquals("AC Services (3 services)", s2.text(R.id.tvServicesSelected))
        s2.click(R.id.btnSaveNext)
        assertEquals(PartnerOnboardingStep3Activity::class.java.name, s2.awaitStarted().target())
        // The saved name comes from the partner_name extra, since this screen has no name field.
        assertEquals(listOf("Asha Patel", "Pune"), listOf(p.name, p.city))
        assertEquals(listOf(1), p.zone_ids)
        assertEquals(listOf(1, 2, 3), p.service_ids)
    }

    @Test
    fun step3UploadsFiveDocumentsAndSubmits() {
        // Details, zone and services are filled in directly on the server so that submit is
        // accepted. Without them submit is refused, as
        // step3PrefillsFromProfileAndChecksBeforeSubmit shows.
        val p = newPartner("9000000003").apply { name = "Asha Patel"; zone_ids = mutableListOf(1); service_ids = mutableListOf(1, 2, 3) }
        val s3 = launch<PartnerOnboardingStep3Activity>().get()
        s3.loaded()
        s3.uploadAll()
        assertDocumentsStored(p)
        s3.click(R.id.btnSubmit)
        val next = s3.awaitStarted()
        assertEquals(PartnerVerificationSubmittedActivity::class.java.name, next.target())
        assertEquals("Submitted for verification", next!!.getStringExtra("message"))
        // Submitting marks onboarding complete and sets the approval status to pending.
        assertTrue(p.onboarding_completed)
        assertEquals("pending", p.approval_status)
    }

    @Test
    fun verificationSubmittedShowsMessageAndLeaves() {
        val withMsg = Intent(app, PartnerVerificationSubmittedActivity::class.java).putExtra("message", "Submitted for verification")
        val a = launch<PartnerVerificationSubmittedActivity>(withMsg).get()
        assertEquals("Submitted for verification", a.text(R.id.tvMessage))
        a.click(R.id.btnGoHome)
        assertEquals(PartnerHomeActivity::class.java.name, a.nextStarted().target())
        assertTrue(a.isFinishing)

        // Without a message extra the screen shows its own default text.
        val b = launch<PartnerVerificationSubmittedActivity>().get()
        assertTrue(b.text(R.id.tvMessage).startsWith("Your documents have been submitted."))
        b.click(R.id.btnBackToLogin)
        assertEquals(PartnerLoginActivity::class.java.name, b.nextStarted().target())
        assertTrue(b.isFinishing)
    }

    @Test
    fun step1AndStep2ChecksAndErrorTexts() {
        val p = newPartner("9000000004")
        val s1 = launch<PartnerOnboardingStep1Activity>().get()
        s1.loaded()
        // Checks stop at the first failure. Gender and addresses stay empty, yet the second error
        // is about the city, so those fields are not required.
        s1.click(R.id.btnSaveNext)
        assertEquals("Enter full name", s1.findViewById<EditText>(R.id.etName).error)
        s1.type(R.id.etName to "Asha Patel")
        s1.click(R.id.btnSaveNext)
        assertEquals("Enter city", s1.findViewById<EditText>(R.id.etCity).error)
        assertNull(s1.nextStarted())

        val s2 = launch<PartnerOnboardingStep2Activity>(
            Intent(app, PartnerOnboardingStep2Activity::class.java).putExtra("partner_name", "Asha Patel")).get()
        waitUntil { s2.findViewById<AutoCompleteTextView>(R.id.etWorkCity).adapter?.count == 2 }
        // Nagpur is not in the loaded city list, so it is refused. The remaining checks are zone,
        // then service category.
        s2.findViewById<AutoCompleteTextView>(R.id.etWorkCity).setText("Nagpur", false)
        s2.click(R.id.btnSaveNext)
        assertEquals("Please select work city from list", lastToast())
        s2.findViewById<AutoCompleteTextView>(R.id.etWorkCity).setText("Pune", false)
        s2.click(R.id.btnSaveNext)
        assertEquals("Select 1 zone", lastToast())
        s2.choose(R.id.btnSelectZones, 0)
        s2.click(R.id.btnSaveNext)
        assertEquals("Select 1 service category", lastToast())
        assertNull(s2.nextStarted())
        // Nothing was saved while the checks were failing.
        assertEquals(listOf(null, null), listOf(p.name, p.city))
        assertTrue(p.zone_ids.isEmpty())

        // With no cities on the server the field should stay editable and accept a typed city, so
        // the first complaint becomes the zone.
        Stub.server.cities.clear()
        val typed = launch<PartnerOnboardingStep2Activity>(
            Intent(app, PartnerOnboardingStep2Activity::class.java).putExtra("partner_name", "Asha Patel")).get()
        val city = typed.findViewById<AutoCompleteTextView>(R.id.etWorkCity)
        waitUntil { city.adapter != null }
        assertNotNull(city.keyListener)
        city.setText("Nagpur")
        typed.click(R.id.btnSaveNext)
        assertEquals("Select 1 zone", lastToast())
    }

    @Test
    fun step3PrefillsFromProfileAndChecksBeforeSubmit() {
        val p = newPartner("9000000005")
        // Copies the seeded partner's documents except the bank proof, so every upload button
        // except bank should show as uploaded.
        p.documents.addAll(Stub.server.partners[1]!!.documents.filter { it.doc_type != "bank" })
        val s3 = launch<PartnerOnboardingStep3Activity>().get()
        s3.loaded()
        assertEquals("PAN Uploaded (Re-upload)", s3.text(R.id.btnUploadPan))
        assertEquals("Photo Uploaded (Re-upload)", s3.text(R.id.btnUploadPhoto))
        assertEquals("Upload Bank Proof", s3.text(R.id.btnUploadBank))
        s3.click(R.id.btnSubmit)
        // One missing document type is enough to refuse submit.
        assertEquals("Please upload all documents", lastToast())

        val token = SessionManager(app).getToken()!!
        // With an unknown token the upload fails and the label stays unchanged; the real token is
        // saved again afterwards.
        SessionManager(app).saveToken("expired")
        s3.click(R.id.btnUploadBank)
        s3.answerPicker()
        waitUntil { lastToast() == "Upload failed" }
        assertEquals("Upload Bank Proof", s3.text(R.id.btnUploadBank))
        SessionManager(app).saveToken(token)
        s3.upload(R.id.btnUploadBank)
        s3.click(R.id.btnSubmit)
        // All documents are present, but this partner has no details, zone or services. Submit is
        // refused after a wait, and onboarding stays incomplete.
        waitUntil { s3.text(R.id.tvStatus).endsWith("Complete your details, zone and services first") }
        assertNull(s3.nextStarted())
        assertFalse(p.onboarding_completed)
    }
}

/**
 * The same onboarding done on one screen, with a single submit that checks and saves everything.
 */
@RunWith(RobolectricTestRunner::class)
class OnboardingOneScreenTest {
    @Before fun setUp() { fresh(); grantAll() }

    @Test
    fun oneScreenSavesEverythingAndSubmits() {
        val p = newPartner("9000000006")
        val a = launch<PartnerOnboardingActivity>().get()
        a.type(R.id.etName to "Asha Patel", R.id.etCity to "Pune")
        // Index 1 picks zone id 2 and the Plumbing category, whose two service ids are 4 and 5.
        a.choose(R.id.btnSelectZones, 1)
        a.choose(R.id.btnSelectServices, 1)
        assertEquals("1 zone selected", a.text(R.id.tvZonesSelected))
        assertEquals("Plumbing (2 services)", a.text(R.id.tvServicesSelected))
        // With name, city, zone and services filled but no documents, progress reads 85.
        assertEquals(85, a.findViewById<LinearProgressIndicator>(R.id.piOnboarding).progress)
        a.uploadAll()
        assertDocumentsStored(p)
        a.click(R.id.btnSubmit)
        val next = a.awaitStarted()
        assertEquals(PartnerVerificationSubmittedActivity::class.java.name, next.target())
        assertEquals("Submitted for verification", next!!.getStringExtra("message"))
        assertEquals(listOf("Asha Patel", "Pune"), listOf(p.name, p.city))
        assertEquals(listOf(2), p.zone_ids)
        assertEquals(listOf(4, 5), p.service_ids)
        assertTrue(p.onboarding_completed)
    }

    @Test
    fun oneScreenChecksAndErrorTexts() {
        val p = newPartner("9000000007")
        val a = launch<PartnerOnboardingActivity>().get()
        // Submit checks name, city, zone and service in that order, each reported by a toast; the
        // name also gets a field error.
        a.click(R.id.btnSubmit)
        assertEquals("Enter name", lastToast())
        assertEquals("Enter full name", a.findViewById<EditText>(R.id.etName).error)
        a.type(R.id.etName to "Asha Patel")
        a.click(R.id.btnSubmit)
        assertEquals("Enter city", lastToast())
        a.type(R.id.etCity to "Pune")
        a.click(R.id.btnSubmit)
        assertEquals("Select at least 1 zone", lastToast())
        a.choose(R.id.btnSelectZones, 0)
        a.click(R.id.btnSubmit)
        assertEquals("Select at least 1 service", lastToast())
        // Name, city and a zone give 60, so choosing services adds the 25 that makes the 85 seen
        // in the other test.
        assertEquals(60, a.findViewById<LinearProgressIndicator>(R.id.piOnboarding).progress)
        assertNull(a.nextStarted())
        // Since no submit passed its checks, nothing reached the partner's profile.
        assertNull(p.name)

        // As in step 3, an unknown token makes the upload fail, so the PAN button keeps its upload
        // label.
        SessionManager(app).saveToken("expired")
        a.click(R.id.btnUploadPan)
        a.answerPicker()
        waitUntil { lastToast() == "Upload failed" }
        assertEquals("Upload PAN", a.text(R.id.btnUploadPan))
    }
}
