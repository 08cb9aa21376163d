/*
 * Checks the text on the Sun and Moon tabs and the drawn moon picture for picked days. Native
 * graphics mode is used so bitmap pixels are real. Each test calls AppTestSupport.setUp itself,
 * some with no place or a different zone, then launches the activity, picks a date and reads views
 * by id. Times go through assertNear, which compares an "HH:MM" string with the minute count
 * minutesAfter returns for a label, within a tolerance.
 */
package com.melrodex.lunisolar

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.melrodex.lunisolar.AppTestSupport.launch
import com.melrodex.lunisolar.AppTestSupport.minutesAfter
import com.melrodex.lunisolar.AppTestSupport.pickDate
import com.melrodex.lunisolar.AppTestSupport.selectTab
import com.melrodex.lunisolar.AppTestSupport.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SunMoonTabsTest {

    /**
     * "08:50" becomes 8*60+50 = 530 minutes, so with tolerance 2 any actual value from 528 to 532
     * passes.
     */
    private fun assertNear(expected: String, actual: Int, tolerance: Int) {
        val (h, m) = expected.split(":").map { it.toInt() }
        assertTrue("$actual min is not within $tolerance of $expected", Math.abs(h * 60 + m - actual) <= tolerance)
    }

    @Test
    fun sunTabShowsRiseNoonSetSolarDayAndSign() {
        AppTestSupport.setUp()
        val activity = launch().get()
        pickDate(activity, 2026, 12, 12)
        // On the Sun tab, riseR holds the Rise, Noon and Set lines.
        val times = text(activity, R.id.riseR)
        assertNear("08:50", minutesAfter("Rise", times), 2)
        assertNear("12:23", minutesAfter("Noon", times), 2)
        assertNear("15:56", minutesAfter("Set", times), 2)
        // The solar day is 21, and deg starts with the sign name followed by the degree.
        assertEquals("21", text(activity, R.id.day))
        assertTrue(text(activity, R.id.deg).startsWith("Sagittarius\n20°"))
        // nextStr1 and nextStr2 name the next solar and lunar eclipses.
        assertTrue(text(activity, R.id.nextStr1).startsWith("Annular solar 6 Feb 2027"))
        assertTrue(text(activity, R.id.nextStr2).startsWith("Penumbral lunar 21 Feb 2027"))
        // A summer date is checked the same way, with an earlier rise and a later set.
        pickDate(activity, 2026, 6, 21)
        val summer = text(activity, R.id.riseR)
        assertNear("03:45", minutesAfter("Rise", summer), 2)
        assertNear("12:31", minutesAfter("Noon", summer), 2)
        assertNear("21:18", minutesAfter("Set", summer), 2)
    }

    @Test
    fun eclipseBannersOnEclipseDays() {
        AppTestSupport.setUp()
        val activity = launch().get()
        pickDate(activity, 2026, 8, 12)
        // On eclipse days the phase banner names the kind of eclipse and its time; only the tens
        // digit of the minutes is checked.
        assertTrue(text(activity, R.id.phase).startsWith("Total solar today 20:4"))
        pickDate(activity, 2026, 3, 3)
        assertTrue(text(activity, R.id.phase).startsWith("Total lunar today 14:3"))
        pickDate(activity, 2023, 4, 20)
        assertTrue(text(activity, R.id.phase).startsWith("Hybrid solar today 07:1"))
        pickDate(activity, 2026, 12, 12)
        // On a day without an eclipse the banner is empty.
        assertEquals("", text(activity, R.id.phase))
    }

    @Test
    fun penumbralEclipseDayInGreenwichTime() {
        // tz "0" places the zone at GMT, and the banner time is checked in that zone.
        AppTestSupport.setUp(tz = "0")
        val activity = launch().get()
        pickDate(activity, 2027, 2, 20)
        assertTrue(text(activity, R.id.phase).startsWith("Penumbral lunar today 23:1"))
    }

    @Test
    fun moonTabShowsRiseSetLunarDayPhasesAndTheLitSide() {
        AppTestSupport.setUp()
        val activity = launch().get()
        pickDate(activity, 2026, 12, 12)
        selectTab(activity, 1)
        // On the Moon tab, riseR holds moonrise and moonset, allowed 5 minutes of slack.
        val riseSet = text(activity, R.id.riseR)
        assertTrue(riseSet.startsWith("Rise"))
        assertNear("11:36", minutesAfter("Rise", riseSet), 5)
        assertNear("18:47", minutesAfter("Set", riseSet), 5)
        assertEquals("5", text(activity, R.id.day))
        // start shows when the current lunar day began: a date line, then a time near the
        // moonrise.
        assertEquals("12 Dec", text(activity, R.id.start).lines()[0])
        assertNear("11:36", minutesAfter("", text(activity, R.id.start)), 5)
        assertTrue(text(activity, R.id.deg).startsWith("Capricorn\n"))
        val full = text(activity, R.id.nextStr1)
        assertTrue(full.startsWith("Full moon 24 Dec"))
        // The full moon time is allowed 15 minutes of slack.
        assertNear("04:34", minutesAfter("Dec", full), 15)
        assertTrue(text(activity, R.id.nextStr2).startsWith("New moon 7 Jan"))
        // The new moon time is read from the static calculator, not from a view.
        assertNear("03:53", minutesAfter("Dec", LunisolarActivity.calculator.newMoonTime()), 15)
        // a waxing crescent: lit at the right edge, dark at the left
        val moon = ((activity.findViewById<ImageView>(R.id.moon).drawable) as BitmapDrawable).bitmap
        // Samples alpha 6 pixels in from each edge at mid-height: above 200 on the right, and
        // fully transparent on the left.
        assertTrue(alpha(moon, moon.width - 6, moon.height / 2) > 200)
        assertEquals(0, alpha(moon, 6, moon.height / 2))
        pickDate(activity, 2026, 12, 24)
        assertTrue(text(activity, R.id.phase).startsWith("Full moon today 04:"))
    }

    /**
     * ushr 24 shifts the top byte of the ARGB int down, giving alpha from 0 to 255 with no sign
     * extension.
     */
    private fun alpha(b: Bitmap, x: Int, y: Int) = b.getPixel(x, y) ushr 24

    @Test
    fun withoutAPlaceTheTabsShowQuestionMarksAndPlaceholders() {
        // Without a place, the day shows "?" and both tabs show the location prompt.
        AppTestSupport.setUp(place = false)
        val activity = launch().get()
        assertEquals("?", text(activity, R.id.day))
        assertEquals("No location:\nset it in Settings", text(activity, R.id.riseL))
        selectTab(activity, 1)
        assertEquals("No location:\nset it in Settings", text(activity, R.id.riseL))
    }
}
