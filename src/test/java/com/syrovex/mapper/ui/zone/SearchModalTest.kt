/*
 * Checks the search dialog with four points and one line, all at one place. Typing filters
 * features by label regardless of case. Picking a result enables Navigate, which reports the id
 * and feature type and then dismisses. Switching the type filter limits the results to lines.
 */
package com.syrovex.mapper.ui.zone

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchModalTest {
    @get:Rule
    val compose = createComposeRule()

    private val at = LatLng(48.85, 2.35)
    private val points = listOf(
        MapPointFeature(1, "MH-12", "planned", at),
        MapPointFeature(2, "Old mh 3", "planned", at),
        MapPointFeature(3, null, "planned", at),
        MapPointFeature(4, "Pump", "planned", at)
    )
    private val lines = listOf(MapMultiLineFeature(10, "Culvert 7", "planned", listOf(listOf(at, at))))

    @Test
    fun searchPicksAFeatureAndNavigatesToIt() {
        var navigated: Pair<Int, FeatureType>? = null
        var dismissed = false
        compose.setContent {
            SearchModal(
                onDismiss = { dismissed = true },
                onNavigate = { id, type -> navigated = id to type },
                pointFeatures = points,
                lineFeatures = lines
            )
        }
        compose.onNodeWithText("Type to search...").performTextInput("mh")
        // The field and the two matching labels
        compose.onAllNodesWithText("mh", substring = true, ignoreCase = true).assertCountEquals(3)
        compose.onNodeWithText("Pump").assertDoesNotExist()
        // Nothing is selected yet, so Navigate stays disabled.
        compose.onNodeWithText("Navigate").assertIsNotEnabled()

        compose.onNodeWithText("MH-12").performClick()
        compose.onNodeWithText("Navigate").assertIsEnabled().performClick()
        assertEquals(1 to FeatureType.MANHOLE_POINT, navigated)
        assertEquals(true, dismissed)

        // The type filters show the FeatureType names as text. After both clicks MH-12 is gone and
        // Navigate is disabled again, so the earlier pick does not survive the switch, and typing
        // cul then finds the culvert.
        compose.onNodeWithText("MANHOLE_POINT").performClick()
        compose.onNodeWithText("CULVERT_POLYLINE").performClick()
        compose.onNode(hasText("MH-12")).assertDoesNotExist()
        compose.onNodeWithText("Navigate").assertIsNotEnabled()
        compose.onNodeWithText("Type to search...").performTextInput("cul")
        compose.onNodeWithText("Culvert 7").assertExists()
    }
}
