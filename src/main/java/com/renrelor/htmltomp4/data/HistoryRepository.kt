/*
 * Keeps conversion history as one JSON array string under a single key in private shared
 * preferences. save rewrites the whole list and load parses it back. To change history, callers
 * load the list, edit it and save all of it. Reading is forgiving: unreadable data becomes an
 * empty list instead of an exception.
 */
package com.renrelor.htmltomp4.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class HistoryRepository(context: Context) {

    private val prefs = context.getSharedPreferences("conversion_history", Context.MODE_PRIVATE)

    fun load(): List<ConversionHistoryItem> {
        // No saved entry yet means an empty history.
        val raw = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Missing fields come back as empty strings or zero through the opt getters
                // instead of throwing.
                ConversionHistoryItem(
                    id = o.optString("id"),
                    fileName = o.optString("fileName"),
                    thumbnailPath = o.optString("thumbnailPath").takeIf { it.isNotEmpty() },
                    outputPath = o.optString("outputPath"),
                    resolution = o.optString("resolution"),
                    durationSeconds = o.optInt("durationSeconds"),
                    createdAtMillis = o.optLong("createdAtMillis"),
                    type = runCatching { ConversionType.valueOf(o.optString("type", ConversionType.HTML_TO_MP4.name)) }
                        .getOrDefault(ConversionType.HTML_TO_MP4)
                )
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    fun save(items: List<ConversionHistoryItem>) {
        val arr = JSONArray()
        for (item in items) {
            val o = JSONObject().apply {
                put("id", item.id)
                put("fileName", item.fileName)
                put("thumbnailPath", item.thumbnailPath ?: "")
                put("outputPath", item.outputPath)
                put("resolution", item.resolution)
                put("durationSeconds", item.durationSeconds)
                put("createdAtMillis", item.createdAtMillis)
                put("type", item.type.name)
            }
            arr.put(o)
        }
        // Replaces the previously stored array in full; apply commits the write asynchronously.
        prefs.edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    companion object {
        private const val KEY_ITEMS = "items"
    }
}
