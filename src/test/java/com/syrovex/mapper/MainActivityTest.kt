/*
 * Launches MainActivity under Robolectric against the stub backend and checks that its start
 * screen lists the projects that the backend serves.
 */
package com.syrovex.mapper

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reading the lazy stub starts the server and sets the base URL property before the rule
     * creates the activity.
     */
    init {
        TestBackend.stub
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheProjectsOfTheBackend() {
        // The list arrives asynchronously, so the test waits for one project name before it
        // asserts on the others.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("North Drainage").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Projects").assertIsDisplayed()
        compose.onNodeWithText("Harbour Sewers").assertIsDisplayed()
    }
}
