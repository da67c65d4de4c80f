/*
 * Renders the settings screen for a video-to-HTML export, where the user picks frame rate,
 * resolution, frame quality and an optional clip length. The choices are seeded once from the view
 * model's config and then kept in local state, so edits stay on this screen until the Start button
 * is pressed. Start builds a VideoToHtmlConfig, passes it to updateConfig and only then calls
 * onStartConversion, so the next screen sees the new settings. The chip helpers report taps only
 * as an index, and each caller maps that index back into its own option list.
 */
package com.renrelor.htmltomp4.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrelor.htmltomp4.data.HtmlFrameQuality
import com.renrelor.htmltomp4.data.HtmlScale
import com.renrelor.htmltomp4.data.VideoToHtmlConfig
import com.renrelor.htmltomp4.ui.theme.BackgroundDark
import com.renrelor.htmltomp4.ui.theme.OnDarkTextMuted
import com.renrelor.htmltomp4.ui.theme.OnDarkText
import com.renrelor.htmltomp4.ui.theme.PrimaryPurple
import com.renrelor.htmltomp4.ui.theme.SecondaryTeal
import com.renrelor.htmltomp4.ui.theme.SurfaceGlass
import com.renrelor.htmltomp4.viewmodel.VideoToHtmlViewModel

// ── Configuration screen ──────────────────────────────────────────────────────

