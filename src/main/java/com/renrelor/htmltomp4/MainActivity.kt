/*
 * Activity that switches the window to edge-to-edge drawing and then sets MainAppScaffold as its
 * entire Compose content.
 */
package com.renrelor.htmltomp4

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MainAppScaffold()
        }
    }
}
