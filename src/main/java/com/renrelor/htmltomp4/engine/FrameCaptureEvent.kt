/*
 * Closed set of capture updates: per-frame progress, a finished frame directory with count and
 * duration, or an error.
 */
package com.renrelor.htmltomp4.engine

import java.io.File

sealed class FrameCaptureEvent {
    data class Progress(val frameIndex: Int, val totalFrames: Int, val framePath: String) : FrameCaptureEvent()
    data class Done(val frameDir: File, val framesCaptured: Int, val actualDurationMs: Long) : FrameCaptureEvent()
    data class Failed(val error: Throwable) : FrameCaptureEvent()
}
