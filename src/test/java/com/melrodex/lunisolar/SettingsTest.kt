/*
 * Tests the W_prefs settings screen under Robolectric against a local geocoder HTTP server. It
 * covers summaries, list choices, place search, the time-zone text in the location summary, and
 * the purchase flow. setUp starts the server on a free port and stores its search address in
 * "geo_url" before any test opens settings; tearDown stops the server. Answers to a place search
 * arrive asynchronously, so awaitSearch polls the main looper until a dialog or toast appears.
 */
package com.melrodex.lunisolar

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.appwidget.AppWidgetManager
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceGroup
import android.preference.PreferenceManager
import com.melrodex.lunisolar.AppTestSupport.idle
import com.melrodex.lunisolar.billing.BillingHelper
import com.sun.net.httpserver.HttpServer
import geocoder.GeocoderServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Nullable so a test can stop the server early and clear it; tearDown then skips the stop.
     */
    private var server: HttpServer? = null
    /**
     * Set by open so a test can drive lifecycle steps, such as pause, on the settings screen it
     * last opened.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<W_prefs>
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(AppTestSupport.context)

    @Before
    fun setUp() {
        // place = false starts with no stored location, as the "Location not set" summary below
        // expects.
        AppTestSupport.setUp(place = false)
        BillingHelper.clearPurchases()
        // Port 0 lets the system pick a free port; the real port is read back from the server's
        // address.
        server = GeocoderServer.start(0)
        prefs.edit().putString("geo_url", "http://127.0.0.1:${server!!.address.port}/search/").commit()
    }

    @After
    fun tearDown() {
        server?.stop(0)
    }

    /**
     * Settings are reached through the main activity's menu. The intent comes from Robolectric's
     * record of the next started activity, and each call builds a new W_prefs and replaces
     * controller.
     */
    private fun open(): W_prefs {
        val main = AppTestSupport.launch().get()
        AppTestSupport.menu(main, R.id.settings)
        val intent = shadowOf(main).nextStartedActivity
        controller = Robolectric.buildActivity(W_prefs::class.java, intent).setup()
        return controller.get()
    }

    private fun W_prefs.pref(key: String): Preference = findPreference(key)

    /**
     * Sets the place text, then drains the main looper so any work posted to it runs before the
     * asserts.
     */
    private fun W_prefs.typePlace(text: String) {
        (pref("c_loc") as EditTextPreference).text = text
        idle()
    }

    /** waits for the place search to answer on the main thread */
    private fun awaitSearch(done: () -> Boolean) {
        // Ten-second cap. The loop ends when done returns true or the deadline passes, and in the
        // second case the caller's asserts fail.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            // Sleeping gives the server and the search time to answer; idle then runs whatever
            // they posted to the main thread.
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * Flattens the preference tree depth-first. Each group comes after its own children, and the
     * root screen itself is left out.
     */
    private fun allPreferences(group: PreferenceGroup): List<Preference> =
        (0 until group.preferenceCount).flatMap { i -> group.getPreference(i).let { if (it is PreferenceGroup) allPreferences(it) + it else listOf(it) } }

    @Test
    fun settingsShowSummariesApplyChoicesAndStoreAPlaceFromTheSearch() {
        prefs.edit().putBoolean("c_def", false).commit()
        val settings = open()
        // Every preference except "info" must have a non-empty summary; the failure message names
        // the key that broke the rule.
        for (p in allPreferences(settings.preferenceScreen)) assertTrue("${p.key} has no summary", !p.summary.isNullOrEmpty() || p.key == "info")
        assertEquals("Location not set  GMT+3", settings.pref("location").summary)
        assertEquals("About Lunisolar 1.432", settings.pref("info").title)
        (settings.pref("orientation") as ListPreference).value = "0"
        // Choosing orientation "0" applies at once to the open screen's requested orientation.
        assertEquals(0, settings.requestedOrientation)
        (settings.pref("tech") as ListPreference).value = "0"
        // tw_type depends on tech: it is disabled for "0" and enabled again for "3".
        assertFalse(settings.pref("tw_type").isEnabled)
        (settings.pref("tech") as ListPreference).value = "3"
        assertTrue(settings.pref("tw_type").isEnabled)

        settings.typePlace("Moscow")
        // A progress dialog shows while the search runs; after that, a list dialog offers the
        // server's two matches.
        assertTrue(ShadowDialog.getShownDialogs().any { it is ProgressDialog })
        awaitSearch { ShadowAlertDialog.getLatestAlertDialog()?.listView != null }
        val choice = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(2, choice.listView.count)
        shadowOf(choice).clickOnItem(0)
        idle()
        // The default 360 is outside the latitude range, so a missing key cannot pass the
        // comparison.
        assertEquals(55.7522f, prefs.getFloat("c_lat", 360f), 0.0001f)
        // c_loc stores the match's name, a newline, then the coordinates in four-decimal
        // hemisphere form.
        assertEquals("Moscow, Central Federal District, Russia\n55.7522° N, 37.6156° E", prefs.getString("c_loc", ""))

        // Places one sun widget so the update broadcast has an ID to carry.
        val placed = shadowOf(AppWidgetManager.getInstance(settings)).createWidgets(SunWidgetProvider::class.java, R.layout.s_layout, 1)
        // Pausing settings must broadcast updates to both widget providers. The sun provider's
        // broadcast must carry exactly the placed IDs.
        controller.pause()
        val widgets = shadowOf(settings.application).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        assertEquals(setOf(SunWidgetProvider::class.java.name, MoonWidgetProvider::class.java.name), widgets.map { it.component!!.className }.toSet())
        assertArrayEquals(placed, widgets.first { it.component!!.className == SunWidgetProvider::class.java.name }.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
        val main = AppTestSupport.launch().get()
        // A relaunched main activity now has a place, so its sun times start with "Rise".
        assertTrue(AppTestSupport.text(main, R.id.riseR).startsWith("Rise"))
    }

    @Test
    fun coordinatesAreStoredFormattedAndOutOfRangeOnesAreSearched() {
        val settings = open()
        // A typed "lat, long" pair is stored without a search and shown with four decimals and N/E
        // letters.
        settings.typePlace("55.75, 37.62")
        assertEquals("55.7500° N, 37.6200° E", settings.pref("c_loc").summary)
        assertEquals(37.62f, prefs.getFloat("c_long", 360f), 0.0001f)
        // An empty entry leaves the stored place unchanged.
        settings.typePlace("")
        assertEquals("55.7500° N, 37.6200° E", prefs.getString("c_loc", ""))
        // Latitude 95 is outside ±90, so the text goes to the search instead. The search finds
        // nothing and leaves the stored text and coordinates as they were.
        settings.typePlace("95, 37")
        awaitSearch { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No place found", ShadowToast.getTextOfLatestToast())
        assertEquals("55.7500° N, 37.6200° E", prefs.getString("c_loc", ""))
        assertEquals(55.75f, prefs.getFloat("c_lat", 360f), 0.0001f)
        // With the server stopped, the next search cannot connect.
        server!!.stop(0)
        server = null
        settings.typePlace("Tokyo")
        // The count must exceed 1 because the earlier "No place found" toast is already counted.
        awaitSearch { ShadowToast.shownToastCount() > 1 }
        assertEquals("Cannot reach the place search: check the connection", ShadowToast.getTextOfLatestToast())
        assertEquals("55.7500° N, 37.6200° E", prefs.getString("c_loc", ""))
    }

    @Test
    fun locationSummaryShowsTheZoneWithDaylightSaving() {
        prefs.edit().putBoolean("c_def", false).putBoolean("c_dst", true).putString("c_loc", "Moscow").commit()
        // The c_tz value is minutes with the sign opposite to the GMT offset, and DST adds an
        // hour. For example, "-330" is GMT+5:30, plus one hour gives GMT+6:30; "210" is GMT-3:30,
        // which becomes GMT-2:30; "60" is GMT-1, which becomes plain GMT.
        assertEquals("Moscow  GMT+4 DST", open().pref("location").summary)
        for ((zone, shown) in listOf("-330" to "GMT+6:30 DST", "210" to "GMT-2:30 DST", "60" to "GMT DST", "0" to "GMT+1 DST", "300" to "GMT-4 DST")) {
            prefs.edit().putString("c_tz", zone).commit()
            assertEquals("Moscow  $shown", open().pref("location").summary)
        }
        // With c_def true the summary shows no positive GMT offset.
        prefs.edit().putBoolean("c_def", true).commit()
        assertFalse(open().pref("location").summary.contains("GMT+"))
    }

    @Test
    fun payStaysUnpaidUntilATestRecordsAPurchase() {
        var settings = open()
        val pay = settings.pref("pay")
        // Calls the click listener directly. A cancelled result for request code 10001, with no
        // data, must leave the app unpaid and auto_refresh disabled.
        pay.onPreferenceClickListener.onPreferenceClick(pay)
        shadowOf(settings).callOnActivityResult(10001, Activity.RESULT_CANCELED, null) // a cancelled purchase, no data
        assertFalse(prefs.getBoolean("coffee", false))
        assertTrue(pay.isEnabled)
        assertFalse(settings.pref("auto_refresh").isEnabled)
        // With approveNextPurchase set, the click alone records the purchase. coffee becomes true,
        // pay is disabled and retitled, auto_refresh unlocks, and a thank-you dialog appears.
        BillingHelper.approveNextPurchase = true
        pay.onPreferenceClickListener.onPreferenceClick(pay)
        assertTrue(prefs.getBoolean("coffee", false))
        assertFalse(pay.isEnabled)
        assertEquals("Paid", pay.title)
        assertTrue((settings.pref("auto_refresh") as CheckBoxPreference).isEnabled)
        assertEquals("Thank you for buying Lunisolar!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // A newly opened settings screen reads the stored coffee flag, so pay stays disabled.
        settings = open()
        assertFalse(settings.pref("pay").isEnabled)
    }
}
