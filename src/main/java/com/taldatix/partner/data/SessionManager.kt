/*
 * Keeps one auth token string in private shared preferences, where it can be read, overwritten or
 * wiped along with every other stored value.
 */
package com.taldatix.partner.data

import android.content.Context

class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("taldatix_partner_prefs", Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString("auth_token", null)

    fun saveToken(token: String) {
        prefs.edit().putString("auth_token", token).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
