/*
 * Wraps one booking id, the only data a mark-arrived request carries.
 */
package com.taldatix.partner.network

data class MarkArrivedRequest(val booking_id: Int)
