/*
 * Compose navigation graph for three screens: the project list, the zones of one project, and the
 * map of one zone. Screens get their ids from route strings built by Routes. They also get
 * callbacks that navigate forward or pop the back stack, so no screen holds the controller. Names
 * given to navArgument must match the placeholders in the Routes patterns.
 */
package com.syrovex.mapper.ui.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.syrovex.mapper.ui.projects.ProjectsScreen
import com.syrovex.mapper.ui.zone.ZoneMapScreen
import com.syrovex.mapper.ui.zones.ZonesScreen

@Composable
fun AppRoot() {
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = Routes.Projects) {
        composable(Routes.Projects) {
            ProjectsScreen(onOpenProject = { projectId ->
                nav.navigate(Routes.zones(projectId))
            })
        }
        // projectId is read as an Int; if the arguments bundle is null, the destination shows
        // nothing.
        composable(
            route = Routes.Zones,
            arguments = listOf(navArgument("projectId") { type = NavType.IntType })
        ) { entry ->
            val projectId = entry.arguments?.getInt("projectId") ?: return@composable
            ZonesScreen(
                projectId = projectId,
                onOpenZone = { zoneId -> nav.navigate(Routes.zoneMap(projectId, zoneId)) },
                onBack = { nav.popBackStack() }
            )
        }
        composable(
            route = Routes.ZoneMap,
            arguments = listOf(
                navArgument("projectId") { type = NavType.IntType },
                navArgument("zoneId") { type = NavType.IntType }
            )
        ) { entry ->
            val projectId = entry.arguments?.getInt("projectId") ?: return@composable
            // Both ids must be present; if the bundle is missing, the composable returns without
            // drawing the map.
            val zoneId = entry.arguments?.getInt("zoneId") ?: return@composable
            // From zoneMap/3/7, popping returns to zones/3 for the same project.
            ZoneMapScreen(projectId, zoneId, onNavigateUp = { nav.popBackStack() })
        }
    }
}
