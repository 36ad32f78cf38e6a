/*
 * Owns every state the zone map needs and hands it down. loadZoneData fills the full and shown
 * feature lists for the current project and zone, and ZoneActualMapPaddedContent draws the map
 * from those states. A disposable effect starts location updates when a location permission is
 * held and gives back a disposable for the screen's exit. The loading and error overlays sit over
 * the map in one box, so the map is composed even while loading.
 */
package com.syrovex.mapper.ui.zone

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.rememberCameraPositionState
import com.syrovex.mapper.data.network.dto.ZonePartDTO
import com.syrovex.mapper.data.repository.ZoneRepository
import kotlinx.coroutines.launch

/**
 * The zone map screen: holds the screen's state, loads the zone once, follows the user's
 * location while it is shown, and draws the top bar, progress, error text and the map.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZoneActualMapScreen(
    projectId: Int,
    zoneId: Int,
    onNavigateUp: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { ZoneRepository(context) }
    // The shown pair (pointsState, linesState) goes to the map and the viewport collector, while
    // the full pair (allPointsState, allLinesState) feeds search navigation.
    val pointsState = remember { mutableStateOf<List<MapPointFeature>>(emptyList()) }
    val linesState = remember { mutableStateOf<List<MapMultiLineFeature>>(emptyList()) }
    val allPointsState = remember { mutableStateOf<List<MapPointFeature>>(emptyList()) }
    val allLinesState = remember { mutableStateOf<List<MapMultiLineFeature>>(emptyList()) }
    val partMapState = remember { mutableStateOf<Map<Int, ZonePartDTO>>(emptyMap()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val cameraPositionState = rememberCameraPositionState()
    val showSearchModal = remember { mutableStateOf(false) }
    // These two go only to ZoneLocationCallback, together with the scope and the camera state.
    val currentLocation = remember { mutableStateOf<LatLng?>(null) }
    val hasCenteredOnUser = remember { mutableStateOf(false) }

    // Keyed on both ids, so moving to another zone restarts the load and cancels one still
    // running.
    LaunchedEffect(projectId, zoneId) {
        loadZoneData(
            repository, projectId, zoneId,
            allPointsState, allLinesState, pointsState, linesState, partMapState,
            isLoading, cameraPositionState, errorText, scope, snackbarHostState
        )
    }

    // Location updates run while the screen is shown; without the permission a snackbar says so.
    DisposableEffect(Unit) {
        // Either fine or coarse permission is enough; the check runs once, when the effect starts,
        // so a permission granted later takes effect only when the screen is composed again.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (granted) {
            val fusedClient = LocationServices.getFusedLocationProviderClient(context)
            val callback = ZoneLocationCallback(currentLocation, hasCenteredOnUser, scope, cameraPositionState)
            // High-accuracy requests with a 5,000 ms interval, asking for an update about every
            // five seconds.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L).build()
            // Results are delivered on the main looper, the thread Compose state is written from;
            // if the request fails, a snackbar is posted from the composition scope.
            fusedClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
                .addOnFailureListener { e -> scope.launch { showZoneError(snackbarHostState, e) } }
            // Both branches must end in a DisposableEffectResult; this one holds the client and
            // callback for when the screen leaves.
            LocationUpdatesDisposable(fusedClient, callback)
        } else {
            scope.launch { showPermissionDenied(snackbarHostState) }
            // Nothing was registered, so there is nothing to undo on exit.
            EmptyDisposable()
        }
    }

    // This snackbar host serves the loader and the location messages; the map wrapper has its own
    // host for status failures.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Zone map") },
                navigationIcon = {
                    IconButton(onClick = onNavigateUp) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { showSearchModal.value = true }) {
                        Icon(Icons.Filled.Search, contentDescription = "Search")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(Modifier.fillMaxSize()) {
            // Composed first, so the loading and error overlays that follow are stacked on top of
            // the map.
            ZoneActualMapPaddedContent(
                projectId = projectId,
                zoneId = zoneId,
                showSearchModal = showSearchModal,
                pointsState = pointsState,
                linesState = linesState,
                allPointsState = allPointsState,
                allLinesState = allLinesState,
                cameraPositionState = cameraPositionState,
                padding = padding
            )
            // The spinner overlays the map rather than replacing it, so the map and its camera
            // state already exist while loading.
            if (isLoading.value) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            // The error text also overlays the map; the Scaffold padding keeps it clear of the top
            // bar.
            errorText.value?.let {
                Text(
                    text = it,
                    modifier = Modifier.align(Alignment.Center).padding(padding).padding(16.dp),
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
