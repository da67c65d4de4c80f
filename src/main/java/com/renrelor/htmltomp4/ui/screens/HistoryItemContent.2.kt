package com.renrelor.htmltomp4.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.renrelor.htmltomp4.data.ConversionHistoryItem
import com.renrelor.htmltomp4.viewmodel.HistoryViewModel

/**
 * Renders the history row at a given index, with share and delete callbacks cached per item.
 */
class HistoryItemContent(
    private val items: List<ConversionHistoryItem>,
    private val context: Context,
    private val historyViewModel: HistoryViewModel
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var changed1 = changed
        // Bits 0xe hold the state of itemScope: 0x4 means changed, 0x2 means unchanged, and zero
        // means unknown, so the composer is asked.
        if (changed and 0xe == 0) {
            changed1 = changed1 or if (composer.changed(itemScope)) 0x4 else 0x2
        }

        // Bits 0x70 do the same for index: 0x20 means changed, 0x10 means unchanged.
        if (changed and 0x70 == 0) {
            changed1 = changed1 or if (composer.changed(index)) 0x20 else 0x10
        }

        // Skips only when the masked bits equal 0x92, which includes itemScope (0x2) and index
        // (0x10) being unchanged, and only if the composer allows skipping.
        if (changed1 and 0x2db == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changed1,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }

            val item: Any = items[index]
            val changed2 = changed1 and 0xe
            val historyItem = item as ConversionHistoryItem
            // Closed by the final endReplaceableGroup below, and every group must be balanced.
            composer.startReplaceableGroup(-1611353051)
            sourceInformation(composer, "C*68@2547L34,69@2621L35,70@2697L37,66@2457L303:HistoryScreen.kt#44wj0i")
            composer.startReplaceableGroup(779307473)
            sourceInformation(composer, "CC(remember):HistoryScreen.kt#9igjgp")
            // Reuse the cached callback unless its inputs changed
            val invalid = composer.changedInstance(context) or ((changed2 and 0x70 xor 0x30) > 32 && composer.changed(historyItem) || changed2 and 0x30 == 32)
            val rememberedValue = composer.rememberedValue()
            val function0: Function0<Unit>
            // Empty marks an unwritten slot, so the first composition always creates the callback.
            if (invalid || rememberedValue === Composer.Companion.Empty) {
                val new: () -> Unit = lambda@{ shareHistoryItem(context = context, item = historyItem) }

                composer.updateRememberedValue(value = new)
                function0 = new
            } else {
                function0 = rememberedValue as Function0<Unit>
            }
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(779309842)
            sourceInformation(composer, "CC(remember):HistoryScreen.kt#9igjgp")
            // Same inputs as the first callback, so both share callbacks refresh together.
            val invalid2 = composer.changedInstance(context) or ((changed2 and 0x70 xor 0x30) > 32 && composer.changed(historyItem) || changed2 and 0x30 == 32)
            val rememberedValue2 = composer.rememberedValue()
            val function1: Function0<Unit>
            if (invalid2 || rememberedValue2 === Composer.Companion.Empty) {
                val new2: () -> Unit = lambda@{ shareHistoryItem(context = context, item = historyItem) }

                composer.updateRememberedValue(value = new2)
                function1 = new2
            } else {
                function1 = rememberedValue2 as Function0<Unit>
            }
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(779312276)
            sourceInformation(composer, "CC(remember):HistoryScreen.kt#9igjgp")
            // Keyed on historyViewModel rather than context, because only deleteItem uses it.
            val invalid3 = composer.changedInstance(historyViewModel) or ((changed2 and 0x70 xor 0x30) > 32 && composer.changed(historyItem) || changed2 and 0x30 == 32)
            val rememberedValue3 = composer.rememberedValue()
            val function2: Function0<Unit>
            if (invalid3 || rememberedValue3 === Composer.Companion.Empty) {
                val new3: () -> Unit = lambda@{ historyViewModel.deleteItem(item = historyItem) }

                composer.updateRememberedValue(value = new3)
                function2 = new3
            } else {
                function2 = rememberedValue3 as Function0<Unit>
            }
            composer.endReplaceableGroup()
            HistoryRow(
                item = historyItem,
                onShareSimple = function0,
                onShareVideo = function1,
                onDelete = function2,
                composer = composer,
                changed = (changed2 shr 0x3) and 0xe
            )
            composer.endReplaceableGroup()
            // Pairs with traceEventStart above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
