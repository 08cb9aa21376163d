package com.melrodex.lunisolar

import java.util.Calendar
import java.util.TimeZone

/**
 * What the widgets show, handed on to an AstroCalculator of their own: sunWidget tells the sun widget's
 * calculator from the moon widget's. A time that does not happen reads as AppState's placeholder.
 */
class SkyCalculator(sunWidget: Boolean) {
    /**
     * Each SkyCalculator owns its own AstroCalculator, so the sun and moon widgets never share
     * state.
     */
    private val calc = AstroCalculator()

    fun set24Hour(on: Boolean) = calc.set24HourFormat(on)

    fun timeZoneFor(minutes: Int): TimeZone = calc.timeZoneForOffset(minutes)

    /**
     * The Float place is widened to Double for the calculator.
     */
    fun setCalendar(calendar: Calendar, latitude: Float, longitude: Float) =
        calc.calculate(calendar, latitude.toDouble(), longitude.toDouble())

    /** the sun widget's values; withLunarDay when it shows the lunar day */
    fun calculateSun(withLunarDay: Boolean) = calc.calculate()

    /** the moon widget's values; phase for the phase and lunar day, rise for moonrise and moonset */
    fun calculate(phase: Boolean, rise: Boolean) = calc.calculate()

    /**
     * True for any event the calculator reports today, solar or lunar.
     */
    fun hasEclipse() = calc.eclipseToday() != null

    fun getLunarDayNumber() = calc.lunarDay()

    fun getLunarDay() = calc.lunarDay()

    fun getSunriseText() = calc.sunriseTime()

    fun getSunsetText() = calc.sunsetTime()

    fun getSunSignIndex() = calc.sunSignIndex()

    fun getMoonSignIndex() = calc.signIndex()

    /** the phase on the shown day as a SolarTerms id, or SolarTerms' noPhase */
    fun getMoonPhase() = calc.phaseIndex()

    fun getMoonRiseText() = calc.moonRiseTime()

    fun getMoonSetText() = calc.moonSetTime()

    fun getPhaseAngle() = calc.phaseAngle()

    fun getIllumination() = calc.illumination()

    /**
     * This counts as waxing whenever the next phase event is not a new moon.
     */
    fun isWaxing() = !calc.isNewMoonNext()
}
