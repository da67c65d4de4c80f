package com.renrelor.htmltomp4.ui.screens

import com.renrelor.htmltomp4.data.ConversionHistoryItem
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to contentType(items[index]), so index 2 yields the third item's type. An
 * out-of-range index throws.
 */
class ItemContentTypeFunction(
    private val contentType: Function1<Any?, Any>,
    private val items: List<ConversionHistoryItem>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
