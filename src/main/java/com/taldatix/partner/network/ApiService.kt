package com.taldatix.partner.network

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit interface for the partner app APIs.
 *
 * All paths below are RELATIVE to [ApiConfig.BASE_URL].
 */
interface ApiService {

    /** Request a partner OTP. */
    @Headers("Content-Type: application/json")
    @POST("partner_request_otp.php")
    fun requestPartnerOtp(@Body body: PartnerRequestOtpBody): Call<BaseResponse>

    /** Verify a partner OTP. */
    @Headers("Content-Type: application/json")
    @POST("partner_verify_otp.php")
    fun verifyPartnerOtp(@Body body: PartnerVerifyOtpBody): Call<PartnerVerifyOtpResponse>

    /** Get partner profile. */
    @GET("partner_get_profile.php")
    fun getPartnerProfile(
        @Header("Authorization") authHeader: String,
        @Query("partner_id") partnerId: Int? = null
    ): Call<PartnerGetProfileResponse>

    /** Update partner profile. */
    @Headers("Content-Type: application/json")
    @POST("partner_update_profile.php")
    fun updatePartnerProfile(
        @Header("Authorization") authHeader: String,
        @Body body: PartnerUpdateProfileRequest
    ): Call<BaseResponse>

    /** Save device FCM token. */
    @Headers("Content-Type: application/json")
    @POST("partner_update_fcm_token.php")
    fun savePartnerFcmToken(@Body body: SavePartnerFcmTokenRequest): Call<BaseResponse>

    /** List available cities. */
    @GET("cities.php")
    fun getCities(): Call<CitiesResponse>

    /** List zones. */
    @GET("zones.php")
    fun getZones(): Call<ZonesResponse>

    /** List active services. */
    @GET("active_services.php")
    fun getActiveServices(): Call<ServicesResponse>

    /** List AC brands. */
    @GET("get_ac_brands.php")
    fun getAcBrands(): Call<AcBrandsResponse>

    /** Get services for a booking. */
    @GET("services_by_booking.php")
    fun getServicesByBooking(
        @Header("Authorization") authHeader: String,
        @Query("booking_id") bookingId: Int
    ): Call<ServicesByBookingResponse>

    /** Get parts for a booking. */
    @GET("parts_by_booking.php")
    fun getPartsByBooking(
        @Header("Authorization") authHeader: String,
        @Query("booking_id") bookingId: Int
    ): Call<PartsByBookingResponse>

    /** Get per-booking AC units for a booking. */
    @GET("partner_get_ac_units.php")
    fun partnerGetAcUnits(
        @Header("Authorization") authHeader: String,
        @Query("booking_id") bookingId: Int
    ): Call<BookingAcUnitsResponse>

    /** Partner adds one AC unit to booking with multipart photo upload. */
    @retrofit2.http.Multipart
    @POST("partner_add_ac_unit.php")
    fun partnerAddAcUnit(
        @Header("Authorization") authHeader: String,
        @retrofit2.http.Part("booking_id") bookingId: okhttp3.RequestBody,
        @retrofit2.http.Part("ac_type") acType: okhttp3.RequestBody,
        @retrofit2.http.Part("brand_id") brandId: okhttp3.RequestBody,
        @retrofit2.http.Part("age_years") ageYears: okhttp3.RequestBody,
        @retrofit2.http.Part("is_damaged") isDamaged: okhttp3.RequestBody,
        @retrofit2.http.Part photo: okhttp3.MultipartBody.Part
    ): Call<AddAcUnitResponse>

    /** Partner updates one AC unit with multipart photo upload. */
    @retrofit2.http.Multipart
    @POST("partner_update_ac_unit.php")
    fun partnerUpdateAcUnit(
        @Header("Authorization") authHeader: String,
        @retrofit2.http.Part("booking_id") bookingId: okhttp3.RequestBody,
        @retrofit2.http.Part("unit_id") unitId: okhttp3.RequestBody,
        @retrofit2.http.Part("ac_type") acType: okhttp3.RequestBody,
        @retrofit2.http.Part("brand_id") brandId: okhttp3.RequestBody,
        @retrofit2.http.Part("age_years") ageYears: okhttp3.RequestBody,
        @retrofit2.http.Part("is_damaged") isDamaged: okhttp3.RequestBody,
        @retrofit2.http.Part photo: okhttp3.MultipartBody.Part
    ): Call<BaseResponse>

    /** Partner deletes one AC unit. */
    @Headers("Content-Type: application/json")
    @POST("partner_delete_ac_unit.php")
    fun partnerDeleteAcUnit(
        @Header("Authorization") authHeader: String,
        @Body body: DeleteAcUnitRequest
    ): Call<BaseResponse>

    /** Fetch app sounds. */
    @GET("app_sounds.php")
    fun getAppSounds(): Call<AppSoundsResponse>

    /** Update partner online status. */
    @Headers("Content-Type: application/json")
    @POST("partner_update_online_status.php")
    fun updatePartnerOnlineStatus(
        @Header("Authorization") authHeader: String,
        @Body body: UpdateOnlineStatusRequest
    ): Call<BaseResponse>

    /** Update partner location. */
    @Headers("Content-Type: application/json")
    @POST("partner_update_location.php")
    fun updatePartnerLocation(
        @Header("Authorization") authHeader: String,
        @Body body: UpdatePartnerLocationRequest
    ): Call<BaseResponse>

