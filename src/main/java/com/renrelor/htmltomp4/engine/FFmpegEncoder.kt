/*
 * Turns a numbered JPEG frame sequence into an MP4 by running FFmpegKit asynchronously and
 * exposing its callbacks as a Flow. Each collection starts one session: statistics callbacks emit
 * Progress, and the completion callback emits Success or Failed, then closes the flow.
 */
package com.renrelor.htmltomp4.engine

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.LogCallback
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.StatisticsCallback
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import java.io.File
import java.util.Locale

class FFmpegEncoder {

    companion object {
        fun configureLogging(enabled: Boolean) {
            // Only disabling is handled; passing true leaves the logging setup unchanged.
            if (!enabled) {
                FFmpegKitConfig.enableLogCallback(null)
            }
        }
    }

    /**
     * Encodes a sequence of JPEG frames into an MP4 Video.
     */
    fun encode(
        frameDir: File,
        fps: Double,
        totalFrames: Int,
        outputFile: File
    ): Flow<EncodeEvent> = callbackFlow {
        // FFmpeg expands %06d to a six-digit zero-padded index, so files must be named like
        // frame_000042.jpg.
        val inputPattern = File(frameDir, "frame_%06d.jpg").absolutePath
        
        // Build FFmpeg Command
        // -y: overwrite output
        // -framerate: input frame rate
        // -i: input JPEG file sequence pattern
        // -c:v mpeg4: MPEG-4 video codec
        // -q:v 3: quality scale
        // -pix_fmt yuv420p: output pixel format
        // -movflags +faststart: place the index at the start of the file
        val command = "-y " +
                "-framerate ${String.format(Locale.US, "%.3f", fps)} " +
                "-i \"$inputPattern\" " +
                "-c:v mpeg4 " +
                "-q:v 3 " +
                "-pix_fmt yuv420p " +
                "-movflags +faststart " +
                "\"${outputFile.absolutePath}\""

        // Paths are quoted so spaces survive argument splitting, and Locale.US makes 29.97 fps
        // print as 29.970 rather than 29,970.
        val session = FFmpegKit.executeAsync(command,
            FFmpegSessionCompleteCallback { completedSession ->
                val returnCode = completedSession.returnCode
                if (ReturnCode.isSuccess(returnCode)) {
                    trySend(EncodeEvent.Success(outputFile))
                } else {
                    trySend(
                        EncodeEvent.Failed(
                            completedSession.allLogsAsString ?: "Unknown FFmpeg error",
                            returnCode?.value
                        )
                    )
                }
                // Closing after the single terminal event ends the flow and triggers awaitClose.
                close()
            },
            LogCallback { },
            StatisticsCallback { statistics ->
                val percent = if (totalFrames > 0) {
                    ((statistics.videoFrameNumber.toFloat() / totalFrames) * 100).toInt().coerceIn(0, 100)
                } else {
                    // With no known total, progress stays 0 instead of dividing by zero; otherwise
                    // frame 150 of 300 gives 50, clamped to 0..100.
                    0
                }
                trySend(
                    EncodeEvent.Progress(
                        percent = percent,
                        frame = statistics.videoFrameNumber,
                        fps = statistics.videoFps
                    )
                )
            }
        )

        awaitClose {
            // Runs on every close, including after normal completion, and stops the session if the
            // collector cancels early.
            FFmpegKit.cancel(session.sessionId)
        }
    }
}
