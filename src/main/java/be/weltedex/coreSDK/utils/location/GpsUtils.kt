/*
 * Subscribes a callback to GPS fixes, either continuously or once. It does so only when
 * fine-location permission is already granted; otherwise it returns silently and the listener is
 * never called.
 */
package be.weltedex.coreSDK.utils.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

class GpsUtils(private val context: Context) {
    fun registerUpdateLocationListener(repeat: Boolean, listener: (Location) -> Unit) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A minimum time of 0 ms and a minimum distance of 0 m let every GPS fix through. The
        // single-update path passes a null looper, so its callback runs on the calling thread's
        // looper.
        if (repeat) manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener)
        else manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, null)
    }
}
