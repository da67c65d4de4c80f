/*
 * Defines constant string keys for the app's screens, with the video ones grouped last; none
 * contains argument placeholders.
 */
package com.renrelor.htmltomp4.navigation

object Routes {
    const val DASHBOARD = "dashboard"
    const val CONFIG = "config"
    const val PROCESSING = "processing"
    const val PREVIEW = "preview"
    const val HISTORY = "history"
    
    // Video routes
    const val VIDEO_CONFIG = "video_config"
    const val VIDEO_PROCESSING = "video_processing"
    const val VIDEO_RESULT = "video_result"
}
