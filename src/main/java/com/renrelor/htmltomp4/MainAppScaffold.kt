/*
 * Wraps the app's navigation graph in the app theme, so every routed screen inherits it.
 */
package com.renrelor.htmltomp4

import androidx.compose.runtime.Composable
import com.renrelor.htmltomp4.navigation.AppNavGraph
import com.renrelor.htmltomp4.ui.theme.HtmlToMp4Theme

@Composable
fun MainAppScaffold() {
    HtmlToMp4Theme {
        AppNavGraph()
    }
}
