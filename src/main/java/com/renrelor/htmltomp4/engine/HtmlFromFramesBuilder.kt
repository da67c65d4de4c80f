package com.renrelor.htmltomp4.engine

import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Consumes a folder of JPEG frames and an optional audio track, and produces
 * a single, self-contained `.html` file that plays back as an animated
 * slideshow synced to the audio.
 *
 * This is *not* a true video encoder; it's a pragmatic HTML-based export.
 * The generated HTML uses a `requestAnimationFrame` loop driven by the
 * embedded `<audio>` element's `currentTime` (see the emitted JS) so the
 * visuals stay in sync with the audio once playback starts. If the platform
 * blocks autoplay-with-sound, the page shows a "Tap to play" overlay rather
 * than silently playing video with no sound.
 */
class HtmlFromFramesBuilder {

    /**
     * @param frameDir folder containing the .jpg frames, played in file-name order.
     * @param fps the frame rate the html should play back at.
     * @param outputFile final .html file.
     * @param audioFile optional audio — omitted/null produces a silent export.
     */
    fun build(
        frameDir: File,
        fps: Int,
        outputFile: File,
        audioFile: File? = null,
    ): Flow<HtmlBuildEvent> = flow {
        try {
            // Frames are ordered by plain string sort, so numbered names need zero padding:
            // "f10.jpg" sorts before "f2.jpg". A null listing (not a directory, or an I/O error)
            // becomes an empty list.
            val frames = frameDir.listFiles { f -> f.extension.equals("jpg", ignoreCase = true) }
                ?.sortedBy { it.name }
                .orEmpty()

            // With no frames there is nothing to play, so the flow ends with Failed and never
            // emits Done.
            if (frames.isEmpty()) {
                emit(HtmlBuildEvent.Failed(IllegalStateException("No frames were extracted from the video")))
                return@flow
            }

            // inJustDecodeBounds reads only the size, not the pixels. If the decode fails, the
            // sizes stay non-positive and the 480×270 fallback applies.
            val first = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                .also { BitmapFactory.decodeFile(frames.first().absolutePath, it) }
            val frameWidth = if (first.outWidth > 0) first.outWidth else 480
            val frameHeight = if (first.outHeight > 0) first.outHeight else 270

            val framesJsArray = buildString {
                append("[")
                frames.forEachIndexed { index, file ->
                    val bytes = file.readBytes()
                    // NO_WRAP keeps line breaks out of the Base64 text, so it stays a valid
                    // single-line JS string literal.
                    val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    append("\"data:image/jpeg;base64,").append(b64).append("\"")
                    if (index != frames.lastIndex) append(",")
                    // Frames fill 0–90% of progress, leaving the rest for audio and the write.
                    // With 10 frames, index 0 gives 9 and the last gives 90.
                    val percent = ((index + 1) * 90) / frames.size
                    // Progress is reported on every fifth frame and always on the last, so 90 is
                    // always reached.
                    if (index % 5 == 0 || index == frames.lastIndex) {
                        emit(HtmlBuildEvent.Progress(percent))
                    }
                }
                append("]")
            }

            // A missing or zero-length audio file gives a silent export. The emitted tag then
            // becomes empty and the page uses wall-clock timing.
            val audioDataUri: String? = if (audioFile != null && audioFile.exists() && audioFile.length() > 0) {
                val b64 = Base64.encodeToString(audioFile.readBytes(), Base64.NO_WRAP)
                "data:audio/mp4;base64,$b64"
            } else null

            // Audio encoding falls between the frame phase (90) and the write (100).
            emit(HtmlBuildEvent.Progress(95))

            val html = buildHtmlDocument(
                framesJsArray = framesJsArray,
                fps = fps,
                width = frameWidth,
                height = frameHeight,
                frameCount = frames.size,
                audioDataUri = audioDataUri,
            )

            // Creates missing parent folders so writeText can succeed. parentFile is null for a
            // bare relative name.
            outputFile.parentFile?.mkdirs()
            outputFile.writeText(html)

            emit(HtmlBuildEvent.Progress(100))
            emit(HtmlBuildEvent.Done(outputFile))
        } catch (t: Throwable) {
            // A collector that stops early or is cancelled ends the flow; that is not a failure.
            if (t is CancellationException) throw t
            emit(HtmlBuildEvent.Failed(t))
        }
    }

