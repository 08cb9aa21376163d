/*
 * Runs the main screen of a sun, moon, note and compass display for one chosen date and place,
 * with the shared state held in the companion object so that other classes can read it. onCreate
 * loads preferences into that state and shows the date in the header. It then picks a single,
 * double or quad layout from which fragment containers are visible, and sets up tabs or four fixed
 * fragments. Date changes from the menu arrows, the date picker, a drag on the header or the
 * auto-refresh timer all pass through updateDateView, which recomputes the calculator, then
 * refreshFragments. The calendar and preferences must exist before loadPreferences and
 * updateDateView run. Screenshots and interstitial ads are handled here too.
 */
package com.melrodex.lunisolar

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.menu.ActionMenuItemView
import android.support.v7.widget.ActionMenuView
import android.support.v7.widget.Toolbar
import android.text.format.DateFormat
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.melrodex.lunisolar.graphics.CompassBitmap
import com.melrodex.lunisolar.graphics.CompassImageLoader

import java.io.File
import java.io.FileOutputStream
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.jetbrains.anko.coroutines.experimental.asReference

/**
 * The activity owns the header view, the tab state and the screenshot flow, while the date,
 * location and display settings live in the companion so that they outlast a recreated activity.
 */
@SuppressLint("NewApi")
class LunisolarActivity : AppCompatActivity() {
    private val LOG_TAG = "LunisolarActivity"
    /**
     * One minute in milliseconds; scheduleRefresh doubles it for the first run and the refresh
     * task then reposts itself at this interval.
     */
    private val REFRESH_INTERVAL = 60000L
    private val AD_UNIT_PREFIX = "YOUR_PUBLISHER_ID/"
    private val AD_UNIT_SUFFIX = "YOUR_AD_UNIT_ID"

    private val AD_APP_PREFIX = "YOUR_PUBLISHER_ID~"
    private val AD_APP_SUFFIX = "YOUR_APP_ID"
    /**
     * 1800 * 100 = 180000 ms, three minutes, which is the least gap after an interstitial is
     * closed before onTabSelected shows another.
     */
    private val AD_INTERVAL = 1800 * 100
    private val version = "1.432"
    private val singleLayout = 1
    private val doubleLayout = 2
    private val quadLayout = 4
    /**
     * Screenshot stages: [0] limits the capture to the first fragment container instead of the
     * whole window, [1] shares the file after saving, and [2] offers to delete it afterwards.
     */
    private var scrStages = booleanArrayOf(false, false, false)
    private var prefs: SharedPreferences? = null
    private var dateView: TextView? = null
    private var currentTab = 0
    private var itPrefs: Intent? = null
    private var screenHeight = 0
    private var screenWidth = 0
    private var actionBarHeight = 0
    private var density = 0f
    private var splitActionBar = false
    private var autoRefresh = false
    private var refreshTask: Runnable? = null
    /**
     * 0 means the custom or device location from preferences; 1 to 3 select the presets in
     * applyPresetLocation and index locationNames.
     */
    private var locationIndex = 0
    private var locationNames: Array<String>? = null
    var interstitialAd: InterstitialAd? = null
        private set
    /**
     * Time the last interstitial was closed; it starts at 0, so the first loaded ad may show on
     * the first tab selection.
     */
    private var lastAdTime: Long = 0
    private fun getAdUnitId(): String {
        // Joins the fixed prefix and the two parts, with the slash in AD_UNIT_PREFIX separating
        // them.
        return "ca-app-pub-$AD_UNIT_PREFIX$AD_UNIT_SUFFIX"
    }

    private fun getAdAppId(): String {
        return "ca-app-pub-$AD_APP_PREFIX$AD_APP_SUFFIX"
    }

