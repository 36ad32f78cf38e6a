/*
 * Draws the markers for MapPointClusterItem objects on a GoogleMap through the maps-utils
 * clustering pipeline. There are two kinds of item: status points, drawn as colored dots, and
 * polyline labels, drawn as flat, rotated text boxes. Groups of three or more plain points still
 * form clusters, but those clusters get hidden markers with no text. Any group that contains a
 * label is never clustered. Item bitmaps are built once and memoized in two caches, so a first
 * render and a later update of an existing marker go through the same lookups.
 */
package com.syrovex.mapper.ui.zone

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.syrovex.mapper.ui.theme.StatusColors

class SilentClusterRenderer(
    private val context: Context,
    map: GoogleMap,
    clusterManager: ClusterManager<MapPointClusterItem>
) : DefaultClusterRenderer<MapPointClusterItem>(context, map, clusterManager) {

    /**
     * Keyed by status string alone, so every item with the same status shares one dot bitmap.
     */
    private val iconCache = mutableMapOf<String, BitmapDescriptor>()
    /**
     * Keyed by label text plus truncated rotation; entries are never removed, so the map grows
     * with each distinct label and angle pair.
     */
    private val labelCache = mutableMapOf<String, BitmapDescriptor>()

    init {
        // Clusters need at least 3 items
        setMinClusterSize(3)
    }

    override fun onBeforeClusterItemRendered(item: MapPointClusterItem, markerOptions: MarkerOptions) {
        if (item.isPolylineLabel) {
            // A null label is rendered as an empty string rather than skipped, so the item still
            // gets a marker.
            val icon = getOrCreateLabelIcon(item.label ?: "", item.rotation)
            markerOptions
                .position(item.position)
                .icon(icon)
                .anchor(0.5f, 0.5f) // Center the label at the point position
                .flat(true) // Keep label flat on the surface
                .zIndex(1.0f)
        } else {
            val status = item.status
            // The color is resolved on every call but only used on a cache miss, because the cache
            // key is the status alone.
            val color = StatusColors.getStatusColor(status).toArgb()
            val icon = getOrCreateIcon(status, color)

            markerOptions
                .position(item.position)
                .title(item.title)
                .icon(icon)
        }
    }

    /**
     * Runs for items whose marker already exists and applies the same icon choice as
     * onBeforeClusterItemRendered, so a changed status or label shows without recreating the
     * marker.
     */
    override fun onClusterItemUpdated(item: MapPointClusterItem, marker: Marker) {
        if (item.isPolylineLabel) {
            val icon = getOrCreateLabelIcon(item.label ?: "", item.rotation)
            marker.setIcon(icon)
            marker.setAnchor(0.5f, 0.5f)
            marker.setFlat(true)
            marker.setZIndex(1.0f)
        } else {
            val status = item.status
            val color = StatusColors.getStatusColor(status).toArgb()
            val icon = getOrCreateIcon(status, color)
            marker.setIcon(icon)
            marker.setTitle(item.title)
        }
    }

    /**
     * Clusters are rendered as hidden markers with a fully transparent icon.
     */
    override fun onBeforeClusterRendered(cluster: Cluster<MapPointClusterItem>, markerOptions: MarkerOptions) {
        // Use a completely transparent 1x1 bitmap
        val invisibleIcon = createInvisibleBitmap()
        
        markerOptions
            .position(cluster.position)
            .icon(invisibleIcon)
            .visible(false)
            .title(null)
            .snippet(null)
    }

    /**
     * Returns false if any item in the cluster is a polyline label,
     * otherwise true when the cluster has at least 3 items.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<MapPointClusterItem>): Boolean {
        // Never cluster polyline labels
        val hasLabels = cluster.items.any { it.isPolylineLabel }
        // One label is enough to split the whole group into individual markers, plain points
        // included.
        if (hasLabels) return false
        
        // Otherwise follow default cluster threshold (3+)
        return cluster.size >= minClusterSize
    }

    /**
     * No count text is produced for any bucket, which matches the hidden cluster markers.
     */
    override fun getClusterText(bucket: Int): String {
        return ""
    }

    private fun getOrCreateIcon(status: String, color: Int): BitmapDescriptor {
        return iconCache.getOrPut(status) {
            val bitmap = createMarkerBitmap(color)
            BitmapDescriptorFactory.fromBitmap(bitmap)
        }
    }

    /**
     * Draws a filled disc in the border color, then a smaller disc in the item color over it; with
     * the defaults, size 32 gives radius 16 and an inner radius of 14, leaving a 2 px white ring.
     */
    private fun createMarkerBitmap(
        color: Int,
        size: Int = 32,
        borderColor: Int = Color.White.toArgb(),
        borderWidth: Float = 2f
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val radius = size / 2f
        val paint = Paint().apply {
            isAntiAlias = true
        }

        paint.color = borderColor
        canvas.drawCircle(radius, radius, radius, paint)

        paint.color = color
        canvas.drawCircle(radius, radius, radius - borderWidth, paint)

        return bitmap
    }

    private fun createClusterBitmap(size: Int): BitmapDescriptor {
        val baseSize = 48
        val maxSize = 72
        val clusterSize = (baseSize + (size.coerceAtMost(100) / 10 * 2)).coerceAtMost(maxSize)

        val bitmap = Bitmap.createBitmap(clusterSize, clusterSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val radius = clusterSize / 2f

        val paint = Paint().apply {
            isAntiAlias = true
        }

        // Outer semi-transparent ring
        paint.color = Color(0x80808080).toArgb()
        canvas.drawCircle(radius, radius, radius, paint)

        // Inner circle
        paint.color = Color(0xB0606060).toArgb()
        canvas.drawCircle(radius, radius, radius * 0.75f, paint)

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    private fun getOrCreateLabelIcon(label: String, rotation: Float): BitmapDescriptor {
        // Rotation is truncated, so 45.2 and 45.9 degrees both give the key Main_45 and share
        // whichever bitmap was built first.
        val key = "${label}_${rotation.toInt()}"
        return labelCache.getOrPut(key) {
            val bitmap = createPolylineLabelBitmap(label, rotation)
            BitmapDescriptorFactory.fromBitmap(bitmap)
        }
    }

    private fun createPolylineLabelBitmap(label: String, rotationDegrees: Float): Bitmap {
        // Sizes are given in dp and scaled to pixels; at density 2 the text is 28 px and the
        // padding 12 px, so text bounds of 60x20 give an 84x44 bitmap.
        val density = context.resources.displayMetrics.density
        val textSize = 14f * density
        val padding = 6f * density

        val paint = Paint().apply {
            isAntiAlias = true
            this.color = android.graphics.Color.BLACK
            this.textSize = textSize
            typeface = Typeface.DEFAULT_BOLD
        }

        val textBounds = Rect()
        paint.getTextBounds(label, 0, label.length, textBounds)

        val width = (textBounds.width() + padding * 2).toInt()
        val height = (textBounds.height() + padding * 2).toInt()

        // 1. Create original bitmap (White background + Black border + Black text)
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Background fill
        val bgPaint = Paint().apply {
            isAntiAlias = true
            this.color = android.graphics.Color.WHITE
            style = Paint.Style.FILL
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        // Border
        val borderPaint = Paint().apply {
            isAntiAlias = true
            this.color = android.graphics.Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 1f * density
        }
        // The stroke is centered on the bitmap edge, so only its inner half lands inside the
        // canvas.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), borderPaint)

        // Text
        val x = padding - textBounds.left
        val y = padding - textBounds.top
        canvas.drawText(label, x, y, paint)

        // 2. Apply rotation
        if (rotationDegrees != 0f) {
            val matrix = android.graphics.Matrix()
            // The rotation pivots on the center, and createBitmap sizes its output to the rotated
            // rectangle's bounding box, so at 90 degrees the width and height swap.
            matrix.postRotate(rotationDegrees, width / 2f, height / 2f)
            return try {
                val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // createBitmap can return the source itself, so the original is recycled only when
                // a distinct bitmap comes back.
                if (rotatedBitmap != bitmap) {
                    bitmap.recycle()
                }
                rotatedBitmap
            } catch (e: Exception) {
                // If rotating throws, the label is still shown, just unrotated.
                bitmap
            }
        }

        return bitmap
    }

    /**
     * A new bitmap is created on every call rather than cached like the item icons.
     */
    private fun createInvisibleBitmap(): BitmapDescriptor {
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }
}
