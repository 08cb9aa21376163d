package com.melrodex.lunisolar

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem

/** Shared steps of the tests: the place, the start, the menu and the date picker, as a user gives them. */
object AppTestSupport {
    /**
     * This is the Robolectric application, fresh for each test.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Moscow in GMT+3 (or no place), 24-hour times, the welcome dialog already seen. */
    fun setUp(place: Boolean = true, latitude: Float = 55.75222f, longitude: Float = 37.61556f, tz: String = "-180") {
        // The 24-hour system setting makes the app's times read as H:mm, which minutesAfter
        // parses.
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "24")
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("firstrun", false).putBoolean("c_def", false).putString("c_tz", tz)
        // With place false no coordinates are stored.
        if (place) editor.putFloat("c_lat", latitude).putFloat("c_long", longitude)
        // commit writes at once, so the activity launched next reads these values.
        editor.commit()
        // The calculator is shared across tests, so the planets mode is reset here.
        LunisolarActivity.calculator.setPlanetsEnabled(false)
    }

    fun launch(): ActivityController<LunisolarActivity> {
        // setup() runs the activity through create, start and resume.
        val controller = Robolectric.buildActivity(LunisolarActivity::class.java).setup()
        idle()
        return controller
    }

    /**
     * This runs the tasks posted to the main looper, so views are filled before assertions.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun menu(activity: LunisolarActivity, id: Int) {
        activity.onOptionsItemSelected(RoboMenuItem(id))
        idle()
    }

    /** Picks a day through the clock item's date picker (or the one already open); month is 1 to 12. */
    fun pickDate(activity: LunisolarActivity, year: Int, month: Int, day: Int, open: Boolean = true) {
        if (open) menu(activity, R.id.clock)
        // The picker is found through the platform fragment manager by its tag.
        val picker = activity.fragmentManager.findFragmentByTag("DateDialogFragment") as DatePickerFragment
        val dialog = picker.dialog as DatePickerDialog
        // DatePickerDialog counts months from 0, so May (5) is passed as 4.
        dialog.updateDate(year, month - 1, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun selectTab(activity: LunisolarActivity, position: Int) {
        activity.actionBar!!.selectTab(activity.actionBar!!.getTabAt(position))
        idle()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    /** minutes of the day of the first "H:mm" in the text after the label */
    fun minutesAfter(label: String, text: String): Int {
        // The lazy \D*? stops at the first digits after the label. "Rise: 6:05" gives 6 * 60 + 5 =
        // 365.
        val m = Regex(Regex.escape(label) + "\\D*?(\\d{1,2}):(\\d{2})").find(text) ?: error("no $label time in: $text")
        return m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
    }
}
