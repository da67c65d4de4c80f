/*
 * Builds the fixed top of the dashboard list: a header, a card offering two conversions, and the
 * heading of the recent-conversions section, separated by fixed spacers. The two file-picker
 * launchers come from the caller, and each card action starts one of them when clicked. The
 * see-all callback is handed straight to the section heading. The caller invokes this object from
 * inside a lazy list item and supplies that item's scope.
 */
package com.renrelor.htmltomp4.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.renrelor.htmltomp4.ui.theme.AppGradient
import com.renrelor.htmltomp4.ui.theme.PrimaryPurpleVariant
import com.renrelor.htmltomp4.ui.theme.SecondaryTeal

internal class DashboardTopContent(
    private val htmlFilePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val videoFilePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val onSeeAllHistory: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        HeaderSection()
        Spacer(modifier = Modifier.height(26.dp))

        ConversionCard(
            actions =
                listOf(
                    ConversionAction(
                        title = "HTML → MP4",
                        subtitle = "Pick a .html file or a .zip bundle",
                        icon = Icons.Default.UploadFile,
                        gradient = AppGradient,
                        onClick = remember(htmlFilePicker) { { htmlFilePicker.launch("*/*") } },
                    ),
                    ConversionAction(
                        title = "Video → HTML",
                        subtitle = "Turn a video into a playable HTML animation",
                        icon = Icons.Default.Videocam,
                        gradient =
                            Brush.linearGradient(
                                colors = listOf(SecondaryTeal, PrimaryPurpleVariant),
                            ),
                        onClick = remember(videoFilePicker) { { videoFilePicker.launch("video/*") } },
                    ),
                ),
        )

        Spacer(modifier = Modifier.height(30.dp))
        RecentConversionsHeader(hasItems = true, onSeeAllHistory = onSeeAllHistory)
        Spacer(modifier = Modifier.height(12.dp))
    }
}
