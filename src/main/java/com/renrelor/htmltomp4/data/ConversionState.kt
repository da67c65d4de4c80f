/*
 * Steps a conversion passes through: idle, frame capture, encoding, and then success or error.
 * Each step carries its own progress or result data.
 */
package com.renrelor.htmltomp4.data

import android.net.Uri

sealed class ConversionState {
    data object Idle : ConversionState()

    data class Capturing(
        val currentFrame: Int,
        val totalFrames: Int,
        val previewBitmapPath: String? = null
    ) : ConversionState() {
        /**
         * Fraction from 0 to 1, for example frame 75 of 150 gives 0.5; zero total frames yields 0
         * instead of dividing by zero.
         */
        val progress: Float get() = if (totalFrames == 0) 0f else currentFrame.toFloat() / totalFrames
    }

    data class Encoding(val progressPercent: Int) : ConversionState()

    data class Success(
        val outputPath: String,
        val outputUri: Uri
    ) : ConversionState()

    /**
     * The throwable is optional, so an error can carry just a message.
     */
    data class Error(val message: String, val throwable: Throwable? = null) : ConversionState()
}
