/*
 * Sealed HTML build events: a progress percent, Done with the output file, or Failed with the
 * error.
 */
package com.renrelor.htmltomp4.engine

import java.io.File

sealed class HtmlBuildEvent {

    data class Progress(val percent: Int) : HtmlBuildEvent()

    data class Done(val outputFile: File) : HtmlBuildEvent()

    data class Failed(val error: Throwable) : HtmlBuildEvent()
}
