/*
 * Fetches one project's zones from ZoneRepository when created and publishes each stage as a
 * ZonesUiState through a read-only StateFlow. Each update copies the current state, so fields a
 * branch does not set keep their earlier values.
 */
package com.syrovex.mapper.ui.zones

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syrovex.mapper.core.Result
import com.syrovex.mapper.data.repository.ZoneRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ZonesViewModel(context: Context, private val projectId: Int) : ViewModel() {

    private val repository = ZoneRepository(context)

    /**
     * Seeded with projectId so the state carries it before the first load completes.
     */
    private val _uiState = MutableStateFlow(ZonesUiState(projectId = projectId))
    val uiState: StateFlow<ZonesUiState> = _uiState.asStateFlow()

    init { loadZones() }

    fun loadZones(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // Clears any earlier error first, so a later successful load leaves no stale message.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

            // On Error the previous zones list stays and a null exception message becomes fixed
            // fallback text; Loading only keeps isLoading true.
            when (val result = repository.getZones(projectId, forceRefresh)) {
                is Result.Success -> _uiState.value = _uiState.value.copy(
                    zones        = result.data,
                    isLoading    = false,
                    errorMessage = null
                )
                is Result.Error -> _uiState.value = _uiState.value.copy(
                    isLoading    = false,
                    errorMessage = result.exception.message ?: "Unknown error occurred"
                )
                is Result.Loading -> _uiState.value = _uiState.value.copy(isLoading = true)
            }
        }
    }

    /**
     * Unlike the initial load, which passes false, this one passes forceRefresh as true.
     */
    fun retry() = loadZones(forceRefresh = true)
}
