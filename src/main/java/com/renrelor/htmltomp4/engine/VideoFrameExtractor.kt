package com.renrelor.htmltomp4.engine

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.renrelor.htmltomp4.data.HtmlFrameQuality
import com.renrelor.htmltomp4.data.HtmlScale
import java.io.File
import kotlin.math.ceil
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Pulls frames out of a video using a single FFmpeg pass.
 *
 * Writes JPEG frames: frame_00001.jpg, frame_00002.jpg, ...
 */
class VideoFrameExtractor {

    /** Reads the video duration in seconds, or 0 if it is unknown. */
    fun probeDurationSeconds(context: Context, videoUri: Uri): Double {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, videoUri)
            val durationMs = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            return durationMs / 1000.0
        } finally {
            // Runs even if setDataSource throws.
            retriever.release()
        }
    }

    /**
     * Extracts frames with one FFmpeg call, emitting progress and a final Done or Failed event.
     *
     * @param videoFile               input video file
     * @param outputDir               where to dump the frames
     * @param fps                     frames per second to extract
     * @param scale                   target scale
     * @param quality                 JPEG quality preset
     * @param limitSeconds            if set, only frames in the first N seconds are extracted
     * @param expectedDurationSeconds pre-probed duration (used only for the frame count estimate)
     */
    fun extractFrames(
        videoFile: File,
        outputDir: File,
        fps: Int,
        scale: HtmlScale,
        quality: HtmlFrameQuality,
        limitSeconds: Int?,
        expectedDurationSeconds: Double
    ): Flow<FrameExtractEvent> = callbackFlow {
        // Clears earlier frames, so the Done count and the numbering cover only this run.
        outputDir.deleteRecursively()
        outputDir.mkdirs()

        // Uses the limit capped at the probed duration; for example, limit 10 with duration 6.5
        // gives 6.5. With an unknown duration (0), the limit stands. Without a limit, the probed
        // duration is used.
        val effectiveDurationSec = limitSeconds?.toDouble()?.coerceAtMost(
            if (expectedDurationSeconds > 0) expectedDurationSeconds else Double.MAX_VALUE
        ) ?: expectedDurationSeconds

        // For example, 6.5 s at 24 fps gives ceil(156.0) = 156. Never below 1, even when the
        // duration is 0.
        val totalFrames = ceil(effectiveDurationSec * fps).toInt().coerceAtLeast(1)
        val framePathPattern = File(outputDir, "frame_%05d.jpg").absolutePath

        // JPEG quality 2 = best, 31 = worst
        val qv = (2 + ((100 - quality.jpegQuality) * 29.0 / 100)).toInt()
            .coerceIn(2, 31)

        val command = buildString {
            append("-y -i \"${videoFile.absolutePath}\" ")
            if (limitSeconds != null) append("-t $limitSeconds ")
            // A height of -2 keeps the aspect ratio and rounds the height to an even number.
            append("-vf \"fps=$fps,scale=${scale.width}:-2\" ")
            // For example, jpegQuality 80 gives 2 + 20 × 29 / 100 = 7.8, which truncates to 7.
            append("-q:v $qv ")
            append("\"$framePathPattern\"")
        }

        val session = FFmpegKit.executeAsync(
            command,
            { session ->
                val returnCode = session.returnCode
                if (ReturnCode.isSuccess(returnCode)) {
                    val count = outputDir.listFiles { f -> f.extension.equals("jpg", ignoreCase = true) }
                        ?.size ?: 0
                    trySend(FrameExtractEvent.Done(outputDir, count))
                } else {
                    val errors = session.allLogsAsString?.takeLast(400)
                        ?: "Unknown FFmpeg error"
                    trySend(
                        FrameExtractEvent.Failed(
                            IllegalStateException(errors)
                        )
                    )
                }
                // Ends the flow, so awaitClose runs its block.
                close()
            },
            { _ -> /* log callback — intentionally empty */ },
            { statistics ->
                val done = statistics.videoFrameNumber
                if (done > 0) {
                    // FFmpeg's frame number can exceed the estimate, so it is capped. The path is
                    // built from that number and is not checked to exist.
                    val capped = done.coerceAtMost(totalFrames)
                    val nextFile = File(
                        outputDir,
                        String.format("frame_%05d.jpg", capped)
                    ).absolutePath
                    trySend(
                        FrameExtractEvent.Progress(
                            currentFrame = capped,
                            totalFrames = totalFrames,
                            framePath = nextFile
                        )
                    )
                }
            }
        )

        awaitClose {
            // Also runs when the collector stops early, which cancels the running FFmpeg session.
            FFmpegKit.cancel(session.sessionId)
        }
    }

    fun cleanup(frameDir: File) {
        frameDir.deleteRecursively()
    }

    /**
     * Re-encodes the video's audio track to an AAC file.
     * Returns the output file, or null if FFmpeg failed or produced nothing.
     */
    fun extractAudio(videoFile: File, outputFile: File): File? {
        outputFile.parentFile?.mkdirs()
        val command = buildString {
            append("-y -i \"${videoFile.absolutePath}\" ")
            append("-vn -c:a aac -b:a 128k ")
            append("\"${outputFile.absolutePath}\"")
        }
        val session = FFmpegKit.execute(command)
        // A success code alone is not enough; an empty or missing file also yields null.
        return if (ReturnCode.isSuccess(session.returnCode) && outputFile.exists() && outputFile.length() > 0) {
            outputFile
        } else {
            outputFile.delete()
            null
        }
    }
}
