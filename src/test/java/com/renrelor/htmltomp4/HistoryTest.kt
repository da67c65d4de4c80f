/*
 * Tests the export history. Entries are saved through HistoryRepository, then shown on the History
 * screen, where they are opened, shared and deleted, and finally read back through a new
 * HistoryViewModel. Each entry points at a real file written under the app's external files
 * directory. An entry whose file no longer exists is dropped from the history, and a stored value
 * that cannot be parsed loads as an empty list.
 */
package com.renrelor.htmltomp4

import android.content.Intent
import android.net.Uri
import com.renrelor.htmltomp4.data.ConversionHistoryItem
import com.renrelor.htmltomp4.data.ConversionType
import com.renrelor.htmltomp4.data.HistoryRepository
import com.renrelor.htmltomp4.viewmodel.HistoryViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Writes a small file at folder/name and builds an entry for it. The title is the file name
     * without its extension. The "480p" and 3 passed here show up later in the subtitle "Video →
     * HTML · 480p · 3s".
     */
    private fun export(folder: String, name: String, type: ConversionType, createdAtMillis: Long): ConversionHistoryItem {
        val file = File(app.getExternalFilesDir(null), "$folder/$name").apply {
            parentFile!!.mkdirs()
            writeText("export")
        }
        return ConversionHistoryItem(file.nameWithoutExtension, name, null, file.path, "480p", 3, createdAtMillis, type)
    }

    @Test
    fun historyListsOpensSharesAndDeletesExportsAndKeepsThem() {
        val video = export("videos", "animation_1.mp4", ConversionType.HTML_TO_MP4, 1_000)
        val page = export("html_exports", "video_export_2.html", ConversionType.VIDEO_TO_HTML, 2_000)
        // The page is saved first and is also the newer entry (2 000 against 1 000), so the order
        // checked below holds whether the list follows save order or time.
        HistoryRepository(app).save(listOf(page, video))

        val driver = AppDriver.launch()
        driver.click("See all")
        // Waits until the dashboard title is gone, so that the labels read next come only from the
        // History screen.
        driver.waitUntil { driver.shows("History") && !driver.shows("HTML → MP4") }
        assertEquals(listOf("video_export_2.html", "animation_1.mp4"), driver.labels().filter { it.endsWith(".mp4") || it.endsWith(".html") })
        assertTrue(driver.shows("Video → HTML · 480p · 3s"))

        val activity = shadowOf(driver.activity)
        // Index 1 is the second row, the MP4. The expected URI is the FileProvider authority
        // followed by the videos folder and the file name, and the file must be opened with read
        // permission granted.
        driver.click("Open", index = 1)
        val view = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/mp4", view.type)
        assertEquals(Uri.parse("content://com.renrelor.htmltomp4.fileprovider/videos/animation_1.mp4"), view.data)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        driver.click("Share", index = 1)
        // Sharing goes through a chooser, so the ACTION_SEND intent is read from the started
        // intent's EXTRA_INTENT and must carry the same URI as the view intent.
        @Suppress("DEPRECATION")
        val send = activity.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/mp4", send.type)
        @Suppress("DEPRECATION")
        assertEquals(view.data, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // Index 0 deletes the HTML export. The file must be gone from disk, and a fresh
        // HistoryViewModel, which reads the stored history again, must hold only the video.
        driver.click("Delete", index = 0)
        driver.waitUntil { !driver.shows("video_export_2.html") }
        assertFalse(File(page.outputPath).exists())
        assertEquals(listOf(video), HistoryViewModel(app).history.value)
    }

    @Test
    fun entryWhoseFileIsGoneIsDropped() {
        val kept = export("videos", "kept.mp4", ConversionType.HTML_TO_MP4, 2_000)
        val gone = export("videos", "gone.mp4", ConversionType.HTML_TO_MP4, 1_000)
        HistoryRepository(app).save(listOf(kept, gone))
        // The file is deleted after it is saved, so the stored entry points at a missing file.
        File(gone.outputPath).delete()

        assertEquals(listOf(kept), HistoryViewModel(app).history.value)
    }

    @Test
    fun unreadableStoredJsonGivesAnEmptyHistory() {
        // Puts malformed JSON under the preferences file and key that the test takes as the
        // repository's store. load must then return an empty list rather than throw.
        app.getSharedPreferences("conversion_history", 0).edit().putString("items", "{not json").commit()

        assertEquals(emptyList<ConversionHistoryItem>(), HistoryRepository(app).load())
    }
}
