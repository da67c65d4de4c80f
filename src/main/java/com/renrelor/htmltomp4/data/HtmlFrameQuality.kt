/*
 * Three JPEG quality presets, each pairing a quality value with its display label.
 */
package com.renrelor.htmltomp4.data

enum class HtmlFrameQuality(val jpegQuality: Int, val label: String) {
    LOW(50, "Low (smaller file)"),
    MEDIUM(70, "Medium"),
    HIGH(85, "High (larger file)")
}
