/*
 * Settings for one rendering job. The default output name embeds the current time in milliseconds,
 * so every config built with the default name gets a fresh timestamp.
 */
package com.renrelor.htmltomp4.data

data class ConversionConfig(
    val resolution: Resolution = Resolution.HD_1080P,
    val frameRate: Int = 30,
    // Default total animation length (5 seconds)
    val durationSeconds: Int = 5,
    val outputFileName: String = "animation_${System.currentTimeMillis()}"
) {
    /**
     * Recomputed on each read, so it follows changes made with copy(); 30 fps for 5 seconds gives
     * 150 frames.
     */
    val totalFrames: Int get() = frameRate * durationSeconds
}
