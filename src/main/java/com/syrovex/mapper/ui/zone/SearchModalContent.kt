/*
 * Builds the body of a feature search dialog: a type dropdown, a label text field with a
 * suggestion overlay, and Cancel and Navigate buttons. All of its state lives in MutableState
 * holders owned by the caller and shared with SearchModalTypeSelector and
 * SearchModalSuggestionList. Writes from any of these places recompose the others. Control runs
 * from typing, through picking a suggestion that fills selectedFeatureState, to Navigate. Navigate
 * reports the chosen feature's id and type and then closes the dialog.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content of the search dialog: feature type selector, label search with
 * suggestions, and the cancel / navigate buttons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SearchModalContent(
    expandedDropdownState: MutableState<Boolean>,
    selectedTypeState: MutableState<FeatureType>,
    searchTextState: MutableState<String>,
    selectedFeatureState: MutableState<SearchableFeature?>,
    suggestions: List<SearchableFeature>,
    showSuggestionsState: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onNavigate: (Int, FeatureType) -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Search Features",
            modifier = Modifier.padding(bottom = 16.dp),
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = "Feature Type",
            modifier = Modifier.padding(bottom = 4.dp),
            style = MaterialTheme.typography.labelMedium
        )
        // The requested value is ignored; the menu simply toggles.
        ExposedDropdownMenuBox(
            expanded = expandedDropdownState.value,
            onExpandedChange = { expandedDropdownState.value = !expandedDropdownState.value }
        ) {
            // The selector is handed the search text and selected feature holders, not just the
            // type and expanded flags. Any change it makes to them shows up in the text field and
            // in the Navigate button's enabled state here.
            SearchModalTypeSelector(
                selectedTypeState = selectedTypeState,
                expandedDropdownState = expandedDropdownState,
                searchTextState = searchTextState,
                selectedFeatureState = selectedFeatureState
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Search Label",
            modifier = Modifier.padding(bottom = 4.dp),
            style = MaterialTheme.typography.labelMedium
        )
        Box {
            // Every edit clears the current selection, so Navigate turns off until a suggestion is
            // picked again. The overlay opens only when the new text holds a non-whitespace
            // character. For example, typing "ab" shows it, while deleting back to "" or " " hides
            // it.
            OutlinedTextField(
                value = searchTextState.value,
                onValueChange = {
                    searchTextState.value = it
                    selectedFeatureState.value = null
                    showSuggestionsState.value = !it.isBlank()
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Type to search...") },
                singleLine = true
            )
            // Suggestions overlay below the text field
            if (showSuggestionsState.value && suggestions.isNotEmpty()) {
                // Box stacks its children at the same origin, so the 56dp top padding pushes the
                // card below the text field instead of over it. The card is drawn after the field,
                // so it sits above any content in the Box. Its height is capped at 200dp.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 56.dp)
                        .heightIn(max = 200.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                ) {
                    // The list gets the text, selection and visibility holders. A selection
                    // written through them is what enables Navigate.
                    SearchModalSuggestionList(
                        suggestions = suggestions,
                        searchTextState = searchTextState,
                        selectedFeatureState = selectedFeatureState,
                        showSuggestionsState = showSuggestionsState
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel only calls onDismiss. It leaves the text, type and selection in the caller's
            // holders as they were.
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
            Spacer(Modifier.width(8.dp))
            // The null check repeats the enabled condition but reads the state again at click
            // time. When a feature is set, onNavigate receives its id and type first, and
            // onDismiss runs after it.
            Button(
                onClick = {
                    val feature = selectedFeatureState.value
                    if (feature != null) {
                        onNavigate(feature.id, feature.type)
                        onDismiss()
                    }
                },
                enabled = selectedFeatureState.value != null
            ) {
                Text("Navigate")
            }
        }
    }
}
