/*
 * Launches the real activity against the stub backend for a manual run and prints what the user
 * would see once loading ends.
 */
package com.syrovex.mapper

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here (not a test; see README): the stubs/ backend, then MainActivity under
 * Robolectric, printing the text that its first screen shows once the projects have loaded.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    init {
        // Runs at construction, before the rule launches the activity, so the backend address is
        // printed before any screen appears.
        println("Backend: ${TestBackend.stub.baseUrl}")
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val progress = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        // Waits up to 10,000 ms for no node with progress range info to remain; a spinner that
        // never goes away makes waitUntil throw a timeout.
        compose.waitUntil(10_000) { compose.onAllNodes(progress).fetchSemanticsNodes().isEmpty() }
        // The unmerged tree lists each Text node on its own rather than merged into its clickable
        // row, and a node with several strings prints one line per string.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("Screen: $it") }
    }
}
