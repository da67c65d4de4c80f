/*
 * Four scale presets, each pairing a width value with its display label.
 */
package com.renrelor.htmltomp4.data

enum class HtmlScale(val width: Int, val label: String) {
    P360(360, "360p"),
    P480(480, "480p"),
    P720(720, "720p"),
    P1080(1080, "1080p")
}
