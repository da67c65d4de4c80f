/*
 * Builds the home screen as a lazy list: one top block, then up to RECENT_ITEMS recent history
 * rows. Two GetContent launchers let the user pick an HTML source or a video. Each non-null result
 * goes to its view model, and navigation then moves to that flow's config screen.
 * DashboardTopContent and HistoryItemContent build the slot content; each is remembered against
 * its inputs and called with the LazyItemScope of its slot. HeaderSection, ConversionCard and
 * RecentConversionsHeader are internal composables for the heading, the action cards and the
 * recent-list title.
 */
package com.renrelor.htmltomp4.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renrelor.htmltomp4.ui.theme.BackgroundDark
import com.renrelor.htmltomp4.ui.theme.SecondaryTeal
import com.renrelor.htmltomp4.ui.theme.glassCard
import com.renrelor.htmltomp4.viewmodel.ConverterViewModel
import com.renrelor.htmltomp4.viewmodel.HistoryViewModel
import com.renrelor.htmltomp4.viewmodel.VideoToHtmlViewModel

/** How many of the newest exports the dashboard lists; "See all" shows the rest. */
private const val RECENT_ITEMS = 3

@Composable
fun DashboardScreen(
    converterViewModel: ConverterViewModel,
    videoToHtmlViewModel: VideoToHtmlViewModel,
    historyViewModel: HistoryViewModel,
    onNavigateToConfig: () -> Unit,
    onNavigateToVideoConfig: () -> Unit,
    onNavigateToHistory: () -> Unit
) {
    val context = LocalContext.current
    // The whole history is collected, but only its first RECENT_ITEMS entries reach the list.
    val history by historyViewModel.history.collectAsState()

    // A picker closed without a choice returns null, and nothing happens.
    val htmlFilePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The Uri is stored in the view model first and navigation follows, so the selection
            // is set before the next screen composes.
            converterViewModel.onHtmlSelected(uri)
            onNavigateToConfig()
        }
    }
    // Videos follow the same pattern: a null result is ignored, otherwise the video view model
    // gets the Uri before navigation.
    val videoFilePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            videoToHtmlViewModel.onVideoSelected(uri)
            onNavigateToVideoConfig()
        }
    }
    // Because it is keyed on both launchers and the history callback, the top content is rebuilt
    // only when one of them changes, not on every recomposition.
    val topContent = remember(htmlFilePicker, videoFilePicker, onNavigateToHistory) {
        DashboardTopContent(htmlFilePicker, videoFilePicker, onNavigateToHistory)
    }
    // take returns fewer items when the history is shorter; for example, two entries give two rows
    // and an empty history gives none.
    val recent = history.take(RECENT_ITEMS)
    // recent is a new list on each recomposition, but remember compares keys with equals, so an
    // equal list keeps the same content object.
    val historyItemContent = remember(recent, context, historyViewModel) {
        HistoryItemContent(recent, context, historyViewModel)
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .systemBarsPadding(),
        contentPadding = PaddingValues(20.dp)
    ) {
        // The top block fills a single list slot and is invoked with that slot's LazyItemScope.
        item { topContent(this) }
        // Rows are addressed by index into recent, the same list HistoryItemContent was built
        // with, so index and content stay in step.
        items(recent.size) { index -> historyItemContent(this, index) }
    }
}

@Composable
internal fun HeaderSection() {
    Column {
        Text("HTML to MP4", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            "Record HTML animations as videos, and turn videos into playable HTML.",
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Each action becomes one full-width card, and tapping anywhere on the row calls that action's
 * onClick.
 */
@Composable
internal fun ConversionCard(actions: List<ConversionAction>) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        actions.forEach { action ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .glassCard()
                    .clickable(onClick = action.onClick)
                    .padding(18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 52 dp circle filled with the action's gradient sits behind its white 26 dp
                // icon.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .background(action.gradient, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(action.icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(26.dp))
                }
                Spacer(Modifier.width(16.dp))
                Column {
                    Text(action.title, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(4.dp))
                    Text(action.subtitle, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

@Composable
internal fun RecentConversionsHeader(hasItems: Boolean, onSeeAllHistory: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Recent conversions", style = MaterialTheme.typography.titleLarge)
        // With no history the See all button is left out, so only the heading shows.
        if (hasItems) {
            TextButton(onClick = onSeeAllHistory) { Text("See all", color = SecondaryTeal) }
        }
    }
}
