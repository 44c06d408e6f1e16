/*
 * Counts down in one-second ticks and writes the remaining time as mm:ss into the estimate
 * screen's waiting label.
 */
package com.taldatix.partner.ui

import android.os.CountDownTimer

internal class WaitingCountdownTimer(
    durationMs: Long,
    private val activity: AddWorkShareEstimateActivity
) : CountDownTimer(durationMs, 1000L) {

    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates. For example, 125,900 ms gives 125 s, which is shown as
        // "02:05".
        val totalSec = (millisUntilFinished / 1000L).toInt().coerceAtLeast(0)
        val mm = totalSec / 60
        val ss = totalSec % 60
        activity.tvWaitingTimer.text = String.format("%02d:%02d", mm, ss)
    }

    override fun onFinish() {
        activity.tvWaitingTimer.text = "00:00"
    }
}