@Composable
fun VideoToHtmlConfigScreen(
    viewModel: VideoToHtmlViewModel,
    onStartConversion: () -> Unit,
    onBack: () -> Unit
) {
    // collectAsState without an initial value is the StateFlow overload, so cfg always holds the
    // flow's current config.
    val cfg by viewModel.config.collectAsState()

    // remember has no keys, so these fields copy cfg only on the first composition. A config
    // change made elsewhere while this screen is shown does not reset them, but the user's edits
    // survive recomposition.
    var fps          by remember { mutableStateOf(cfg.targetFps) }
    var scale        by remember { mutableStateOf(cfg.scale) }
    var quality      by remember { mutableStateOf(cfg.quality) }
    // The switch starts on only when the stored config carries a limit. When it has none, the
    // slider starts at 15 seconds.
    var limitEnabled by remember { mutableStateOf(cfg.limitToSeconds != null) }
    var limitSeconds by remember { mutableStateOf(cfg.limitToSeconds ?: 15) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .padding(20.dp)
    ) {

        // ── Top bar ───────────────────────────────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription  = "Back",
                    tint                = OnDarkText,
                    modifier            = Modifier.size(20.dp)
                )
            }
            Text(
                text  = "HTML export settings",
                style = MaterialTheme.typography.titleLarge
            )
        }

        Spacer(Modifier.height(20.dp))

        // ── FPS ───────────────────────────────────────────────────────────────
        SectionLabel("Frame rate")
        Text(
            text     = "Lower FPS keeps the generated HTML file smaller.",
            style    = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // The chips are matched by exact value. A stored rate of 20 gives index -1, so the second
        // chip (12 FPS) is highlighted, but fps stays 20 until a chip is tapped.
        val fpsOptions = listOf(8, 12, 15, 24, 30, 60)
        // With six options and perRow = 3, this lays out two full rows of three equal-width chips.
        WrappingChipsRow(
            options      = fpsOptions.map { "$it FPS" },
            // Unknown FPS values fall back to the second chip
            selectedIndex = fpsOptions.indexOf(fps).let { if (it >= 0) it else 1 },
            onSelect     = { fps = fpsOptions[it] },
            perRow       = 3
        )

        Spacer(Modifier.height(22.dp))

        // ── Scale ─────────────────────────────────────────────────────────────
        SectionLabel("Resolution")
        Text(
            text     = "Higher resolution keeps more video detail but makes a larger HTML file.",
            style    = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // Labels and values come from the same entries list in the same order, so the tapped index
        // maps straight back to the matching HtmlScale.
        ChipsRow(
            options      = HtmlScale.entries.map { it.label },
            selectedIndex = HtmlScale.entries.indexOf(scale),
            onSelect     = { scale = HtmlScale.entries[it] }
        )

        Spacer(Modifier.height(22.dp))

        // ── Quality ───────────────────────────────────────────────────────────
        SectionLabel("Frame quality")
        // Uses the same index-to-entry mapping as the resolution chips, but over HtmlFrameQuality.
        ChipsRow(
            options      = HtmlFrameQuality.entries.map { it.label },
            selectedIndex = HtmlFrameQuality.entries.indexOf(quality),
            onSelect     = { quality = HtmlFrameQuality.entries[it] }
        )

        Spacer(Modifier.height(22.dp))

        // ── Clip length ───────────────────────────────────────────────────────
        Row(
            verticalAlignment   = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier            = Modifier.fillMaxWidth()
        ) {
            SectionLabel("Limit clip length")
            // The switch only toggles the slider. limitSeconds keeps its value while the switch is
            // off, so turning it back on restores the earlier length. The value becomes null only
            // when Start builds the config.
            Switch(
                checked           = limitEnabled,
                onCheckedChange   = { limitEnabled = it },
                colors            = SwitchDefaults.colors(
                    checkedThumbColor  = SecondaryTeal,
                    checkedTrackColor  = PrimaryPurple
                )
            )
        }
        if (limitEnabled) {
            Text(
                text  = "First ${limitSeconds}s of the video",
                style = MaterialTheme.typography.bodyMedium
            )
            // The slider is continuous over 3 to 60 with no steps, and toInt truncates, so 14.7
            // becomes 14. The label above updates as the thumb moves.
            Slider(
                value         = limitSeconds.toFloat(),
                onValueChange = { limitSeconds = it.toInt() },
                valueRange    = 3f..60f,
                colors        = SliderDefaults.colors(
                    thumbColor         = SecondaryTeal,
                    activeTrackColor   = SecondaryTeal
                )
            )
        } else {
            Text(
                text  = "Full video length will be exported.",
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // A weighted spacer inside the Column takes up all leftover height, which pushes the size
        // hint and the Start button to the bottom of the screen.
        Spacer(Modifier.weight(1f))

        // ── Size hint ─────────────────────────────────────────────────────────
        Text(
            text     = "A longer or higher-fps export makes a bigger HTML file, since every frame is embedded directly in it.",
            style    = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(bottom = 16.dp)
        )

        // ── Start button ──────────────────────────────────────────────────────
        Button(
            onClick  = {
                viewModel.updateConfig(
                    VideoToHtmlConfig(
                        targetFps        = fps,
                        scale            = scale,
                        quality          = quality,
                        limitToSeconds   = if (limitEnabled) limitSeconds else null
                    )
                )
                onStartConversion()
            },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape    = RoundedCornerShape(16.dp),
            colors   = ButtonDefaults.buttonColors(containerColor = PrimaryPurple)
        ) {
            // The icon is decorative, so its contentDescription is null and accessibility services
            // read only the Start text.
            Icon(
                Icons.Default.Code,
                contentDescription = null,
                modifier           = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text("Start", fontWeight = FontWeight.Bold)
        }
    }
}

// ── Shared helpers ────────────────────────────────────────────────────────────

@Composable
internal fun SectionLabel(text: String) {
    // Gives every section heading the same style and bottom gap. The limit row reuses it, so its
    // label keeps that padding next to the switch.
    Text(
        text     = text,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(bottom = 8.dp)
    )
}

/**
 * Draws a single row of equal-width selectable chips. The chip does not change its own state: a
 * tap calls onSelect(i), and the highlight changes only after the caller updates selectedIndex. An
 * index outside the list, such as -1, highlights no chip.
 */
@Composable
internal fun ChipsRow(
    options       : List<String>,
    selectedIndex : Int,
    onSelect      : (Int) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment     = Alignment.Top
    ) {
        // Each option gets weight 1f, so four options each take a quarter of the row, minus the 10
        // dp gaps.
        options.forEachIndexed { i, label ->
            val isSelected = i == selectedIndex
            // The background and clickable come before padding, so the colored rounded shape and
            // the tap area both include the 12 dp vertical padding.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        if (isSelected) PrimaryPurple else SurfaceGlass,
                        RoundedCornerShape(14.dp)
                    )
                    .clickable { onSelect(i) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text       = label,
                    color      = if (isSelected) Color.White else OnDarkTextMuted,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Draws the same chips as ChipsRow, but splits the options into rows of perRow and keeps selection
 * indices relative to the whole options list.
 */
@Composable
private fun WrappingChipsRow(
    options       : List<String>,
    selectedIndex : Int,
    onSelect      : (Int) -> Unit,
    perRow        : Int
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked throws when perRow is zero or negative, so callers must pass a positive count.
        // The last chunk holds whatever is left over, for example one option when seven are split
        // by three.
        options.chunked(perRow).forEachIndexed { rowIndex, rowOptions ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment     = Alignment.Top
            ) {
                rowOptions.forEachIndexed { colIndex, label ->
                    val i = rowIndex * perRow + colIndex
                    // i is the flat index, rowIndex * perRow + colIndex. With perRow 3, row 1
                    // column 2 gives 5, which is the sixth option (60 FPS here). This keeps
                    // onSelect and selectedIndex in the same numbering as the caller's list.
                    val isSelected = i == selectedIndex
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(
                                if (isSelected) PrimaryPurple else SurfaceGlass,
                                RoundedCornerShape(14.dp)
                            )
                            .clickable { onSelect(i) }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text       = label,
                            color      = if (isSelected) Color.White else OnDarkTextMuted,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                // Pad short rows so chips keep the same width
                repeat(perRow - rowOptions.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
