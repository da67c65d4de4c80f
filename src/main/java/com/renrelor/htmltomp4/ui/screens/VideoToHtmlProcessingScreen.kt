/*
 * Runs a video-to-HTML conversion and shows its progress. On first composition it asks the view
 * model to start, then redraws from the collected state flow, mapping the frame-extraction and
 * HTML-build phases onto one progress ring. When the state becomes Success, an effect keyed on the
 * state records a history entry and then calls onFinished. Cancel stops the view model before
 * navigating away. Helper composables draw the clamped ring with its percentage and decode the
 * latest frame preview from disk.
 */
package com.renrelor.htmltomp4.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrelor.htmltomp4.data.ConversionHistoryItem
import com.renrelor.htmltomp4.data.ConversionType
import com.renrelor.htmltomp4.data.VideoToHtmlState
import com.renrelor.htmltomp4.ui.theme.BackgroundDark
import com.renrelor.htmltomp4.ui.theme.ErrorRed
import com.renrelor.htmltomp4.ui.theme.glassCard
import com.renrelor.htmltomp4.ui.theme.SecondaryTeal
import com.renrelor.htmltomp4.ui.theme.SurfaceGlass
import com.renrelor.htmltomp4.viewmodel.HistoryViewModel
import com.renrelor.htmltomp4.viewmodel.VideoToHtmlViewModel
import java.io.File
import kotlin.math.roundToInt

/**
 * Progress screen for the Video → HTML conversion. Shows frame extraction progress
 * (with a preview of the most recently extracted frame), then HTML build progress.
 * On success the result is added to the history and [onFinished] is called.
 */
@Composable
fun VideoToHtmlProcessingScreen(
    viewModel: VideoToHtmlViewModel,
    historyViewModel: HistoryViewModel,
    onFinished: () -> Unit,
    onCancelled: () -> Unit,
) {
    val state by viewModel.state.collectAsState()

    // The Unit key makes this run once each time the screen enters composition, so leaving and
    // coming back starts the conversion again.
    LaunchedEffect(Unit) { viewModel.startConversion() }

    // This reruns whenever the collected state changes, and only the Success branch does any work.
    LaunchedEffect(state) {
        // The state is copied to a local because a delegated property cannot be smart cast to
        // Success.
        val s = state
        if (s is VideoToHtmlState.Success) {
            val config = viewModel.config.value
            // The duration is estimated as frames divided by target fps, then rounded. For
            // example, 95 frames at 30 fps is 3.17, which gives 3 seconds. A non-positive fps
            // gives 0 instead of a division by zero.
            val estimatedSeconds = if (config.targetFps > 0) {
                (s.frameCount.toDouble() / config.targetFps).roundToInt()
            } else 0

            // The history entry is built from the output file's name without extension, its full
            // name, its path, the scale label, the estimated seconds, the current time in
            // milliseconds and the VIDEO_TO_HTML type.
            historyViewModel.addItem(
                ConversionHistoryItem(
                    File(s.outputPath).nameWithoutExtension,
                    File(s.outputPath).name,
                    null,
                    s.outputPath,
                    config.scale.label,
                    estimatedSeconds,
                    System.currentTimeMillis(),
                    ConversionType.VIDEO_TO_HTML,
                )
            )
            // This is called only after addItem, so the entry is recorded before the screen
            // navigates away.
            onFinished()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (val s = state) {
                is VideoToHtmlState.ExtractingFrames -> {
                    // Extraction takes ~60% of total progress; HTML build is the rest
                    val overall = 0.6f * s.progress
                    // Extraction fills the first 60% of the ring. For example, an extraction
                    // progress of 0.5 gives 0.3 overall, and the ring reads 30%.
                    CircularProgressRing(overall)
                    Spacer(Modifier.height(24.dp))
                    FramePreviewBox(s.previewFramePath)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Extracting Frame ${s.currentFrame}/${s.totalFrames}...",
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                is VideoToHtmlState.BuildingHtml -> {
                    // The 0–100 build percentage fills the remaining 40%, starting where
                    // extraction ended. For example, a build of 50% gives 0.6 + 0.2 = 0.8, so the
                    // ring reads 80%.
                    val overall = 0.6f + 0.4f * (s.progressPercent / 100f)
                    CircularProgressRing(overall)
                    Spacer(Modifier.height(24.dp))
                    Text("Building HTML file... ${s.progressPercent}%", style = MaterialTheme.typography.titleLarge)
                }
                is VideoToHtmlState.Error -> {
                    Text(
                        "Something went wrong",
                        style = MaterialTheme.typography.titleLarge,
                        color = ErrorRed,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(s.message, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(20.dp))
                    Button(onClick = onCancelled) { Text("OK") }
                }
                else -> {
                    // Any other state shows an indeterminate spinner, including the time before
                    // extraction reports progress. It uses the same size and colours as the
                    // progress ring.
                    CircularProgressIndicator(
                        modifier = Modifier.size(120.dp),
                        color = SecondaryTeal,
                        strokeWidth = 10.dp,
                        trackColor = SurfaceGlass,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text("Reading video...", style = MaterialTheme.typography.titleLarge)
                }
            }

            Spacer(Modifier.height(32.dp))
            // Cancel is hidden in the Error state. There, OK only navigates and does not call
            // cancelConversion.
            if (state !is VideoToHtmlState.Error) {
                OutlinedButton(
                    onClick = {
                        viewModel.cancelConversion()
                        onCancelled()
                    }
                ) {
                    Text("Cancel")
                }
            }
        }
    }
}

/**
 * The indicator clamps progress to 0..1, but the label uses the raw value. An out-of-range input
 * such as 1.05 therefore shows 105% over a full ring. toInt truncates, so 0.999 shows 99%.
 */
@Composable
private fun CircularProgressRing(progress: Float) {
    Box(contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier.size(120.dp),
            color = SecondaryTeal,
            strokeWidth = 10.dp,
            trackColor = SurfaceGlass,
        )
        Text(
            "${(progress * 100).toInt()}%",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Shows a preview of the most recently extracted frame, decoded from [path].
 * Falls back to a placeholder text while no frame is available or decoding fails.
 */
@Composable
private fun FramePreviewBox(path: String?) {
    // The remember key means a file is decoded only when the preview path changes, not on every
    // recomposition. A null path, an undecodable file or a thrown exception all leave bitmap null,
    // and the placeholder text is shown instead.
    val bitmap = remember(path) {
        path?.let {
            runCatching { BitmapFactory.decodeFile(it) }.getOrNull()
        }
    }

    Box(
        modifier = Modifier
            .size(width = 220.dp, height = 130.dp)
            .clip(RoundedCornerShape(16.dp))
            .glassCard(16),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            // With the default content scale, the frame fits inside the fixed 220×130 box and
            // keeps its aspect ratio.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Extracted frame preview",
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Text("Reading frame...", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
