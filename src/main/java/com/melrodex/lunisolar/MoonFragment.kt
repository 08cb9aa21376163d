/*
 * Shows the moon state held by a calculator that is shared through LunisolarActivity: a
 * phase-masked moon image, the lunar day and when it started, rise and set times, the zodiac sign
 * and degree, a notice when a phase falls today, and the next new and full moons. onCreateView
 * binds the views once. Each onResume sets the background and then calls updateViews. updateViews
 * picks the visible rise/set view, styles the texts, reruns the calculation and fills every view
 * from the calculator's getters. Text size, latitude and display flags are all read from static
 * state on LunisolarActivity.
 */
package com.melrodex.lunisolar

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import astro.calc.core.CalculationException

class MoonFragment : android.support.v4.app.Fragment() {
    /**
     * Emptied by clearCache when the view is destroyed; while it is null, the safe call makes
     * clearing a no-op.
     */
    private var cache: HashMap<*, *>? = null
    private val logTag = "Moon Fragment"
    private lateinit var moonLayout : LinearLayout
    private lateinit var moonImage: ImageView
    private lateinit var dayText: TextView
    private lateinit var startText: TextView
    private lateinit var riseLeftText: TextView
    private lateinit var riseRightText: TextView
    /**
     * Being lateinit, this must be set by updateRiseVisibility before styleTexts or updateViews
     * use it, or the access throws.
     */
    private lateinit var riseSetText: TextView // whichever of riseLeftText / riseRightText is currently shown
    private lateinit var phaseText: TextView
    private lateinit var signText: TextView
    private lateinit var degreeText: TextView
    private lateinit var nextText1: TextView
    private lateinit var nextText2: TextView
    private lateinit var nextIcon1: ImageView
    private lateinit var nextIcon2: ImageView
    /**
     * Indexed by signIndex() and drawn with symbolTypeface; index 0 is a space, so valid indices
     * run 0..12.
     */
    private val signSymbols = charArrayOf(' ', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l')

    private fun styleTexts() {
        val factor = LunisolarActivity.textSize
        // Sizes are in pixels and scale with one factor, so a factor of 10 gives 70 px for large
        // text, 20 px for small text and 22 px for the phase text.
        val largeSize = 7 * factor
        val smallSize = 2 * factor
        val phaseSize = (factor.toDouble() * 2.2).toInt()
        dayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeSize.toFloat())
        dayText.setTextColor(Color.rgb(210, 210, 210))
        startText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize.toFloat())
        startText.setTextColor(Color.rgb(210, 210, 210))
        startText.setBackgroundResource(R.drawable.app_txt_bkg)
        // Only the rise/set view chosen by updateRiseVisibility is styled; the hidden one keeps
        // its earlier styling.
        riseSetText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize.toFloat())
        riseSetText.setTextColor(Color.rgb(210, 210, 210))
        riseSetText.setBackgroundResource(R.drawable.app_txt_bkg)
        signText.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeSize.toFloat())
        signText.setTextColor(Color.rgb(210, 210, 210))
        degreeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize.toFloat())
        degreeText.setTextColor(Color.rgb(210, 210, 210))
        degreeText.setBackgroundResource(R.drawable.app_txt_bkg)
        phaseText.setTextSize(TypedValue.COMPLEX_UNIT_PX, phaseSize.toFloat())
        phaseText.setTextColor(Color.argb(255, 255, 100, 0))
        nextText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize.toFloat())
        nextText1.setTextColor(Color.rgb(210, 210, 210))
        nextText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize.toFloat())
        nextText2.setTextColor(Color.rgb(210, 210, 210))
    }

    /**
     * Orders the two lines so the earlier event comes first, according to isRiseFirst().
     */
    private fun riseSetInfo(): String {
        if (LunisolarActivity.calculator.isRiseFirst())
            return getString(R.string.rise) + " " + LunisolarActivity.calculator.moonRiseTime() + "\n" + getString(R.string.set) + " " + LunisolarActivity.calculator.moonSetTime()
        else
            return getString(R.string.set) + " " + LunisolarActivity.calculator.moonSetTime() + "\n" + getString(R.string.rise) + " " + LunisolarActivity.calculator.moonRiseTime()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Runs on every resume, so background and setting changes made elsewhere show up when the
     * fragment returns.
     */
    override fun onResume() {
        super.onResume()
        updateMoonBackground()
        updateViews()
    }

    private fun updateMoonBackground() {
        if (LunisolarActivity.appBackground)
            moonLayout.setBackgroundResource(R.drawable.acs_bkg)
        else
            moonLayout.setBackgroundColor(Color.BLACK)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        val view = inflater.inflate(R.layout.moon_frag_layout, container, false)
        moonLayout = view.findViewById(R.id.moon_frag)
        moonImage = view.findViewById(R.id.moon)
        dayText = view.findViewById(R.id.day)
        startText = view.findViewById(R.id.start)
        riseLeftText = view.findViewById(R.id.riseL)
        riseRightText = view.findViewById(R.id.riseR)
        phaseText = view.findViewById(R.id.phase)
        signText = view.findViewById(R.id.sign)
        degreeText = view.findViewById(R.id.deg)
        nextText1 = view.findViewById(R.id.nextStr1)
        nextText2 = view.findViewById(R.id.nextStr2)
        nextIcon1 = view.findViewById(R.id.imgStr1)
        nextIcon2 = view.findViewById(R.id.imgStr2)

        signText.setTypeface(LunisolarActivity.symbolTypeface)

        // extra padding around the phase text
        if (LunisolarActivity.newFeatures) {
            // Pads the phase text by twice the factor on the left and by one factor on the right.
            val factor = LunisolarActivity.textSize
            phaseText.setPadding(2 * factor, 0, factor, 0)
        }
        return view
    }

    // clears the view cache
    fun clearCache() {
        cache?.clear()
    }

    /**
     * Visibility of dayText stands for the whole group of day, start and right rise/set views, so
     * all three are toggled together only when dayText is in the wrong state.
     */
    private fun updateRiseVisibility () {
        val visibleRiseSetText: TextView
        // without a day display or with a latitude above 90 only the left rise/set text is shown
        if (LunisolarActivity.dayDisplay == 0 || LunisolarActivity.latitude > 90) {
            // hide day, start and right rise/set texts
            if (dayText.visibility == VISIBLE) {
                dayText.visibility = GONE
                startText.visibility = GONE
                riseRightText.visibility = GONE
            }
            // show the left rise/set text
            if (riseLeftText.visibility == GONE) {
                riseLeftText.visibility = VISIBLE
            }
            visibleRiseSetText = riseLeftText

        } else {
            // show day, start and right rise/set texts, hide the left one
            if (dayText.visibility == GONE) {
                dayText.visibility = VISIBLE
                startText.visibility = VISIBLE
                riseRightText.visibility = VISIBLE
            }
            if (riseLeftText.visibility == VISIBLE) {
                riseLeftText.visibility = GONE
            }
            visibleRiseSetText = riseRightText

        }
        riseSetText = visibleRiseSetText
    }

    fun updateViews() {
        // Must run first, because styleTexts and the text updates below write through riseSetText.
        updateRiseVisibility()
        styleTexts()

        // A failed calculation is only logged; the views are still filled from whatever values the
        // calculator currently holds.
        try {
            LunisolarActivity.calculator.calculate()
        } catch (e: CalculationException) {
            Log.w (logTag, e.toString())
        }

        val phaseTimes = arrayOf(LunisolarActivity.calculator.newMoonTime(), LunisolarActivity.calculator.fullMoonTime(), LunisolarActivity.calculator.nextNewMoonTime(), LunisolarActivity.calculator.firstQuarterTime(), LunisolarActivity.calculator.lastQuarterTime())
        val moonStateName = arrayOf (getString(R.string.str_new), getString(R.string.full), getString(R.string.str_new), getString(R.string.first_q), getString(R.string.last_q))
        val today = getString(R.string.today)

        val bm = BitmapHelper()
        // Decodes the moon drawable and builds a new masked bitmap on every update, using
        // illumination, phase angle, the next-event direction and latitude.
        moonImage.setImageBitmap(bm.drawPhaseMask(BitmapFactory.decodeResource(resources, R.drawable.moon), LunisolarActivity.calculator.illumination(), LunisolarActivity.calculator.phaseAngle(), LunisolarActivity.calculator.isNewMoonNext(), LunisolarActivity.latitude))

        // This branch fills the day and start texts and also yields the rise/set string; when
        // latitude is 360 or more, the day shows "?" and rise/set shows the no-start and no-end
        // strings.
        val riseSetData = if (LunisolarActivity.latitude < 360) {
            dayText.text = Integer.toString(LunisolarActivity.calculator.lunarDay())
            startText.text = LunisolarActivity.calculator.dayStartDate() + "\n" + LunisolarActivity.calculator.dayStartTime()
            riseSetInfo()
        } else {
            dayText.text = "?"
            getString(R.string.no_start) + "\n" + getString(R.string.no_end)
        }
        riseSetText.text = riseSetData
        signText.text = signSymbols[ LunisolarActivity.calculator.signIndex()].toString()
        // Joins the sign label from LunisolarActivity.getSignText with the degree in the sign.
        degreeText.text = LunisolarActivity.getSignText( LunisolarActivity.calculator.signIndex()) + LunisolarActivity.calculator.signDegree()


        // phaseIndex() indexes both phaseTimes and moonStateName, so it must stay within 0..4
        // whenever it differs from SolarTerms' noPhase; index 2 is the next new moon, labelled
        // "new" like index 0.
        if (LunisolarActivity.calculator.phaseIndex() != SolarTerms.Companion.noPhase) {
            phaseText.setBackgroundResource(R.drawable.app_txt_bkg)

            // the time is taken from the end of the phase string
            val time = phaseTimes[ LunisolarActivity.calculator.phaseIndex()]!!.toCharArray()
            // Takes the last 5 characters in 24-hour mode or the last 7 otherwise, so a phase time
            // ending in "14:05" yields "14:05". The time string must be at least that long for the
            // String constructor.
            val size = if ( LunisolarActivity.is24Hour) 5 else 7
            val timeText = String( time, time.size - size, size)
            // Whitespace is removed from the cut time, so a leading space caught in the
            // 7-character window disappears.
            phaseText.text = moonStateName[ LunisolarActivity.calculator.phaseIndex()] + " " + today + " " + timeText.replace("\\s".toRegex(), "") + " !"
        } else {
            // With no phase today, the background is cleared along with the text, so no empty
            // styled box is left.
            phaseText.setBackgroundColor(Color.TRANSPARENT)
            phaseText.text = ""
        }

        val secondMoonState: String
        val firstMoonState: String
        // Whichever of the next new and full moons comes first goes on the first row with its
        // matching icon. Indices 0 and 1 of moonStateName supply the labels for new and full.
        if (LunisolarActivity.calculator.isNewMoonNext()) {
            firstMoonState = moonStateName[0]+ " " + LunisolarActivity.calculator.nextNewMoonTime()
            secondMoonState= moonStateName[1]+ " " + LunisolarActivity.calculator.nextFullMoonTime()
            nextIcon1.setImageResource(R.drawable.new_moon)
            nextIcon2.setImageResource(R.drawable.full_moon)
        } else {
            secondMoonState = moonStateName[0]+ " " + LunisolarActivity.calculator.nextNewMoonTime()
            firstMoonState= moonStateName[1]+ " " + LunisolarActivity.calculator.nextFullMoonTime()
            nextIcon1.setImageResource(R.drawable.full_moon)
            nextIcon2.setImageResource(R.drawable.new_moon)
        }

        nextText1.text = firstMoonState
        nextText2.text = secondMoonState
    }
}
