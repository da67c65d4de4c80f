// Part of the FFmpegKit stand-in (see FFmpegKit.kt): ffmpeg's exit code.
package com.arthenica.ffmpegkit

class ReturnCode(val value: Int) {
    companion object {
        fun isSuccess(returnCode: ReturnCode?): Boolean = returnCode?.value == 0
    }
}