    /**
     * Keeps the picked day but fixes the time at noon; refreshAll then replaces it with the
     * current time if the picked day is today in the calendar's zone.
     */
    private val dateListener = object : DatePickerFragment.DateSelectListener {
        override fun onDateSelected(date: Calendar) {
            // The date is set on the existing calendar, so its time zone is kept.
            calendar?.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE), 12, 0, 0)
            refreshAll()
        }
    }

    private fun showDatePicker() {
        // The dialog starts from the calendar, which must not be null here.
        val frag = DatePickerFragment.Companion.newInstance(R.string.set_date, calendar!!)
        frag.setListener(dateListener)
        frag.show(supportFragmentManager, DatePickerFragment.Companion.tag)
    }

    private fun showFirstRunDialog() {
        // Shows only while "firstrun" is unset or true; the default of true covers a new install.
        if (prefs != null && prefs!!.getBoolean("firstrun", true)) {
            val frag: MessageDialogFragment = MessageDialogFragment.Companion.newInstance(R.drawable.ic_lunisolar_gold, R.string.first_run_title, R.string.first_run_message)
            frag.setListener(object : MessageDialogFragment.ConfirmListener {
                override fun onConfirm() {
                    startActivity(itPrefs)
                }
            })
            frag.isCancelable = false
            frag.show(supportFragmentManager, "first_run_dialog")
            // The flags are written as soon as the dialog is shown, not when it is confirmed, so
            // the dialog appears once even if the app is closed before confirming.
            prefs?.edit()?.putBoolean("firstrun", false)?.commit()
            prefs?.edit()?.putString("ver", version)?.commit()
        }
    }

    private fun newLocalCalendar(): GregorianCalendar {
        // The current moment in the shared calendar's time zone, so a chosen location's zone
        // applies to "now" too; calendar must already be set.
        return GregorianCalendar(calendar!!.getTimeZone())
    }

    private fun buildDeviceCode(): String {
        // Builds "35" followed by 13 digits, each the last digit of the length of one Build field,
        // in the listed order.
        val s0 = "35" + Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.CPU_ABI.length % 10 + Build.DEVICE.length % 10 + Build.DISPLAY.length % 10 + Build.HOST.length % 10 + Build.ID.length % 10 + Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 + Build.PRODUCT.length % 10 + Build.TAGS.length % 10 + Build.TYPE.length % 10 + Build.USER.length % 10 /* 13 digits */

        return s0
    }


    /**
     * Copies preferences into the companion and sets the text size, the location and the
     * calendar's time zone; calendar must be non-null before this runs.
     */
    private fun loadPreferences() {
        if (prefs != null) {
            // load some info
            locationIndex = prefs!!.getInt("loc_sw", 0)
            appBackground = prefs!!.getBoolean("app_bkg", true)
            adFree = prefs!!.getBoolean("coffee", false)
            techType = (prefs!!.getString("tech", "2"))?.toIntOrNull() ?: 2
            textSize = (prefs!!.getString("t_size", "0"))?.toIntOrNull() ?: 0

            // The layout branches read layoutMode, which onCreate sets only after its first call
            // here; onResume runs this again once layoutMode is known.
            if (textSize == 0) { // if zero -> auto detect
                if (screenWidth > screenHeight) { // wide
                    if (layoutMode == singleLayout) {
                        // Wide single layout leaves room for two and a half action bars and splits
                        // the rest into 35 lines, e.g. height 1080 and bar 112 gives (1080 - 280)
                        // / 35 = 22 px.
                        textSize = (screenHeight - (actionBarHeight * 2.5).toInt()) / 35
                    } else if (layoutMode == doubleLayout) {
                        textSize = (screenHeight - (actionBarHeight * 1.5).toInt()) / 35
                    } else if (layoutMode == quadLayout) {
                        // Quad layout halves the height first, since two fragments stack
                        // vertically, e.g. (1080 - 168) / 2 / 35 = 13 px.
                        textSize = ((screenHeight - (actionBarHeight * 1.5).toInt()) / 2) / 35
                    }
                } else if (layoutMode == singleLayout) { // narrow, single layout
                    // Narrow single layout, e.g. height 1920 and bar 112 gives (1920 - 168) / 35 =
                    // 50 px.
                    textSize = (screenHeight - (actionBarHeight * 1.5).toInt()) / 35
                } else if (layoutMode == doubleLayout || layoutMode == quadLayout) {
                    textSize = ((screenHeight - (actionBarHeight * 1.5).toInt()) / 2) / 35
                }
            } else {
                // A stored size is scaled by the density truncated to an integer, e.g. 10 at
                // density 2.625 becomes 20 px.
                textSize *= density.toInt()

            }

            // Presets apply only when newFeatures is set and a preset index is chosen; otherwise
            // the custom or device settings below are used.
            if (!(locationIndex == 0 || !newFeatures)) {
                applyPresetLocation()
            } else {
                // "c_def" true means the device time zone; false means the stored offset in
                // minutes, with 60 subtracted when "c_dst" is on, e.g. -180 with DST passes -240.
                if (!prefs!!.getBoolean("c_def", true)) {
                    val zoneOffset = (prefs!!.getString("c_tz", "-180"))?.toIntOrNull() ?: -180
                    calendar!!.setTimeZone(calculator.timeZoneForOffset(zoneOffset - if (prefs!!.getBoolean("c_dst", false)) 60 else 0))
                } else {
                    calendar!!.setTimeZone(TimeZone.getDefault())
                }
                // 360 is the stored default when no place is set, matching the latitude note in
                // the companion.
                latitude = prefs!!.getFloat("c_lat", 360f).toDouble()
                longitude = prefs!!.getFloat("c_long", 360f).toDouble()
            }
            dayDisplay = (prefs!!.getString("day_disp", "2"))?.toIntOrNull() ?: 2
            twilightType = (prefs!!.getString("tw_type", "2"))?.toIntOrNull() ?: 2
            showSignNames = prefs!!.getBoolean("sign_str", true)
            fivePlanetsOnly = prefs!!.getBoolean("five_planets_only", true)
            autoRefresh = prefs!!.getBoolean("auto_refresh", false)
            locationMode = (prefs!!.getString("loc_mode", "0"))?.toIntOrNull() ?: 0
        }
    }

    /**
     * Compares today's date, taken in the calendar's own zone, with the calendar's year, month and
     * day.
     */
    private fun isSameDay(): Boolean {
        val cLocal: Calendar = newLocalCalendar()
        val cSet: Calendar = calendar!!
        return cLocal[Calendar.YEAR] == cSet[Calendar.YEAR] && cLocal[Calendar.MONTH] == cSet[Calendar.MONTH] && cLocal[Calendar.DATE] == cSet[Calendar.DATE]
    }

    /**
     * Removing the pending task first keeps a single refresh queued; with no handler, that is when
     * auto-refresh is off, nothing is scheduled.
     */
    private fun scheduleRefresh() {
        if (refreshHandler != null) {
            refreshHandler!!.removeCallbacks(refreshTask)
            refreshHandler!!.postDelayed(refreshTask, REFRESH_INTERVAL * 2) // first run waits twice the interval
        }
    }

    /**
     * Restyles and refills the header and then recomputes the calculator for the calendar and
     * location, so every path that changes the date must call this before refreshing fragments.
     */
    private fun updateDateView() {
        // The header font is 2.2 times textSize, e.g. 50 gives 110 px.
        val fontSize = (textSize * 2.2).toInt()
        dateView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.toFloat())
        dateView?.setBackgroundColor(ContextCompat.getColor(this, R.color.background_material_dark))
        dateView?.setTextColor(Color.rgb(210, 210, 210))
        val fmtStr = if (is24Hour) "EEE d MMM yyyy H:mm" else "EEE d MMM yyyy h:mma"
        val fmt = SimpleDateFormat(fmtStr, Locale.getDefault())
        fmt.setTimeZone(calendar?.getTimeZone())
        val syms = DateFormatSymbols(Locale.getDefault())
        // Fixed lowercase am and pm replace the locale's strings for the 12-hour pattern.
        syms.setAmPmStrings(arrayOf("am", "pm"))
        fmt.setDateFormatSymbols(syms)
        // The formatter uses the calendar's zone, so the shown time matches the chosen location
        // rather than the device.
        var str = fmt.format(calendar!!.getTime())
        if (newFeatures) {
            if (locationIndex != 0 && locationNames != null) {
                str += " " + locationNames!![locationIndex]
            }
            fmt.applyPattern("d MMM yyyy, EEE") // short date format
            // shortDate is read by the screenshot file name.
            shortDate = fmt.format(calendar!!.getTime())
        }
        dateView?.setText(str)
        calculator.calculate(calendar!!, latitude, longitude)
    }

    /**
     * Index 0 leaves the calendar's zone unchanged; 1 and 2 use the zone for offset -180 and 3
     * uses the London zone.
     */
    private fun applyPresetLocation() {
        var tz: TimeZone = calculator.timeZoneForOffset(-180)
        if (locationIndex != 0) {
            when (locationIndex) {
                1 -> {
                    latitude = 53.25209
                    longitude = 34.37167
                }
                2 -> {
                    latitude = 55.75222
                    longitude = 37.61556
                }
                3 -> {
                    latitude = 51.50853
                    longitude = -0.12574
                    tz = TimeZone.getTimeZone("Europe/London")
                }
            }
            calendar!!.setTimeZone(tz)
        }
    }

    /**
     * Snaps to the current time only when the shown day is today, so a chosen past or future day
     * keeps its noon time, then redraws and restarts the refresh timer.
     */
    private fun refreshAll() {
        if (isSameDay()) { // update if current date
            calendar = newLocalCalendar()
        }
        updateDateView()
        refreshFragments()
        scheduleRefresh()
    }

    private fun showLocationPicker() {
        AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.menu_loc_sw)
                .setSingleChoiceItems(locationNames, locationIndex) { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                    // Choosing the current entry only dismisses the dialog.
                    if (locationIndex != which) {
                        locationIndex = which
                        prefs?.edit()?.putInt("loc_sw", locationIndex)?.commit()
                        // Must follow the saved index so that loadPreferences picks the matching
                        // location and time zone before the redraw.
                        loadPreferences() // a preset, or for 0 the custom or device settings
                        refreshAll()
                        locationNames?.let { showToast(it[which]) }
                    }
                }
                .show()
    }

    private fun startScreenshot() {
        // Only stage 0 is set, so this capture covers the first container and is neither shared
        // nor offered for deletion.
        scrStages = booleanArrayOf(true, false, false) // starting stage 0
        takeScr()
    }

    /**
     * Saves a JPEG of the screen or first container, reports the result by toast, then shares it
     * or offers deletion according to scrStages.
     */
    private fun takeScr() {
        // 10: saved, 11: failed
        var result = 0
        var screenshotFile: File? = null

        fun capture() {
            val date = Date()
            // The name joins "L_", the short date with non-word characters such as spaces and
            // commas removed, the location name and the time of day.
            val fileName = "L_" + Regex("\\W").replace(shortDate!!, "") + locationNames!![locationIndex] + DateFormat.format("hhmmss", date)
            try {
                // either the first fragment container or the whole screen
                val viewPort: View = if (scrStages[0]) findViewById(R.id.fragment_container_1) else window.decorView.rootView
                viewPort.isDrawingCacheEnabled = true
                // The bitmap is copied before the drawing cache is turned off, since the cache
                // bitmap is released with it.
                val bitmap = Bitmap.createBitmap(viewPort.drawingCache)
                viewPort.isDrawingCacheEnabled = false
                screenshotFile = getScreenshotFile("$fileName.jpg")
                // use closes the stream even when compress or flush throws.
                FileOutputStream(screenshotFile!!).use { os ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
                    os.flush()
                }
                result = 10
            } catch (e: Throwable) {
                Log.w(LOG_TAG, e.toString())
                result = 11
            }
        }

        fun share() {
            val it = Intent()
            it.action = Intent.ACTION_SEND
            it.type = "image/jpeg"
            // Shares by file URI, using the file saved by capture.
            it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenshotFile))
            startActivity(it)
        }

        fun delete() {
            // Each known result code maps to one toast; any other code shows nothing.
            DeleteMatchingFilesTask(object : DeleteMatchingFilesTask.ResultListener {
                override fun onResult(result: Int) {
                    when (result) {
                        DeleteMatchingFilesTask.getResultSuccess() -> showToast(getString(R.string.toast_scr_err_del_done_message))
                        DeleteMatchingFilesTask.getResultDeleteFailed() -> showToast(getString(R.string.toast_scr_err_del_some_left_message))
                        DeleteMatchingFilesTask.getResultNoDirectory() -> showToast(getString(R.string.toast_scr_err_del_nothing_message))
                    }
                }
            }).execute(screenshotFile)
        }

        fun confirmDelete() {
            AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.dialog_sure_title)
                    .setMessage(R.string.dialog_scr_delete_message)
                    .setPositiveButton(R.string.delete) { _, _ -> delete() }
                    .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                    .create()
                    .show()
        }

        // ref() returns the activity through the reference from asReference inside the coroutine.
        val ref = asReference()
        GlobalScope.launch(Dispatchers.Main) {
            // async inherits Dispatchers.Main, so capture runs on the main thread and the
            // coroutine resumes only after it finishes.
            async { capture() }.await()
            when (result) {
                10 -> {
                    ref().showToast(getString(R.string.toast_scr_err_gen_done_message))
                    if (ref().scrStages[1]) share()
                }
                11 -> ref().showToast(getString(R.string.toast_scr_err_gen_error_message))
            }
            if (ref().scrStages[2]) confirmDelete()
        }
    }

    //perform everything only if current activity is support the options requested
    private fun refreshFragments() {
        // Container 1 always holds a fragment once tabs or the quad transaction have run, which
        // the non-null assertion requires.
        val fragment1: Fragment = supportFragmentManager.findFragmentById(R.id.fragment_container_1)!!
        var fragment3: Fragment? = null
        var fragment2: Fragment? = null
        var fragment4: Fragment? = null
        if (layoutMode == quadLayout) {
            fragment2 = supportFragmentManager.findFragmentById(R.id.fragment_container_2)
            fragment3 = supportFragmentManager.findFragmentById(R.id.fragment_container_3)
            fragment4 = supportFragmentManager.findFragmentById(R.id.fragment_container_4)
        } else if (layoutMode == doubleLayout) {
            fragment2 = supportFragmentManager.findFragmentById(R.id.fragment_container_2)
        }

        // Quad layout fills containers 1 to 4 with sun, compass, moon and note. Containers 2 to 4
        // are filled together, so a fragment in container 4 implies the others.
        if (fragment4 != null) { // don't check all, because 3 other definitely are not null...
            (fragment1 as SunFragment).refresh()
            (fragment2 as CompassFragment).refresh()
            (fragment3 as MoonFragment).updateViews()
            (fragment4 as NoteFragment).refreshView()
        } else if (fragment2 != null) {
            // In double layout, tab 0 pairs sun with compass and tab 1 pairs moon with note,
            // matching the TabListener pairs set in onCreate.
            when (currentTab) {
                0 -> {
                    (fragment1 as SunFragment).refresh()
                    (fragment2 as CompassFragment).refresh()
                }
                1 -> {
                    (fragment1 as MoonFragment).updateViews()
                    (fragment2 as NoteFragment).refreshView()
                }
            }
        } else {
            // In single layout the tab index follows the order the tabs were added: sun, moon,
            // note, compass.
            when (currentTab) {
                0 -> (fragment1 as SunFragment).refresh()
                1 -> (fragment1 as MoonFragment).updateViews()
                2 -> (fragment1 as NoteFragment).refreshView()
                3 -> (fragment1 as CompassFragment).refresh()

            }
        }
    }

    /**
     * Spreads the menu items evenly over the toolbar, e.g. a 1080 px wide screen with 6 items
     * gives each one 180 px.
     */
    fun styleToolbar(tbar: Toolbar) {
        tbar.setContentInsetsAbsolute(10, 10)
        val childCount = tbar.childCount
        // Each menu view is stretched to the full screen width.
        val lpToolbar = Toolbar.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Only ViewGroup children, the menu views, are stretched; the other children keep their
        // size.
        for (i in 0 until childCount) {
            val view: View = tbar.getChildAt(i)
            if (view is ViewGroup) {
                view.setLayoutParams(lpToolbar)
                val childCountInner = view.getChildCount()
                val visibleItemSize = screenWidth / childCountInner
                val lpItem = ActionMenuView.LayoutParams(visibleItemSize, ViewGroup.LayoutParams.WRAP_CONTENT)
                for (n in 0 until childCountInner) {
                    val childInner: View = view.getChildAt(n)
                    // Only action item views get the new width; other children of the menu view
                    // keep theirs.
                    if (childInner is ActionMenuItemView) {
                        childInner.setLayoutParams(lpItem)
                    }
                }
            }
        }
    }

    fun getScreenshotFile(fileName: String): File {
        // Files go to a fixed folder under external storage.
        val file = File(
                Environment.getExternalStorageDirectory().toString() + "/melrodex/lunisolar")
        // mkdirs creates the missing parent folders too, and its result is ignored.
        file.mkdirs()
        return File(file, fileName)
    }

    fun showToast(string: String) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show()
    }


    /**
     * The arrows move one day and then fall through to the shared code at the end; every other
     * known action returns early, and unknown ids are ignored.
     */
    private fun handleMenuAction(menuId: Int) {
        // Nothing happens before the calendar exists.
        val cd = calendar ?: return
        var day = 0
        when (menuId) {
            R.id.left -> {
                day = -1
            }
            R.id.right -> {
                day = 1
            }
            R.id.clock -> {
                showDatePicker()
                return
            }
            R.id.refresh -> {
                // Jumps to the current time and redraws without restarting the refresh timer.
                calendar = newLocalCalendar()
                updateDateView()
                refreshFragments()
                return
            }
            R.id.settings -> {
                startActivity(itPrefs)
                return
            }
            R.id.scr -> {
                startScreenshot()
                return
            }
            R.id.loc_sw -> {
                showLocationPicker()
                return
            }
            else -> {
                return
            }
        }
        // The day moves before the time is fixed at noon, so moving onto today lets refreshAll
        // replace it with the current time.
        cd.add(Calendar.DATE, day)
        cd.set(Calendar.HOUR_OF_DAY, 12)
        cd.set(Calendar.MINUTE, 0)
        cd.set(Calendar.SECOND, 0)
        refreshAll()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_lunisolar)
        // The names must be loaded before loadPreferences and updateDateView read them.
        if (newFeatures) {
            locationNames = resources.getStringArray(R.array.menu_loc_array)
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val orientation = (prefs!!.getString("orientation", "-1"))?.toIntOrNull() ?: -1
        // -1 is passed when no orientation is stored or the value is not a number.
        requestedOrientation = orientation
        symbolTypeface = Typeface.createFromAsset(assets, "AstroSign1.ttf")
        compassBitmap = CompassImageLoader.load(resources, R.raw.comp2opt, 0, Color.LTGRAY)
        buildDeviceCode() == "354416535916247"
        honeycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
        splitActionBar = resources.getBoolean(R.bool.is_split_actionbar)

        // some info from screen needs to load app nicer
        val dm = resources.displayMetrics
        screenHeight = dm.heightPixels
        screenWidth = dm.widthPixels
        density = dm.density
        // 50 px is used only if the theme has no action bar size; a split action bar counts
        // double, e.g. 112 px becomes 224.
        actionBarHeight = 50
        val tv = TypedValue()
        if (theme.resolveAttribute(R.attr.actionBarSize, tv, true)) actionBarHeight = resources.getDimensionPixelSize(tv.resourceId)
        if (splitActionBar) actionBarHeight *= 2
        is24Hour = DateFormat.is24HourFormat(this)
        // The calculator gets the same 12 or 24 hour choice as the header.
        calculator.set24HourFormat(is24Hour)
        findViewById<RelativeLayout>(R.id.RelativeLayout1).setBackgroundColor(Color.BLACK)
        if (splitActionBar) {
            // With a split action bar the menu goes to the bottom toolbar, and onCreateOptionsMenu
            // then adds none to the action bar.
            val menu = if (newFeatures) R.menu.menu_lunisolar_new_features else R.menu.menu_lunisolar
            val tbar = findViewById<Toolbar>(R.id.toolbar)
            tbar.inflateMenu(menu)
            styleToolbar(tbar)
            tbar.setOnMenuItemClickListener { item ->
                handleMenuAction(item.itemId)
                true
            }
            tbar.visibility = View.VISIBLE
        }
        val actionBar: ActionBar = supportActionBar!!
        actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(resources, android.R.color.black, theme))
        itPrefs = Intent(this, W_prefs::class.java)
        dateView = findViewById(R.id.date)
        // calendar lives in the companion and survives recreation, but not a killed process. If a
        // date dialog is still showing, it is reconnected to the listener.
        if (savedInstanceState != null) {
            val dlg = supportFragmentManager.findFragmentByTag(DatePickerFragment.Companion.tag) as? DatePickerFragment
            dlg?.setListener(dateListener)
        }
        // A new calendar at the current time is made on a fresh start or when none survived;
        // otherwise the shared one is kept.
        if (savedInstanceState == null || calendar == null) calendar = GregorianCalendar()
        // calendar must be set before this, because loadPreferences sets its time zone and
        // updateDateView formats it.
        loadPreferences()
        updateDateView()
        signNames = resources.getStringArray(R.array.sign_names)
        if (!adFree) {
            MobileAds.initialize(this, getAdAppId()
            )

            val iad = InterstitialAd(this)
            iad.adUnitId = getAdUnitId()
            iad.loadAd(AdRequest.Builder().build())
            // After each close the time is recorded for the AD_INTERVAL check and the next ad is
            // requested.
            iad.adListener = object : AdListener() {
                override fun onAdClosed() {
                    lastAdTime = System.currentTimeMillis()
                    iad.loadAd(AdRequest.Builder().build())
                }
            }
            interstitialAd = iad
        }
        // The layout is chosen from which containers the inflated layout shows: container 4
        // visible means quad, container 2 visible means double, and anything else means single.
        val container2 = findViewById<View>(R.id.fragment_container_2) as? LinearLayout
        val container4 = findViewById<View>(R.id.fragment_container_4) as? LinearLayout
        if (container4 != null && container4.visibility == View.VISIBLE) {
            layoutMode = quadLayout
        } else if (container2 != null && container2.visibility == View.VISIBLE) {
            layoutMode = doubleLayout
        } else {
            layoutMode = singleLayout
        }

        val sun = SunFragment()
        val moon = MoonFragment()
        val note = NoteFragment()
        val comp = CompassFragment()
        // Single and double layouts use action bar tabs; quad shows all four fragments at once.
        if (layoutMode < quadLayout) {
            // Define the tab parameters
            // However, the tab content can be set multiple ways: by view, by fragment, or by activity
            // Create a tab listener that is called when the user changes tabs.
            actionBar.setDisplayShowHomeEnabled(false)
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS)
            val tab1 = actionBar.newTab()
            tab1.setText("")
            tab1.setIcon(R.drawable.ic_tab_sun)
            val tab2 = actionBar.newTab()
            tab2.setText("")
            tab2.setIcon(R.drawable.ic_tab_moon)
            val tab3 = actionBar.newTab()
            tab3.setText("")
            tab3.setIcon(R.drawable.ic_tab_note)
            val tab4 = actionBar.newTab()
            tab4.setText("")
            tab4.setIcon(R.drawable.ic_tab_compass_v)
            when (layoutMode) {
                singleLayout -> {
                    // Each tab owns one fragment in single layout; the instances are reused when a
                    // tab is reselected.
                    tab1.setTabListener(TabListener(sun, null))
                    tab2.setTabListener(TabListener(moon, null))
                    tab3.setTabListener(TabListener(note, null))
                    tab4.setTabListener(TabListener(comp, null))
                    actionBar.addTab(tab1)
                    actionBar.addTab(tab2)
                    actionBar.addTab(tab3)
                    actionBar.addTab(tab4)
                }
                doubleLayout -> {
                    tab1.setTabListener(TabListener(sun, comp))
                    tab2.setTabListener(TabListener(moon, note))
                    actionBar.addTab(tab1)
                    actionBar.addTab(tab2)
                }
            }
            currentTab = 0 // by default - Sun tab
            // A saved tab wins over the "StartTab" extra from the intent.
            if (savedInstanceState != null) { // restore tab after recreation
                currentTab = savedInstanceState.getInt("tab", 0)
            } else { // or start tab from intent
                val startTab = intent.getIntExtra("StartTab", -1)
                if (startTab != -1) currentTab = startTab
            }
            // The first tab added is already selected, so only other tabs need selecting.
            if (currentTab > 0) actionBar.setSelectedNavigationItem(currentTab)
        } else {
            // tablet(s) at least
            actionBar.setDisplayShowTitleEnabled(true)
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD)

            // implement for each container
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.fragment_container_1, sun)
            transaction.add(R.id.fragment_container_2, comp)
            transaction.add(R.id.fragment_container_3, moon)
            transaction.add(R.id.fragment_container_4, note)
            transaction.commit()
            // In quad layout a compass type change is passed straight to the note fragment with
            // its subtype, scroll position and version.
            comp.setPlModeListener(object : CompassFragment.PlanetModesListener {
                override fun onCompassTypeChange(compassSubType: Int, scrollPosition: Int, version: Int): Boolean {
                    note.refreshView(compassSubType, scrollPosition, version)
                    return true
                }
            })
        }

        showFirstRunDialog()


        // center slide for date
        dateView?.setOnTouchListener(object : View.OnTouchListener {
            private var x = 0f
            private var xDelta = 0f
            private var year = 0
            private var month = 0
            private var day = 0
            private var hour = 0
            private var minute = 0
            // Seconds of time per pixel of drag, in integer division, e.g. 86400 / 1080 = 80, so a
            // full-width drag spans one day.
            private val dragFactor = 86400 / screenWidth

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                try { // short delay between touch events
                    // Sleeping on the UI thread slows the rate of move events handled.
                    Thread.sleep(40)
                } catch (e: InterruptedException) {
                }
                x = event.x
                // A press records the starting date and time that each later move is offset from.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    xDelta = x
                    val cd = calendar
                    year = cd!![Calendar.YEAR]
                    month = cd[Calendar.MONTH]
                    day = cd[Calendar.DATE]
                    hour = cd[Calendar.HOUR_OF_DAY]
                    minute = cd[Calendar.MINUTE]
                    return true
                }
                if (x < xDelta) {
                    // The offset is written into the seconds field and the lenient calendar rolls
                    // it into minutes, hours and days, e.g. a 540 px drag at factor 80 adds 43200
                    // s, twelve hours; the original seconds are dropped.
                    calendar!!.set(year, month, day, hour, minute, ((x - xDelta) * dragFactor).toInt())
                    updateDateView()
                }
                if (x > xDelta) {
                    calendar!!.set(year, month, day, hour, minute, ((x - xDelta) * dragFactor).toInt())
                    updateDateView()
                }
                // Fragments redraw only on release, while moves update just the header and
                // calculator.
                if (event.action == MotionEvent.ACTION_UP) {
                    refreshFragments() // heavy refresh at release
                    scheduleRefresh()
                    return false // not consumed
                }
                return true // consume move events
            }
        })
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // With a split action bar the toolbar already holds the menu.
        if (splitActionBar) return false
        // Inflate the menu; this adds items to the action bar if it is present.
        val menuId = if (newFeatures) R.menu.menu_lunisolar_new_features else R.menu.menu_lunisolar
        menuInflater.inflate(menuId, menu)
        return true
    }

    override fun onDestroy() {
        symbolTypeface = null
        compassBitmap = null
        // Only quad layout set the compass listener, so only it is cleared here.
        if (layoutMode == quadLayout) {
            val compass = supportFragmentManager.findFragmentById(R.id.fragment_container_2) as CompassFragment
            compass.setPlModeListener(null)
        }
        // The handler is shared in the companion, so clearing it stops a later instance from
        // reposting to it; onResume makes a new one.
        refreshHandler = null
        refreshTask = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        handleMenuAction(item.itemId)
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Stops pending refreshes while the activity is not visible; onResume schedules again.
        if (refreshHandler != null) refreshHandler!!.removeCallbacks(refreshTask)
        super.onPause()
    }

    override fun onResume() {
        val orientation = (prefs!!.getString("orientation", "-1"))?.toIntOrNull() ?: -1
        requestedOrientation = orientation
        loadPreferences()
        updateDateView()
        // Auto-refresh runs only when ads are off and the preference is on; otherwise the handler
        // is cleared so that scheduleRefresh does nothing.
        if (adFree && autoRefresh) {
            // The handler and task are made once and reused on later resumes.
            if (refreshHandler == null) {
                refreshHandler = Handler()

                refreshTask = object : Runnable {
                    override fun run() {
                        calendar = newLocalCalendar()
                        updateDateView()
                        refreshFragments()
                        // The task reposts itself every minute after the first doubled delay.
                        refreshHandler!!.postDelayed(this, REFRESH_INTERVAL)
                    }
                }
            }
        } else refreshHandler = null
        scheduleRefresh()
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate to reselect the same tab after recreation.
        outState.putInt("tab", currentTab)


    }

    /**
     * Places one fragment, or a pair in double layout, in the containers when its tab is chosen
     * and records that tab as current.
     */
    inner class TabListener(// first (main) fragment for tab
            private val fragment1: Fragment, private val secondaryFragment: Fragment?) : ActionBar.TabListener {

        /**
         * Leaving a tab removes its fragments, so selecting it again adds them back.
         */
        override fun onTabUnselected(tab: ActionBar.Tab, ft: FragmentTransaction) {
            ft.remove(fragment1)
            if (secondaryFragment != null) ft.remove(secondaryFragment)
        }

        override fun onTabReselected(tab: ActionBar.Tab, ft: FragmentTransaction) {
            val text: String
            when (currentTab) {
                // The hint names both fragments when the tab shows a pair.
                0 -> text = if (secondaryFragment == null) getString(R.string.hint_sun) else getString(R.string.hint_sun) + " & " + getString(R.string.hint_compass)
                1 -> text = if (secondaryFragment == null) getString(R.string.hint_moon) else getString(R.string.hint_moon) + " & " + getString(R.string.hint_note)
                2 -> text = getString(R.string.hint_note)
                3 -> text = getString(R.string.hint_compass)
                else -> text = ""
            }
            Toast.makeText(baseContext, text, Toast.LENGTH_SHORT).show()
        }

        /** Called when a tab enters the selected state.  */
        override fun onTabSelected(tab: ActionBar.Tab, ft: FragmentTransaction) {
            ft.replace(R.id.fragment_container_1, fragment1)
            if (secondaryFragment != null) ft.replace(R.id.fragment_container_2, secondaryFragment)
            // Must be updated here, since refreshFragments casts by currentTab.
            currentTab = tab.position
            if (interstitialAd != null) {
                val iad = interstitialAd as InterstitialAd
                // An ad shows only when loaded, ads are on and more than AD_INTERVAL has passed
                // since the last one closed.
                if (!adFree && iad.isLoaded
                        && lastAdTime + AD_INTERVAL < System.currentTimeMillis()) iad.show()
            }
        }
    }

    companion object {
        val newFeatures = false

        /**
         * Other classes read the shared date, location and settings here; only this activity sets
         * them.
         */
        var calendar: GregorianCalendar? = null
            private set
        /** the latitude, 360 when no place is set */
        var latitude = 0.0
            private set
        var longitude = 0.0
            private set
        var shortDate: String? = null
            private set
        /** the place name in the note: 0 none, 1 before the text, 2 after it, 3 instead of it */
        var locationMode = 0
            private set

        /** the tech type: 0 no technical data, 3 technical data only */
        var techType = 0
            private set
        var textSize = 0
            private set
        var appBackground = false
            private set
        var adFree = false
            private set
        var layoutMode = 0
            private set
        /** 0 no descriptions, 1 the moon's only, 2 the moon's and the sun's */
        var dayDisplay = 0
            private set
        var twilightType = 0
            private set
        var is24Hour = false
            private set
        var honeycomb = false
            private set
        var compassBitmap: CompassBitmap? = null
            private set
        var symbolTypeface: Typeface? = null
            private set
        private var signNames: Array<String>? = null
        private var showSignNames = false
        var fivePlanetsOnly = false
            private set

        // for auto-refresh
        private var refreshHandler: Handler? = null

        /**
         * One calculator is shared; updateDateView recomputes it for each new date or place.
         */
        val calculator = AstroCalculator()

        /** nothing blocks copying the note */
        fun copyBlocked() = false

        /**
         * Indexes the sign_names array loaded in onCreate; returns an empty string when sign names
         * are turned off.
         */
        fun getSignText(signNumber: Int): String {
            return if (showSignNames) signNames!![signNumber] + "\n" else ""
        }
    }




}
