/*
 * Conversion settings with defaults; the default file name embeds a millisecond timestamp taken
 * when each instance is created.
 */
package com.renrelor.htmltomp4.data

data class VideoToHtmlConfig(
    val targetFps: Int = 12,
    val scale: HtmlScale = HtmlScale.P480,
    val quality: HtmlFrameQuality = HtmlFrameQuality.MEDIUM,
    val limitToSeconds: Int? = null,
    val outputFileName: String = "video_export_${System.currentTimeMillis()}"
)
