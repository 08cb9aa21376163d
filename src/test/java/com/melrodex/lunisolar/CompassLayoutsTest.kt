/*
 * Checks the compass picture pixel by pixel and the pane layouts on normal, large and extra-large
 * screens. Each test launches the activity and picks 12 Dec 2026 through the date picker. It then
 * reads either the compass bitmap, at the spots where CompassFragment.mark centres its discs, or
 * the texts of the panes. A tap on the compass toggles the planets in the calculator shared
 * through LunisolarActivity, which setUp turns off before every test.
 */
package com.melrodex.lunisolar

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.melrodex.lunisolar.AppTestSupport.launch
import com.melrodex.lunisolar.AppTestSupport.menu
import com.melrodex.lunisolar.AppTestSupport.pickDate
import com.melrodex.lunisolar.AppTestSupport.selectTab
import com.melrodex.lunisolar.AppTestSupport.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics make the circles drawn on the Canvas into real pixels that getPixel can read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompassLayoutsTest {

    @Before
    fun setUp() = AppTestSupport.setUp()

    /**
     * refresh() sets a new bitmap on each call, so this has to be read again after every tap or
     * day step.
     */
    private fun compassBitmap(view: ImageView): Bitmap = (view.drawable as BitmapDrawable).bitmap

    /** the colour of the picture at the azimuth (degrees), at the marks' distance from the centre */
    private fun colourAt(b: Bitmap, azimuth: Double, distance: Double = 0.40): Int {
        // Same centre as in mark(): azimuth 90 at distance 0.40 lands side * 0.40 right of the
        // centre, at its height. Truncating to Int moves less than a pixel, well inside the
        // smallest disc.
        val a = Math.toRadians(azimuth)
        val side = Math.min(b.width, b.height)
        return b.getPixel((b.width / 2 + side * distance * Math.sin(a)).toInt(), (b.height / 2 - side * distance * Math.cos(a)).toInt())
    }

    /**
     * Samples 180 azimuths, one every 2 degrees, at the planets' distance of 0.30. A planet disc
     * of size 0.035 spans about 13 degrees there, so one planet can hit several samples and the
     * count is not a number of planets.
     */
    private fun planetMarks(b: Bitmap) = (0 until 360 step 2).count { colourAt(b, it.toDouble(), 0.30) == CompassFragment.PLANET_COLOR }

    @Test
    fun compassMarksTheSunAndMoonAndATapAddsThePlanets() {
        val activity = launch().get()
        pickDate(activity, 2026, 12, 12)
        selectTab(activity, 3)
        val view = activity.findViewById<ImageView>(R.id.compass)
        var b = compassBitmap(view)
        // At noon on 12 Dec 2026 at the default place, the sun sits at azimuth 175 and the moon at
        // 139.
        assertEquals(CompassFragment.SUN_COLOR, colourAt(b, 175.0))
        assertEquals(CompassFragment.MOON_COLOR, colourAt(b, 139.0))
        assertEquals(0, planetMarks(b))
        // The tap flips the shared planet flag and redraws, so the bitmap is fetched again.
        view.performClick()
        b = compassBitmap(view)
        assertTrue(planetMarks(b) >= 5)
        assertTrue(LunisolarActivity.calculator.planetsEnabled())
        // A day later the moon has left azimuth 139, which shows that a day step redraws the
        // compass.
        menu(activity, R.id.right)
        assertNotEquals(CompassFragment.MOON_COLOR, colourAt(compassBitmap(view), 139.0))
        // A second tap switches the planets off again.
        view.performClick()
        assertEquals(0, planetMarks(compassBitmap(view)))
    }

    @Test
    @Config(qualifiers = "large")
    fun largeScreenPairsSunWithCompassAndMoonWithNote() {
        val activity = launch().get()
        // Large screens keep two tabs: the first pairs Sun with Compass and the second pairs Moon
        // with Note.
        assertEquals(2, activity.actionBar!!.tabCount)
        val fm = activity.fragmentManager
        assertTrue(fm.findFragmentById(R.id.fragment_container_1) is SunFragment && fm.findFragmentById(R.id.fragment_container_2) is CompassFragment)
        pickDate(activity, 2026, 12, 12)
        assertEquals(CompassFragment.SUN_COLOR, colourAt(compassBitmap(activity.findViewById(R.id.compass)), 175.0))
        assertEquals("21", text(activity, R.id.day))
        selectTab(activity, 1)
        assertTrue(fm.findFragmentById(R.id.fragment_container_1) is MoonFragment && fm.findFragmentById(R.id.fragment_container_2) is NoteFragment)
        // Two day steps move the shown day to 14 Dec. The moon pane's day field then reads 6 and
        // the note shows azimuth text.
        menu(activity, R.id.right)
        menu(activity, R.id.right)
        assertEquals("6", text(activity, R.id.day))
        assertTrue(text(activity, R.id.text).contains("Azimuth"))
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun extraLargeScreenShowsFourPanesAndTheCompassRefreshesTheNote() {
        val controller = launch()
        val activity = controller.get()
        // Extra-large screens have no tabs and show all four panes at once.
        assertEquals(0, activity.actionBar!!.tabCount)
        val fm = activity.fragmentManager
        assertTrue(fm.findFragmentById(R.id.fragment_container_1) is SunFragment)
        assertTrue(fm.findFragmentById(R.id.fragment_container_2) is CompassFragment)
        assertTrue(fm.findFragmentById(R.id.fragment_container_3) is MoonFragment)
        assertTrue(fm.findFragmentById(R.id.fragment_container_4) is NoteFragment)
        pickDate(activity, 2026, 12, 12)
        val sun = fm.findFragmentById(R.id.fragment_container_1).view!!
        val moon = fm.findFragmentById(R.id.fragment_container_3).view!!
        assertEquals("21", text(sun, R.id.day))
        // On 12 Dec the sun pane's day field reads 21 and the moon pane's reads 5.
        assertEquals("5", text(moon, R.id.day))
        val note = activity.findViewById<android.widget.TextView>(R.id.text)
        assertFalse(note.text.contains("Mercury"))
        // The tap turns the planets on and, through PlanetModesListener, refreshes the note, which
        // then lists Mercury. idle() lets that refresh run.
        activity.findViewById<ImageView>(R.id.compass).performClick()
        AppTestSupport.idle()
        assertTrue(note.text.contains("Mercury"))
        val compass = fm.findFragmentById(R.id.fragment_container_2) as CompassFragment
        // listener is private, so it is read by reflection. After destroy it must be null, leaving
        // the fragment with no listener of the gone activity.
        val listener = CompassFragment::class.java.getDeclaredField("listener").apply { isAccessible = true }
        controller.pause().stop().destroy()
        assertNull(listener.get(compass))
    }
}
