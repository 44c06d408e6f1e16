/*
 * Holds one job's booking, payment, schedule, customer and service details, plus optional estimate
 * fields and progress timestamps.
 */
package com.taldatix.partner.network

/**
 * Every property can be null, and amounts and times are plain strings, so callers must check for
 * null and parse them before doing any maths or date handling.
 */
data class PartnerJobDto(
    val id: String?,
    val booking_code: String?,
    val status: String?,
    val payment_method: String?,
    val payment_status: String?,
    val total_amount: String?,
    val city: String?,
    val service_address: String?,
    val scheduled_date: String?,
    val scheduled_time: String?,
    val created_at: String?,
    val arrived_at: String? = null,
    val start_selfie_path: String? = null,
    val job_start_otp_created_at: String? = null,
    val job_started_at: String? = null,
    val estimate_amount: String? = null,
    val estimate_note: String? = null,
    val estimate_sent_at: String? = null,
    val estimate_id: String? = null,
    val estimate_status: String? = null,
    val cash_collected_at: String? = null,
    val completed_at: String? = null,
    val customer_name: String?,
    val customer_mobile: String?,
    val service_name: String?
)
