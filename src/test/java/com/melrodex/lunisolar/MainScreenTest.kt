/*
 * Drives the main screen as a user would, on a normal screen with the place, zone and 24-hour
 * setting from AppTestSupport.setUp. It covers the date bar and its day steps, the date picker
 * (also after the activity is rebuilt from saved state), dragging the date bar, tab selection and
 * the first-run welcome. It also covers the interstitial for unpaid users and the timed refresh
 * for paid ones. Dates are checked through the date bar's text, which starts "EEE d MMM yyyy" and
 * ends with the time.
 */
package com.melrodex.lunisolar

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before
    fun setUp() = AppTestSupport.setUp()

    /**
     * Today as the date bar starts it, in GMT+3 to match setUp's c_tz of -180.
     */
    private fun today(): String {
        val fmt = SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault())
        fmt.timeZone = TimeZone.getTimeZone("GMT+3")
        return fmt.format(Date())
    }

    @Test
    fun startShowsTodayAndFourTabs() {
        val activity = launch().get()
        // A fresh start shows the current date, four tabs and the Sun pane in the first container.
        assertTrue(text(activity, R.id.date).startsWith(today()))
        assertEquals(4, activity.actionBar!!.tabCount)
        assertTrue(activity.fragmentManager.findFragmentById(R.id.fragment_container_1) is SunFragment)
    }

    @Test
    fun dayStepsMoveByOneDayAtNoonAndRefreshThePanes() {
        val activity = launch().get()
        pickDate(activity, 2026, 6, 21)
        // A picked day is shown at 12:00 and each arrow step keeps noon. Right once gives 22 Jun,
        // and left twice from there gives 20 Jun.
        assertEquals("Sun 21 Jun 2026 12:00", text(activity, R.id.date))
        val summerRise = text(activity, R.id.riseR)
        menu(activity, R.id.right)
        assertEquals("Mon 22 Jun 2026 12:00", text(activity, R.id.date))
        menu(activity, R.id.left)
        menu(activity, R.id.left)
        assertEquals("Sat 20 Jun 2026 12:00", text(activity, R.id.date))
        pickDate(activity, 2026, 12, 12)
        // A winter day gives a different sunrise text than midsummer. refresh then goes back to
        // the present.
        assertNotEquals(summerRise, text(activity, R.id.riseR))
        menu(activity, R.id.refresh)
        assertTrue(text(activity, R.id.date).startsWith(today()))
    }

    @Test
    fun aDatePickerRestoredAfterTheProcessWasKilledStillPicksTheDay() {
        val saved = Bundle()
        val controller = launch()
        // The date picker is open while state is saved, so the bundle carries its dialog into the
        // new activity.
        menu(controller.get(), R.id.clock)
        controller.pause().stop().saveInstanceState(saved).destroy()
        // a killed process keeps none of the statics
        DatePickerFragment::class.java.getDeclaredField("date").apply { isAccessible = true }.set(null, null)
        // calendar is cleared as well, so the rebuilt activity and picker must work from the
        // bundle alone.
        LunisolarActivity::class.java.getDeclaredField("calendar").apply { isAccessible = true }.set(null, null)
        val activity = Robolectric.buildActivity(LunisolarActivity::class.java).setup(saved).get()
        AppTestSupport.idle()
        // open = false picks in the dialog restored from the bundle, not in a new one opened from
        // the menu.
        pickDate(activity, 2026, 6, 21, open = false)
        assertEquals("Sun 21 Jun 2026 12:00", text(activity, R.id.date))
    }

    @Test
    fun dragOnTheDateBarMovesTheTimeAndReleaseRefreshes() {
        val activity = launch().get()
        pickDate(activity, 2026, 12, 12)
        val degree = text(activity, R.id.deg)
        val bar = activity.findViewById<android.view.View>(R.id.date)
        val t = SystemClock.uptimeMillis()
        // Dragging 200 px left, from x 300 to 100, moves the shown date back to 11 Dec while the
        // degree text stays as it was. Only after ACTION_UP and idle() is the degree text computed
        // again.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 5f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, 5f, 0))
        assertTrue(text(activity, R.id.date).startsWith("Fri 11 Dec 2026"))
        assertEquals(degree, text(activity, R.id.deg))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100f, 5f, 0))
        AppTestSupport.idle()
        assertNotEquals(degree, text(activity, R.id.deg))
    }

    @Test
    fun reselectingATabShowsItsHintAndALeftTabShowsItsPaneAgain() {
        val activity = launch().get()
        // Tab 0 is already selected at start, so selecting it again counts as a reselect and
        // toasts its hint.
        selectTab(activity, 0)
        assertEquals("Sun", ShadowToast.getTextOfLatestToast())
        selectTab(activity, 2)
        // Tab 2 puts the Note pane in the first container. Going back to tab 0 must show the Sun
        // pane again.
        assertTrue(activity.fragmentManager.findFragmentById(R.id.fragment_container_1) is NoteFragment)
        selectTab(activity, 0)
        val sun = activity.fragmentManager.findFragmentById(R.id.fragment_container_1) as SunFragment
        assertTrue(sun.view!!.isShown)
        selectTab(activity, 3)
        // The first selection of tab 3 changes the tab, and the second reselects it and toasts
        // "Compass".
        selectTab(activity, 3)
        assertEquals("Compass", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun firstStartShowsTheWelcomeWhoseOkOpensSettingsOnce() {
        // Without firstrun the welcome dialog appears, and its OK button starts W_prefs.
        PreferenceManager.getDefaultSharedPreferences(AppTestSupport.context).edit().remove("firstrun").commit()
        val activity = launch().get()
        val welcome = activity.fragmentManager.findFragmentByTag("first_run_dialog") as MessageDialogFragment
        (welcome.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
        assertEquals(W_prefs::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A second launch with the same preferences must not show the welcome again.
        val second = launch().get()
        assertNull(second.fragmentManager.findFragmentByTag("first_run_dialog"))
    }

    @Test
    fun unpaidInterstitialShowsOnATabChangeOnlyAfterTheInterval() {
        // Unpaid users get an interstitial. The first tab change shows it, but an immediate second
        // change does not.
        val activity = launch().get()
        val ad = activity.interstitialAd!!
        selectTab(activity, 1)
        assertEquals(1, ad.showCount)
        selectTab(activity, 2)
        assertEquals(1, ad.showCount)
        val lastAdTime = LunisolarActivity::class.java.getDeclaredField("lastAdTime")
        lastAdTime.isAccessible = true
        // lastAdTime is private. Setting it 181000 ms, just over three minutes, into the past lets
        // the next tab change show the ad again.
        lastAdTime.setLong(activity, System.currentTimeMillis() - 181000)
        selectTab(activity, 3)
        assertEquals(2, ad.showCount)
    }

    @Test
    fun paidAutoRefreshFollowsTheClockEachMinute() {
        // coffee marks a paid user, who gets no interstitial and, with auto_refresh, a timed
        // refresh.
        PreferenceManager.getDefaultSharedPreferences(AppTestSupport.context).edit()
            .putBoolean("coffee", true).putBoolean("auto_refresh", true).commit()
        val activity = launch().get()
        assertNull(activity.interstitialAd)
        pickDate(activity, 2020, 1, 1)
        // idleFor runs the main looper's tasks that fall due within the given time. After 61 s the
        // picked day still shows, and after 60 s more the date bar is back to today.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(text(activity, R.id.date).startsWith("Wed 1 Jan 2020"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(text(activity, R.id.date).startsWith(today()))
    }

    @Test
    fun unpaidAutoRefreshStaysOff() {
        // auto_refresh without coffee: five minutes of looper time leave the picked 2020 day in
        // place.
        PreferenceManager.getDefaultSharedPreferences(AppTestSupport.context).edit().putBoolean("auto_refresh", true).commit()
        val activity = launch().get()
        pickDate(activity, 2020, 1, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300))
        assertFalse(text(activity, R.id.date).startsWith(today()))
    }
}
