/*
 * Binds one ClusterManager to a GoogleMap, draws through SilentClusterRenderer, and makes it the
 * map's camera-idle and marker-click listener, replacing any set earlier. Callers swap items with
 * setItems and get taps through setOnClusterItemClickListener.
 */
package com.syrovex.mapper.ui.zone

import android.content.Context

import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.clustering.ClusterManager

class MapClusterManager(context: Context, map: GoogleMap) {
    val clusterManager: ClusterManager<MapPointClusterItem> = ClusterManager(context, map)

    init {
        clusterManager.renderer = SilentClusterRenderer(context, map, clusterManager)
        map.setOnCameraIdleListener(clusterManager)
        map.setOnMarkerClickListener(clusterManager)
    }

    fun setItems(items: List<MapPointClusterItem>) {
        clusterManager.clearItems()
        clusterManager.addItems(items)
        // Reclusters at once; otherwise the new set appears only after the next camera idle.
        clusterManager.cluster()
    }

    fun setOnClusterItemClickListener(listener: ClusterManager.OnClusterItemClickListener<MapPointClusterItem>) {
        clusterManager.setOnClusterItemClickListener(listener)
    }

    fun cluster() {
        clusterManager.cluster()
    }
}
