/*
 * Lists every saved export and lets the user open, share or delete each one. The screen collects
 * the history from HistoryViewModel and builds a HistoryItemContent over it. The LazyColumn calls
 * that content per index, using keys taken from item ids. HistoryRow draws one entry.
 * openHistoryItem and shareHistoryItem turn an item's outputPath into a FileProvider content Uri
 * and pick a MIME type from its conversion type. They then pass both to viewUri or shareUri, which
 * grant read access to the receiving app and are also used by the result screens.
 */
package com.renrelor.htmltomp4.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.renrelor.htmltomp4.data.ConversionHistoryItem
import com.renrelor.htmltomp4.data.ConversionType
import com.renrelor.htmltomp4.ui.theme.BackgroundDark
import com.renrelor.htmltomp4.ui.theme.ErrorRed
import com.renrelor.htmltomp4.ui.theme.OnDarkText
import com.renrelor.htmltomp4.ui.theme.SecondaryTeal
import com.renrelor.htmltomp4.ui.theme.glassCard
import com.renrelor.htmltomp4.viewmodel.HistoryViewModel
import java.io.File
import java.text.DateFormat
import java.util.Date

@Composable
fun HistoryScreen(historyViewModel: HistoryViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Newest first: HistoryViewModel puts each new export at the top.
    val items by historyViewModel.history.collectAsState()
    // The content is rebuilt only when the list, context or view model changes; an equal list
    // keeps the existing object.
    val itemContent = remember(items, context, historyViewModel) {
        HistoryItemContent(items, context, historyViewModel)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .systemBarsPadding()
            .padding(20.dp)
    ) {
        BackTitleBar("History", onBack)

        Spacer(Modifier.height(16.dp))

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The key selector returns item.id, so a row's state moves with its item when others
            // are removed; LazyColumn throws if two items yield the same key.
            items(
                count = items.size,
                key = ItemKeyAt({ item: ConversionHistoryItem -> item.id }, items),
                contentType = ItemContentTypeAt(DefaultContentType, items)
            ) { index -> itemContent(this, index) }
        }
    }
}

@Composable
fun HistoryRow(
    item: ConversionHistoryItem,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit
) {
    // when is used as an expression, so adding a ConversionType constant stops compilation here
    // until that constant gets a label.
    val typeLabel = when (item.type) {
        ConversionType.HTML_TO_MP4 -> "HTML → MP4"
        ConversionType.VIDEO_TO_HTML -> "Video → HTML"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glassCard(16)
            .padding(start = 14.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (item.type == ConversionType.HTML_TO_MP4) Icons.Default.Movie else Icons.Default.Code,
            contentDescription = null,
            tint = SecondaryTeal,
            modifier = Modifier.size(28.dp)
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Long file names are cut to one line with an ellipsis, which leaves room for the
            // three buttons on the right.
            Text(item.fileName, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("$typeLabel · ${item.resolution} · ${item.durationSeconds}s", style = MaterialTheme.typography.bodyMedium)
            // createdAtMillis is read as epoch milliseconds and formatted with a medium date and a
            // short time in the default locale.
            Text(
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(item.createdAtMillis)),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        IconButton(onClick = onOpen) { Icon(Icons.Default.PlayArrow, contentDescription = "Open", tint = OnDarkText) }
        IconButton(onClick = onShare) { Icon(Icons.Default.Share, contentDescription = "Share", tint = OnDarkText) }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = ErrorRed) }
    }
}

/**
 * Both helpers go through contentUri and mimeType, so a viewer and a share target receive the same
 * file under the same type.
 */
fun openHistoryItem(context: Context, item: ConversionHistoryItem) =
    viewUri(context, item.contentUri(context), item.mimeType())

fun shareHistoryItem(context: Context, item: ConversionHistoryItem) =
    shareUri(context, item.contentUri(context), item.mimeType())

/**
 * The authority must match a provider declared in the manifest; getUriForFile throws
 * IllegalArgumentException when the file lies outside that provider's configured paths.
 */
private fun ConversionHistoryItem.contentUri(context: Context): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(outputPath))

/**
 * The type follows the conversion direction: HTML_TO_MP4 produces a video and VIDEO_TO_HTML
 * produces an HTML page.
 */
private fun ConversionHistoryItem.mimeType(): String = when (type) {
    ConversionType.HTML_TO_MP4 -> "video/mp4"
    ConversionType.VIDEO_TO_HTML -> "text/html"
}

/** Opens [uri] in an app that views [mimeType], with read access granted to it. */
internal fun viewUri(context: Context, uri: Uri, mimeType: String) {
    // startActivity throws ActivityNotFoundException when no installed app handles ACTION_VIEW for
    // this Uri and type.
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}

/** Offers [uri] to the apps that take [mimeType], with read access granted to the one chosen. */
internal fun shareUri(context: Context, uri: Uri, mimeType: String) {
    // EXTRA_STREAM carries the content Uri, and the read grant lets the receiving app open it
    // without needing file access of its own.
    val send = Intent(Intent.ACTION_SEND)
        .setType(mimeType)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // A null title leaves the system's default chooser heading.
    context.startActivity(Intent.createChooser(send, null))
}
