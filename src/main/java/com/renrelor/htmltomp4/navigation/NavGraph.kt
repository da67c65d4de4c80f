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

@Composable
fun AppNavGraph(navController: NavHostController = rememberNavController()) {
    // The view models are obtained here, outside any destination, so they are scoped to the
    // enclosing ViewModelStoreOwner rather than to one back stack entry. Every screen below shares
    // the same instances, which is how config, processing and preview see one conversion state.
    val viewModel: ConverterViewModel = viewModel()
    val videoToHtmlViewModel: VideoToHtmlViewModel = viewModel()
    val historyViewModel: HistoryViewModel = viewModel()

    // The popBackStack("dashboard", inclusive = false) calls below rely on this start destination
    // staying at the bottom of the stack.
    NavHost(navController = navController, startDestination = "dashboard") {
        composable("dashboard") {
            DashboardScreen(
                converterViewModel = viewModel,
                videoToHtmlViewModel = videoToHtmlViewModel,
                historyViewModel = historyViewModel,
                onNavigateToConfig = { navController.navigate("config") },
                onNavigateToVideoConfig = { navController.navigate("video_config") },
                onNavigateToHistory = { navController.navigate("history") }
            )
        }

        composable("history") {
            HistoryScreen(historyViewModel) { navController.popBackStack() }
        }

        composable("config") {
            ConfigScreen(
                viewModel = viewModel,
                onStartConversion = { navController.navigate("processing") },
                onBack = { navController.popBackStack() }
            )
        }
        // On completion, popUpTo("dashboard") clears config and processing from the stack, so Back
        // from preview returns to the dashboard instead of re-entering processing. onBack also
        // skips config.
        composable("processing") {
            ProcessingScreen(
                viewModel = viewModel,
                historyViewModel = historyViewModel,
                onFinished = {
                    navController.navigate("preview") { popUpTo("dashboard") }
                },
                onCancelled = {
                    viewModel.resetState()
                    navController.popBackStack("dashboard", inclusive = false)
                }
            )
        }
        // resetState runs before popping because the shared view model outlives this screen, so
        // the next conversion starts empty.
        composable("preview") {
            PreviewScreen(
                viewModel = viewModel,
                onBackToDashboard = {
                    viewModel.resetState()
                    navController.popBackStack("dashboard", inclusive = false)
                }
            )
        }
        composable("video_config") {
            VideoToHtmlConfigScreen(
                viewModel = videoToHtmlViewModel,
                onStartConversion = { navController.navigate("video_processing") },
                onBack = { navController.popBackStack() }
            )
        }
        // Follows the same back stack rules as "processing".
        composable("video_processing") {
            VideoToHtmlProcessingScreen(
                viewModel = videoToHtmlViewModel,
                historyViewModel = historyViewModel,
                onFinished = {
                    navController.navigate("video_result") { popUpTo("dashboard") }
                },
                onCancelled = {
                    videoToHtmlViewModel.resetState()
                    navController.popBackStack("dashboard", inclusive = false)
                }
            )
        }
        composable("video_result") {
            VideoToHtmlResultScreen(
                viewModel = videoToHtmlViewModel,
                onBackToDashboard = {
                    videoToHtmlViewModel.resetState()
                    navController.popBackStack("dashboard", inclusive = false)
                }
            )
        }
    }
}
