/*
 * Draws one history entry in a lazy list by looking the entry up by its position and showing it as
 * a row with a fixed gap below. The row's open and share actions go to shared helpers, and its
 * delete action goes to the history view model.
 */
package com.renrelor.htmltomp4.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrelor.htmltomp4.data.ConversionHistoryItem
import com.renrelor.htmltomp4.viewmodel.HistoryViewModel

class HistoryItemContent(
    private val items: List<ConversionHistoryItem>,
    private val context: Context,
    private val historyViewModel: HistoryViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie in 0 until items.size, or this lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]

        HistoryRow(
            item = item,
            onOpen =
                remember(context, item) {
                    {
                        openHistoryItem(context, item)
                    }
                },
            onShare =
                remember(context, item) {
                    {
                        shareHistoryItem(context, item)
                    }
                },
            onDelete =
                remember(historyViewModel, item) {
                    {
                        historyViewModel.deleteItem(item)
                    }
                },
        )
        Spacer(modifier = Modifier.height(10.dp))
    }
}
