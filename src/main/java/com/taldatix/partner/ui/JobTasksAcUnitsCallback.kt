/*
 * Picks the next screen for an AC booking once the units lookup ends. A successful response whose
 * body reports success and lists at least one unit opens AddWorkShareEstimateActivity. An HTTP
 * error, an empty list or a network failure opens AcBasicDetailsActivity. Every path passes the
 * activity's bookingId under "EXTRA_BOOKING_ID".
 */
package com.taldatix.partner.ui

import android.content.Intent
import com.taldatix.partner.network.BookingAcUnitsResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JobTasksAcUnitsCallback(private val activity: JobTasksActivity) : Callback<BookingAcUnitsResponse> {
    override fun onResponse(
        call: Call<BookingAcUnitsResponse>,
        response: Response<BookingAcUnitsResponse>
    ) {
        // All three checks must hold. A null body fails the success check, and a null units list
        // counts as empty.
        val hasUnits = response.isSuccessful &&
                response.body()?.success == true &&
                !response.body()?.units.isNullOrEmpty()

        if (hasUnits) {
            activity.startActivity(
                Intent(activity, AddWorkShareEstimateActivity::class.java).apply {
                    putExtra("EXTRA_BOOKING_ID", activity.bookingId)
                }
            )
        } else {
            activity.startActivity(
                Intent(activity, AcBasicDetailsActivity::class.java).apply {
                    putExtra("EXTRA_BOOKING_ID", activity.bookingId)
                }
            )
        }
    }

    override fun onFailure(call: Call<BookingAcUnitsResponse>, t: Throwable) {
        activity.startActivity(
            Intent(activity, AcBasicDetailsActivity::class.java).apply {
                putExtra("EXTRA_BOOKING_ID", activity.bookingId)
            }
        )
    }
}
