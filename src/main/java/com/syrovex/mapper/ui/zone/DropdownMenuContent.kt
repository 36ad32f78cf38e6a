/*
 * Builds the two entries of the feature type dropdown; each click stores its type, clears the
 * query and the picked feature so nothing from the other type stays selected, then closes the
 * menu.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Items of the feature type menu; choosing one switches the type and resets the search.
@Composable
internal fun ColumnScope.DropdownMenuContent(
    selectedType: MutableState<FeatureType>,
    searchText: MutableState<String>,
    selectedFeature: MutableState<SearchableFeature?>,
    expandedDropdown: MutableState<Boolean>
) {
    // The label shown is the enum constant's name, so renaming the constant changes the visible
    // text.
    DropdownMenuItem(
        text = { Text(FeatureType.MANHOLE_POINT.name) },
        onClick = {
            selectedType.value = FeatureType.MANHOLE_POINT
            searchText.value = ""
            selectedFeature.value =  null
            expandedDropdown.value =  false
        }
    )

    // Adding a FeatureType constant also needs an entry here and a branch in SearchModal's when
    // expression, which has no else and would stop compiling.
    DropdownMenuItem(
        text = { Text(FeatureType.CULVERT_POLYLINE.name) },
        onClick = {
            selectedType.value = FeatureType.CULVERT_POLYLINE
            searchText.value = ""
            selectedFeature.value = null
            expandedDropdown.value = false
        }
    )
}
