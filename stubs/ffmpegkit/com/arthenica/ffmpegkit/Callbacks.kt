// Part of the FFmpegKit stand-in (see FFmpegKit.kt): what a run reports while and after it runs.
package com.arthenica.ffmpegkit

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: FFmpegSession)
}

/** Gets each line that ffmpeg writes. */
fun interface LogCallback {
    fun apply(log: String)
}

fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}

/** Taken from one of ffmpeg's progress lines ("frame=  45 fps= 30 ..."). */
class Statistics(val videoFrameNumber: Int, val videoFps: Float)

object FFmpegKitConfig {
    @Volatile
    internal var logCallback: LogCallback? = null

    /** Sets the log callback of the runs whose own is not given; null removes it. */
    fun enableLogCallback(callback: LogCallback?) {
        logCallback = callback
    }
}
