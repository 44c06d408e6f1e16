// Stand-in for the partner API server (not the real one): an in-memory HTTP server on 127.0.0.1 that
// serves every call of network/ApiService.kt under /api/ and the stored files under the site root.
// State is seeded from stubs/api/seed.json; every answer is computed from that state.
package stubs.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

class City(val id: Int = 0, val name: String? = null, val state: String? = null, val country: String? = null, val status: String? = null, val created_at: String? = null)
class Zone(val id: Int = 0, val name: String? = null, val city: String? = null, val status: String? = null)
class Brand(val id: Int = 0, val name: String? = null)
class Part(val id: Int = 0, val name: String? = null, val unit: String? = null, val price: String = "0", val labour_charge: String = "0")
class Service(
    val id: Int = 0, val category_id: Int = 0, val category_name: String = "", val name: String = "", val short_desc: String? = null,
    val base_price: Double? = null, val approx_duration_min: Int? = null, val thumb_image: String? = null,
    val rate: String = "0", val parts: List<Part> = emptyList()
)
class Document(val doc_type: String = "", val doc_number: String? = null, val file_path: String = "", var status: String = "pending", val created_at: String? = null)

class Partner(
    val id: Int = 0, var mobile: String = "", var name: String? = null, var email: String? = null, var city: String? = null,
    var gender: String? = null, var permanent_address: String? = null, var current_address: String? = null, var pincode: String? = null,
    var lat: Double? = null, var lng: Double? = null, var online_status: Int = 0, var approval_status: String = "pending",
    var work_start_time: String? = null, var work_end_time: String? = null, var max_bookings_per_day: Int? = null,
    var created_at: String? = null, var rating_avg: Double? = null,
    var zone_ids: MutableList<Int> = mutableListOf(), var service_ids: MutableList<Int> = mutableListOf(),
    var documents: MutableList<Document> = mutableListOf(), var onboarding_completed: Boolean = false
)

class Booking(
    val id: Int = 0, val booking_code: String? = null, val partner_id: Int = 0, val service_id: Int = 0, var status: String = "assigned",
    val payment_method: String? = null, var payment_status: String? = null, var total_amount: String? = null,
    val city: String? = null, val service_address: String? = null, val scheduled_date: String? = null, val scheduled_time: String? = null,
    val created_at: String? = null, val customer_name: String? = null, val customer_mobile: String? = null,
    var arrived_at: String? = null, var start_selfie_path: String? = null, var job_start_otp: String? = null,
    var job_start_otp_created_at: String? = null, var job_started_at: String? = null,
    var estimate_amount: String? = null, var estimate_note: String? = null, var estimate_sent_at: String? = null,
    var estimate_id: Int? = null, var estimate_status: String? = null, var cash_collected_at: String? = null,
    var completed_at: String? = null, var cancel_reason: String? = null, var cancelled_at: String? = null
)

class EstimateLine(val part_id: Int, val service_id: Int, val name: String, val qty: Double, val unit_price: Double, val labour_charge: Double)
class Estimate(
    val id: Int, val booking_id: Int, val lines: List<EstimateLine>, val parts_total: Double, val labour_charged: Double,
    val labour_discount: Double, val total: Double, val note: String?, var status: String, val created_at: String
)
class Invoice(val id: Int, val booking_id: Int, val estimate_id: Int?, val total_amount: Double, val created_at: String)
class AcUnit(
    val id: Int = 0, val booking_id: Int = 0, var ac_type: String? = null, var brand_id: Int = 0, var age_years: Int? = null,
    var is_damaged: Int = 0, var photo_path: String? = null, val created_at: String? = null
)
class CustomerRating(val booking_id: Int, val partner_id: Int, val rating: Int, val comment: String?, val created_at: String)
class SupportTicket(val id: Int, val partner_id: Int, val booking_id: Int?, val subject: String, val message: String, val created_at: String)
class LocationPing(val partner_id: Int, val lat: Double, val lng: Double, val accuracy_m: Double?, val source: String?, val at: String)
class FcmToken(val partner_id: Int, val fcm_token: String, val platform: String)

