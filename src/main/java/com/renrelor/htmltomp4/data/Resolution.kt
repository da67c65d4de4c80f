package com.renrelor.htmltomp4.data

/**
 * Standard 16:9 capture sizes; width and height are the WebView's size in pixels.
 */
enum class Resolution(val width: Int, val height: Int, val label: String) {
    SD_480P(854, 480, "480p"),
    HD_720P(1280, 720, "720p"),
    HD_1080P(1920, 1080, "1080p")
}
