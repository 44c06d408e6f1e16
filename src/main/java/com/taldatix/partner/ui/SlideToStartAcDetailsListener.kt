/*
 * Turns a SeekBar inside a dialog into a slide-to-confirm control. Dragging it to 100 dismisses
 * the dialog and opens AcDetailsActivity with the booking id. Releasing it short of 100 snaps the
 * bar back to 0.
 */
package com.taldatix.partner.ui

import android.content.Intent
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog

class SlideToStartAcDetailsListener(
    private val dialog: AlertDialog,
    private val activity: PartnerJobDetailActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Changes made in code are ignored, so the reset to 0 below does not re-enter this check.
        if (!fromUser) return
        if (progress >= 100) {
            dialog.dismiss()
            activity.startActivity(
                Intent(activity, AcDetailsActivity::class.java).apply {
                    putExtra("EXTRA_BOOKING_ID", activity.bookingId)
                }
            )
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if ((seekBar?.progress ?: 0) < 100) seekBar?.progress = 0
    }
}
