package com.renrelor.htmltomp4.engine

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.renrelor.htmltomp4.data.ConversionConfig
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Captures HTML animation frames by rendering a hidden WebView
 * offscreen and capturing it at a fixed rate.
 */
class HtmlAnimationCaptureEngine(
    private val activity: Activity
) {

    private var webView: WebView? = null
    private var hostContainer: ViewGroup? = null
    private val pixelCopyHelper = PixelCopyHelper()

    /**
     * Captures the HTML animation in [htmlFile] and emits a [FrameCaptureEvent]
     * Flow; the frames are saved as JPEG files on disk.
     */
    fun captureFrames(
        context: Context,
        htmlFile: File,
        config: ConversionConfig
    ): Flow<FrameCaptureEvent> = callbackFlow {
        val framesDir = File(context.cacheDir, "frames_${System.currentTimeMillis()}")
        framesDir.mkdirs()
        var frameIndex = 0

        try {
            val width = config.resolution.width
            val height = config.resolution.height

            // Create the WebView on the main thread
            val wv = withContext(Dispatchers.Main) {
                createHiddenWebView(width, height)
            }

            // Load the HTML content and wait for it to finish
            withContext(Dispatchers.Main) {
                val loadDeferred = CompletableDeferred<Unit>()

                wv.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        // onPageFinished can fire more than once for a load; only the first call
                        // ends the wait.
                        if (!loadDeferred.isCompleted) {
                            loadDeferred.complete(Unit)
                        }
                    }
                }

                // Load the HTML file
                wv.loadUrl("file://${htmlFile.absolutePath}")

                // Wait for the page to finish loading
                loadDeferred.await()

                // Small stabilisation delay before the first frame
                delay(150L)
            }

            // Integer division truncates: 30 fps gives 33 ms, so 30 frames span 990 ms. A
            // frameRate of 0 throws ArithmeticException, which is reported as Failed.
            val frameIntervalMs = 1000L / config.frameRate
            val totalFrames = config.totalFrames
            val startTimeMs = System.currentTimeMillis()
            
            // Capture each frame & save it to disk
            while (frameIndex < totalFrames) {
                val bitmap = withContext(Dispatchers.Main) {
                    captureSingleFrame(wv, width, height)
                }
                
                // Zero padding keeps name order equal to frame order up to 999999.
                val framePath = File(framesDir, "frame_%06d.jpg".format(frameIndex)).absolutePath
                withContext(Dispatchers.IO) {
                    saveBitmapAsJpeg(bitmap, framePath, 92)
                }
                
                // Free the bitmap memory immediately
                bitmap.recycle()
                
                // Incremented first, so Progress carries the count of frames saved so far.
                frameIndex++
                trySend(FrameCaptureEvent.Progress(frameIndex, totalFrames, framePath))

                // Wait so that frames are captured in real time
                val targetElapsed = frameIndex * frameIntervalMs
                // Frame n is due at n * frameIntervalMs from the start. At 30 fps frame 3 is due
                // at 99 ms. If saving ran to 120 ms, no wait happens and the next frame is taken
                // at once, so slow frames are never dropped.
                val actualElapsed = System.currentTimeMillis() - startTimeMs
                val sleepTime = targetElapsed - actualElapsed
                if (sleepTime > 0) {
                    withContext(Dispatchers.Main) {
                        delay(sleepTime)
                    }
                }
            }

            trySend(FrameCaptureEvent.Done(framesDir, frameIndex, System.currentTimeMillis() - startTimeMs))
        } catch (e: Throwable) {
            // Any failure, including one while loading, becomes a Failed event instead of an
            // exception for the collector.
            trySend(FrameCaptureEvent.Failed(e))
        } finally {
            // Always cleanup on main thread, also when the collector has cancelled the flow
            withContext(NonCancellable + Dispatchers.Main) {
                // Runs after success and failure alike; WebView calls must be made on the main
                // thread.
                releaseWebView()
            }
        }
        // The terminal event is already sent, so closing here ends the flow. awaitClose is still
        // required, or callbackFlow throws when the block returns.
        close()

        awaitClose {
        }
    }

    private fun createHiddenWebView(width: Int, height: Int): WebView {
        val wv = WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // Attach WebView as a child to the activity's decor view
        val rootView = activity.window.decorView as ViewGroup
        val container = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(width, height)
            // The view stays attached and laid out, so it keeps rendering while shifted off
            // screen.
            translationX = -10000f
        }
        container.addView(wv, ViewGroup.LayoutParams(width, height))
        rootView.addView(container, ViewGroup.LayoutParams(width, height))

        // Force the view to actually layout and measure to full capture dimensions
        wv.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        // Sets the exact capture size now, without waiting for the decor view's layout pass.
        wv.layout(0, 0, width, height)

        hostContainer = container
        webView = wv
        return wv
    }

    private fun captureSingleFrame(view: WebView, width: Int, height: Int): Bitmap {
        return pixelCopyHelper.captureFallback(view, width, height)
    }

    private fun saveBitmapAsJpeg(bitmap: Bitmap, path: String, quality: Int) {
        FileOutputStream(path).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
    }

    fun releaseWebView() {
        webView?.apply {
            stopLoading()
            clearHistory()
            destroy()
        }
        hostContainer?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        webView = null
        hostContainer = null
    }

    /**
     * Cleans up the temporary frame directory.
     */
    fun cleanupFrames(frameDir: File) {
        // Only removes direct children; the directory delete fails if subdirectories remain.
        frameDir.listFiles()?.forEach { it.delete() }
        frameDir.delete()
    }
}
