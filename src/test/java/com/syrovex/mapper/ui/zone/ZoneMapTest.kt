/*
 * Tests the zone map's parts against the stub backend one at a time. They cover loadZoneData
 * filling the states, the cache and the camera, and the repository viewport queries with
 * updateViewport. They also cover ZoneMapViewportCollector discarding a superseded region's
 * result, the composed screen with permission denied or the server down, ZoneLocationCallback, and
 * showAllowedStatuses. The states below let these functions run without composing the screen.
 * Tests that swap Main get it reset afterwards.
 */
package com.syrovex.mapper.ui.zone

import android.content.Context
import android.location.Location
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IProjectionDelegate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import com.google.maps.android.compose.CameraPositionState
import com.syrovex.mapper.TestBackend
import com.syrovex.mapper.data.local.AppDatabase
import com.syrovex.mapper.data.local.TokenStore
import com.syrovex.mapper.data.network.ApiClient
import com.syrovex.mapper.data.network.dto.AllowedStatusesDTO
import com.syrovex.mapper.data.network.dto.LoginRequest
import com.syrovex.mapper.data.network.dto.ZonePartDTO
import com.syrovex.mapper.data.repository.ZoneRepository
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ZoneMapTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = TestBackend.stub

    @get:Rule
    val compose = createComposeRule()

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * setMain changes Main for the whole process, so without this reset one test's dispatcher
     * would carry into the next.
     */
    @After
    fun resetMainDispatcher() = Dispatchers.resetMain()

    // loadZoneData's states, as ZoneActualMapScreen holds them
    private val allPoints = mutableStateOf<List<MapPointFeature>>(emptyList())
    private val allLines = mutableStateOf<List<MapMultiLineFeature>>(emptyList())
    private val points = mutableStateOf<List<MapPointFeature>>(emptyList())
    private val lines = mutableStateOf<List<MapMultiLineFeature>>(emptyList())
    private val partMap = mutableStateOf<Map<Int, ZonePartDTO>>(emptyMap())
    private val camera = CameraPositionState()
    private val aroundMh102 = LatLngBounds(LatLng(48.8555, 2.3295), LatLng(48.8565, 2.3305))
    private val aroundCv112 = LatLngBounds(LatLng(48.8595, 2.3095), LatLng(48.8625, 2.3205))

    private fun load(repository: ZoneRepository) = runBlocking {
        // The test thread is the main looper's, so Main runs in place here
        Dispatchers.setMain(Dispatchers.Unconfined)
        // Loads project 1, zone 1. Passing this as the scope means runBlocking waits for anything
        // that loadZoneData launches, so the states are filled when load returns.
        loadZoneData(
            repository, 1, 1, allPoints, allLines, points, lines, partMap, mutableStateOf(true), camera,
            mutableStateOf(null), this, SnackbarHostState()
        )
    }

    @Test
    fun zoneLoadFillsTheMapStatesTheCacheAndTheCamera() {
        load(ZoneRepository(context))
        assertEquals(setOf(101, 102, 103), points.value.map { it.id }.toSet())
        assertEquals(setOf(111, 112, 113), lines.value.map { it.id }.toSet())
        assertEquals(setOf(101, 102, 103, 111, 112, 113), partMap.value.keys)
        assertEquals(points.value, allPoints.value)
        assertEquals(6, runBlocking { AppDatabase.getInstance(context).zonePartDao().getCountForZone(1) })
        val target = camera.position.target
        assertTrue(target.latitude in 48.849..48.863 && target.longitude in 2.300..2.360)

        // Nothing to fit: the camera stays
        val untouched = CameraPositionState()
        runBlocking { fitCameraToData(untouched, emptyList(), emptyList()) }
        assertEquals(CameraPositionState().position, untouched.position)
    }

    @Test
    fun viewportReadsOnlyWhatIsInItsBox() = runBlocking {
        val repository = ZoneRepository(context)
        load(repository)
        // These queries read the cache that load() filled. The line query also takes a zoom, here
        // 15.
        assertEquals(listOf(102), repository.getPointsInViewport(1, 1, aroundMh102).map { it.id })
        assertEquals(emptyList<Int>(), repository.getLinesInViewport(1, 1, aroundMh102, 15f).map { it.id })
        assertEquals(listOf(112), repository.getLinesInViewport(1, 1, aroundCv112, 15f).map { it.id })

        // Given all three points and 2, updateViewport leaves two points in the state, and the
        // empty line list leaves lines empty.
        updateViewport(points, allPoints.value, 2, lines, emptyList())
        assertEquals(2, points.value.size)
        assertEquals(emptyList<MapMultiLineFeature>(), lines.value)
    }

    @Test
    fun newCameraPositionDropsTheOldRegionsLoad() = runBlocking {
        val repository = ZoneRepository(context)
        load(repository)
        // Main holds each state update until the test runs it
        val mainTasks = LinkedBlockingQueue<Runnable>()
        // Queued blocks run only when the test calls run(), so the two results can be applied in
        // reverse order on purpose.
        Dispatchers.setMain(object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) = mainTasks.put(block)
        })
        // A map whose projection shows the region set last
        var shown = LatLngBounds(LatLng(0.0, 0.0), LatLng(0.0, 0.0))
        // Builds an implementation of a map interface through a reflection proxy, where every
        // method returns answer(). That is enough for GoogleMap to hand back the projection below.
        fun <T> delegate(type: Class<T>, answer: () -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> answer() })
        val projection = delegate(IProjectionDelegate::class.java) {
            // Every corner and the bounds of the visible region come from shown, so the collector
            // reads whichever box was set last.
            VisibleRegion(shown.southwest, shown.southwest, shown.northeast, shown.northeast, shown)
        }
        val map = GoogleMap(delegate(IGoogleMapDelegate::class.java) { projection })
        // Loads run on Dispatchers.IO, and each result reaches points and lines only through a
        // Main task, which is why moveTo waits on the queue.
        val collector = ZoneMapViewportCollector(
            mutableStateOf(map), mutableStateOf(null), CoroutineScope(Dispatchers.IO), repository, 1, 1, points, lines
        )
        // Sets the shown box and emits a camera position at zoom 15 for it. It then waits up to
        // ten seconds for the queued state update, and a timeout fails on the !!.
        suspend fun moveTo(bounds: LatLngBounds): Runnable {
            shown = bounds
            collector.emit(CameraPosition(bounds.center, 15f, 0f, 0f) to 15f)
            return mainTasks.poll(10, TimeUnit.SECONDS)!!
        }

        val oldRegion = moveTo(aroundMh102)
        val newRegion = moveTo(aroundCv112)
        // The old region's load lands last and must not overwrite the new one
        newRegion.run()
        oldRegion.run()
        assertEquals(emptyList<Int>(), points.value.map { it.id })
        assertEquals(listOf(112), lines.value.map { it.id })
    }

    @Test
    fun mapScreenComposesAndTellsOfADeniedLocationPermission() {
        // Robolectric grants no runtime permissions unless a test asks it to, so the screen
        // reports location access as denied.
        compose.setContent { ZoneMapScreen(projectId = 1, zoneId = 1, onNavigateUp = {}) }
        waitFor("Location permission denied")
        compose.onNodeWithText("Zone map").assertIsDisplayed()
        // The search action opens the dialog over the zone's points
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNodeWithText("Type to search...").performTextInput("MH")
        // Finding MH-101 shows that the dialog searches the points the screen loaded.
        waitFor("MH-101")
    }

    @Test
    fun unreachableBackendShowsTheLoadError() {
        TestBackend.stop()
        try {
            compose.setContent { ZoneMapScreen(projectId = 2, zoneId = 3, onNavigateUp = {}) }
            waitFor("Failed to connect", substring = true)
        } finally {
            TestBackend.restart()
        }
    }

    @Test
    fun locationFixSetsTheCurrentLocation() {
        val current = mutableStateOf<LatLng?>(null)
        val fix = Location("gps").apply { latitude = 48.85; longitude = 2.35 }
        // Unconfined runs whatever the callback launches right away, so current is set before the
        // assertion.
        ZoneLocationCallback(current, mutableStateOf(true), CoroutineScope(Dispatchers.Unconfined), camera)
            .onLocationResult(LocationResult.create(listOf(fix)))
        assertEquals(LatLng(48.85, 2.35), current.value)
    }

    @Test
    fun tappedPointShowsTheStatusesThatTheServerAllows() = runBlocking {
        val api = ApiClient.getService(context)
        val login = api.login(LoginRequest("engineer@example.com", "engineer-pass")).data!!
        // Saving the tokens makes the allowed-statuses call go out as the engineer instead of a
        // guest.
        TokenStore.getInstance(context).saveTokens(login.accessToken!!, null, login.refreshToken!!, null, "Bearer")
        val shown = mutableStateOf<AllowedStatusesDTO?>(null)
        showAllowedStatuses(api, 101, shown, SnackbarHostState())
        assertEquals(AllowedStatusesDTO("planned", "engineer", listOf("in_progress")), shown.value)
    }

    @Test
    fun failedAllowedStatusesShowTheSnackbar() = runBlocking {
        val snackbar = SnackbarHostState()
        TestBackend.stop()
        try {
            // The call is launched rather than awaited, because showing a snackbar suspends until
            // it is dismissed. The test polls for the message and then cancels the launch.
            val tap = launch { showAllowedStatuses(ApiClient.getService(context), 101, mutableStateOf(null), snackbar) }
            withTimeout(10_000) { while (snackbar.currentSnackbarData == null) delay(10) }
            assertEquals("Failed to load allowed statuses", snackbar.currentSnackbarData!!.visuals.message)
            tap.cancel()
        } finally {
            TestBackend.restart()
        }
    }
}
