/*
 * Record of one finished conversion. thumbnailPath may be null, and type defaults to HTML_TO_MP4.
 */
package com.renrelor.htmltomp4.data

data class ConversionHistoryItem(
    val id: String,
    val fileName: String,
    val thumbnailPath: String?,
    val outputPath: String,
    val resolution: String,
    val durationSeconds: Int,
    val createdAtMillis: Long,
    val type: ConversionType = ConversionType.HTML_TO_MP4
)
