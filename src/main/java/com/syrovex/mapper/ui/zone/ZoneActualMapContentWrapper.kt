/*
 * Hosts the Google map for a zone and wires it to the screen's shared states. The shown point and
 * line lists feed the cluster manager and the polylines, and a camera-move flow hands those lists
 * to the viewport collector. The full lists back search navigation, and a tapped point's allowed
 * statuses are fetched and shown in a dialog. The GoogleMap object arrives through MapEffect;
 * until then the cluster manager is null and every effect that uses it does nothing.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapEffect
import com.google.maps.android.compose.MapsComposeExperimentalApi
import com.google.maps.android.compose.Polyline
import com.syrovex.mapper.data.network.ApiClient
import com.syrovex.mapper.data.network.dto.AllowedStatusesDTO
import com.syrovex.mapper.data.repository.ZoneRepository
import com.syrovex.mapper.ui.theme.StatusColors
import kotlinx.coroutines.launch
import kotlin.math.atan2

/**
 * The map itself: points as clustered items, lines as status-coloured polylines with rotated
 * labels, viewport reloads on camera moves, the search dialog, and a point's allowed statuses
 * on tap.
 */
@OptIn(MapsComposeExperimentalApi::class)
@Composable
internal fun ZoneActualMapContentWrapper(
    modifier: Modifier,
    projectId: Int,
    zoneId: Int,
    showSearchModal: MutableState<Boolean>,
    pointsState: MutableState<List<MapPointFeature>>,
    linesState: MutableState<List<MapMultiLineFeature>>,
    allPointsState: MutableState<List<MapPointFeature>>,
    allLinesState: MutableState<List<MapMultiLineFeature>>,
    cameraPositionState: CameraPositionState
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { ZoneRepository(context) }
    // Filled once the map composes, through MapEffect; it drives rememberMapClusterManager and is
    // handed to the viewport collector.
    val googleMap = remember { mutableStateOf<GoogleMap?>(null) }
    val currentBounds = remember { mutableStateOf<LatLngBounds?>(null) }
    // Non-null means the dialog at the end is shown; setting it back to null closes it.
    val allowedStatuses = remember { mutableStateOf<AllowedStatusesDTO?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val clusterManager = rememberMapClusterManager(googleMap.value, cameraPositionState)

    // Both lists are keys, so any change to either, such as a viewport reload, rebuilds the whole
    // item set; line labels go in as extra items beside the points, and lines without a label add
    // nothing.
    LaunchedEffect(clusterManager, pointsState.value, linesState.value) {
        clusterManager?.setItems(
            pointsState.value.map { MapPointClusterItem(it.id, it.label, it.status, it.latLng) } +
                linesState.value.mapNotNull { lineLabelItem(it) }
        )
    }
    // Keyed on the manager alone, so the listener is set once per manager; point taps start the
    // status fetch and return true, so the library treats the click as handled, while label taps
    // return false and fetch nothing.
    LaunchedEffect(clusterManager) {
        clusterManager?.setOnClusterItemClickListener { item ->
            if (!item.isPolylineLabel) {
                // Launched rather than awaited because the listener is a plain callback; the scope
                // ends with the composition, which cancels a fetch still running.
                scope.launch {
                    showAllowedStatuses(ApiClient.getService(context), item.id, allowedStatuses, snackbarHostState)
                }
            }
            !item.isPolylineLabel
        }
    }
    // Runs once per composition; snapshotFlow re-reads the camera position whenever that state
    // changes and emits only distinct pairs, each passed to a ZoneMapViewportCollector that is
    // handed the map, bounds, repository and list states.
    LaunchedEffect(Unit) {
        snapshotFlow { cameraPositionState.position to cameraPositionState.position.zoom }
            .collect(
                ZoneMapViewportCollector(
                    googleMap, currentBounds, scope, repository, projectId, zoneId, pointsState, linesState
                )
            )
    }

    Box(modifier) {
        // Points are not drawn as markers here; they reach the map only through the cluster
        // manager.
        GoogleMap(modifier = Modifier.fillMaxSize(), cameraPositionState = cameraPositionState) {
            // Keyed on Unit, so the map object is captured once, and storing it is what creates
            // the cluster manager.
            MapEffect(Unit) { map -> googleMap.value = map }
            // A line with several paths draws one polyline per path, all in the line's status
            // colour.
            linesState.value.forEach { line ->
                line.paths.forEach { path ->
                    Polyline(points = path, color = StatusColors.getStatusColor(line.status), width = 8f)
                }
            }
        }
        // This host shows only the allowed-status failures posted from this function, at the
        // bottom of the map box.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }

    // Search targets come from the full lists, not the viewport lists, so a feature that is off
    // screen can still be found.
    if (showSearchModal.value) {
        SearchModal(
            onDismiss = { showSearchModal.value = false },
            onNavigate = { id, type ->
                val target = when (type) {
                    // An id that is not found gives null, and the camera stays where it is.
                    FeatureType.MANHOLE_POINT -> allPointsState.value.find { it.id == id }?.latLng
                    // A line goes to the middle vertex of its first path: index 2 for both 5 and 4
                    // vertices; an empty paths list makes first throw.
                    FeatureType.CULVERT_POLYLINE -> allLinesState.value.find { it.id == id }?.paths?.first()?.let { it[it.size / 2] }
                }
                target?.let { cameraPositionState.position = CameraPosition.fromLatLngZoom(it, 18f) }
            },
            pointFeatures = allPointsState.value,
            lineFeatures = allLinesState.value
        )
    }

    // An empty allowed list is shown as "Allowed: none".
    allowedStatuses.value?.let { statuses ->
        AlertDialog(
            onDismissRequest = { allowedStatuses.value = null },
            confirmButton = { TextButton(onClick = { allowedStatuses.value = null }) { Text("OK") } },
            title = { Text("Allowed statuses") },
            text = {
                Text(
                    "Current: ${statuses.current}\nRole: ${statuses.role}\n" +
                        "Allowed: ${statuses.allowed.joinToString().ifEmpty { "none" }}"
                )
            }
        )
    }
}

/**
 * A labelled line's label item: at the middle of its first path, turned along the segment there
 * (screen degrees, kept within ±90 so the text reads upright).
 */
private fun lineLabelItem(line: MapMultiLineFeature): MapPointClusterItem? {
    // A null, empty or blank label gives no item, so that line carries no label on the map.
    val label = line.label?.takeIf { it.isNotBlank() } ?: return null
    val path = line.paths.first()
    // Picks the segment from the middle vertex to the next one: with 5 vertices a is index 2 and b
    // is index 3; with a single vertex, b falls back to a.
    val a = path[(path.size - 1) / 2]
    val b = path.getOrElse((path.size - 1) / 2 + 1) { a }
    // The latitude difference is taken as a minus b so the angle grows clockwise, as screen
    // rotation does; a segment heading due north gives atan2(-d, 0) = -90, due east gives 0, and a
    // lone vertex gives atan2(0, 0) = 0.
    var rotation = Math.toDegrees(atan2(a.latitude - b.latitude, b.longitude - a.longitude)).toFloat()
    // Folds the angle into ±90: a segment heading due west, 180, becomes 0, so the text is not
    // upside down.
    if (rotation > 90f) rotation -= 180f else if (rotation < -90f) rotation += 180f
    // This is the midpoint of that one segment, not of the whole path; a single vertex gives the
    // vertex itself.
    val middle = LatLng((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2)
    return MapPointClusterItem(line.id, label, line.status, middle, isPolylineLabel = true, rotation = rotation)
}
