/*
 * Shows the screen confirming that verification was submitted, with an optional "message" extra in
 * place of the layout's text. Each of its two buttons opens home or login and finishes this
 * screen, so Back does not return to it.
 */
package com.taldatix.partner.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.taldatix.partner.R

class PartnerVerificationSubmittedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_verification_submitted)
        supportActionBar?.hide()

        val tvMessage = findViewById<TextView>(R.id.tvMessage)
        val btnGoHome = findViewById<Button>(R.id.btnGoHome)
        val btnBackToLogin = findViewById<Button>(R.id.btnBackToLogin)

        val msg = intent.getStringExtra("message")
        // A missing or blank extra keeps the message from the layout.
        if (!msg.isNullOrBlank()) {
            tvMessage.text = msg
        }

        btnGoHome.setOnClickListener {
            startActivity(Intent(this, PartnerHomeActivity::class.java))
            finish()
        }

        btnBackToLogin.setOnClickListener {
            startActivity(Intent(this, PartnerLoginActivity::class.java))
            finish()
        }
    }
}
