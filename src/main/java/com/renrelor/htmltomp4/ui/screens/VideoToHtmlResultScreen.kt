/*
 * Shows the finished video-to-HTML export when VideoToHtmlViewModel's state is Success. It reuses
 * the ExportResult layout with text/html as the type and a code icon, and draws nothing in any
 * other state.
 */
package com.renrelor.htmltomp4.ui.screens

import android.text.format.Formatter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import com.renrelor.htmltomp4.data.VideoToHtmlState
import com.renrelor.htmltomp4.viewmodel.VideoToHtmlViewModel
import java.io.File

@Composable
fun VideoToHtmlResultScreen(
    viewModel: VideoToHtmlViewModel,
    onBackToDashboard: () -> Unit
) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    // The state leaves Success once the user goes back, while this screen is still on its way out.
    val success = state as? VideoToHtmlState.Success ?: return

    // The size comes from the state's fileSizeBytes, not from the disk; a 120-frame export reads
    // "120 frames, " followed by that size.
    ExportResult(
        title = "Your HTML file is ready",
        fileName = File(success.outputPath).name,
        details = "${success.frameCount} frames, ${Formatter.formatShortFileSize(context, success.fileSizeBytes)}",
        openLabel = "Open",
        onOpen = { viewUri(context, success.outputUri, "text/html") },
        onShare = { shareUri(context, success.outputUri, "text/html") },
        onBackToDashboard = onBackToDashboard,
        openIcon = Icons.Default.Code
    )
}
