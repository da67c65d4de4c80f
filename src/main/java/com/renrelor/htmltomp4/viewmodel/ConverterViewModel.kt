/*
 * Drives one HTML-to-MP4 conversion: startConversion collects frame-capture events from a capture
 * engine, then passes the captured frame directory to FFmpegEncoder and collects its events,
 * turning each event into a ConversionState on state. The selected HTML Uri and the
 * ConversionConfig live in their own flows, and the config is read once when a conversion starts.
 * Only one conversion job runs at a time. The engine used by the run is kept so cancelConversion
 * and onCleared can release its WebView.
 */
package com.renrelor.htmltomp4.viewmodel

import android.app.Application
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrelor.htmltomp4.data.ConversionConfig
import com.renrelor.htmltomp4.data.ConversionState
import com.renrelor.htmltomp4.engine.EncodeEvent
import com.renrelor.htmltomp4.engine.FFmpegEncoder
import com.renrelor.htmltomp4.engine.FrameCaptureEvent
import com.renrelor.htmltomp4.engine.HtmlAnimationCaptureEngine
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the conversion flow.
 *
 * Orchestrates:
 *  1. Selecting an HTML file
 *  2. Configuring conversion parameters
 *  3. Running frame capture via [HtmlAnimationCaptureEngine]
 *  4. Running the FFmpeg encoder via [FFmpegEncoder]
 *  5. Emitting state to the UI via [state]
 */
class ConverterViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow<ConversionState>(ConversionState.Idle)
    val state: StateFlow<ConversionState> = _state.asStateFlow()

    private val _selectedHtmlUri = MutableStateFlow<Uri?>(null)
    val selectedHtmlUri: StateFlow<Uri?> = _selectedHtmlUri.asStateFlow()

    private val _config = MutableStateFlow(ConversionConfig())
    val config: StateFlow<ConversionConfig> = _config.asStateFlow()

    private val encoder = FFmpegEncoder()
    /**
     * Tracks the running conversion so a second start can be ignored and cancelConversion can stop
     * it.
     */
    private var conversionJob: Job? = null
    private var captureEngine: HtmlAnimationCaptureEngine? = null

    fun onHtmlSelected(uri: Uri) {
        _selectedHtmlUri.value = uri
    }

    fun updateConfig(newConfig: ConversionConfig) {
        _config.value = newConfig
    }

    /**
     * Main conversion entry point.
     *
     * [htmlFile] is the HTML file to capture.
     * [captureEngineProvider] returns the engine instance used for capture.
     */
    fun startConversion(
        htmlFile: File,
        captureEngineProvider: () -> HtmlAnimationCaptureEngine
    ) {
        // A start request while a conversion is still running is ignored rather than launching a
        // second pipeline.
        if (conversionJob?.isActive == true) return

        conversionJob = viewModelScope.launch {
            val context = getApplication<Application>()
            // The engine is stored in captureEngine before capture begins, so cancelConversion can
            // release its WebView mid-run.
            val engine = captureEngineProvider().also { captureEngine = it }
            // Changes made through updateConfig during a run do not affect it, because the config
            // is read only here.
            val cfg = _config.value

            try {
                // ── Step 1: Frame capture ───────────────────────────────────────
                var frameDir: File? = null
                // Both stay null unless a Done event arrives, and a set frameDir is what lets
                // encoding proceed.
                var actualDurationMs: Long? = null

                engine.captureFrames(context, htmlFile, cfg)
                    .collect { event ->
                        when (event) {
                            is FrameCaptureEvent.Progress -> {
                                _state.value = ConversionState.Capturing(
                                    currentFrame = event.frameIndex,
                                    totalFrames = event.totalFrames,
                                    previewBitmapPath = event.framePath
                                )
                            }
                            is FrameCaptureEvent.Done -> {
                                frameDir = event.frameDir
                                actualDurationMs = event.actualDurationMs
                            }
                            is FrameCaptureEvent.Failed -> {
                                // Prefixes the exception class name, since the message alone may
                                // be null.
                                val detail = "${event.error::class.java.simpleName}: ${event.error.message}"
                                _state.value = ConversionState.Error("Frame capture failed — $detail", event.error)
                            }
                        }
                    }

                // If the capture flow completes without a Done event, the coroutine returns here
                // and encoding never starts.
                val dir = frameDir ?: return@launch
                // If a Failed event arrived as well as Done, the error already shown is kept and
                // encoding is skipped.
                if (_state.value is ConversionState.Error) return@launch

                // ── Step 2: Encoding ────────────────────────────────────────────
                _state.value = ConversionState.Encoding(0)

                val outputDir = File(context.getExternalFilesDir(null), "videos").also { it.mkdirs() }
                val outputFile = File(outputDir, "${cfg.outputFileName}.mp4")

                // Calculate actual FPS from measured capture rate,
                // kept between 1 and the configured frame rate.
                val durationMs = actualDurationMs?.takeIf { it > 0 }
                // Example: 150 frames captured in 10000 ms gives 15 fps, while 150 frames in 2000
                // ms gives 75, coerced down to a configured 30. A missing or zero duration falls
                // back to the configured rate, which avoids dividing by zero.
                val measuredFps = if (durationMs != null) {
                    val rate = cfg.totalFrames * 1000.0 / durationMs
                    rate.coerceIn(1.0, cfg.frameRate.toDouble())
                } else {
                    cfg.frameRate.toDouble()
                }

                encoder.encode(dir, measuredFps, cfg.totalFrames, outputFile)
                    .collect { event ->
                        when (event) {
                            is EncodeEvent.Progress -> {
                                _state.value = ConversionState.Encoding(event.percent)
                            }
                            is EncodeEvent.Success -> {
                                // The authority must match the app's declared FileProvider, and
                                // the file must lie under one of its configured paths, or
                                // getUriForFile throws and the catch below reports an Error.
                                val uri = FileProvider.getUriForFile(
                                    context,
                                    "${context.packageName}.fileprovider",
                                    event.outputFile
                                )
                                _state.value = ConversionState.Success(
                                    outputPath = event.outputFile.absolutePath,
                                    outputUri = uri
                                )
                                // Frames are deleted once the encoder reports a final outcome,
                                // whether Success or Failed.
                                engine.cleanupFrames(dir)
                            }
                            is EncodeEvent.Failed -> {
                                // Only the tail of the encoder log, taken with takeLast(300), goes
                                // into the message.
                                _state.value = ConversionState.Error("Encoding failed: ${event.logs.takeLast(300)}")
                                engine.cleanupFrames(dir)
                            }
                        }
                    }
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates and ends the coroutine instead of being
                // reported as an Error by the catch-all below.
                throw e
            } catch (t: Throwable) {
                // Any other failure ends the run in Error, with fallback text when the throwable
                // has no message.
                _state.value = ConversionState.Error(t.message ?: "Unknown error", t)
            }
        }
    }

    fun cancelConversion() {
        // Cancellation surfaces as a CancellationException inside collect, which the catch above
        // rethrows, so no Error replaces the Idle set below.
        conversionJob?.cancel()
        // Frees the engine's WebView now, without waiting for the cancelled job to clean up.
        captureEngine?.releaseWebView()
        _state.value = ConversionState.Idle
    }

    /**
     * Returns the UI to Idle after a Success or Error has been shown, and leaves any running job
     * untouched.
     */
    fun resetState() {
        _state.value = ConversionState.Idle
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope cancels conversionJob on its own when the ViewModel is cleared, and this
        // call also frees the engine's WebView.
        captureEngine?.releaseWebView()
    }
}
