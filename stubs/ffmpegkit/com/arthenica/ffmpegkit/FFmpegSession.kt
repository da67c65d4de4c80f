// Part of the FFmpegKit stand-in (see FFmpegKit.kt): one ffmpeg run and, once it has ended, its
// exit code and its whole output.
package com.arthenica.ffmpegkit

class FFmpegSession(val sessionId: Long) {
    @Volatile
    var returnCode: ReturnCode? = null
        internal set

    @Volatile
    var allLogsAsString: String? = null
        internal set
}
