package com.renrelor.htmltomp4.engine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

class PixelCopyHelper {

    /**
     * Draws [view] into a new ARGB bitmap of the given size; the caller recycles it.
     */
    fun captureFallback(view: View, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
