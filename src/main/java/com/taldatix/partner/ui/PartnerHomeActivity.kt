/*
 * Opens PartnerDashboardActivity and finishes itself at once, so pressing back from the dashboard
 * does not return to this screen.
 */
package com.taldatix.partner.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class PartnerHomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forward straight to the dashboard
        startActivity(Intent(this, PartnerDashboardActivity::class.java))
        finish()
    }
}