private class Seed(
    val cities: List<City> = emptyList(), val zones: List<Zone> = emptyList(), val services: List<Service> = emptyList(),
    val brands: List<Brand> = emptyList(), val sounds: Map<String, String> = emptyMap(), val partners: List<Partner> = emptyList(),
    val bookings: List<Booking> = emptyList(), val ac_units: List<AcUnit> = emptyList(), val files: Map<String, String> = emptyMap()
)

private class Refuse(message: String) : Exception(message)
private class Unauthorized : Exception("Unauthorized")
private class FormPart(val filename: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8).trim()
    val present: Boolean get() = bytes.isNotEmpty() && !filename.isNullOrEmpty()
}
private class Req(val query: Map<String, String>, val auth: String?, val contentType: String?, val body: ByteArray)

class PartnerApiStub(private val port: Int = 0) {
    private val gson = Gson()
    private val random = SecureRandom()
    private lateinit var server: HttpServer

    val cities = LinkedHashMap<Int, City>()
    val zones = LinkedHashMap<Int, Zone>()
    val services = LinkedHashMap<Int, Service>()
    val brands = LinkedHashMap<Int, Brand>()
    val sounds = LinkedHashMap<String, String>()
    val partners = LinkedHashMap<Int, Partner>()
    val bookings = LinkedHashMap<Int, Booking>()
    val acUnits = LinkedHashMap<Int, AcUnit>()
    val estimates = LinkedHashMap<Int, Estimate>()
    val invoices = LinkedHashMap<Int, Invoice>()
    val ratings = LinkedHashMap<Int, CustomerRating>()
    val tickets = LinkedHashMap<Int, SupportTicket>()
    val locations = mutableListOf<LocationPing>()
    val fcmTokens = LinkedHashMap<Int, FcmToken>()
    /** Site-root relative path ("uploads/x.jpg") to the stored bytes. */
    val uploads = LinkedHashMap<String, ByteArray>()
    /** Pending login OTP per mobile, bearer token to partner id. */
    val otps = LinkedHashMap<String, String>()
    val tokens = LinkedHashMap<String, Int>()
    private var nextId = 1

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/"
    private val rootUrl: String get() = baseUrl.removeSuffix("api/")

    init { reset() }

    /** Drops all state and loads the seed again (tests start each case from it). */
    @Synchronized fun reset() {
        listOf(cities, zones, services, brands, sounds, partners, bookings, acUnits, estimates, invoices, ratings, tickets, fcmTokens, uploads, otps, tokens)
            .forEach { it.clear() }
        locations.clear()
        val raw = PartnerApiStub::class.java.classLoader.getResource("stubs/api/seed.json")!!.readText()
        val text = Regex("""\{day([+-]\d+)?\}""").replace(raw) { m ->
            LocalDate.now().plusDays(m.groupValues[1].ifEmpty { "0" }.toLong()).toString()
        }
        val seed = gson.fromJson(text, Seed::class.java)
        seed.cities.forEach { cities[it.id] = it }
        seed.zones.forEach { zones[it.id] = it }
        seed.services.forEach { services[it.id] = it }
        seed.brands.forEach { brands[it.id] = it }
        sounds.putAll(seed.sounds)
        seed.partners.forEach { partners[it.id] = it }
        seed.bookings.forEach { bookings[it.id] = it }
        seed.ac_units.forEach { acUnits[it.id] = it }
        seed.files.forEach { (path, b64) -> uploads[path] = Base64.getDecoder().decode(b64) }
        nextId = 1 + (partners.keys + bookings.keys + acUnits.keys + bookings.values.mapNotNull { it.estimate_id }).maxOrNull()!!
    }

    fun start(): PartnerApiStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    @Synchronized fun lastOtp(mobile: String): String? = otps[mobile]

    @Synchronized fun startOtp(bookingId: Int): String? = bookings[bookingId]?.job_start_otp

    @Synchronized fun issueToken(mobile: String): String {
        val p = partners.values.first { it.mobile == mobile }
        return token(p)
    }

    /** The app reads its stored token as the partner id (PartnerMessagingService.onNewToken), so the token is that id. */
    private fun token(p: Partner): String = p.id.toString().also { tokens[it] = p.id }

