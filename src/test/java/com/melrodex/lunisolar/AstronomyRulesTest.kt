/*
 * Checks sky facts directly on an AstroCalculator, with no activity. Each test sets a day and
 * place through at(), which takes noon of that day in the given zone, and then reads the getters.
 * Times come back as text and are turned into minutes of the day for range checks. A time that
 * does not happen compares equal to the calculator's empty text.
 */
package com.melrodex.lunisolar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale

/** The rules the Sun and Moon tabs rest on, through the calculator the app uses. */
@RunWith(RobolectricTestRunner::class)
class AstronomyRulesTest {
    /**
     * minutes() below reads two hour digits from each time, so the texts have to be in 24-hour
     * form.
     */
    private val calc = AstroCalculator().apply { set24HourFormat(true) }
    private val none = AstroCalculator.emptyText()

    /**
     * zone is an offset in minutes with the sign of the c_tz setting, so -180 is GMT+3 as in
     * AppTestSupport.setUp. The call with arguments comes first and the argumentless calculate()
     * second, the same order SkyCalculator's setCalendar and calculate use.
     */
    private fun at(year: Int, month: Int, day: Int, latitude: Double = 55.75222, longitude: Double = 37.61556, zone: Int = -180) {
        val cal = GregorianCalendar(calc.timeZoneForOffset(zone))
        // month is 1 to 12 here but 0 to 11 in Calendar, hence month - 1. The time is fixed at
        // 12:00:00.
        cal.set(year, month - 1, day, 12, 0, 0)
        calc.calculate(cal, latitude, longitude)
        calc.calculate()
    }

    /**
     * Reads the time by position, for example "21:52" gives 21 * 60 + 52 = 1312.
     */
    private fun minutes(time: String) = time.substring(0, 2).toInt() * 60 + time.substring(3).toInt()

    @Test
    fun moonsetAfterMidnightComesFirst() {
        at(2026, 6, 21)
        // On this day the moon sets before 01:00 and rises again after 11:00, so the set comes
        // first.
        assertFalse(calc.isRiseFirst())
        assertTrue(minutes(calc.moonSetTime()) < 60)
        assertTrue(minutes(calc.moonRiseTime()) > 11 * 60)
    }

    @Test
    fun aDayWithoutMoonriseLiesBetweenALateAndAnEarlyOne() {
        var found = 0
        // Days 2 to 30 keep day - 1 and day + 1 inside December. Each at() call replaces the
        // calculator's state, so every check reads right after its matching call.
        for (day in 2..30) {
            at(2026, 12, day)
            if (calc.moonRiseTime() != none) continue
            found++
            assertTrue(calc.moonSetTime() != none)
            at(2026, 12, day - 1)
            assertTrue(minutes(calc.moonRiseTime()) > 22 * 60)
            at(2026, 12, day + 1)
            assertTrue(minutes(calc.moonRiseTime()) < 2 * 60)
        }
        // Exactly one day of December 2026 has no moonrise. The day before it rises after 22:00
        // and the day after it before 02:00.
        assertEquals(1, found)
    }

    @Test
    fun lunarDaysCountEveryMoonriseAfterDaysWithTheMoonDown() {
        // At latitude 69.6496 in GMT+2, 20 May 2027 is lunar day 8, which began on 18 May between
        // 21:47 and 21:57. Twelve days later it is only lunar day 15, so the count does not step
        // once per calendar day.
        at(2027, 5, 20, 69.6496, 18.956, -120)
        assertEquals(8, calc.lunarDay())
        assertEquals("18 May", calc.dayStartDate())
        assertTrue(minutes(calc.dayStartTime()) in 21 * 60 + 47..21 * 60 + 57)
        at(2027, 6, 1, 69.6496, 18.956, -120)
        assertEquals(15, calc.lunarDay())
        assertTrue(minutes(calc.dayStartTime()) in 50..60)
    }