    private fun buildHtmlDocument(
        framesJsArray: String,
        fps: Int,
        width: Int,
        height: Int,
        frameCount: Int,
        audioDataUri: String?,
    ): String {
        // Without this tag, HAS_AUDIO is false in the page, and frames loop over frameCount at fps
        // using wall-clock time.
        val audioTag = if (audioDataUri != null) {
            """<audio id="track" preload="auto"><source src="$audioDataUri" type="audio/mp4"></audio>"""
        } else ""

        return """
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1.0, viewport-fit=cover">
<title>Video Export</title>
<style>
  html, body { margin:0; padding:0; width:100%; height:100%; overflow:hidden; background:#000; }
  #stage { width:100%; height:100%; display:flex; align-items:center; justify-content:center; position:relative; }
  canvas { max-width:100%; max-height:100%; display:block; }
  #tapOverlay {
    position:fixed; inset:0; display:none; align-items:center; justify-content:center;
    background:rgba(0,0,0,0.55); color:#fff; font-family:-apple-system,Roboto,Arial,sans-serif;
    font-size:5vw; font-weight:600; z-index:10; cursor:pointer; text-align:center;
  }
</style>
</head>
<body>
<div id="stage">
  <canvas id="player" width="$width" height="$height"></canvas>
  $audioTag
  <div id="tapOverlay">Tap to play &#9658;</div>
</div>
<script>
(function () {
  "use strict";
  var FPS = $fps;
  var FRAME_COUNT = $frameCount;
  var FRAMES = $framesJsArray;

  var canvas = document.getElementById('player');
  var ctx = canvas.getContext('2d');
  var audioEl = document.getElementById('track');
  var tapOverlay = document.getElementById('tapOverlay');
  var HAS_AUDIO = !!audioEl;

  var images = new Array(FRAMES.length);
  FRAMES.forEach(function (src, i) {
    var img = new Image();
    img.src = src;
    images[i] = img;
  });

  var startTime = performance.now();
  var loopStarted = false;

  function drawFrameAt(tSeconds) {
    var idx = Math.floor(tSeconds * FPS) % FRAME_COUNT;
    if (idx < 0) idx = 0;
    var img = images[idx];
    if (img && img.complete && img.naturalWidth > 0) {
      ctx.drawImage(img, 0, 0, canvas.width, canvas.height);
    }
  }

  function loop(now) {
    // While audio is actively playing, drive the frame index from its
    // currentTime so video stays sample-accurate in sync with sound.
    // Otherwise (no audio track, or autoplay was blocked and the user
    // hasn't tapped yet) fall back to wall-clock timing so the animation
    // still plays — just silently.
    if (HAS_AUDIO && !audioEl.paused && !audioEl.ended) {
      drawFrameAt(audioEl.currentTime);
    } else {
      drawFrameAt((now - startTime) / 1000);
    }
    requestAnimationFrame(loop);
  }

  function startLoop() {
    if (loopStarted) return;
    loopStarted = true;
    requestAnimationFrame(loop);
  }

  if (HAS_AUDIO) {
    audioEl.addEventListener('ended', function () {
      audioEl.currentTime = 0;
      var p = audioEl.play();
      if (p && p.catch) p.catch(function () {});
    });

    // Try autoplay immediately (works if the WebView/browser allows it).
    var attempt = audioEl.play();
    if (attempt && attempt.then) {
      attempt.then(function () {
        tapOverlay.style.display = 'none';
        startLoop();
      }).catch(function () {
        // Autoplay-with-sound was blocked — show a tap prompt instead of
        // silently failing, since the whole point of this export is audio.
        tapOverlay.style.display = 'flex';
        startTime = performance.now();
        startLoop();
        tapOverlay.addEventListener('click', function () {
          tapOverlay.style.display = 'none';
          audioEl.currentTime = 0;
          var p2 = audioEl.play();
          if (p2 && p2.catch) p2.catch(function () {});
        });
      });
    } else {
      // Older WebView without Promise-based play() — best effort.
      tapOverlay.style.display = 'none';
      startLoop();
    }
  } else {
    startLoop();
  }
})();
</script>
</body>
</html>
""".trimIndent()
    }
}