    /** The customer's app accepting or rejecting the estimate last shared for a booking. */
    @Synchronized fun customerRespondToEstimate(bookingId: Int, accept: Boolean) {
        val b = bookings.getValue(bookingId)
        check(b.estimate_status == "sent") { "No estimate awaiting the customer on booking $bookingId" }
        b.estimate_status = if (accept) "accepted" else "rejected"
        b.estimate_id?.let { estimates[it] }?.status = b.estimate_status!!
    }

    @Synchronized private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            if (!path.startsWith("api/")) {
                val bytes = uploads[path] ?: return send(ex, 404, "Not found".toByteArray(), "text/plain")
                val type = when (path.substringAfterLast('.').lowercase()) {
                    "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "wav" -> "audio/wav"; else -> "application/octet-stream"
                }
                return send(ex, 200, bytes, type)
            }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val req = Req(query, ex.requestHeaders.getFirst("Authorization"), ex.requestHeaders.getFirst("Content-Type"), ex.requestBody.readBytes())
            val (code, out) = try {
                200 to route(path.removePrefix("api/"), req)
            } catch (e: Refuse) {
                200 to fail(e.message!!)
            } catch (e: Unauthorized) {
                401 to fail("Unauthorized")
            }
            if (out == null) send(ex, 404, gson.toJson(fail("Unknown endpoint")).toByteArray(), JSON)
            else send(ex, code, gson.toJson(out).toByteArray(), JSON)
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, gson.toJson(fail(e.toString())).toByteArray(), JSON)
        }
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(name: String, r: Req): Any? = when (name) {
        "partner_request_otp.php" -> requestOtp(r.json())
        "partner_verify_otp.php" -> verifyOtp(r.json())
        "partner_get_profile.php" -> profile(partnerOf(r))
        "partner_update_profile.php" -> updateProfile(partnerOf(r), r.json())
        "partner_update_fcm_token.php" -> saveFcmToken(r.json())
        "cities.php" -> ok("cities" to cities.values.toList())
        "zones.php" -> ok("zones" to zones.values.toList())
        "active_services.php" -> ok("services" to services.values.map { serviceJson(it) })
        "get_ac_brands.php" -> ok("brands" to brands.values.toList())
        "app_sounds.php" -> ok("sounds" to sounds.mapValues { (_, v) -> if (v.startsWith("http")) v else rootUrl + v })
        "services_by_booking.php" -> servicesByBooking(partnerOf(r).booking(r.queryInt("booking_id")))
        "parts_by_booking.php" -> partsByBooking(partnerOf(r).booking(r.queryInt("booking_id")))
        "partner_get_ac_units.php" -> acUnitList(partnerOf(r).booking(r.queryInt("booking_id")))
        "partner_add_ac_unit.php" -> saveAcUnit(partnerOf(r), r.parts(), update = false)
        "partner_update_ac_unit.php" -> saveAcUnit(partnerOf(r), r.parts(), update = true)
        "partner_delete_ac_unit.php" -> deleteAcUnit(partnerOf(r), r.json())
        "partner_update_online_status.php" -> updateOnline(partnerOf(r), r.json())
        "partner_update_location.php" -> updateLocation(partnerOf(r), r.json())
        "partner_upload_document.php" -> uploadDocument(partnerOf(r), r.parts())
        "partner_submit_onboarding.php" -> submitOnboarding(partnerOf(r))
        "partner_update_services.php" -> updateServices(partnerOf(r), r.json())
        "partner_update_zones.php" -> updateZones(partnerOf(r), r.json())
        "partner_my_jobs.php" -> partnerOf(r).let { p -> ok("jobs" to bookings.values.filter { it.partner_id == p.id }.sortedByDescending { it.id }.map { jobJson(it) }) }
        "partner_booking_status.php" -> bookingStatus(partnerOf(r).booking(r.queryInt("booking_id")))
        "partner_mark_arrived.php" -> markArrived(partnerOf(r).booking(r.json().int("booking_id")))
        "partner_generate_start_otp.php" -> generateStartOtp(partnerOf(r).booking(r.json().int("booking_id")))
        "partner_upload_start_selfie.php" -> uploadSelfie(partnerOf(r), r.parts())
        "partner_verify_start_otp.php" -> verifyStartOtp(partnerOf(r), r.json())
        "partner_cancel_job.php" -> cancelJob(partnerOf(r), r.json())
        "partner_share_estimate_v2.php" -> shareEstimateV2(partnerOf(r), r.json())
        "partner_share_estimate.php" -> shareEstimate(partnerOf(r), r.json())
        "partner_complete_job.php" -> completeJob(partnerOf(r).booking(r.json().int("booking_id")))
        "partner_create_invoice.php" -> createInvoice(partnerOf(r).booking(r.json().int("booking_id")))
        "partner_mark_cash_collected.php" -> markCashCollected(partnerOf(r).booking(r.json().int("booking_id")))
        "partner_submit_user_rating.php" -> rateCustomer(partnerOf(r), r.json())
        "partner_create_support_ticket.php" -> createTicket(partnerOf(r), r.json())
        else -> null
    }

    // ---- Login and partner ----

    private fun requestOtp(o: JsonObject): Any {
        val mobile = o.str("mobile").orEmpty()
        if (mobile.isBlank() || !mobile.all { it.isDigit() }) throw Refuse("Enter a valid mobile number")
        val otp = String.format(Locale.US, "%06d", random.nextInt(1_000_000))
        otps[mobile] = otp
        println("[PartnerApiStub] login OTP for $mobile: $otp")
        return ok("message" to "OTP sent")
    }

    private fun verifyOtp(o: JsonObject): Any {
        val mobile = o.str("mobile").orEmpty()
        if (otps[mobile] == null || otps[mobile] != o.str("otp")) throw Refuse("Invalid OTP")
        otps.remove(mobile)
        val existing = partners.values.firstOrNull { it.mobile == mobile }
        val p = existing ?: Partner(id = nextId++, mobile = mobile, created_at = now()).also { partners[it.id] = it }
        val token = token(p)
        val dto = mapOf("id" to p.id, "name" to p.name, "mobile" to p.mobile, "email" to p.email, "city" to p.city, "approval_status" to p.approval_status)
        return ok("message" to "Login successful", "token" to token, "partner" to dto, "is_new_partner" to (existing == null), "onboarding_completed" to p.onboarding_completed)
    }

    private fun profile(p: Partner): Any {
        val dto = gson.toJsonTree(p).asJsonObject
        listOf("zone_ids", "service_ids", "documents", "onboarding_completed").forEach { dto.remove(it) }
        dto.addProperty("profile_photo_path", p.documents.firstOrNull { it.doc_type == "profile_photo" }?.file_path)
        return ok(
            "partner" to dto, "zones_count" to p.zone_ids.size, "services_count" to p.service_ids.size, "zone_ids" to p.zone_ids,
            "service_ids" to p.service_ids, "documents" to p.documents, "onboarding_completed" to p.onboarding_completed
        )
    }

    private fun updateProfile(p: Partner, o: JsonObject): Any {
        val name = o.str("name")?.trim().orEmpty()
        if (name.isBlank()) throw Refuse("Name is required")
        p.name = name
        o.str("email")?.let { p.email = it }
        o.str("city")?.let { p.city = it }
        o.str("gender")?.let { p.gender = it }
        o.str("permanent_address")?.let { p.permanent_address = it }
        o.str("current_address")?.let { p.current_address = it }
        o.str("pincode")?.let { p.pincode = it }
        o.dbl("lat")?.let { p.lat = it }
        o.dbl("lng")?.let { p.lng = it }
        o.str("work_start_time")?.let { p.work_start_time = it }
        o.str("work_end_time")?.let { p.work_end_time = it }
        o.dbl("max_bookings_per_day")?.let { p.max_bookings_per_day = it.toInt() }
        return ok("message" to "Profile updated")
    }

    private fun saveFcmToken(o: JsonObject): Any {
        val partnerId = o.int("partner_id")
        val token = o.str("fcm_token").orEmpty()
        if (partners[partnerId] == null) throw Refuse("Partner not found")
        if (token.isBlank()) throw Refuse("fcm_token is required")
        fcmTokens[partnerId] = FcmToken(partnerId, token, o.str("platform") ?: "android")
        return ok("message" to "Token saved")
    }

    private fun updateZones(p: Partner, o: JsonObject): Any {
        val ids = o.intList("zone_ids")
        if (ids.isEmpty()) throw Refuse("Select at least one zone")
        ids.firstOrNull { it !in zones }?.let { throw Refuse("Unknown zone $it") }
        p.zone_ids = ids.toMutableList()
        return ok("message" to "Zones updated")
    }

    private fun updateServices(p: Partner, o: JsonObject): Any {
        val ids = o.intList("service_ids")
        if (ids.isEmpty()) throw Refuse("Select at least one service")
        ids.firstOrNull { it !in services }?.let { throw Refuse("Unknown service $it") }
        p.service_ids = ids.toMutableList()
        return ok("message" to "Services updated")
    }

    private fun uploadDocument(p: Partner, parts: Map<String, FormPart>): Any {
        val docType = parts["doc_type"]?.text.orEmpty()
        val file = fileOf(parts)
        if (docType.isBlank()) throw Refuse("doc_type is required")
        if (file == null || !file.present) throw Refuse("File is required")
        val path = store("doc_${p.id}_$docType", file)
        p.documents.removeAll { it.doc_type == docType }
        p.documents.add(Document(docType, parts["doc_number"]?.text.orEmpty(), path, "pending", now()))
        return ok("message" to "Uploaded", "file_path" to path)
    }

    private fun submitOnboarding(p: Partner): Any {
        if (p.name.isNullOrBlank() || p.zone_ids.isEmpty() || p.service_ids.isEmpty()) {
            throw Refuse("Complete your details, zone and services first")
        }
        p.onboarding_completed = true
        p.approval_status = "pending"
        return ok("message" to "Submitted for verification")
    }

    private fun updateOnline(p: Partner, o: JsonObject): Any {
        val online = o.int("online_status")
        if (online == 1 && p.approval_status != "approved") throw Refuse("Verification pending. You cannot go online yet.")
        p.online_status = if (online == 1) 1 else 0
        return ok("message" to if (online == 1) "Online" else "Offline")
    }

    private fun updateLocation(p: Partner, o: JsonObject): Any {
        val lat = o.dbl("lat") ?: throw Refuse("lat is required")
        val lng = o.dbl("lng") ?: throw Refuse("lng is required")
        locations.add(LocationPing(p.id, lat, lng, o.dbl("accuracy_m"), o.str("source"), now()))
        p.lat = lat
        p.lng = lng
        return ok("message" to "Location updated")
    }

    // ---- Bookings ----

    private fun Partner.booking(id: Int): Booking =
        bookings[id]?.takeIf { it.partner_id == this.id } ?: throw Refuse("Booking not found")

    private fun Booking.requireStatus(vararg allowed: String) {
        if (status !in allowed) throw Refuse("Step not allowed: the job is $status")
    }

    private fun serviceOf(b: Booking) = services.getValue(b.service_id)

    private fun serviceJson(s: Service): JsonObject = gson.toJsonTree(s).asJsonObject.apply { remove("rate"); remove("parts") }

    private fun jobJson(b: Booking): JsonObject {
        val o = gson.toJsonTree(b).asJsonObject
        listOf("partner_id", "service_id", "job_start_otp", "cancel_reason", "cancelled_at").forEach { o.remove(it) }
        o.addProperty("id", b.id.toString())
        o.addProperty("estimate_id", b.estimate_id?.toString())
        o.addProperty("service_name", serviceOf(b).name)
        return o
    }

    private fun bookingStatus(b: Booking): Any = ok(
        "booking" to mapOf(
            "id" to b.id, "payment_method" to b.payment_method, "estimate_status" to b.estimate_status,
            "estimate_sent_at" to b.estimate_sent_at, "estimate_amount" to b.estimate_amount,
            "cash_collected_at" to b.cash_collected_at, "completed_at" to b.completed_at
        )
    )

    private fun servicesByBooking(b: Booking): Any {
        val s = serviceOf(b)
        val rates = services.values.filter { it.category_id == s.category_id }
            .map { mapOf("service_id" to it.id, "service_name" to it.name, "category_name" to it.category_name, "amount" to it.rate) }
        return ok("category_id" to s.category_id, "category_name" to s.category_name, "booking_service_id" to s.id, "services" to rates)
    }

    private fun partsByBooking(b: Booking): Any {
        val s = serviceOf(b)
        val parts = services.values.filter { it.category_id == s.category_id }.flatMap { sv ->
            sv.parts.map { mapOf("id" to it.id, "service_id" to sv.id, "name" to it.name, "unit" to it.unit, "price" to it.price, "labour_charge" to it.labour_charge) }
        }
        return ok("service_id" to s.id, "parts" to parts)
    }

    private fun markArrived(b: Booking): Any {
        b.requireStatus("assigned")
        b.status = "arrived"
        b.arrived_at = now()
        return ok("message" to "Marked arrived")
    }

    private fun uploadSelfie(p: Partner, parts: Map<String, FormPart>): Any {
        val b = p.booking(parts["booking_id"]?.text?.toIntOrNull() ?: 0)
        b.requireStatus("arrived")
        val file = fileOf(parts)
        if (file == null || !file.present) throw Refuse("Selfie is required")
        b.start_selfie_path = store("selfie_${b.id}", file)
        return ok("message" to "Selfie uploaded", "file_path" to b.start_selfie_path)
    }

    private fun generateStartOtp(b: Booking): Any {
        b.requireStatus("arrived")
        if (b.start_selfie_path == null) throw Refuse("Upload a selfie first")
        val otp = String.format(Locale.US, "%04d", random.nextInt(10_000))
        b.job_start_otp = otp
        b.job_start_otp_created_at = now()
        println("[PartnerApiStub] start OTP for booking ${b.id}: $otp")
        return ok("message" to "OTP sent to customer", "otp" to otp)
    }

    private fun verifyStartOtp(p: Partner, o: JsonObject): Any {
        val b = p.booking(o.int("booking_id"))
        b.requireStatus("arrived")
        val expected = b.job_start_otp ?: throw Refuse("Generate the start OTP first")
        if (o.str("otp")?.trim() != expected) throw Refuse("Wrong OTP")
        b.status = "in_progress"
        b.job_started_at = now()
        return ok("message" to "OTP verified. Job started")
    }

    private fun cancelJob(p: Partner, o: JsonObject): Any {
        val b = p.booking(o.int("booking_id"))
        val reason = o.str("reason")?.trim().orEmpty()
        if (b.status == "completed") throw Refuse("Job already completed")
        if (b.status == "cancelled") throw Refuse("Job already cancelled")
        if (reason.isBlank()) throw Refuse("Cancel reason is required")
        b.status = "cancelled"
        b.cancel_reason = reason
        b.cancelled_at = now()
        return ok("message" to "Job cancelled")
    }

    /** Estimates go to the customer only while the job runs and before it is invoiced. */
    private fun estimableBooking(p: Partner, id: Int): Booking = p.booking(id).also { b ->
        b.requireStatus("in_progress")
        if (invoices.values.any { it.booking_id == b.id }) throw Refuse("Invoice already created")
    }

    private fun recordEstimate(b: Booking, lines: List<EstimateLine>, partsTotal: Double, labourAll: Double, labourMax: Double, note: String?): Estimate {
        val total = partsTotal + labourMax
        val e = Estimate(nextId++, b.id, lines, partsTotal, labourMax, labourAll - labourMax, total, note, "sent", now())
        estimates[e.id] = e
        b.estimate_id = e.id
        b.estimate_amount = money(total)
        b.estimate_note = note
        b.estimate_status = "sent"
        b.estimate_sent_at = e.created_at
        return e
    }

    private fun shareEstimate(p: Partner, o: JsonObject): Any {
        val b = estimableBooking(p, o.int("booking_id"))
        val amount = o.dbl("estimate_amount") ?: 0.0
        if (amount <= 0.0) throw Refuse("Enter a valid amount")
        recordEstimate(b, emptyList(), amount, 0.0, 0.0, o.str("estimate_note"))
        return ok("message" to "Estimate sent")
    }

    /**
     * Prices each item from the catalogue, with AddWorkShareEstimateActivity's rule over the lines as sent: each line adds
     * qty x price to the parts total and qty x labour_charge as one labour line; only the largest
     * labour line is charged and the other labour lines are a discount. Service lines carry no labour.
     */
    private fun shareEstimateV2(p: Partner, o: JsonObject): Any {
        val b = estimableBooking(p, o.int("booking_id"))
        val items = o.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty()
        if (items.isEmpty()) throw Refuse("Add at least one item")
        val lines = items.map { item ->
            val qty = item.dbl("qty") ?: 0.0
            val partId = item.int("part_id")
            val serviceId = item.int("service_id")
            if (qty <= 0.0) throw Refuse("Quantity must be above zero")
            when {
                partId > 0 -> {
                    val part = services.values.flatMap { it.parts }.firstOrNull { it.id == partId } ?: throw Refuse("Unknown part $partId")
                    EstimateLine(partId, 0, part.name.orEmpty(), qty, part.price.toDouble(), part.labour_charge.toDouble())
                }
                serviceId > 0 -> {
                    val s = services[serviceId] ?: throw Refuse("Unknown service $serviceId")
                    EstimateLine(0, serviceId, s.name, qty, s.rate.toDouble(), 0.0)
                }
                else -> throw Refuse("Each item needs a part_id or a service_id")
            }
        }
        val e = recordEstimate(
            b, lines, lines.sumOf { it.qty * it.unit_price }, lines.sumOf { it.qty * it.labour_charge },
            lines.maxOf { it.qty * it.labour_charge }, o.str("note")
        )
        return ok("message" to "Estimate sent", "estimate_id" to e.id, "total_amount" to e.total)
    }

    private fun requireAccepted(b: Booking) {
        b.requireStatus("in_progress")
        if (b.estimate_status != "accepted") throw Refuse("Estimate not accepted yet")
    }

    private fun createInvoice(b: Booking): Any {
        val inv = invoices.values.firstOrNull { it.booking_id == b.id } ?: run {
            requireAccepted(b)
            val total = b.estimate_amount!!.toDouble()
            b.total_amount = money(total)
            Invoice(nextId++, b.id, b.estimate_id, total, now()).also { invoices[it.id] = it }
        }
        return ok("message" to "Invoice created", "invoice_id" to inv.id, "booking_id" to b.id, "total_amount" to inv.total_amount)
    }

    private fun markCashCollected(b: Booking): Any {
        requireAccepted(b)
        if (b.payment_method != "cash") throw Refuse("Not a cash job")
        if (b.cash_collected_at == null) b.cash_collected_at = now()
        b.payment_status = "paid"
        return ok("message" to "Cash collected")
    }

    private fun completeJob(b: Booking): Any {
        requireAccepted(b)
        if (b.payment_method == "cash" && b.cash_collected_at == null) throw Refuse("Collect cash before completing the job")
        b.status = "completed"
        b.completed_at = now()
        return ok("message" to "Job completed")
    }

    private fun rateCustomer(p: Partner, o: JsonObject): Any {
        val b = p.booking(o.int("booking_id"))
        val rating = o.int("rating")
        b.requireStatus("in_progress", "completed")
        if (rating !in 1..5) throw Refuse("Rating must be 1 to 5")
        if (ratings.containsKey(b.id)) throw Refuse("Customer already rated")
        ratings[b.id] = CustomerRating(b.id, p.id, rating, o.str("comment"), now())
        return ok("message" to "Rating submitted")
    }

    private fun createTicket(p: Partner, o: JsonObject): Any {
        val bookingId = o.int("booking_id").takeIf { it > 0 }?.let { p.booking(it).id }
        val subject = o.str("subject")?.trim().orEmpty()
        val message = o.str("message")?.trim().orEmpty()
        if (subject.isBlank() || message.isBlank()) throw Refuse("Subject and message are required")
        val t = SupportTicket(nextId++, p.id, bookingId, subject, message, now())
        tickets[t.id] = t
        return ok("message" to "Ticket created", "ticket_id" to t.id)
    }

    // ---- AC units ----

    private fun acUnitList(b: Booking): Any = ok("units" to acUnits.values.filter { it.booking_id == b.id }.map { u ->
        gson.toJsonTree(u).asJsonObject.apply { remove("is_damaged"); addProperty("brand_name", brands[u.brand_id]?.name) }
    })

    private fun saveAcUnit(p: Partner, parts: Map<String, FormPart>, update: Boolean): Any {
        val b = p.booking(parts["booking_id"]?.text?.toIntOrNull() ?: 0)
        b.requireStatus("in_progress")
        val acType = parts["ac_type"]?.text.orEmpty()
        val brandId = parts["brand_id"]?.text?.toIntOrNull() ?: 0
        val photo = fileOf(parts)
        if (acType.isBlank()) throw Refuse("AC type is required")
        if (brandId !in brands) throw Refuse("Select a brand")
        val unit = if (update) {
            val id = parts["unit_id"]?.text?.toIntOrNull() ?: 0
            acUnits[id]?.takeIf { it.booking_id == b.id } ?: throw Refuse("AC unit not found")
        } else {
            if (photo == null || !photo.present) throw Refuse("Photo is required")
            AcUnit(id = nextId++, booking_id = b.id, created_at = now()).also { acUnits[it.id] = it }
        }
        unit.ac_type = acType
        unit.brand_id = brandId
        unit.age_years = parts["age_years"]?.text?.toIntOrNull()
        unit.is_damaged = parts["is_damaged"]?.text?.toIntOrNull() ?: 0
        if (photo != null && photo.present) unit.photo_path = store("ac_${b.id}", photo)
        return ok("message" to if (update) "AC unit updated" else "AC unit added", "unit_id" to unit.id, "photo_path" to unit.photo_path)
    }

    private fun deleteAcUnit(p: Partner, o: JsonObject): Any {
        val b = p.booking(o.int("booking_id"))
        b.requireStatus("in_progress")
        val unit = acUnits[o.int("unit_id")]?.takeIf { it.booking_id == b.id } ?: throw Refuse("AC unit not found")
        acUnits.remove(unit.id)
        return ok("message" to "AC unit deleted")
    }

    // ---- Plumbing ----

    private fun partnerOf(r: Req): Partner {
        val token = r.auth?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim().orEmpty()
        return tokens[token]?.let { partners[it] } ?: throw Unauthorized()
    }

    private fun store(kind: String, file: FormPart): String {
        val ext = file.filename.orEmpty().substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "jpg" }
        return "uploads/${kind}_${nextId++}.$ext".also { uploads[it] = file.bytes }
    }

    /** The file part is the one part whose name is not a known text field. */
    private fun fileOf(parts: Map<String, FormPart>): FormPart? = parts.entries.firstOrNull { it.key !in TEXT_FIELDS }?.value

    private fun Req.json(): JsonObject = JsonParser.parseString(String(body, Charsets.UTF_8).ifBlank { "{}" }).asJsonObject

    private fun Req.queryInt(name: String): Int = query[name]?.toIntOrNull() ?: 0

    private fun Req.parts(): Map<String, FormPart> {
        val boundary = contentType?.toMediaTypeOrNull()?.parameter("boundary") ?: throw Refuse("Expected a multipart body")
        val out = LinkedHashMap<String, FormPart>()
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                out[name] = FormPart(filename, part.body.readByteArray())
            }
        }
        return out
    }

    private fun JsonObject.prim(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
    private fun JsonObject.str(k: String): String? = prim(k)?.asString
    private fun JsonObject.dbl(k: String): Double? = prim(k)?.asString?.toDoubleOrNull()
    private fun JsonObject.int(k: String): Int = dbl(k)?.toInt() ?: 0
    private fun JsonObject.intList(k: String): List<Int> = getAsJsonArray(k)?.map { it.asInt }.orEmpty()

    private fun ok(vararg fields: Pair<String, Any?>): Map<String, Any?> = linkedMapOf<String, Any?>("success" to true).apply { putAll(fields) }
    private fun fail(message: String): Map<String, Any?> = linkedMapOf("success" to false, "message" to message)
    private fun now(): String = LocalDateTime.now().format(TIME)
    private fun money(v: Double): String = String.format(Locale.US, "%.2f", v)

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val TEXT_FIELDS = setOf("booking_id", "unit_id", "ac_type", "brand_id", "age_years", "is_damaged", "doc_type", "doc_number")
    }
}

/** Runs the stand-in alone: port from args[0] (default 8080), prints the base URL and a login for the seeded partner. */
fun main(args: Array<String>) {
    val stub = PartnerApiStub(args.getOrNull(0)?.toIntOrNull() ?: 8080).start()
    val mobile = stub.partners.values.first().mobile
    println("Partner API stand-in at ${stub.baseUrl}")
    println("Seeded partner mobile: $mobile")
    println("Bearer token: ${stub.issueToken(mobile)}")
    Thread.currentThread().join()
}