    @Test
    fun polarDayAndNightHaveNoSunriseOrSunset() {
        // Same place in GMT+1. At midsummer there is no sunrise or sunset and the day is 24 hours
        // long. At midwinter there is no sunrise and the day has zero length, yet a noon time
        // still exists.
        at(2026, 6, 21, 69.6496, 18.956, -60)
        assertEquals(none, calc.sunriseTime())
        assertEquals(none, calc.sunsetTime())
        assertEquals(24.0, calc.dayLength(), 0.01)
        at(2026, 12, 21, 69.6496, 18.956, -60)
        assertEquals(none, calc.sunriseTime())
        assertEquals(0.0, calc.dayLength(), 0.01)
        assertTrue(calc.noonTime() != none)
    }

    @Test
    fun phasesFollowInOrderAboutAWeekApart() {
        at(2026, 12, 12)
        val fmt = SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault())
        fmt.timeZone = calc.timeZoneForOffset(-180)
        // The phase texts carry no year, so one is put in before their last space-separated part.
        // The January ones get 2027, because this lunation runs past the turn of the year.
        val year = { s: String -> if (s.contains("Jan")) " 2027 " else " 2026 " }
        val times = listOf(calc.newMoonTime(), calc.firstQuarterTime(), calc.fullMoonTime(), calc.lastQuarterTime(), calc.nextNewMoonTime())
            .map { fmt.parse(it.substringBeforeLast(" ") + year(it) + it.substringAfterLast(" "))!!.time / 86400000.0 }
        // Milliseconds divided by 86400000 give days. Each phase must follow the one before by
        // 7.38 days, a quarter of the mean lunation, give or take one day.
        for (i in 1 until times.size) assertEquals(7.38, times[i] - times[i - 1], 1.0)
        assertFalse(calc.isNewMoonNext())
        // 12 Dec 2026 is waxing and has no phase of its own.
        assertEquals(SolarTerms.Companion.noPhase, calc.phaseIndex())
    }

    @Test
    fun aCalendarMovedToTheZoneAfterItsDayBeganCountsTheZonesDay() {
        // 22:00 UTC on 11 Dec 2026 (Calendar month 11) is 01:00 on 12 Dec in GMT+3, so the
        // moonrise must be the one on 12 Dec.
        val cal = GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"))
        cal.set(2026, 11, 11, 22, 0, 0)
        // Reading timeInMillis back fixes the instant before the zone changes. The fields are then
        // recomputed for the new zone instead of being read as 22:00 there.
        cal.timeInMillis = cal.timeInMillis
        cal.timeZone = calc.timeZoneForOffset(-180)
        calc.calculate(cal, 55.75222, 37.61556)
        calc.calculate()
        assertTrue(minutes(calc.moonRiseTime()) in 11 * 60 + 30..11 * 60 + 42)
    }

    @Test
    fun eclipseKinds() {
        at(2026, 8, 12)
        // eclipseToday() is comma-separated text whose second field is the kind code.
        // isEclipseTodaySolar() tells solar from lunar: on 3 Mar 2026 the kind is T but the
        // eclipse is not solar.
        assertEquals("T", calc.eclipseToday()!!.split(",")[1])
        assertTrue(calc.isEclipseTodaySolar())
        at(2023, 4, 20)
        assertEquals("H", calc.eclipseToday()!!.split(",")[1])
        at(2027, 2, 6)
        assertEquals("A", calc.eclipseToday()!!.split(",")[1])
        at(2026, 3, 3)
        assertEquals("T", calc.eclipseToday()!!.split(",")[1])
        assertFalse(calc.isEclipseTodaySolar())
        at(2026, 8, 28)
        assertEquals("P", calc.eclipseToday()!!.split(",")[1])
        // This date is checked in zone 0 rather than GMT+3, and eclipse dates count by the zone's
        // own day.
        at(2027, 2, 20, zone = 0)
        assertEquals("N", calc.eclipseToday()!!.split(",")[1])
        at(2026, 12, 24)
        // A day without an eclipse gives null, not an empty text.
        assertEquals(null, calc.eclipseToday())
    }
}
