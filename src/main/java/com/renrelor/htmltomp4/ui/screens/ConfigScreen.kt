/*
 * Lets the user pick the resolution, frame rate and duration for an HTML-to-MP4 export before it
 * starts. The screen reads the current config and the selected Uri from ConverterViewModel and
 * copies the three settings into local Compose state. Chips and a slider then edit only that copy.
 * Pressing Start writes a new ConversionConfig back through updateConfig and only then calls
 * onStartConversion. BackTitleBar, the back arrow beside a title, is internal and is also used by
 * HistoryScreen.
 */
package com.renrelor.htmltomp4.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrelor.htmltomp4.data.ConversionConfig
import com.renrelor.htmltomp4.data.Resolution
import com.renrelor.htmltomp4.ui.theme.BackgroundDark
import com.renrelor.htmltomp4.ui.theme.OnDarkText
import com.renrelor.htmltomp4.ui.theme.PrimaryPurple
import com.renrelor.htmltomp4.ui.theme.SecondaryTeal
import com.renrelor.htmltomp4.viewmodel.ConverterViewModel

@Composable
fun ConfigScreen(
    viewModel: ConverterViewModel,
    onStartConversion: () -> Unit,
    onBack: () -> Unit
) {
    // collectAsState recomposes the screen whenever the view model's flows emit; cfg is only read
    // to seed the local values below.
    val cfg by viewModel.config.collectAsState()
    val htmlUri by viewModel.selectedHtmlUri.collectAsState()

    // Seeded once from the config; edits stay local until Start is pressed.
    var resolution by remember { mutableStateOf(cfg.resolution) }
    // remember has no key here, so if the config changes while this screen stays composed, these
    // values keep their first reading.
    var frameRate by remember { mutableIntStateOf(cfg.frameRate) }
    var durationSeconds by remember { mutableIntStateOf(cfg.durationSeconds) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .systemBarsPadding()
            .padding(20.dp)
    ) {
        BackTitleBar("MP4 export settings", onBack)

        Spacer(Modifier.height(20.dp))

        SectionLabel("Selected file")
        // The picked Uri's lastPathSegment is shown as it is; with no Uri the placeholder text
        // appears instead.
        Text(
            text = htmlUri?.lastPathSegment ?: "No file selected",
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(22.dp))

        SectionLabel("Resolution")
        // Chip order follows Resolution.entries, so a chip's index maps straight back to its enum
        // constant, and each added constant adds a chip.
        ChipsRow(
            options = Resolution.entries.map { it.label },
            selectedIndex = Resolution.entries.indexOf(resolution),
            onSelect = { resolution = Resolution.entries[it] }
        )

        Spacer(Modifier.height(22.dp))

        SectionLabel("Frame rate")
        // If the config holds a rate missing from this list, indexOf returns -1 and ChipsRow
        // receives that; tapping a chip then replaces it with a listed rate.
        val fpsOptions = listOf(12, 24, 30, 60)
        ChipsRow(
            options = fpsOptions.map { "$it FPS" },
            selectedIndex = fpsOptions.indexOf(frameRate),
            onSelect = { frameRate = fpsOptions[it] }
        )

        Spacer(Modifier.height(22.dp))

        SectionLabel("Duration")
        // The frame count is rate times seconds; for example 30 FPS for 10 s reads "10s of
        // animation, 300 frames".
        Text(
            text = "${durationSeconds}s of animation, ${frameRate * durationSeconds} frames",
            style = MaterialTheme.typography.bodyMedium
        )
        // A 1..30 range with 28 steps gives 30 stops, one per whole second; toInt truncates the
        // reported float, so 12.0 becomes 12.
        Slider(
            value = durationSeconds.toFloat(),
            onValueChange = { durationSeconds = it.toInt() },
            valueRange = 1f..30f,
            steps = 28,
            colors = SliderDefaults.colors(
                thumbColor = SecondaryTeal,
                activeTrackColor = SecondaryTeal
            )
        )

        // weight(1f) inside the Column takes the leftover height, which pushes the note and the
        // Start button to the bottom.
        Spacer(Modifier.weight(1f))

        Text(
            text = "Frames are captured in real time, so capturing takes as long as the animation.",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(bottom = 16.dp)
        )

        // updateConfig runs before onStartConversion, so the new config is in the view model
        // before navigation moves on.
        Button(
            onClick = {
                // A new config also gets a new output file name, so exports don't overwrite each other.
                viewModel.updateConfig(
                    ConversionConfig(
                        resolution = resolution,
                        frameRate = frameRate,
                        durationSeconds = durationSeconds
                    )
                )
                onStartConversion()
            },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryPurple)
        ) {
            Icon(Icons.Default.Movie, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Start", fontWeight = FontWeight.Bold)
        }
    }
}

/** A back arrow that calls [onBack], beside the screen's title. */
@Composable
internal fun BackTitleBar(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = OnDarkText,
                modifier = Modifier.size(20.dp)
            )
        }
        Text(text = title, style = MaterialTheme.typography.titleLarge)
    }
}
