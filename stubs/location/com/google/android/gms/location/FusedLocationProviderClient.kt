// Stand-in for play-services-location's FusedLocationProviderClient. It hands on to Android's own
// LocationManager (GPS, else network provider) and answers with real play-services Tasks.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val lm = context.getSystemService(LocationManager::class.java)

    /** The newest last known fix of the GPS or network provider, or null. */
    val lastLocation: Task<Location?>
        get() = try {
            val fixes = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { lm.getLastKnownLocation(it) }
            Tasks.forResult(fixes.maxByOrNull { it.time })
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    /** One current fix; [priority] picks GPS when it is enabled. */
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location?> {
        val provider = if (priority == Priority.PRIORITY_HIGH_ACCURACY && lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        val source = TaskCompletionSource<Location?>()
        val signal = CancellationSignal()
        token.onCanceledRequested { signal.cancel() }
        try {
            LocationManagerCompat.getCurrentLocation(lm, provider, signal, ContextCompat.getMainExecutor(context)) {
                source.trySetResult(it)
            }
        } catch (e: SecurityException) {
            source.trySetException(e)
        }
        return source.task
    }
}
