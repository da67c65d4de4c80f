/*
 * Sealed set of conversion states: idle, extracting frames, building HTML, success with output
 * details, or error with an optional cause.
 */
package com.renrelor.htmltomp4.data

import android.net.Uri

sealed class VideoToHtmlState {
    data object Idle : VideoToHtmlState()
    data class ExtractingFrames(val currentFrame: Int, val totalFrames: Int, val previewFramePath: String? = null) : VideoToHtmlState() {
        /**
         * A zero total returns 0 instead of dividing by zero; for example, frame 30 of 120 gives
         * 0.25.
         */
        val progress: Float get() = if (totalFrames == 0) 0f else currentFrame.toFloat() / totalFrames
    }
    data class BuildingHtml(val progressPercent: Int) : VideoToHtmlState()
    data class Success(val outputPath: String, val outputUri: Uri, val frameCount: Int, val fileSizeBytes: Long) : VideoToHtmlState()
    data class Error(val message: String, val throwable: Throwable? = null) : VideoToHtmlState()
}
