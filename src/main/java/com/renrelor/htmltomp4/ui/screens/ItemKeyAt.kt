/*
 * Maps an index to the key of the item at that index; an index outside items throws.
 */
package com.renrelor.htmltomp4.ui.screens

class ItemKeyAt<T>(
    val key: (item: T) -> Any,
    val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
