/*
 * Lists the projects using state held by the composable itself. A one-shot effect fetches them
 * through ProjectRepository and stores either the list or an error message, then clears the
 * loading flag. The body shows a spinner, the error text or a clickable list, checked in that
 * order, and a tapped row hands its project id to onOpenProject.
 */
package com.syrovex.mapper.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syrovex.mapper.core.Result
import com.syrovex.mapper.data.repository.ProjectRepository
import com.syrovex.mapper.domain.model.Project

/**
 * The first screen: the projects from the server; tapping one opens its zones.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectsScreen(onOpenProject: (Int) -> Unit) {
    val context = LocalContext.current
    // Held with remember, so these survive recomposition only; a fresh composition of the screen
    // starts empty and loading again and refetches.
    val projects = remember { mutableStateOf<List<Project>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorText = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the fetch runs once per entry into the composition, using a repository
    // built just for this call.
    LaunchedEffect(Unit) {
        // A Loading result leaves both the list and the error untouched, so once the flag clears
        // an empty list is shown.
        when (val result = ProjectRepository(context).getProjects()) {
            is Result.Success -> projects.value = result.data
            is Result.Error -> errorText.value = result.exception.message ?: "Failed to fetch projects"
            is Result.Loading -> Unit
        }
        // Cleared after both Success and Error, so the spinner goes once the call has returned.
        isLoading.value = false
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Projects") }) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Loading wins over the error, and the error over the list; a successful empty list
            // shows an empty LazyColumn.
            when {
                isLoading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // This null check is what guards the !! on the next line.
                errorText.value != null -> Text(
                    text = errorText.value!!,
                    modifier = Modifier.align(Alignment.Center).padding(16.dp),
                    color = MaterialTheme.colorScheme.error
                )
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by project id, so each row keeps its state with its project
                    // when the list changes; ids must be unique, since duplicate keys make
                    // LazyColumn throw.
                    items(projects.value, key = { it.id }) { project ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onOpenProject(project.id) }
                                .padding(16.dp)
                        ) {
                            Text(project.name, style = MaterialTheme.typography.titleMedium)
                            // The description and status lines appear only when non-null, so a row
                            // has one to three lines of text.
                            project.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                            project.status?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
