// Stand-in for the FFmpegKit library, which no registry serves: it hands each command to Debian's
// ffmpeg as a process. Only the members this app calls are here.
package com.arthenica.ffmpegkit

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object FFmpegKit {

    private val nextSessionId = AtomicLong(1)
    private val running = ConcurrentHashMap<Long, Process>()
    private val statisticsLine = Regex("""^frame=\s*(\d+)\s+fps=\s*([\d.]+)""")

    /** Runs the command and returns once ffmpeg has ended. */
    fun execute(command: String): FFmpegSession {
        val session = FFmpegSession(nextSessionId.getAndIncrement())
        run(session, command, null, null)
        return session
    }

    /** Starts the command on its own thread; the complete callback gets the ended session. */
    fun executeAsync(
        command: String,
        completeCallback: FFmpegSessionCompleteCallback,
        logCallback: LogCallback,
        statisticsCallback: StatisticsCallback
    ): FFmpegSession {
        val session = FFmpegSession(nextSessionId.getAndIncrement())
        thread(isDaemon = true, name = "ffmpeg-${session.sessionId}") {
            run(session, command, logCallback, statisticsCallback)
            completeCallback.apply(session)
        }
        return session
    }

    /** Ends the session's ffmpeg process, if it still runs. */
    fun cancel(sessionId: Long) {
        running.remove(sessionId)?.destroy()
    }

    private fun run(session: FFmpegSession, command: String, logCallback: LogCallback?, statisticsCallback: StatisticsCallback?) {
        val process = try {
            ProcessBuilder(listOf("ffmpeg", "-nostdin") + splitArguments(command))
                .redirectErrorStream(true)
                .start()
        } catch (e: IOException) {
            // ffmpeg could not be started: the session ends without a return code.
            session.allLogsAsString = e.toString()
            return
        }
        running[session.sessionId] = process
        val logs = StringBuilder()
        // ffmpeg ends its progress lines with a carriage return, its other lines with a newline.
        val line = StringBuilder()
        fun endLine() {
            if (line.isEmpty()) return
            val text = line.toString()
            line.clear()
            logs.append(text).append('\n')
            (logCallback ?: FFmpegKitConfig.logCallback)?.apply(text)
            statisticsLine.find(text)?.let { match ->
                statisticsCallback?.apply(
                    Statistics(match.groupValues[1].toInt(), match.groupValues[2].toFloat())
                )
            }
        }
        process.inputStream.bufferedReader().use { reader ->
            while (true) {
                // cancel closes the stream of the process it ends; that ends the output too.
                val c = try { reader.read() } catch (e: IOException) { -1 }
                if (c < 0) break
                if (c == '\r'.code || c == '\n'.code) endLine() else line.append(c.toChar())
            }
        }
        endLine()
        val exitCode = process.waitFor()
        running.remove(session.sessionId)
        session.allLogsAsString = logs.toString()
        session.returnCode = ReturnCode(exitCode)
    }

    /** Splits a command line as a shell would: blanks separate, quotes group, a backslash escapes. */
    private fun splitArguments(command: String): List<String> {
        val args = mutableListOf<String>()
        val current = StringBuilder()
        var inArgument = false
        var quote: Char? = null
        var i = 0
        while (i < command.length) {
            val c = command[i]
            when {
                quote != null && c == quote -> quote = null
                quote == null && (c == '"' || c == '\'') -> { quote = c; inArgument = true }
                c == '\\' && quote != '\'' && i + 1 < command.length -> { current.append(command[++i]); inArgument = true }
                quote == null && c.isWhitespace() -> {
                    if (inArgument) args += current.toString()
                    current.clear()
                    inArgument = false
                }
                else -> { current.append(c); inArgument = true }
            }
            i++
        }
        if (inArgument) args += current.toString()
        return args
    }
}
