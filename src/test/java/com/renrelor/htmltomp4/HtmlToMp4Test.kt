/*
 * Tests the HTML to MP4 path under Robolectric: picking a page or a zip bundle, choosing settings,
 * capturing and encoding, and cancelling. The spinning red square in page gives the capture an
 * animation to record. Temporary folders hold the picked files. The finished video is checked with
 * ffprobe on the host, so that tool must be on the PATH.
 */
package com.renrelor.htmltomp4

import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.renrelor.htmltomp4.data.ConversionConfig
import com.renrelor.htmltomp4.data.ConversionState
import com.renrelor.htmltomp4.data.ConversionType
import com.renrelor.htmltomp4.data.HistoryRepository
import com.renrelor.htmltomp4.engine.FrameCaptureEvent
import com.renrelor.htmltomp4.engine.HtmlAnimationCaptureEngine
import com.renrelor.htmltomp4.engine.HtmlSourceResolver
import com.renrelor.htmltomp4.viewmodel.ConverterViewModel
import android.net.Uri
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HtmlToMp4Test {

    private val app get() = RuntimeEnvironment.getApplication()
    private val videosDir get() = File(app.getExternalFilesDir(null), "videos")
    private val page = """<html><body><div style="width:80px;height:80px;background:red;animation:spin 1s infinite"></div>
        <style>@keyframes spin { to { transform: rotate(360deg) } }</style></body></html>"""

    /**
     * Opens the picker from the dashboard card, answers it with the file, and waits for the
     * settings screen that later clicks depend on.
     */
    private fun pickHtml(driver: AppDriver, file: File) {
        driver.click("HTML → MP4")
        driver.answerPicker(file)
        driver.waitFor("MP4 export settings")
    }

    @Test
    fun htmlFileBecomesAnMp4WithTheConfiguredFramesAndAHistoryEntry() {
        val html = File(Files.createTempDirectory("pick").toFile(), "spinner.html").apply { writeText(page) }
        val driver = AppDriver.launch()
        pickHtml(driver, html)
        assertTrue(driver.shows("spinner.html"))

        driver.click("480p")
        driver.click("12 FPS")
        // A slider value of 1f sets one second, so 12 FPS should yield 12 frames.
        driver.slide(1f)
        driver.click("Start")
        driver.waitFor("Your video is ready")

        // Exactly one video is expected, which relies on each Robolectric test starting with a
        // fresh application and empty folders.
        val videos = videosDir.listFiles().orEmpty()
        assertEquals(1, videos.size)
        assertTrue(driver.shows(videos[0].name))
        // -count_frames decodes the stream to count its frames. csv=p=0 prints width, height and
        // frame count on one line, giving "854,480,12"; 854 is the even width nearest 480 × 16/9 ≈
        // 853.3.
        val probe = ProcessBuilder(
            "ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
            "-show_entries", "stream=nb_read_frames,width,height", "-of", "csv=p=0", videos[0].path
        ).start()
        assertEquals("854,480,12", probe.inputStream.bufferedReader().readText().trim())

        val history = HistoryRepository(app).load()
        assertEquals(listOf(videos[0].path), history.map { it.outputPath })
        assertEquals(ConversionType.HTML_TO_MP4, history[0].type)
        assertEquals("480p", history[0].resolution)
        assertEquals(1, history[0].durationSeconds)
    }

    private fun zipOf(vararg entries: Pair<String, String>): File {
        val zip = File(Files.createTempDirectory("pick").toFile(), "bundle.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        return zip
    }

    @Test
    fun zipBundleIsUnpackedAndItsIndexPageReturned() {
        // index.html comes after about.html in the archive, so the resolver must pick the page by
        // its name, not by its position.
        val zip = zipOf("site/about.html" to "<p>about</p>", "site/index.html" to page, "site/style.css" to "p{}")

        val resolved = HtmlSourceResolver.resolve(app, Uri.fromFile(zip), "bundle.zip")

        assertEquals("index.html", resolved.name)
        assertEquals(page, resolved.readText())
        // The stylesheet must be unpacked beside the page, so the page's relative links can find
        // it.
        assertTrue(File(resolved.parentFile, "style.css").exists())
        assertTrue(resolved.path.startsWith(app.cacheDir.path))
    }

    @Test
    fun zipBundleWithNoPageGivesBackThePickedFile() {
        // A zip with no HTML page comes back as a byte-for-byte copy, named by the display name
        // passed in.
        val noPage = zipOf("readme.txt" to "no page here")
        val copy = HtmlSourceResolver.resolve(app, Uri.fromFile(noPage), "bundle.zip")
        assertEquals("bundle.zip", copy.name)
        assertTrue(copy.readBytes().contentEquals(noPage.readBytes()))
    }

    @Test
    fun cancelDuringCaptureGoesBackToTheDashboardAndResetsTheState() {
        val html = File(Files.createTempDirectory("pick").toFile(), "spinner.html").apply { writeText(page) }
        val driver = AppDriver.launch()
        pickHtml(driver, html)
        driver.click("Start")
        // Waits until capture has started, so the click on Cancel hits a running job.
        driver.waitUntil { driver.labels().any { it.startsWith("Capturing Frame") } }

        driver.click("Cancel")
        driver.waitFor("HTML → MP4")

        // ViewModelProvider on the activity returns the instance the screen already uses.
        val viewModel = ViewModelProvider(driver.activity)[ConverterViewModel::class.java]
        assertEquals(ConversionState.Idle, viewModel.state.value)
        // The cancelled job goes on neither capturing nor encoding.
        driver.idle(2000)
        // The sleep lets background threads run while the main looper is paused, and the idle that
        // follows runs whatever they posted. A job that was still alive would change the state or
        // write a video.
        Thread.sleep(500)
        driver.idle(500)
        assertEquals(ConversionState.Idle, viewModel.state.value)
        assertTrue(videosDir.listFiles().isNullOrEmpty())
    }

    @Test
    fun captureStoppedByItsCollectorStillRemovesItsHiddenWebView() {
        val html = File(Files.createTempDirectory("pick").toFile(), "spinner.html").apply { writeText(page) }
        val driver = AppDriver.launch()
        val decor = driver.activity.window.decorView as ViewGroup
        // The capture engine is expected to attach its WebView under the decor view and to take it
        // away again.
        val viewsBefore = decor.childCount

        val engine = HtmlAnimationCaptureEngine(driver.activity)
        // first() takes one event and then cancels collection, stopping the capture part-way.
        val first = driver.activity.lifecycleScope.async { engine.captureFrames(app, html, ConversionConfig()).first() }
        driver.waitUntil { first.isCompleted }

        // The first event is a Progress event, which shows the flow was stopped before it
        // finished.
        assertTrue(first.getCompleted() is FrameCaptureEvent.Progress)
        // Runs pending main-thread work, so the WebView's removal can happen before the child
        // count is compared.
        driver.idle()
        assertEquals(viewsBefore, decor.childCount)
    }
}
