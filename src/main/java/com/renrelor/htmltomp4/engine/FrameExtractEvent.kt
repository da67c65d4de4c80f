/*
 * Sealed frame-extraction events, so a when over them can handle Progress, Done and Failed without
 * an else branch.
 */
package com.renrelor.htmltomp4.engine

import java.io.File

sealed class FrameExtractEvent {
    data class Progress(
        val currentFrame: Int,
        val totalFrames: Int,
        val framePath: String
    ) : FrameExtractEvent()

    data class Done(val frameDir: File, val frameCount: Int) : FrameExtractEvent()
    data class Failed(val error: Throwable) : FrameExtractEvent()
}
