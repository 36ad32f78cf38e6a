/*
 * Shows a dialog for finding a map feature of one type by its label. The remembered states hold
 * the chosen type, the query, the dropdown flag, the picked feature and the suggestion flag, and
 * SearchModalContent reads and writes them through MutableState. The labelled feature list is
 * rebuilt only when the type or an input list changes. The suggestions are rebuilt only when the
 * query or that list changes. Dismiss and navigate callbacks pass through unchanged.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

@Composable
fun SearchModal(
    onDismiss: () -> Unit,
    onNavigate: (Int, FeatureType) -> Unit,
    pointFeatures: List<MapPointFeature>,
    lineFeatures: List<MapMultiLineFeature>
) {
    // Every state resets to its start value each time the dialog enters composition again.
    val selectedType = remember { mutableStateOf(FeatureType.MANHOLE_POINT) }
    val searchText = remember { mutableStateOf("") }
    val expandedDropdown = remember { mutableStateOf(false) }
    val selectedFeature = remember { mutableStateOf<SearchableFeature?>(null) }
    val showSuggestions = remember { mutableStateOf(false) }


    // Lọc danh sách tính năng dựa trên loại đối tượng
    val availableFeatures = remember(selectedType.value, pointFeatures, lineFeatures) {
        // Features with a null or blank label are dropped first, so the !! in each map cannot
        // throw.
        when (selectedType.value) {

            FeatureType.MANHOLE_POINT -> pointFeatures
                .filter { !it.label.isNullOrBlank() }
                .map { SearchableFeature(it.id, it.label!!, FeatureType.MANHOLE_POINT)   }


            FeatureType.CULVERT_POLYLINE -> lineFeatures
                .filter { !it.label.isNullOrBlank() }
                .map { SearchableFeature(it.id, it.label!!, FeatureType.CULVERT_POLYLINE) }
        }
    }


    // Gợi ý tìm kiếm
    val suggestions = remember(searchText.value, availableFeatures) {
        // An empty or whitespace-only query lists every labelled feature of the chosen type.
        if (searchText.value.isBlank()) {
            availableFeatures
        } else {
            availableFeatures.filter {
                // A case-insensitive substring match: the query "mh" keeps "MH-12" and "Old mh"
                // but not "M-H".
                it.label.contains(searchText.value, ignoreCase = true)
            }
        }
    }

    // Dialog chính
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp
        ) {

            // The states go in as MutableState, so writes inside the content recompose this
            // function and refresh both lists.
            SearchModalContent(
                expandedDropdownState = expandedDropdown,
                selectedTypeState = selectedType,
                searchTextState = searchText,
                selectedFeatureState = selectedFeature,
                suggestions = suggestions,
                showSuggestionsState = showSuggestions,
                onDismiss = onDismiss,
                onNavigate = onNavigate,

            )


        }
    }




}
