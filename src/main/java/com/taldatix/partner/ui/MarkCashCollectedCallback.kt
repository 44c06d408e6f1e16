/*
 * Handles the server reply to a cash-collected request from PartnerJobDetailActivity. Both paths
 * first clear the activity's busy state and then show a toast. setCashCollectedNow runs only when
 * the HTTP status is successful and the body reports success.
 */
package com.taldatix.partner.ui

import android.widget.Toast
import com.taldatix.partner.network.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MarkCashCollectedCallback(private val activity: PartnerJobDetailActivity) : Callback<BaseResponse> {
    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        activity.setBusy(false)
        val ok = response.isSuccessful && (response.body()?.success == true)
        // A server message is shown even on failure, and the fallback is used only when the
        // message is null. For example, an HTTP 500 with no body shows "Failed".
        val msg = response.body()?.message ?: if (ok) "Cash collected" else "Failed"
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        if (ok) {
            activity.setCashCollectedNow()
        }
    }
    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        activity.setBusy(false)
        Toast.makeText(activity, "Network error", Toast.LENGTH_SHORT).show()
    }
}
