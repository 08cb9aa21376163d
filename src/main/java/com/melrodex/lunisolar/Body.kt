package com.melrodex.lunisolar

/** Unit conversions of the sky bodies' angles. */
object Body {
    /**
     * With Math.PI this is about 57.2958, so 0.5 radians gives about 28.65 degrees.
     */
    fun degreesPerRadian() = 180.0 / Math.PI
}
