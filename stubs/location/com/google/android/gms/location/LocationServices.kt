// Stand-in for Google Play services' location entry point (play-services-location), which needs
// the Google Play services app on the device. Only the member the app calls.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}
