package com.renrelor.htmltomp4.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrelor.htmltomp4.data.VideoToHtmlConfig
import com.renrelor.htmltomp4.data.VideoToHtmlState
import com.renrelor.htmltomp4.engine.FrameExtractEvent
import com.renrelor.htmltomp4.engine.HtmlBuildEvent
import com.renrelor.htmltomp4.engine.HtmlFromFramesBuilder
import com.renrelor.htmltomp4.engine.VideoFrameExtractor
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoToHtmlViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow<VideoToHtmlState>(VideoToHtmlState.Idle)
    val state: StateFlow<VideoToHtmlState> = _state.asStateFlow()

    private val _selectedVideoUri = MutableStateFlow<Uri?>(null)
    val selectedVideoUri: StateFlow<Uri?> = _selectedVideoUri.asStateFlow()

    private val _config = MutableStateFlow(VideoToHtmlConfig())
    val config: StateFlow<VideoToHtmlConfig> = _config.asStateFlow()

    private val extractor = VideoFrameExtractor()
    private val builder = HtmlFromFramesBuilder()

    private var job: Job? = null

    fun onVideoSelected(uri: Uri) {
        _selectedVideoUri.value = uri
    }

    fun updateConfig(newConfig: VideoToHtmlConfig) {
        _config.value = newConfig
    }

    /**
     * Copy the user-picked URI into a real file in cacheDir so it can be read
     * by a normal file path. Returns the copied file.
     */
    private suspend fun copyVideoToCache(context: Context, uri: Uri): File {
        // The timestamp keeps each run's copy under its own name in cacheDir.
        val destFile = File(context.cacheDir, "input_video_${System.currentTimeMillis()}.mp4")
        context.contentResolver.openInputStream(uri)?.use { input ->
            destFile.outputStream().use { output ->
                input.copyTo(output)
            }
        } ?: throw IllegalStateException("Could not open the selected video")
        return destFile
    }

    /**
     * Main flow:
     *   Stage 1: extract frames from the input video
     *   Stage 2: encode all frames into an HTML file
     */
    fun startConversion() {
        // Only one conversion runs at a time; a call while the current job is still active is
        // ignored.
        if (job?.isActive == true) return
        // With no video selected this returns without touching the state.
        val uri = _selectedVideoUri.value ?: return
        // The config is read once here, so updateConfig calls during a run only affect the next
        // conversion.
        val cfg = _config.value

        job = viewModelScope.launch {
            val context = getApplication<Application>()
            var copiedVideo: File? = null
            // Everything runs inside one try so any failure ends the flow
            // and is reported to the UI via the Error state.
            try {
                val videoFile = withContext(Dispatchers.IO) {
                    copyVideoToCache(context, uri).also { copiedVideo = it }
                }

                // Probe the video duration once; it is passed to the frame extractor.
                val videoDurationSeconds = extractor.probeDurationSeconds(context, uri)

                // Stage 1: extract frames
                val frameDir = File(context.cacheDir, "video_frames_${System.currentTimeMillis()}")
                var extractedFrameDir: File? = null
                extractor.extractFrames(
                    videoFile     = videoFile,
                    outputDir     = frameDir,
                    fps           = cfg.targetFps,
                    scale         = cfg.scale,
                    quality       = cfg.quality,
                    limitSeconds  = cfg.limitToSeconds,
                    expectedDurationSeconds = videoDurationSeconds
                ).collect { event ->
                    when (event) {
                        is FrameExtractEvent.Progress -> _state.value =
                            VideoToHtmlState.ExtractingFrames(event.currentFrame, event.totalFrames, event.framePath)
                        is FrameExtractEvent.Done     -> extractedFrameDir = event.frameDir
                        is FrameExtractEvent.Failed   -> {
                            // Show a detailed message in the UI.
                            val detail = "${event.error::class.java.simpleName}: ${event.error.message}"
                            _state.value = VideoToHtmlState.Error(
                                "Frame extraction failed — $detail",
                                event.error
                            )
                        }
                    }
                }

                // extractedFrameDir is set only by a Done event; if extraction finished without
                // one, the flow stops here and leaves the last state as it is.
                val frameDirSnapshot = extractedFrameDir ?: return@launch
                // A Failed event has already published an Error, so stage 2 must not overwrite it.
                if (_state.value is VideoToHtmlState.Error) return@launch

                // Stage 1.5: extract the audio track from the video so the
                // final HTML file can play the original video's sound.
                // If no audio file is returned, the HTML is built without it.
                _state.value = VideoToHtmlState.BuildingHtml(0)
                val extractedAudioFile = File(context.cacheDir, "audio_extract_${System.currentTimeMillis()}.m4a")
                // A null result means the HTML is built without sound.
                val audioFile: File? = withContext(Dispatchers.IO) {
                    extractor.extractAudio(
                        videoFile = videoFile,
                        outputFile = extractedAudioFile
                    )
                }

                // Stage 2: encode frames + audio into an HTML file
                val outDir = File(context.getExternalFilesDir(null), "html_exports")
                outDir.mkdirs()
                // The same outputFileName always maps to the same path in html_exports.
                val outFile = File(outDir, "${cfg.outputFileName}.html")

                builder.build(
                    frameDir    = frameDirSnapshot,
                    fps         = cfg.targetFps,
                    outputFile  = outFile,
                    audioFile   = audioFile
                ).collect { event ->
                    when (event) {
                        is HtmlBuildEvent.Progress -> _state.value = VideoToHtmlState.BuildingHtml(event.percent)
                        is HtmlBuildEvent.Done     -> {
                            // The authority must match the FileProvider this app declares under
                            // that exact string, or getUriForFile throws.
                            val uriToOpen = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.fileprovider",
                                event.outputFile
                            )
                            // This count must be taken before the cleanup below removes the frame
                            // directory.
                            val frameCount = frameDirSnapshot.listFiles()?.size ?: 0
                            _state.value = VideoToHtmlState.Success(
                                outputPath = event.outputFile.absolutePath,
                                outputUri  = uriToOpen,
                                frameCount = frameCount,
                                fileSizeBytes = event.outputFile.length()
                            )
                            // Frames and audio are removed only after Success is published, since
                            // frameCount was read from the directory.
                            extractor.cleanup(frameDirSnapshot)
                            audioFile?.delete()
                        }
                        is HtmlBuildEvent.Failed -> {
                            _state.value = VideoToHtmlState.Error("Building HTML failed: ${event.error.message}", event.error)
                            // The frame directory and audio file are removed on failure as well.
                            extractor.cleanup(frameDirSnapshot)
                            audioFile?.delete()
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation stops the coroutine instead of being reported as an
                // Error.
                throw e
            } catch (t: Throwable) {
                // Report any other failure to the UI as an Error state.
                _state.value = VideoToHtmlState.Error(t.message ?: "Unknown error", t)
            } finally {
                // The copy is only needed while the run lasts, however it ends.
                copiedVideo?.delete()
            }
        }
    }

    fun cancelConversion() {
        job?.cancel()
        // The state goes back to Idle right away, without waiting for the job to finish.
        _state.value = VideoToHtmlState.Idle
    }

    fun resetState() {
        // This only clears the state; it does not cancel a running job.
        _state.value = VideoToHtmlState.Idle
    }
}
