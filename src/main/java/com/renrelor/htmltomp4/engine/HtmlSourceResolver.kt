package com.renrelor.htmltomp4.engine

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Turns the picked content into a file the WebView can load, so that the page's relative files
 * load beside it.
 */
object HtmlSourceResolver {

    private val ZIP_MAGIC = byteArrayOf(0x50, 0x4B, 0x03, 0x04)

    /**
     * Copies [uri] into its own folder in the cache under [fileName]. A .zip bundle is unpacked
     * there and its index.html, else its first .html, is returned; with no .html in it, and for
     * any other file, the copy itself is returned.
     */
    fun resolve(context: Context, uri: Uri, fileName: String): File {
        val dir = File(context.cacheDir, "html_source_${System.currentTimeMillis()}").apply { mkdirs() }
        // A content Uri's last segment may hold a document path; only its last part names the file.
        val copy = File(dir, File(fileName).name)
        context.contentResolver.openInputStream(uri)?.use { input ->
            copy.outputStream().use { input.copyTo(it) }
        } ?: throw IllegalStateException("Could not open the selected file")

        val head = ByteArray(ZIP_MAGIC.size).also { bytes -> copy.inputStream().use { it.read(bytes) } }
        if (!head.contentEquals(ZIP_MAGIC)) return copy

        val bundleDir = File(dir, "bundle").apply { mkdirs() }
        ZipInputStream(copy.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val target = File(bundleDir, entry.name)
                // Entries that would land outside the bundle folder ("../x") are skipped.
                if (!target.canonicalPath.startsWith(bundleDir.canonicalPath + File.separator)) return@forEach
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { zip.copyTo(it) }
                }
            }
        }
        // Shallowest first, so a bundle zipped with its folder still finds that folder's index.html.
        val pages = bundleDir.walkTopDown()
            .filter { it.isFile && it.extension.equals("html", ignoreCase = true) }
            .sortedWith(compareBy({ it.path.count { c -> c == File.separatorChar } }, { it.path }))
            .toList()
        return pages.firstOrNull { it.name.equals("index.html", ignoreCase = true) }
            ?: pages.firstOrNull()
            ?: copy
    }
}
