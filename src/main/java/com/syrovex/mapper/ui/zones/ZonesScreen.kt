/*
 * Shows one project's zones, with the state held in ZonesViewModel. The screen collects its
 * uiState flow and draws a spinner, an error with a retry button, or a clickable list, checked in
 * that order. Tapping a row hands the zone id to onOpenZone, and the back arrow calls onBack.
 */
package com.syrovex.mapper.ui.zones

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

/**
 * The zones of one project. The view model lives as long as the screen's back-stack entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZonesScreen(
    projectId: Int,
    onOpenZone: (Int) -> Unit,
    onBack: () -> Unit
) {
    // The view model gets the application context, so the model, which outlives this composition,
    // holds on to no activity.
    val context = LocalContext.current.applicationContext
    // The factory runs only when this owner has no model yet, so a different projectId arriving at
    // the same back-stack entry still gets the model built with the first one.
    val viewModel: ZonesViewModel = viewModel(
        factory = viewModelFactory { initializer { ZonesViewModel(context, projectId) } }
    )
    // Reading through the delegate gives the latest value, so each emission recomposes whatever
    // reads uiState.
    val uiState by viewModel.uiState.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Zones") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Copied into a local because a value read through the delegated uiState cannot be
            // smart cast to non-null inside the when branch.
            val errorMessage = uiState.errorMessage
            when {
                // Loading takes precedence, so an error shows only once isLoading is false.
                uiState.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                errorMessage != null -> Column(
                    Modifier.align(Alignment.Center).padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(errorMessage, color = MaterialTheme.colorScheme.error)
                    // What retry does is left to the view model; the screen just redraws from
                    // whatever state it emits next.
                    Button(onClick = { viewModel.retry() }) { Text("Retry") }
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by zone id; ids must be unique in the list, since duplicate
                    // keys make LazyColumn throw.
                    items(uiState.zones, key = { it.id }) { zone ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onOpenZone(zone.id) }
                                .padding(16.dp)
                        ) {
                            Text(zone.zoneName, style = MaterialTheme.typography.titleMedium)
                            zone.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                            zone.status?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
