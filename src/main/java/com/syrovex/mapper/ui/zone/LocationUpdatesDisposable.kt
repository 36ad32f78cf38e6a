/*
 * Ties a location callback's lifetime to a Compose disposable effect: when the effect leaves
 * composition, updates sent to that callback are removed from the fused client.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback

/**
 * Disposable wrapper for cleanup location updates.
 */
internal class LocationUpdatesDisposable(
    private val fusedClient: FusedLocationProviderClient,
    private val callback: LocationCallback
) : DisposableEffectResult {
    override fun dispose() {
        fusedClient.removeLocationUpdates(callback)
    }
}
