/*
 * Direction of a conversion, stored by its name in saved history.
 */
package com.renrelor.htmltomp4.data

enum class ConversionType {
    HTML_TO_MP4,
    VIDEO_TO_HTML
}
