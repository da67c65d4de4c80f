/*
 * Shows the finished HTML-to-MP4 export once ConverterViewModel reports Success. PreviewScreen
 * reads the output path and Uri from that state and measures the file on disk. It then fills
 * ExportResult with the file name, a short size, and Play and Share actions that pass the Uri to
 * viewUri and shareUri as video/mp4. ExportResult is the layout both result screens share: a check
 * icon, a title, a card with name and details, open and share buttons, and a link back to the
 * dashboard.
 */
package com.renrelor.htmltomp4.ui.screens

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renrelor.htmltomp4.data.ConversionState
import com.renrelor.htmltomp4.ui.theme.BackgroundDark
import com.renrelor.htmltomp4.ui.theme.PrimaryPurple
import com.renrelor.htmltomp4.ui.theme.SecondaryTeal
import com.renrelor.htmltomp4.ui.theme.glassCard
import com.renrelor.htmltomp4.viewmodel.ConverterViewModel
import java.io.File

@Composable
fun PreviewScreen(
    viewModel: ConverterViewModel,
    onBackToDashboard: () -> Unit
) {
    val context = LocalContext.current
    // For any state other than Success the composable returns early and draws nothing.
    val state by viewModel.state.collectAsState()
    // The state leaves Success once the user goes back, while this screen is still on its way out.
    val success = state as? ConversionState.Success ?: return
    // The path supplies only the name and the size; opening and sharing use outputUri. File equals
    // compares paths, so the size is read again only for a different output path, and a missing
    // file reads as 0 bytes.
    val file = File(success.outputPath)
    // Read from disk once per export, not on every recomposition.
    val fileSize = remember(file) { file.length() }

    // formatShortFileSize turns the byte count into a short, localized size string.
    ExportResult(
        title = "Your video is ready",
        fileName = file.name,
        details = Formatter.formatShortFileSize(context, fileSize),
        openLabel = "Play",
        onOpen = { viewUri(context, success.outputUri, "video/mp4") },
        onShare = { shareUri(context, success.outputUri, "video/mp4") },
        onBackToDashboard = onBackToDashboard
    )
}

/**
 * The finished export, with buttons to open it, share it and go back to the dashboard.
 */
@Composable
internal fun ExportResult(
    title: String,
    fileName: String,
    details: String,
    openLabel: String,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onBackToDashboard: () -> Unit,
    openIcon: ImageVector = Icons.Default.PlayArrow
) {
    // The Box fills the screen inside the system bar insets and centres the column within it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .systemBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Default.CheckCircle, contentDescription = null, tint = SecondaryTeal, modifier = Modifier.size(72.dp))
            Spacer(Modifier.height(16.dp))
            Text(title, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(20.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .glassCard(16)
                    .padding(16.dp)
            ) {
                Text(fileName, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(4.dp))
                Text(details, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(24.dp))
            // weight(1f) on each button splits the row into two equal halves.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = onOpen,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryPurple)
                ) {
                    // openIcon defaults to PlayArrow; the HTML result screen passes a code icon
                    // instead.
                    Icon(openIcon, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(openLabel)
                }
                OutlinedButton(onClick = onShare, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Share")
                }
            }
            Spacer(Modifier.height(12.dp))
            // Navigation is left to the caller; this composable only reports the tap.
            TextButton(onClick = onBackToDashboard) { Text("Back to dashboard", color = SecondaryTeal) }
        }
    }
}
