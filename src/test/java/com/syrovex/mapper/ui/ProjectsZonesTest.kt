/*
 * Drives the projects and zones screens with Compose against the stub backend. One test follows
 * AppRoot navigation from a project to its zones, into a zone map and back. The others check the
 * error and retry paths of single screens while the server is stopped. Every wait polls the
 * semantics tree for up to ten seconds.
 */
package com.syrovex.mapper.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.syrovex.mapper.TestBackend
import com.syrovex.mapper.data.local.AppDatabase
import com.syrovex.mapper.ui.nav.AppRoot
import com.syrovex.mapper.ui.projects.ProjectsScreen
import com.syrovex.mapper.ui.zones.ZonesScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectsZonesTest {
    /**
     * Reading the stub starts the server and sets the base URL before any screen builds its
     * client.
     */
    init {
        TestBackend.stub
    }

    @get:Rule
    val compose = createComposeRule()

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun projectsOpenTheirZonesAndZonesOpenTheMap() {
        compose.setContent { AppRoot() }
        waitFor("North Drainage")
        compose.onNodeWithText("North Drainage").performClick()
        waitFor("Zone A")
        compose.onNodeWithText("Zone B").assertIsDisplayed()
        // Dock Zone appears for project 2 in the retry test, so its absence here shows that the
        // list holds only this project's zones.
        compose.onNodeWithText("Dock Zone").assertDoesNotExist()

        compose.onNodeWithText("Zone B").performClick()
        waitFor("Zone map")
        // The map route loads that zone of that project into the cache
        val dao = AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).zonePartDao()
        // The cache fills in the background, so the test polls zone 2's count until both parts are
        // stored.
        compose.waitUntil(10_000) { runBlocking { dao.getCountForZone(2) } == 2 }
        assertEquals(setOf(1), runBlocking { dao.getAllForZone(2) }.map { it.projectId }.toSet())

        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Zone A")
        compose.onNodeWithText("Zones").assertIsDisplayed()
    }

    @Test
    fun projectsShowTheErrorOfAnUnreachableBackend() {
        TestBackend.stop()
        try {
            compose.setContent { ProjectsScreen(onOpenProject = {}) }
            waitFor("Failed to connect", substring = true)
        } finally {
            TestBackend.restart()
        }
    }

    @Test
    fun zonesRetryOnceTheBackendAnswers() {
        TestBackend.stop()
        try {
            compose.setContent { ZonesScreen(projectId = 2, onOpenZone = {}, onBack = {}) }
            waitFor("Retry")
        } finally {
            TestBackend.restart()
        }
        // The server is back before Retry is clicked, so the second load succeeds.
        compose.onNodeWithText("Retry").performClick()
        waitFor("Dock Zone")
    }
}
