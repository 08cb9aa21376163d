package com.melrodex.lunisolar.graphics

import android.graphics.Bitmap

/** The compass picture, drawn under the sky bodies' marks. */
class CompassBitmap(val bitmap: Bitmap)
