/*
 * Places sun and moon home-screen widgets through Robolectric's shadow AppWidgetManager, inflates
 * their views, and compares them with what the main activity and the static calculator show. The
 * "coffee" flag switches a widget between an unpaid demo and a paid mode, whose options come from
 * the strings paid writes. tapOpensTab clicks the widget's rel1 view and reads the StartTab extra
 * from the activity intent that the click starts. The last test drives WidgetConfigure, which
 * reports the widget ID with RESULT_OK once its notice is dismissed, or at once when the app is
 * paid.
 */
package com.melrodex.lunisolar

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import com.melrodex.lunisolar.AppTestSupport.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {
    private val context get() = AppTestSupport.context
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)

    @Before
    fun setUp() = AppTestSupport.setUp()

    /**
     * createWidgets binds one new widget ID for the provider; getViewFor inflates the views set
     * for that ID.
     */
    private fun place(provider: Class<out android.appwidget.AppWidgetProvider>, layout: Int): View {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        return manager.getViewFor(manager.createWidgets(provider, layout, 1)[0])
    }

    /**
     * Sets coffee and the given options in one commit. Later calls keep coffee true and overwrite
     * only the keys they pass.
     */
    private fun paid(vararg options: Pair<String, String>) {
        val editor = prefs.edit().putBoolean("coffee", true)
        for ((k, v) in options) editor.putString(k, v)
        editor.commit()
    }

    /**
     * Fails unless the click started LunisolarActivity. Returns -1 if there was no StartTab extra.
     */
    private fun tapOpensTab(widget: View): Int {
        widget.findViewById<View>(R.id.rel1).performClick()
        val intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LunisolarActivity::class.java.name, intent.component!!.className)
        return intent.getIntExtra("StartTab", -1)
    }

    /**
     * Returns null when the ImageView has no drawable or the drawable is not a BitmapDrawable.
     */
    private fun bitmapOf(view: View, id: Int): Bitmap? = (view.findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap

    @Test
    fun unpaidSunWidgetShowsTheDemoAndPaidShowsTheSunTabsTimes() {
        // the set zone GMT+14 is always a day ahead of the device's GMT-12
        prefs.edit().putString("c_tz", "-840").commit()
        // The device zone is changed only while the widget is placed, and the finally block
        // restores it for the rest of the tests.
        val deviceZone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-12"))
        val widget = try { place(SunWidgetProvider::class.java, R.layout.s_layout) } finally { TimeZone.setDefault(deviceZone) }
        // The demo date is one year and two months after now in the set zone; the widget's day
        // must show it as "EEE d".
        val demo = GregorianCalendar(TimeZone.getTimeZone("GMT+14"))
        demo.add(Calendar.YEAR, 1)
        demo.add(Calendar.MONTH, 2)
        assertEquals(SimpleDateFormat("EEE d", Locale.getDefault()).apply { timeZone = demo.timeZone }.format(demo.time), text(widget, R.id.day))
        // A separate 24-hour AstroCalculator, given the demo date and two zeros, must produce a
        // sunrise found in the widget's rise text.
        val demoCalc = AstroCalculator().apply { set24HourFormat(true) }
        demoCalc.calculate(demo, 0.0, 0.0)
        demoCalc.calculate()
        assertTrue(text(widget, R.id.rise).contains(demoCalc.sunriseTime()))
        // The unpaid sun widget opens tab 0.
        assertEquals(0, tapOpensTab(widget))

        // Switches to paid mode with a new zone; the sun tab's lines are read first as the
        // reference.
        paid("w_sun_opt_lp" to "1", "sw_bkg" to "-", "c_tz" to "-180")
        val sunTab = text(AppTestSupport.launch().get(), R.id.riseR).lines()
        val sun = place(SunWidgetProvider::class.java, R.layout.s_layout)
        // The widget's two rise lines must equal the text after the first space in the sun tab's
        // first and third lines.
        assertEquals(listOf(sunTab[0].substringAfter(" "), sunTab[2].substringAfter(" ")), text(sun, R.id.rise).lines().map { it.trim() })
        assertEquals(LunisolarActivity.calculator.lunarDay().toString(), text(sun, R.id.day))
        assertNotNull(bitmapOf(sun, R.id.sign))
        // With sw_bkg "-" the widget root has no background.
        assertNull(sun.findViewById<View>(R.id.rel1).background)
        // The eclipse image is present only when the calculator reports an eclipse today.
        assertEquals(if (LunisolarActivity.calculator.eclipseToday() != null) View.VISIBLE else View.GONE,
            if (sun.findViewById<ImageView>(R.id.w_redB).drawable != null) View.VISIBLE else View.GONE)
        paid("w_sun_opt_lp" to "0")
        // w_sun_opt_lp "0" hides the day view.
        assertEquals(View.GONE, place(SunWidgetProvider::class.java, R.layout.s_layout).findViewById<View>(R.id.day).visibility)
    }

    @Test
    fun moonWidgetOptionsPictureAndTap() {
        // w_moon_opt "2": the tab's moon bitmap is taken as the reference for the widget picture.
        paid("w_moon_opt" to "2")
        val activity = AppTestSupport.launch().get()
        AppTestSupport.selectTab(activity, 1)
        val tabMoon = bitmapOf(activity.findViewById(android.R.id.content), R.id.moon)!!
        val widget = place(MoonWidgetProvider::class.java, R.layout.m_layout)
        val moon = bitmapOf(widget, R.id.moon)!!
        // Compares alpha every 8 pixels along the widget's middle row, allowing 40 out of 255, so
        // both pictures show the same lit side.
        for (x in 4 until moon.width step 8) assertEquals((tabMoon.getPixel(x, moon.height / 2) ushr 24).toFloat(), (moon.getPixel(x, moon.height / 2) ushr 24).toFloat(), 40f)
        assertEquals(LunisolarActivity.calculator.lunarDay().toString(), text(widget, R.id.dayL))
        val riseSet = text(widget, R.id.rise).lines().map { it.trim() }
        // The rise lines must equal the calculator's moonrise and moonset times, in that order.
        assertEquals(listOf(LunisolarActivity.calculator.moonRiseTime(), LunisolarActivity.calculator.moonSetTime()), riseSet)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.day, R.id.dayL, R.id.w_redB, R.id.rise).map { widget.findViewById<View>(it).visibility })
        // w_redB has a drawable only when phaseIndex is not SolarTerms' noPhase.
        assertEquals(LunisolarActivity.calculator.phaseIndex() != SolarTerms.Companion.noPhase, widget.findViewById<ImageView>(R.id.w_redB).drawable != null)
        assertNotNull(bitmapOf(widget, R.id.sign))
        assertNotNull(widget.findViewById<View>(R.id.rel1).background)
        // The paid moon widget opens tab 1.
        assertEquals(1, tapOpensTab(widget))
        // Option "1" shows day and w_redT but hides dayL and rise; option "0" hides both day
        // views.
        paid("w_moon_opt" to "1")
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE),
            place(MoonWidgetProvider::class.java, R.layout.m_layout).let { w -> listOf(R.id.day, R.id.dayL, R.id.w_redT, R.id.rise).map { w.findViewById<View>(it).visibility } })
        paid("w_moon_opt" to "0")
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE),
            place(MoonWidgetProvider::class.java, R.layout.m_layout).let { w -> listOf(R.id.day, R.id.dayL, R.id.w_redT, R.id.rise).map { w.findViewById<View>(it).visibility } })
        // Once unpaid, the moon widget opens tab 0 instead.
        prefs.edit().putBoolean("coffee", false).commit()
        assertEquals(0, tapOpensTab(place(MoonWidgetProvider::class.java, R.layout.m_layout)))
    }

    @Test
    fun withoutAPlaceThePaidWidgetsShowQuestionMarks() {
        paid()
        // Paid, but with no coordinates, the rise text and the lunar day read "?".
        prefs.edit().remove("c_lat").remove("c_long").commit()
        assertEquals("?", text(place(SunWidgetProvider::class.java, R.layout.s_layout), R.id.rise))
        val moon = place(MoonWidgetProvider::class.java, R.layout.m_layout)
        assertEquals("?", text(moon, R.id.rise))
        assertEquals("?", text(moon, R.id.dayL))
    }

    @Test
    fun widgetConfigureShowsTheDemoNoticeOrReturnsAtOnceWhenPaid() {
        // Widget ID 7 must come back in the result intent.
        val intent = Intent(context, WidgetConfigure::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
        var configure = Robolectric.buildActivity(WidgetConfigure::class.java, intent).setup().get()
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Demo widget", shadowOf(notice).title)
        // The result stays CANCELED while the demo notice is open; the neutral button sets OK and
        // finishes the activity.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).resultCode)
        notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        AppTestSupport.idle()
        assertEquals(Activity.RESULT_OK, shadowOf(configure).resultCode)
        assertEquals(7, shadowOf(configure).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(configure.isFinishing)
        paid()
        // When paid, the result is OK at once, without the notice.
        configure = Robolectric.buildActivity(WidgetConfigure::class.java, intent).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(configure).resultCode)
        assertTrue(configure.isFinishing)
        // With no widget ID in the intent, the activity is already finishing after create.
        configure = Robolectric.buildActivity(WidgetConfigure::class.java, Intent(context, WidgetConfigure::class.java)).create().get()
        assertTrue(configure.isFinishing)
    }
}