    /** Upload a partner document (multi-part). */
    @retrofit2.http.Multipart
    @POST("partner_upload_document.php")
    fun uploadPartnerDocument(
        @Header("Authorization") authHeader: String,
        @retrofit2.http.Part("doc_type") docType: okhttp3.RequestBody,
        @retrofit2.http.Part("doc_number") docNumber: okhttp3.RequestBody,
        @retrofit2.http.Part file: okhttp3.MultipartBody.Part
    ): Call<UploadDocumentResponse>

    /** Submit the partner onboarding application. */
    @Headers("Content-Type: application/json")
    @POST("partner_submit_onboarding.php")
    fun submitPartnerOnboarding(
        @Header("Authorization") authHeader: String
    ): Call<BaseResponse>

    /** Update partner services. */
    @Headers("Content-Type: application/json")
    @POST("partner_update_services.php")
    fun updatePartnerServices(
        @Header("Authorization") authHeader: String,
        @Body body: UpdateServicesRequest
    ): Call<BaseResponse>

    /** Update partner service zones. */
    @Headers("Content-Type: application/json")
    @POST("partner_update_zones.php")
    fun updatePartnerZones(
        @Header("Authorization") authHeader: String,
        @Body body: UpdateZonesRequest
    ): Call<BaseResponse>

    /** List partner jobs. */
    @GET("partner_my_jobs.php")
    fun getPartnerJobs(
        @Header("Authorization") authHeader: String
    ): Call<PartnerJobsResponse>

    /** Fetch the status of a booking. */
    @GET("partner_booking_status.php")
    fun partnerBookingStatus(
        @Header("Authorization") authHeader: String,
        @Query("booking_id") bookingId: Int
    ): Call<PartnerBookingStatusResponse>

    /** Mark job as arrived. */
    @Headers("Content-Type: application/json")
    @POST("partner_mark_arrived.php")
    fun partnerMarkArrived(
        @Header("Authorization") authHeader: String,
        @Body body: MarkArrivedRequest
    ): Call<BaseResponse>

    /** Generate a start-of-job OTP for a booking. */
    @Headers("Content-Type: application/json")
    @POST("partner_generate_start_otp.php")
    fun partnerGenerateStartOtp(
        @Header("Authorization") authHeader: String,
        @Body body: GenerateStartOtpRequest
    ): Call<GenerateStartOtpResponse>

    /** Upload partner selfie taken before the job starts. */
    @retrofit2.http.Multipart
    @POST("partner_upload_start_selfie.php")
    fun partnerUploadStartSelfie(
        @Header("Authorization") authHeader: String,
        @retrofit2.http.Part("booking_id") bookingId: okhttp3.RequestBody,
        @retrofit2.http.Part selfie: okhttp3.MultipartBody.Part
    ): Call<UploadDocumentResponse>

    /** Verify the customer-provided start-of-job OTP. */
    @Headers("Content-Type: application/json")
    @POST("partner_verify_start_otp.php")
    fun partnerVerifyStartOtp(
        @Header("Authorization") authHeader: String,
        @Body body: VerifyStartOtpRequest
    ): Call<BaseResponse>

    /** Partner-initiated cancellation of an assigned job. */
    @Headers("Content-Type: application/json")
    @POST("partner_cancel_job.php")
    fun partnerCancelJob(
        @Header("Authorization") authHeader: String,
        @Body body: CancelJobRequest
    ): Call<BaseResponse>

    /** Share an estimate (v2). */
    @Headers("Content-Type: application/json")
    @POST("partner_share_estimate_v2.php")
    fun partnerShareEstimateV2(
        @Header("Authorization") authHeader: String,
        @Body body: ShareEstimateV2Request
    ): Call<ShareEstimateV2Response>

    /** Share an estimate. */
    @Headers("Content-Type: application/json")
    @POST("partner_share_estimate.php")
    fun partnerShareEstimate(
        @Header("Authorization") authHeader: String,
        @Body body: ShareEstimateRequest
    ): Call<BaseResponse>

    /** Mark job as completed. */
    @Headers("Content-Type: application/json")
    @POST("partner_complete_job.php")
    fun partnerCompleteJob(
        @Header("Authorization") authHeader: String,
        @Body body: CompleteJobRequest
    ): Call<BaseResponse>

    /** Create a customer invoice. */
    @Headers("Content-Type: application/json")
    @POST("partner_create_invoice.php")
    fun partnerCreateInvoice(
        @Header("Authorization") authHeader: String,
        @Body body: CreateInvoiceRequest
    ): Call<CreateInvoiceResponse>

    /** Mark cash as collected. */
    @Headers("Content-Type: application/json")
    @POST("partner_mark_cash_collected.php")
    fun partnerMarkCashCollected(
        @Header("Authorization") authHeader: String,
        @Body body: MarkCashCollectedRequest
    ): Call<BaseResponse>

    /** Partner rates the customer. */
    @Headers("Content-Type: application/json")
    @POST("partner_submit_user_rating.php")
    fun partnerSubmitUserRating(
        @Header("Authorization") authHeader: String,
        @Body body: PartnerSubmitUserRatingRequest
    ): Call<PartnerSubmitUserRatingResponse>

    /** Partner-created support ticket. */
    @POST("partner_create_support_ticket.php")
    fun partnerCreateSupportTicket(
        @Header("Authorization") bearer: String,
        @Body body: SupportTicketRequest
    ): Call<SupportTicketResponse>
}
