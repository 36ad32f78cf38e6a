/*
 * Records each location fix in shared state and, while the centering flag is still false, animates
 * the camera to that fix. The animation zooms to level 16 and runs in the given scope.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.runtime.MutableState

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ZoneLocationCallback(
    private val currentLocation: MutableState<LatLng?>,
    private val hasCenteredOnUser: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val cameraPositionState: CameraPositionState
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // Results that carry no last location are ignored.
        result.lastLocation?.let { location ->
            val newLatLng = LatLng(location.latitude, location.longitude)
            currentLocation.value = newLatLng

            if (!hasCenteredOnUser.value) {
                scope.launch {
                    cameraPositionState.animate(
                        CameraUpdateFactory.newLatLngZoom(newLatLng, 16f)
                    )
                }
                // The flag is set right after the launch, not after the animation ends, so later
                // fixes don't start another animation.
                hasCenteredOnUser.value = true
            }
        }
    }
}
