/*
 * Wires the app's screens into one navigation host that starts on the dashboard. It runs two
 * flows: HTML-to-video (config, processing, preview) and video-to-HTML (config, processing,
 * result), plus a history screen. Three view models are created once above the host and passed to
 * the screens that need them, so the matching processing and result screens read the same instance
 * a config screen wrote to. Both processing screens share the history view model. Each flow's exit
 * calls its view model's resetState and pops back to the dashboard.
 */
package com.renrelor.htmltomp4.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.renrelor.htmltomp4.ui.screens.ConfigScreen
import com.renrelor.htmltomp4.ui.screens.DashboardScreen
import com.renrelor.htmltomp4.ui.screens.HistoryScreen
import com.renrelor.htmltomp4.ui.screens.PreviewScreen
import com.renrelor.htmltomp4.ui.screens.ProcessingScreen
import com.renrelor.htmltomp4.ui.screens.VideoToHtmlConfigScreen
import com.renrelor.htmltomp4.ui.screens.VideoToHtmlProcessingScreen
import com.renrelor.htmltomp4.ui.screens.VideoToHtmlResultScreen
import com.renrelor.htmltomp4.viewmodel.ConverterViewModel
import com.renrelor.htmltomp4.viewmodel.HistoryViewModel
import com.renrelor.htmltomp4.viewmodel.VideoToHtmlViewModel

/**
 * By default navController is one remembered for this composition, but a caller can pass its own
 * to drive navigation from outside.
 */
@Composable
fun AppNavGraph(navController: NavHostController = rememberNavController()) {
    // These are obtained outside NavHost, so they are scoped to the enclosing ViewModelStoreOwner
    // rather than to any back-stack entry. That is why they survive leaving a destination and one
    // instance reaches every route.
    val viewModel: ConverterViewModel = viewModel()
    val videoToHtmlViewModel: VideoToHtmlViewModel = viewModel()
    val historyViewModel: HistoryViewModel = viewModel()

    NavHost(navController = navController, startDestination = Routes.DASHBOARD) {
        composable(Routes.DASHBOARD) {
            DashboardScreen(
                converterViewModel = viewModel,
                videoToHtmlViewModel = videoToHtmlViewModel,
                historyViewModel = historyViewModel,
                onNavigateToConfig = { navController.navigate(Routes.CONFIG) },
                onNavigateToVideoConfig = { navController.navigate(Routes.VIDEO_CONFIG) },
                onNavigateToHistory = { navController.navigate(Routes.HISTORY) }
            )
        }

        composable(Routes.HISTORY) {
            // The trailing lambda pops one entry, and in this graph only the dashboard navigates
            // here.
            HistoryScreen(historyViewModel) { navController.popBackStack() }
        }

        composable(Routes.CONFIG) {
            ConfigScreen(
                viewModel = viewModel,
                onStartConversion = { navController.navigate(Routes.PROCESSING) },
                onBack = { navController.popBackStack() }
            )
        }
        // popUpTo(DASHBOARD) without inclusive drops config and processing from the stack, so Back
        // from preview lands on the dashboard rather than on a finished processing screen.
        composable(Routes.PROCESSING) {
            ProcessingScreen(
                viewModel = viewModel,
                historyViewModel = historyViewModel,
                onFinished = {
                    navController.navigate(Routes.PREVIEW) { popUpTo(Routes.DASHBOARD) }
                },
                onCancelled = {
                    viewModel.resetState()
                    navController.popBackStack(Routes.DASHBOARD, inclusive = false)
                }
            )
        }
        // resetState runs before popping because the view model outlives this route and would
        // otherwise still hold this run's state when config is opened again.
        composable(Routes.PREVIEW) {
            PreviewScreen(
                viewModel = viewModel,
                onBackToDashboard = {
                    viewModel.resetState()
                    navController.popBackStack(Routes.DASHBOARD, inclusive = false)
                }
            )
        }
        composable(Routes.VIDEO_CONFIG) {
            VideoToHtmlConfigScreen(
                viewModel = videoToHtmlViewModel,
                onStartConversion = { navController.navigate(Routes.VIDEO_PROCESSING) },
                onBack = { navController.popBackStack() }
            )
        }
        // The stack handling matches the HTML flow: finishing leaves the dashboard beneath the
        // result screen, and cancelling resets videoToHtmlViewModel before returning.
        composable(Routes.VIDEO_PROCESSING) {
            VideoToHtmlProcessingScreen(
                viewModel = videoToHtmlViewModel,
                historyViewModel = historyViewModel,
                onFinished = {
                    navController.navigate(Routes.VIDEO_RESULT) { popUpTo(Routes.DASHBOARD) }
                },
                onCancelled = {
                    videoToHtmlViewModel.resetState()
                    navController.popBackStack(Routes.DASHBOARD, inclusive = false)
                }
            )
        }
        composable(Routes.VIDEO_RESULT) {
            VideoToHtmlResultScreen(
                viewModel = videoToHtmlViewModel,
                onBackToDashboard = {
                    videoToHtmlViewModel.resetState()
                    navController.popBackStack(Routes.DASHBOARD, inclusive = false)
                }
            )
        }
    }
}
