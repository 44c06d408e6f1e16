/*
 * Holds only the booking id that the cash-collected request refers to.
 */
package com.taldatix.partner.network

data class MarkCashCollectedRequest(val booking_id:Int)
