/*
 * Shows the progress of an HTML-to-video conversion and starts that conversion from a composable.
 * When a selected HTML URI is present, the screen resolves it to a file on the IO dispatcher. It
 * then hands that file to the converter view model, along with a factory that builds a capture
 * engine from the hosting Activity. The screen renders each conversion state the view model emits:
 * a weighted progress ring with a live frame preview, an error panel, or an indeterminate spinner.
 * On success it adds a history entry and calls onFinished, while Cancel asks the view model to
 * stop before calling onCancelled.
 */
package com.renrelor.htmltomp4.ui.screens

import android.app.Activity
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrelor.htmltomp4.data.ConversionHistoryItem
import com.renrelor.htmltomp4.data.ConversionState
import com.renrelor.htmltomp4.data.ConversionType
import com.renrelor.htmltomp4.engine.HtmlAnimationCaptureEngine
import com.renrelor.htmltomp4.engine.HtmlSourceResolver
import com.renrelor.htmltomp4.ui.theme.BackgroundDark
import com.renrelor.htmltomp4.ui.theme.ErrorRed
import com.renrelor.htmltomp4.ui.theme.SecondaryTeal
import com.renrelor.htmltomp4.ui.theme.SurfaceGlass
import com.renrelor.htmltomp4.ui.theme.glassCard
import com.renrelor.htmltomp4.viewmodel.ConverterViewModel
import com.renrelor.htmltomp4.viewmodel.HistoryViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ProcessingScreen(
    viewModel: ConverterViewModel,
    historyViewModel: HistoryViewModel,
    onFinished: () -> Unit,
    onCancelled: () -> Unit
) {
    val state by viewModel.state.collectAsState()
    val htmlUri by viewModel.selectedHtmlUri.collectAsState()
    val context = LocalContext.current
    // The safe cast gives null when the context is not an Activity, and the first effect then
    // returns early without starting any conversion.
    val activity = context as? Activity

    // Keyed on the URI, so a new selection cancels this effect and restarts it, and a null URI
    // does nothing.
    LaunchedEffect(htmlUri) {
        val uri = htmlUri ?: return@LaunchedEffect
        val act = activity ?: return@LaunchedEffect
        val htmlFile = withContext(Dispatchers.IO) {
            // The URI's last path segment is passed as the file name, falling back to
            // "upload.html" when the URI has none.
            HtmlSourceResolver.resolve(context, uri, uri.lastPathSegment ?: "upload.html")
        }
        // The engine is passed as a lambda, so it is constructed only if and when the view model
        // invokes it, bound to the captured Activity.
        viewModel.startConversion(htmlFile) { HtmlAnimationCaptureEngine(act) }
    }

    // Re-runs whenever the collected state changes, and only a Success value leads to any work.
    LaunchedEffect(state) {
        val s = state
        if (s is ConversionState.Success) {
            // The config is read at completion, so the history entry records the resolution and
            // duration current at that moment.
            val cfg = viewModel.config.value
            historyViewModel.addItem(
                ConversionHistoryItem(
                    id = File(s.outputPath).nameWithoutExtension,
                    fileName = File(s.outputPath).name,
                    thumbnailPath = null,
                    outputPath = s.outputPath,
                    resolution = cfg.resolution.label,
                    durationSeconds = cfg.durationSeconds,
                    createdAtMillis = System.currentTimeMillis(),
                    type = ConversionType.HTML_TO_MP4
                )
            )
            // Navigation happens only after the entry has been handed to the history view model.
            onFinished()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(BackgroundDark), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Capturing fills the first 70% of the ring, encoding the remaining 30%.
            when (val s = state) {
                is ConversionState.Capturing -> {
                    // A capture progress of 0.5 becomes 0.35 on the ring, labelled 35%.
                    CircularProgressRing(progress = s.progress * 0.7f)
                    Spacer(Modifier.height(24.dp))
                    FramePreview(path = s.previewBitmapPath)
                    Spacer(Modifier.height(16.dp))
                    Text("Capturing Frame ${s.currentFrame}/${s.totalFrames}...", style = MaterialTheme.typography.titleLarge)
                }
                is ConversionState.Encoding -> {
                    // An encoding progress of 40 percent gives 0.7 + 0.4 × 0.3 = 0.82, labelled
                    // 82%.
                    CircularProgressRing(progress = 0.7f + (s.progressPercent / 100f) * 0.3f)
                    Spacer(Modifier.height(24.dp))
                    Text("Encoding video... ${s.progressPercent}%", style = MaterialTheme.typography.titleLarge)
                }
                is ConversionState.Error -> {
                    Text("Something went wrong", color = ErrorRed, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(8.dp))
                    Text(s.message, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(20.dp))
                    Button(onClick = onCancelled) { Text("Back to recovery options") }
                }
                else -> {
                    CircularProgressBar()
                    Spacer(Modifier.height(16.dp))
                    Text("Preparing renderer...", style = MaterialTheme.typography.titleLarge)
                }
            }

            Spacer(Modifier.height(32.dp))
            // On error the Cancel button is hidden, so the only way out is the recovery button,
            // which calls onCancelled without calling cancelConversion.
            if (state !is ConversionState.Error) {
                // The view model is told to cancel before navigation, so the conversion is stopped
                // from this screen rather than left running.
                OutlinedButton(onClick = {
                    viewModel.cancelConversion()
                    onCancelled()
                }) { Text("Cancel") }
            }
        }
    }
}

@Composable
private fun CircularProgressRing(progress: Float) {
    Box(contentAlignment = Alignment.Center) {
        // The drawn arc is clamped to the range 0 to 1.
        CircularProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier.size(120.dp),
            color = SecondaryTeal,
            strokeWidth = 10.dp,
            trackColor = SurfaceGlass
        )
        // toInt truncates, so a progress of 0.829 is labelled 82%.
        Text("${(progress * 100).toInt()}%", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun CircularProgressBar() {
    CircularProgressIndicator(
        modifier = Modifier.size(120.dp),
        color = SecondaryTeal,
        strokeWidth = 10.dp,
        trackColor = SurfaceGlass
    )
}

@Composable
private fun FramePreview(path: String?) {
    // The decode is remembered per path, so recompositions with the same path reuse the bitmap. A
    // null path, a thrown exception or a file BitmapFactory cannot decode all yield null.
    val bitmap = remember(path) { path?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() } }
    Box(
        modifier = Modifier
            .size(width = 220.dp, height = 130.dp)
            .clip(RoundedCornerShape(16.dp))
            .glassCard(16),
        contentAlignment = Alignment.Center
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Live frame preview",
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // The placeholder stays until a decodable preview path arrives.
            Text("Rendering...", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
