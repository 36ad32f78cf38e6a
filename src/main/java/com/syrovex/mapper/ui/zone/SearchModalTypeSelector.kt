/*
 * The type picker inside the search dialog's exposed dropdown box. It pairs a read-only field,
 * registered as the box's menu anchor, with a menu whose items come from DropdownMenuContent. That
 * function is handed all four states: type, search text, selected feature and the open flag.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * The feature type field of the search dialog and its menu; read-only, it shows the selected
 * type's name and opens the menu anchored to it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.SearchModalTypeSelector(
    selectedTypeState: MutableState<FeatureType>,
    expandedDropdownState: MutableState<Boolean>,
    searchTextState: MutableState<String>,
    selectedFeatureState: MutableState<SearchableFeature?>
) {
    // The field shows the enum constant's name as written in code, e.g. MANHOLE_POINT;
    // onValueChange is empty because the field is read-only and its value comes only from
    // selectedTypeState.
    OutlinedTextField(
        value = selectedTypeState.value.name,
        onValueChange = {},
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedDropdownState.value) },
        modifier = Modifier
            .menuAnchor(MenuAnchorType.PrimaryNotEditable)
            .fillMaxWidth()
    )
    // Dismissing by tapping outside or pressing back only clears the expanded flag; type, text and
    // selection keep their values.
    ExposedDropdownMenu(
        expanded = expandedDropdownState.value,
        onDismissRequest = { expandedDropdownState.value = false }
    ) {
        DropdownMenuContent(
            selectedType = selectedTypeState,
            searchText = searchTextState,
            selectedFeature = selectedFeatureState,
            expandedDropdown = expandedDropdownState
        )
    }
}
