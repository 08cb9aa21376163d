/*
 * Shows the sun's data for the current day: the solar day number, rise, noon and set times, the
 * zodiac sign glyph and degree, today's eclipse and the next two eclipses. onCreateView binds the
 * views, and onResume sets the background and then calls refresh. refresh chooses which rise view
 * is active, styles the text, runs the shared calculator and fills each view from its results. All
 * settings and the calculator come from LunisolarActivity, so each refresh shows whatever that
 * shared state holds when it is called.
 */
package com.melrodex.lunisolar

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import astro.calc.core.CalculationException

class SunFragment : Fragment() {
    private var rootLayout: LinearLayout? = null
    private var eclipseText: TextView? = null
    private var dayText: TextView? = null
    private var sunImage: ImageView? = null
    private var riseLeftText: TextView? = null
    private var riseRightText: TextView? = null
    private var riseNoonSetText: TextView? = null
    private var signText: TextView? = null
    private var degreeText: TextView? = null
    private var nextText1: TextView? = null
    private var nextText2: TextView? = null
    private var nextImage1: ImageView? = null
    private var nextImage2: ImageView? = null

    private var cache: HashMap<Any, Any>? = null
    /**
     * signText is given LunisolarActivity.symbolTypeface in onCreateView, so these letters are
     * drawn in that font rather than read as plain text.
     */
    private val signLetters = charArrayOf(' ', 'a', 'b', 'c', 'd', 'e',
            'f', 'g', 'h', 'i', 'j', 'k', 'l')
    private val logTag = "Sun Fragment"

