/*
 * Closed set of encoding updates: progress, the finished output file, or failure logs and code.
 */
package com.renrelor.htmltomp4.engine

import java.io.File

sealed class EncodeEvent {
    data class Progress(val percent: Int, val frame: Int, val fps: Float) : EncodeEvent()
    data class Success(val outputFile: File) : EncodeEvent()
    data class Failed(val logs: String, val returnCode: Int?) : EncodeEvent()
}
