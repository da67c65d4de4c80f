/*
 * Tests the video to HTML path: picking a video, exporting its frames and sound into one HTML
 * file, cancelling, a file that is not a video, and the HTML builder stopped early. Clips are made
 * on the host from ffmpeg's lavfi test sources, so ffmpeg must be on the PATH. inputCopies lists
 * the cache files named input_video_*, which must be gone after a successful run and after a
 * cancel.
 */
package com.renrelor.htmltomp4

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.renrelor.htmltomp4.data.ConversionType
import com.renrelor.htmltomp4.data.HistoryRepository
import com.renrelor.htmltomp4.data.VideoToHtmlState
import com.renrelor.htmltomp4.engine.HtmlBuildEvent
import com.renrelor.htmltomp4.engine.HtmlFromFramesBuilder
import com.renrelor.htmltomp4.viewmodel.VideoToHtmlViewModel
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoToHtmlTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private val inputCopies get() = app.cacheDir.listFiles { f -> f.name.startsWith("input_video_") }.orEmpty()

    /**
     * Makes a testsrc picture at 25 fps with a 440 Hz tone, encoded as MPEG-4 video and AAC sound.
     * -shortest ends the file at the shorter stream. A non-zero ffmpeg exit fails the test at
     * once.
     */
    private fun makeVideo(seconds: Int, size: String): File {
        val video = File(Files.createTempDirectory("pick").toFile(), "clip.mp4")
        val made = ProcessBuilder(
            "ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=$size:rate=25",
            "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", "-c:v", "mpeg4", "-c:a", "aac", "-shortest", video.path
        ).inheritIO().start().waitFor()
        assertEquals(0, made)
        return video
    }

    private fun pickVideo(driver: AppDriver, file: File) {
        driver.click("Video → HTML")
        driver.answerPicker(file)
        driver.waitFor("HTML export settings")
    }

    @Test
    fun videoBecomesAnHtmlFileWithItsFramesAndSoundAndAHistoryEntry() {
        // Four seconds of a test picture with a tone, of which the first three are exported at 8 fps.
        val video = makeVideo(4, "320x240")

        val driver = AppDriver.launch()
        pickVideo(driver, video)
        driver.click("8 FPS")
        // Clicks the first node that has a toggleable state.
        driver.click(driver.nodes().first { SemanticsProperties.ToggleableState in it.config })
        // Three seconds at 8 FPS gives 3 × 8 = 24 frames, the count checked below in both the HTML
        // and the result label.
        driver.slide(3f)
        assertTrue(driver.shows("First 3s of the video"))
        driver.click("Start")
        driver.waitFor("Your HTML file is ready")

        val exports = File(app.getExternalFilesDir(null), "html_exports").listFiles().orEmpty()
        assertEquals(1, exports.size)
        val html = exports[0].readText()
        // Splitting on the JPEG data-URI prefix yields one more piece than there are matches,
        // hence size - 1.
        assertEquals(24, html.split("\"data:image/jpeg;base64,").size - 1)
        assertTrue(html.contains("<audio id=\"track\" preload=\"auto\"><source src=\"data:audio/mp4;base64,"))
        assertTrue(driver.labels().any { it.startsWith("24 frames") })

        val history = HistoryRepository(app).load()
        assertEquals(listOf(exports[0].path), history.map { it.outputPath })
        assertEquals(ConversionType.VIDEO_TO_HTML, history[0].type)
        assertEquals(3, history[0].durationSeconds)
        // After a successful run, no working copy of the input video may remain in the cache.
        assertTrue(inputCopies.isEmpty())
    }

    @Test
    fun cancelDuringExtractionStaysIdleAndKeepsNoCopyOfTheVideo() {
        val driver = AppDriver.launch()
        // A 60-second clip keeps extraction running long enough for the click on Cancel to land.
        pickVideo(driver, makeVideo(60, "160x120"))
        driver.click("Start")
        driver.waitUntil { driver.labels().any { it.startsWith("Extracting Frame") } }

        driver.click("Cancel")
        driver.waitFor("Video → HTML")
        // Lets any late work from the cancelled job run before the state and the cache are
        // checked.
        driver.idle(500)
        assertEquals(VideoToHtmlState.Idle, ViewModelProvider(driver.activity)[VideoToHtmlViewModel::class.java].state.value)
        assertTrue(inputCopies.isEmpty())
    }

    @Test
    fun htmlBuildStoppedByItsCollectorEndsWithoutAnotherEvent() {
        val frames = Files.createTempDirectory("frames").toFile()
        File(frames, "frame_00001.jpg").writeBytes(byteArrayOf(1, 2, 3))
        val out = File(frames, "out.html")
        // first() takes one event and then cancels the flow. The build must end there, and the
        // event received must be Progress(90).
        val first = runBlocking { HtmlFromFramesBuilder().build(frames, 8, out).first() }
        assertEquals(HtmlBuildEvent.Progress(90), first)
    }

    @Test
    fun fileThatIsNotAVideoEndsInTheErrorViewAndOkGoesBack() {
        // A text file can be picked, but it fails at frame extraction and leads to the error view.
        val notVideo = File(Files.createTempDirectory("pick").toFile(), "notes.txt").apply { writeText("not a video") }
        val driver = AppDriver.launch()
        pickVideo(driver, notVideo)
        driver.click("Start")
        driver.waitFor("Something went wrong")
        assertTrue(driver.labels().any { it.startsWith("Frame extraction failed") })

        driver.click("OK")
        driver.waitFor("Video → HTML")
        // A failed run adds no history entry.
        assertTrue(HistoryRepository(app).load().isEmpty())
        // The next run opens on its own progress, not on this error.
        assertEquals(VideoToHtmlState.Idle, ViewModelProvider(driver.activity)[VideoToHtmlViewModel::class.java].state.value)
    }
}
