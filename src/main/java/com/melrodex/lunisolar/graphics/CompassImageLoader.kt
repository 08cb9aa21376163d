package com.melrodex.lunisolar.graphics

import android.content.res.Resources
import android.graphics.BitmapFactory

object CompassImageLoader {
    /** Reads the compass picture from a raw resource, with every pixel of colour [from] turned to colour [to]. */
    fun load(resources: Resources, rawId: Int, from: Int, to: Int): CompassBitmap {
        val options = BitmapFactory.Options()
        options.inMutable = true
        val bitmap = resources.openRawResource(rawId).use { BitmapFactory.decodeStream(it, null, options) }!!
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        for (i in pixels.indices) if (pixels[i] == from) pixels[i] = to
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return CompassBitmap(bitmap)
    }
}
