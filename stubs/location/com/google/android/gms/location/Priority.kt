// Stand-in for play-services-location's Priority: the one constant the app passes.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
