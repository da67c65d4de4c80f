package com.renrelor.htmltomp4.ui.screens

import com.renrelor.htmltomp4.data.ConversionHistoryItem
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to key(items[index]). An out-of-range index throws.
 */
class ItemKeyFunction(
    private val key: Function1<Any?, Any>,
    private val items: List<ConversionHistoryItem>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = key(items[it])
}