    //----------------------------------------------------------------------
    // Short label for an eclipse type code; solar selects the solar or lunar labels
    private fun getEclipseTypeLabel(solar: Boolean, type: String?): String? {
        // A null code comes back as null, and the string templates in refresh then print it as
        // "null".
        if (type == null) return type
        // Only the leading character is tested, so "PX" counts as P, and any code not listed for
        // the chosen table keeps this fallback.
        var label = "Unknown Type"
        // P and T exist in both tables but map to different strings, so solar must match the event
        // kind.
        if (solar) {
            if (type.startsWith("P"))
                label = getString(R.string.sol_ecl_type_short_p)
            else if (type.startsWith("A"))
                label = getString(R.string.sol_ecl_type_short_a)
            else if (type.startsWith("T"))
                label = getString(R.string.sol_ecl_type_short_t)
            else if (type.startsWith("H"))
                label = getString(R.string.sol_ecl_type_short_h)
        } else {
            if (type.startsWith("N"))
                label = getString(R.string.lun_ecl_type_short_n)
            else if (type.startsWith("P"))
                label = getString(R.string.lun_ecl_type_short_p)
            else if (type.startsWith("T"))
                label = getString(R.string.lun_ecl_type_short_t)
        }
        return label
    }
    //----------------------------------------------------------------------
    private fun applyTextStyles() {
        val st = LunisolarActivity

        val t = st.textSize
        // With textSize 10, the large size is 70px, the small 20px and the eclipse 22px (22.0 truncated).
        val largeSize = (t * 7).toFloat()
        val smallSize = (t * 2).toFloat()
        val eclipseSize = (t * 2.2).toInt()
        // COMPLEX_UNIT_PX makes textSize a raw pixel count, so these sizes do not scale with the
        // user's font setting.
        eclipseText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, eclipseSize.toFloat())
        eclipseText?.setTextColor(Color.argb(255, 255, 100, 0))
        dayText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeSize)
        dayText?.setTextColor(Color.rgb(210, 210, 210))
        riseNoonSetText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize)
        riseNoonSetText?.setBackgroundResource(R.drawable.app_txt_bkg)
        riseNoonSetText?.setTextColor(Color.rgb(210, 210, 210))
        signText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeSize)
        signText?.setTextColor(Color.rgb(210, 210, 210))
        degreeText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize)
        degreeText?.setTextColor(Color.rgb(210, 210, 210))
        degreeText?.setBackgroundResource(R.drawable.app_txt_bkg)
        // This replaces the rgb(210, 210, 210) colour set two lines above, so degreeText ends up
        // LTGRAY.
        degreeText?.setTextColor(Color.LTGRAY)
        nextText1?.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize)
        nextText1?.setTextColor(Color.rgb(210, 210, 210))
        nextText2?.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize)
        nextText2?.setTextColor(Color.rgb(210, 210, 210))
    }
    //----------------------------------------------------------------------
    private fun updateRiseVisibility() {
        val st = LunisolarActivity
        // riseNoonSetText is reassigned here to whichever rise view is visible, so refresh must
        // call this before applyTextStyles and before writing the rise text. Both of those write
        // through that reference.
        riseNoonSetText = if (st.dayDisplay == 2 && st.latitude < 360) {
            // dayText and riseRightText are shown or hidden as a pair, and visibility is only
            // changed when it differs from the wanted state.
            if (dayText?.visibility == View.GONE) {
                dayText?.visibility = View.VISIBLE
                riseRightText?.visibility = View.VISIBLE
            }
            if (riseLeftText?.visibility == View.VISIBLE)
                riseLeftText?.visibility = View.GONE
            // With dayDisplay 2 and latitude below 360, the day number is shown and the times go
            // to the right view. Any other case hides the day and uses the left view.
            riseRightText
        } else {
            if (dayText?.visibility == View.VISIBLE) {
                dayText?.visibility = View.GONE
                riseRightText?.visibility = View.GONE
            }
            if (riseLeftText?.visibility == View.GONE)
                riseLeftText?.visibility = View.VISIBLE
            riseLeftText
        }
    }
    //----------------------------------------------------------------------
    private fun updateBackground() {
        // appBackground chooses between the drawable background and plain black, and onResume
        // applies it before each refresh.
        if (LunisolarActivity.appBackground)
            rootLayout?.setBackgroundResource(R.drawable.dcs_bkg)
        else
            rootLayout?.setBackgroundColor(Color.BLACK)
    }
    //----------------------------------------------------------------------
    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the cache together with the view, so a recreated view does not start from entries
        // made for the old one.
        clearCache()
    }
    //----------------------------------------------------------------------
    override fun onResume() {
        super.onResume()
        updateBackground()
        // Refreshing on every resume picks up settings and location changed elsewhere while this
        // fragment was paused.
        refresh()
    }
    //----------------------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The moon layout is reused, so the view with id phase holds the eclipse text and the view
        // with id moon holds the sun image.
        val layout = inflater.inflate(R.layout.moon_frag_layout, container, false)
        rootLayout = layout.findViewById(R.id.moon_frag)
        eclipseText = layout.findViewById(R.id.phase)
        sunImage = layout.findViewById(R.id.moon)
        dayText = layout.findViewById(R.id.day)
        riseLeftText = layout.findViewById(R.id.riseL)
        riseRightText = layout.findViewById(R.id.riseR)
        signText = layout.findViewById(R.id.sign)
        degreeText = layout.findViewById(R.id.deg)
        nextText1 = layout.findViewById(R.id.nextStr1)
        nextText2 = layout.findViewById(R.id.nextStr2)
        nextImage1 = layout.findViewById(R.id.imgStr1)
        nextImage2 = layout.findViewById(R.id.imgStr2)

        signText?.typeface = LunisolarActivity.symbolTypeface
        if (LunisolarActivity.newFeatures) {
            val t = LunisolarActivity.textSize
            // With textSize 10, the eclipse line gets 20px of left padding and 10px of right
            // padding.
            eclipseText?.setPadding(t * 2, 0, t, 0)
        }
        return layout
    }
    //----------------------------------------------------------------------
    fun clearCache() {
        cache?.clear()
    }
    //----------------------------------------------------------------------
    fun refresh() {
        val st = LunisolarActivity
        updateRiseVisibility()
        applyTextStyles()

        try {
            // A failed calculation is only logged, and the reads below still take whatever values
            // the calculator holds afterwards.
            st.calculator.calculate()
        } catch (e: CalculationException) {
            Log.w(logTag, e.toString())
        }

        sunImage?.setImageResource(R.drawable.sun_e1)

        // A latitude of 360 or more skips the time lookups and shows the no_start and no_end
        // strings instead, and the day number becomes "?".
        if (st.latitude < 360) {
            dayText?.text = st.calculator.solarDay().toString()
            riseNoonSetText?.text = getString(R.string.rise) + " " + st.calculator.sunriseTime() + "\n" +
                    getString(R.string.noon) + " " + st.calculator.noonTime() + "\n" +
                    getString(R.string.set) + " " + st.calculator.sunsetTime()
        } else {
            dayText?.text = "?"
            riseNoonSetText?.text = getString(R.string.no_start) + "\n" +
                    getString(R.string.no_end)
        }

        // sunSignIndex() must be 0..12 to index signLetters. Index 0 shows a blank.
        signText?.text = signLetters[st.calculator.sunSignIndex()].toString()
        // The sign name from getSignText and the degree are joined with no separator between them.
        degreeText?.setText(st.getSignText(st.calculator.sunSignIndex()) + st.calculator.sunSignDegree())

        if (st.calculator.eclipseToday() != null) {
            eclipseText?.setBackgroundResource(R.drawable.app_txt_bkg)
            // The value is split on commas after trailing empty fields are dropped. Its first
            // field is printed after the today string and its second is the type code, so it needs
            // two fields: "X,P" gives et[0] "X" and et[1] "P".
            var et = st.calculator.eclipseToday()?.split(",".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
            // If the split yields null, eclipseText keeps its old text but still gets the
            // highlighted background set above.
            if (et != null)
                eclipseText?.text = "${getEclipseTypeLabel(st.calculator.isEclipseTodaySolar(), et[1])} " +
                        "${getString(R.string.today)} ${et[0]} !"
        } else {
            eclipseText?.setBackgroundColor(Color.TRANSPARENT)
            eclipseText?.text = ""
        }

        val ec1 = st.calculator.nextEclipse1()
        val ec2 = st.calculator.nextEclipse2()
        var next1: String
        var next2: String
        if (ec1 != null) {
            val et = ec1.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // isSolarEclipseFirst decides the label table for the first entry, and the second
            // entry uses the opposite table. When it is true, ec1 gets solar labels and ec2 gets
            // lunar labels.
            next1 = "${getEclipseTypeLabel(st.calculator.isSolarEclipseFirst(), et[1])} ${et[0]}"
        } else
            next1 = AstroCalculator.emptyText()

        if (ec2 != null) {
            // Same two-field rule as today's eclipse: a string without a second field fails at
            // et[1].
            val et = ec2.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            next2 = "${getEclipseTypeLabel(!st.calculator.isSolarEclipseFirst(), et[1])} ${et[0]}"
        } else
            next2 = AstroCalculator.emptyText()

        // Both texts are assigned only after both strings are built, so the two lines always
        // update together.
        nextText1?.text = next1
        nextText2?.text = next2

        // The icon order must match the label selection above: isSolarEclipseFirst() true puts the solar entry
        // first.
        if (st.calculator.isSolarEclipseFirst()) {
            nextImage1?.setImageResource(R.drawable.ic_sun_v1)
            nextImage2?.setImageResource(R.drawable.ic_moon_v1)
        } else {
            nextImage1?.setImageResource(R.drawable.ic_moon_v1)
            nextImage2?.setImageResource(R.drawable.ic_sun_v1)
        }
    }
    //----------------------------------------------------------------------
}
