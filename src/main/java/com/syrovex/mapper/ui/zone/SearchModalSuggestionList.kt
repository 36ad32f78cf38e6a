/*
 * Renders the search dialog's suggestions and writes the user's pick back into three states the
 * dialog owns: the search text, the selected feature and whether the list is shown.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Scrollable list of suggestion labels; picking one fills the search text with it, makes it the
 * selected feature and hides the list.
 */
@Composable
internal fun SearchModalSuggestionList(
    suggestions: List<SearchableFeature>,
    searchTextState: MutableState<String>,
    selectedFeatureState: MutableState<SearchableFeature?>,
    showSuggestionsState: MutableState<Boolean>
) {
    LazyColumn {
        // Items carry no key, so rows are tracked by position; when the list is filtered or
        // reordered, rows are rebound by index.
        items(suggestions) { feature ->
            Text(
                text = feature.label,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Setting the text to the exact label keeps the field and the selection in
                        // agreement, and hiding the list means the next recomposition shows the
                        // chosen label with no suggestions under it.
                        searchTextState.value = feature.label
                        selectedFeatureState.value = feature
                        showSuggestionsState.value = false
                    }
                    .padding(12.dp)
            )
        }
    }
}
