package com.renrelor.htmltomp4.ui.screens

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holder for one action's display data and click handler.
 */
internal data class ConversionAction(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val gradient: Brush,
    val onClick: () -> Unit
)
