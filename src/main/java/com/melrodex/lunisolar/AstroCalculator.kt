package com.melrodex.lunisolar

import astro.calc.core.CelestialBody
import astro.calc.core.CelestialBody.Quantity
import astro.calc.core.Ephemeris
import astro.julian.JulianDate
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

/**
 * Computes what the tabs, the note and the widgets show for the shown date, time zone and place: the
 * sun's and the moon's times and positions, the lunar and solar days, signs, phases, eclipses and
 * planets. calculate(calendar, latitude, longitude) takes the inputs; calculate() computes them.
 */
class AstroCalculator {
    private val terms = SolarTerms()
    private var calendar: Calendar = GregorianCalendar()
    /**
     * 360 marks a place not yet given. calculate() tests latitude < 360 to decide whether rise,
     * set and the lunar day are computed.
     */
    private var latitude = 360.0
    private var longitude = 360.0
    private var is24Hour = true
    private var planets = false
    /**
     * Empty, so the first calculate() always computes.
     */
    private var lastKey = ""

    /**
     * NONE marks a time that does not fall in the shown day. A real Julian day is never -1.
     */
    private var sunRise = NONE
    private var sunNoon = NONE
    private var sunSet = NONE
    private var twilightRise = NONE
    private var twilightSet = NONE
    private var dayHours = 24.0
    private var sunPlace = DoubleArray(3)
    private var sunDistance = 0.0
    private var sunNoonAltitude = 0.0
    private var sunLongitude = 0.0
    private var moonRise = NONE
    private var moonSet = NONE
    private var moonPlace = DoubleArray(3)
    private var moonDistance = 0.0
    private var moonLongitude = 0.0
    private var phaseAngle = 0.0
    private var phases = DoubleArray(6)
    private var nextFullMoon = 0.0
    private var lunarDay = 0
    private var lunarDayStart = 0.0
    private var eclipseToday: Eclipse? = null
    private var nextEclipses = emptyList<Eclipse>()
    private var planetData = Array(3) { DoubleArray(0) }

    private class Eclipse(val time: Double, val solar: Boolean, val kind: String)

    /** A zone for an offset in minutes with the sign of Date.getTimezoneOffset: -180 is GMT+3. */
    fun timeZoneForOffset(minutes: Int): TimeZone {
        /**
         * Example: -180 gives "GMT+3" with a raw offset of 10800000 ms, and 330 gives "GMT-5:30".
         */
        val east = -minutes
        val id = "GMT" + (if (east < 0) "-" else "+") + Math.abs(east) / 60 +
                (if (east % 60 != 0) ":" + String.format(Locale.US, "%02d", Math.abs(east) % 60) else "")
        return SimpleTimeZone(east * 60000, id)
    }

    fun set24HourFormat(on: Boolean) {
        is24Hour = on
    }

    /** Takes the moment and the place (360 when not set) that calculate() works on. */
    fun calculate(calendar: Calendar, latitude: Double, longitude: Double) {
        // A copy, so later changes to the caller's calendar alter neither the inputs nor the key.
        this.calendar = calendar.clone() as Calendar
        this.latitude = latitude
        this.longitude = longitude
    }

    /** Computes every value for the moment and place last given; a repeated call with the same inputs does nothing. */
    fun calculate() {
        // Every input that changes a result goes into the key, including the twilight and planet
        // settings read from LunisolarActivity.
        val key = "${calendar.timeInMillis} ${calendar.timeZone.rawOffset} $latitude $longitude " +
                "${LunisolarActivity.twilightType} $planets ${LunisolarActivity.fivePlanetsOnly}"
        // Returns before anything is touched, so the values of the last computation stay.
        if (key == lastKey) return
        val placeSet = latitude < 360
        // Without a place, the observer is put at 0, 0 so positions still compute. Rise, set and
        // the lunar day keep their previous values.
        AppState.instance.setObserver(if (placeSet) latitude else 0.0, if (placeSet) longitude else 0.0)
        val now = JulianDate.millisToJulianDay(calendar.timeInMillis)
        val dayStart = dayStart(0)
        val dayEnd = dayStart(1)
        // Both ends are local midnights, so this is 23 or 25 on a daylight-saving change rather
        // than 24.
        val hoursInDay = (dayEnd - dayStart) * 24

        val atNow = Ephemeris(now)
        sunPlace = horizontal(atNow.sun)
        sunDistance = atNow.sun.get(Quantity.DISTANCE)
        sunLongitude = atNow.sun.get(Quantity.EC_LONGITUDE)
        moonPlace = horizontal(atNow.moon)
        moonDistance = atNow.moon.get(Quantity.DISTANCE)
        moonLongitude = atNow.moon.get(Quantity.EC_LONGITUDE)
        phaseAngle = moonPhaseAngle(atNow)

        if (placeSet) {
            val day = Ephemeris(dayStart)
            // The searches reach 48 hours ahead. Only times before the next local midnight belong
            // to this day.
            fun inDay(hours: Double) = if (hours < hoursInDay) dayStart + hours / 24 else NONE
            sunRise = inDay(day.sun.get(Quantity.RISE_TIME))
            sunSet = inDay(day.sun.get(Quantity.SET_TIME))
            sunNoon = inDay(day.sun.get(Quantity.TRANSIT_TIME))
            // twilightType 0, 1 and 2 give -6, -12 and -18 degrees.
            val twilight = -6.0 * (LunisolarActivity.twilightType + 1)
            twilightRise = inDay(day.sun.crossing(twilight, true))
            twilightSet = inDay(day.sun.crossing(twilight, false))
            // Without a transit that day, the altitude twelve hours after the day start is used.
            sunNoonAltitude = Math.toDegrees(Ephemeris(if (sunNoon != NONE) sunNoon else dayStart + 0.5).sun.get(Quantity.ALTITUDE))
            // With neither a rise nor a set, the day counts as all light when the noon altitude is
            // above the standard -0.8333°, else as dark.
            dayHours = when {
                // Set before rise: the light is the day minus the night between them. For example,
                // a set at 4 h and a rise at 23 h in a 24 h day give 24 - 19 = 5 h.
                sunRise != NONE && sunSet != NONE -> if (sunSet > sunRise) (sunSet - sunRise) * 24 else hoursInDay - (sunRise - sunSet) * 24
                sunRise != NONE -> (dayEnd - sunRise) * 24
                sunSet != NONE -> (sunSet - dayStart) * 24
                else -> if (sunNoonAltitude > -0.8333) hoursInDay else 0.0
            }
            moonRise = inDay(day.moon.get(Quantity.RISE_TIME))
            moonSet = inDay(day.moon.get(Quantity.SET_TIME))
        }

        phases = terms.findPhaseInRange(now, dayStart, dayEnd)
        // The new moon kept must be the last one at or before now. A later one found is replaced
        // by searching from 29 days back.
        if (phases[SolarTerms.Companion.newMoon] > now) {
            phases[SolarTerms.Companion.newMoon] = terms.findPhaseTime(now - 29, SolarTerms.Companion.newMoon)
        }
        nextFullMoon = phases[SolarTerms.Companion.fullMoon]
        // The next full moon must come after now; if the one found has passed, the search starts
        // one day after the next new moon.
        if (nextFullMoon <= now) nextFullMoon = terms.findPhaseTime(phases[SolarTerms.Companion.nextNewMoon] + 1, SolarTerms.Companion.fullMoon)
        if (placeSet) {
            val counted = terms.countIntervals(now, phases[SolarTerms.Companion.newMoon], phases[SolarTerms.Companion.nextNewMoon])
            lunarDay = counted[0].toInt()
            lunarDayStart = counted[1]
        }

        // Mean synodic month in days. k from -1 to 14 covers sixteen lunations, a little over a
        // year.
        val lunation = 29.530589
        val firstNewMoon = phases[SolarTerms.Companion.newMoon]
        eclipseToday = null
        var nextSolar: Eclipse? = null
        var nextLunar: Eclipse? = null
        for (k in -1..14) {
            if (nextSolar == null) {
                val t = terms.findPhaseTime(firstNewMoon + k * lunation + 1, SolarTerms.Companion.newMoon)
                solarEclipse(t)?.let {
                    // An eclipse on the shown day is kept even when already past. A lunar one
                    // found in the same step replaces a solar one.
                    if (it.time >= dayStart && it.time < dayEnd) eclipseToday = it
                    // The first eclipse after now ends that kind's search through the null checks.
                    if (it.time > now) nextSolar = it
                }
            }
            if (nextLunar == null) {
                val t = terms.findPhaseTime(firstNewMoon + k * lunation + 15, SolarTerms.Companion.fullMoon)
                lunarEclipse(t)?.let {
                    if (it.time >= dayStart && it.time < dayEnd) eclipseToday = it
                    if (it.time > now) nextLunar = it
                }
            }
            if (nextSolar != null && nextLunar != null) break
        }
        // Sorted so that nextEclipse1 is the nearer one.
        nextEclipses = listOfNotNull(nextSolar, nextLunar).sortedBy { it.time }

        planetData = if (planets) computePlanets(now) else Array(3) { DoubleArray(0) }
        // Stored last, so a calculation that throws partway leaves the next call to compute again.
        lastKey = key
    }

    /** Computes the values that the note's day descriptions read. */
    fun setDateParams(hasSunData: Boolean, hasMoonData: Boolean) {
        if (hasSunData || hasMoonData) calculate()
    }

    // ---- sun

    fun sunriseTime() = formatTime(sunRise)

    fun noonTime() = formatTime(sunNoon)

    fun sunsetTime() = formatTime(sunSet)

    fun sunRiseTwilight() = formatTime(twilightRise)

    fun sunSetTwilight() = formatTime(twilightSet)

    /** the degree of the sun in its sign, plus one: 1 to 30 */
    fun solarDay() = (Math.toDegrees(sunLongitude) % 30).toInt() + 1

    /** the sun's sign, 1 (Aries) to 12 */
    fun sunSignIndex() = signOf(sunLongitude)

    fun sunSignDegree(): String = terms.formatDegrees(sunLongitude % Math.toRadians(30.0))

    fun sunAltitude() = Math.toDegrees(sunPlace[1])

    fun sunAzimuth() = Math.toDegrees(sunPlace[0])

    fun sunHourAngle() = Math.toDegrees(sunPlace[2])

    fun sunDistance() = sunDistance

    fun sunNoonAltitude() = sunNoonAltitude

    /** hours of the shown day with the sun above the horizon */
    fun dayLength() = dayHours

    // ---- moon

    fun moonRiseTime() = formatTime(moonRise)

    fun moonSetTime() = formatTime(moonSet)

    /** true when the moon rises before it sets on the shown day */
    fun isRiseFirst() = (if (moonRise == NONE) Double.MAX_VALUE else moonRise) <= (if (moonSet == NONE) Double.MAX_VALUE else moonSet)

    fun moonAltitude() = Math.toDegrees(moonPlace[1])

    fun moonAzimuth() = Math.toDegrees(moonPlace[0])

    fun moonHourAngle() = Math.toDegrees(moonPlace[2])

    fun moonDistance() = moonDistance

    /** the lit fraction of the moon's disc, 0 to 1 */
    fun illumination() = (1 + Math.cos(Math.toRadians(phaseAngle))) / 2

    fun moonPhase() = illumination()

    /** the angle sun - moon - earth in degrees: 0 at full moon, 180 at new moon */
    fun phaseAngle() = phaseAngle

    /** true when the new moon comes before the full moon, that is while the moon wanes */
    fun isNewMoonNext() = phases[SolarTerms.Companion.nextNewMoon] < nextFullMoon

    fun lunarDay() = lunarDay

    fun dayStartDate() = format("d MMM", lunarDayStart)

    fun dayStartTime() = formatTime(lunarDayStart)

    /** the moon's sign, 1 (Aries) to 12 */
    fun signIndex() = signOf(moonLongitude)

    fun signDegree(): String = terms.formatDegrees(moonLongitude % Math.toRadians(30.0))

    /** the phase on the shown day as a SolarTerms id, or SolarTerms' noPhase */
    fun phaseIndex() = phases[5].toInt()

    fun newMoonTime() = formatDateTime(phases[SolarTerms.Companion.newMoon])

    fun fullMoonTime() = formatDateTime(phases[SolarTerms.Companion.fullMoon])

    fun nextNewMoonTime() = formatDateTime(phases[SolarTerms.Companion.nextNewMoon])

    fun firstQuarterTime() = formatDateTime(phases[SolarTerms.Companion.firstQuarter])

    fun lastQuarterTime() = formatDateTime(phases[SolarTerms.Companion.lastQuarter])

    fun nextFullMoonTime() = formatDateTime(nextFullMoon)

    // ---- eclipses: kinds solar P(artial), A(nnular), T(otal), H(ybrid); lunar N (penumbral), P(artial), T(otal)

    /** "time,kind" of an eclipse on the shown day, or null */
    fun eclipseToday() = eclipseToday?.let { formatTime(it.time) + "," + it.kind }

    fun isEclipseTodaySolar() = eclipseToday?.solar ?: false

    /** "date,kind" of the nearer of the next solar and the next lunar eclipse, or null */
    fun nextEclipse1() = nextEclipses.getOrNull(0)?.let { format("d MMM yyyy", it.time) + "," + it.kind }

    /** "date,kind" of the later of the next solar and the next lunar eclipse, or null */
    fun nextEclipse2() = nextEclipses.getOrNull(1)?.let { format("d MMM yyyy", it.time) + "," + it.kind }

    /** true when the next solar eclipse comes before the next lunar one */
    fun isSolarEclipseFirst() = nextEclipses.firstOrNull()?.solar ?: true

    // ---- planets

    fun planetsEnabled() = planets

    fun setPlanetsEnabled(on: Boolean) {
        planets = on
    }

    /**
     * [0] azimuth and [1] altitude in radians and [2] the lit fraction, indexed as planet_names:
     * 0 sun, 1 moon, 2 earth (empty), 3 Mercury to 7 Saturn, then 8 Uranus and 9 Neptune unless
     * only five planets are shown. Empty while planets are off.
     */
    fun planetData() = planetData

    // ---- formats

    fun angleFormatter() = DecimalFormat("0.0°")

    fun repFormat(value: Double, unit: String) = String.format("%,.0f %s", value, unit)

    fun sunLengthFormat(hours: Double, h: String, m: String, padMinutes: Boolean): String {
        // Rounded to whole minutes first, so 1.9999 h reads 2 h 0 min, never 1 h 60 min.
        val minutes = Math.round(hours * 60)
        return "${minutes / 60} $h " + (if (padMinutes) String.format("%02d", minutes % 60) else (minutes % 60).toString()) + " $m"
    }

    private fun dayStart(days: Int): Double {
        // a new calendar from the instant: a calendar whose zone was just set still holds the old zone's fields
        val c = GregorianCalendar(calendar.timeZone)
        c.timeInMillis = calendar.timeInMillis
        // Midnight in the shown zone. The day is added after setting it, so month ends and clock
        // changes are handled by the calendar.
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        c.add(Calendar.DATE, days)
        return JulianDate.millisToJulianDay(c.timeInMillis)
    }

    private fun format(pattern: String, jd: Double): String {
        // NONE or infinity shows the placeholder text.
        if (jd == NONE || jd.isInfinite()) return emptyText()
        val fmt = SimpleDateFormat(pattern, Locale.getDefault())
        fmt.timeZone = calendar.timeZone
        // 2440587.5 is the Julian day of the Unix epoch, and a day has 86400000 ms.
        return fmt.format(Date(Math.round((jd - 2440587.5) * 86400000.0)))
    }

    private fun formatTime(jd: Double) = format(if (is24Hour) "HH:mm" else "h:mma", jd)

    private fun formatDateTime(jd: Double) = format(if (is24Hour) "d MMM HH:mm" else "d MMM h:mma", jd)

    /**
     * For example, 45° gives 2. The % 12 keeps a full 360° at 1.
     */
    private fun signOf(longitude: Double) = (Math.toDegrees(longitude) / 30).toInt() % 12 + 1

    private fun horizontal(body: CelestialBody) =
        doubleArrayOf(body.get(Quantity.AZIMUTH), body.get(Quantity.ALTITUDE), normalize(body.get(Quantity.HOUR_ANGLE)))

    /**
     * Maps the hour angle from -pi..pi into 0..2pi.
     */
    private fun normalize(angle: Double) = angle - 2 * Math.PI * Math.floor(angle / (2 * Math.PI))

    private fun moonPhaseAngle(e: Ephemeris): Double {
        val beta = e.moon.get(Quantity.EC_LATITUDE)
        // psi is the moon's elongation from the sun; the returned angle is the phase angle in
        // degrees.
        val psi = Math.acos(Math.cos(beta) * Math.cos(e.moon.get(Quantity.EC_LONGITUDE) - e.sun.get(Quantity.EC_LONGITUDE)))
        val r = e.sun.get(Quantity.DISTANCE)
        return Math.toDegrees(Math.atan2(r * Math.sin(psi), e.moon.get(Quantity.DISTANCE) - r * Math.cos(psi)))
    }

    /** geocentric ecliptic rectangular coordinates of the sun [0] and the moon [1], km */
    private fun vectors(jd: Double): Array<DoubleArray> {
        val e = Ephemeris(jd)
        return arrayOf(rectangular(e.sun), rectangular(e.moon))
    }

    private fun rectangular(b: CelestialBody): DoubleArray {
        val l = b.get(Quantity.EC_LONGITUDE)
        val beta = b.get(Quantity.EC_LATITUDE)
        val r = b.get(Quantity.DISTANCE)
        return doubleArrayOf(r * Math.cos(beta) * Math.cos(l), r * Math.cos(beta) * Math.sin(l), r * Math.sin(beta))
    }

    /** the time within six hours of t where f is least */
    private fun leastNear(t: Double, f: (Double) -> Double): Double {
        // Golden-section search over ±0.25 day. f must have one minimum there. 40 steps shrink the
        // span by 0.618^40, about 4e-9.
        var lo = t - 0.25
        var hi = t + 0.25
        for (i in 0 until 40) {
            val m1 = lo + (hi - lo) * 0.382
            val m2 = lo + (hi - lo) * 0.618
            if (f(m1) < f(m2)) hi = m2 else lo = m1
        }
        return (lo + hi) / 2
    }

    /** the solar eclipse at the new moon t, if there is one: its greatest time and kind */
    private fun solarEclipse(t: Double): Eclipse? {
        // A new moon with the moon more than 1.6° from the ecliptic is taken as having no solar
        // eclipse.
        if (Math.abs(Ephemeris(t).moon.get(Quantity.EC_LATITUDE)) > Math.toRadians(1.6)) return null
        // distance of the shadow's axis (from the sun through the moon) from the earth's centre
        fun axis(jd: Double): DoubleArray {
            val (s, m) = vectors(jd)
            val d = doubleArrayOf(m[0] - s[0], m[1] - s[1], m[2] - s[2])
            val sunMoon = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2])
            // along is how far the earth's centre lies beyond the moon along the sun-moon line.
            // The max with 0 below guards rounding.
            val along = -(m[0] * d[0] + m[1] * d[1] + m[2] * d[2]) / sunMoon
            val moonEarth = Math.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2])
            return doubleArrayOf(Math.sqrt(Math.max(0.0, moonEarth * moonEarth - along * along)), along, sunMoon)
        }
        val greatest = leastNear(t) { axis(it)[0] }
        val (miss, along, sunMoon) = axis(greatest)
        // The penumbral cone widens linearly behind the moon; this is its radius at the earth's
        // distance.
        val penumbra = MOON_RADIUS + along * (SUN_RADIUS + MOON_RADIUS) / sunMoon
        if (miss >= EARTH_RADIUS + penumbra) return null
        // The penumbra touches the earth but the axis misses it, so the eclipse is partial.
        if (miss >= EARTH_RADIUS) return Eclipse(greatest, true, "P")
        // how far behind the moon the umbra's tip lies, against the nearest and the farthest ground on the axis
        val umbraLength = MOON_RADIUS * sunMoon / (SUN_RADIUS - MOON_RADIUS)
        val nearest = along - Math.sqrt(EARTH_RADIUS * EARTH_RADIUS - miss * miss)
        // The tip past the earth's centre gives total; past only the nearest ground on the axis
        // gives hybrid; otherwise the eclipse is annular.
        val kind = when {
            umbraLength >= along -> "T"
            umbraLength >= nearest -> "H"
            else -> "A"
        }
        return Eclipse(greatest, true, kind)
    }

    /** the lunar eclipse at the full moon t, if there is one: its greatest time and kind */
    private fun lunarEclipse(t: Double): Eclipse? {
        // A full moon more than 1.7° from the ecliptic is taken as having no lunar eclipse.
        if (Math.abs(Ephemeris(t).moon.get(Quantity.EC_LATITUDE)) > Math.toRadians(1.7)) return null
        // angle between the moon and the centre of the earth's shadow, seen from the earth's centre
        fun separation(jd: Double): Double {
            val (s, m) = vectors(jd)
            // Negating s points at the shadow's centre, opposite the sun.
            val dot = -(s[0] * m[0] + s[1] * m[1] + s[2] * m[2])
            return Math.acos(dot / Math.sqrt((s[0] * s[0] + s[1] * s[1] + s[2] * s[2]) * (m[0] * m[0] + m[1] * m[1] + m[2] * m[2])))
        }
        val greatest = leastNear(t) { separation(it) }
        val e = Ephemeris(greatest)
        val moonParallax = Math.asin(EARTH_RADIUS / e.moon.get(Quantity.DISTANCE))
        val sunParallax = Math.asin(EARTH_RADIUS / e.sun.get(Quantity.DISTANCE))
        val sunRadius = Math.asin(SUN_RADIUS / e.sun.get(Quantity.DISTANCE))
        val moonRadius = Math.asin(MOON_RADIUS / e.moon.get(Quantity.DISTANCE))
        // the shadow is taken 2 % larger for the earth's atmosphere
        val umbra = 1.02 * (0.99834 * moonParallax + sunParallax - sunRadius)
        val penumbra = 1.02 * (0.99834 * moonParallax + sunParallax + sunRadius)
        val sigma = separation(greatest)
        val kind = when {
            // The moon wholly inside the umbra gives total, overlapping it gives partial, and
            // overlapping only the penumbra gives penumbral.
            sigma + moonRadius < umbra -> "T"
            sigma - moonRadius < umbra -> "P"
            sigma - moonRadius < penumbra -> "N"
            else -> return null
        }
        return Eclipse(greatest, false, kind)
    }

    private fun computePlanets(jd: Double): Array<DoubleArray> {
        // 8 ends at Saturn (index 7), and 10 adds Uranus and Neptune. Row i reads
        // PLANET_ELEMENTS[i - 3].
        val count = if (LunisolarActivity.fivePlanetsOnly) 8 else 10
        val data = Array(3) { DoubleArray(count) }
        data[0][0] = sunPlace[0]
        data[1][0] = sunPlace[1]
        data[2][0] = 1.0
        data[0][1] = moonPlace[0]
        data[1][1] = moonPlace[1]
        data[2][1] = illumination()
        val t = Ephemeris.centuries(jd)
        val earth = heliocentric(EARTH_ELEMENTS, t)
        for (i in 3 until count) {
            val p = heliocentric(PLANET_ELEMENTS[i - 3], t)
            val g = DoubleArray(3) { p[it] - earth[it] }
            val delta = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2])
            val r = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2])
            val rEarth = Math.sqrt(earth[0] * earth[0] + earth[1] * earth[1] + earth[2] * earth[2])
            // J2000 ecliptic carried to the equinox of date by the general precession
            val lon = Math.atan2(g[1], g[0]) + Math.toRadians(1.3969713 * t)
            val lat = Math.atan2(g[2], Math.sqrt(g[0] * g[0] + g[1] * g[1]))
            val h = Ephemeris.horizontalFromEcliptic(lon, lat, delta * Ephemeris.AU, jd)
            data[0][i] = h[0]
            data[1][i] = h[1]
            // Lit fraction (1 + cos i) / 2 written in distances. When the earth lies between, with
            // R = r - delta, it gives 4 r delta / (4 r delta) = 1.
            data[2][i] = ((r + delta) * (r + delta) - rEarth * rEarth) / (4 * r * delta)
        }
        return data
    }

    /** heliocentric J2000 ecliptic coordinates (au) from Keplerian elements and their rates per century */
    private fun heliocentric(el: DoubleArray, t: Double): DoubleArray {
        val a = el[0] + el[1] * t
        val e = el[2] + el[3] * t
        val inc = Math.toRadians(el[4] + el[5] * t)
        val meanLon = el[6] + el[7] * t
        val perihelion = el[8] + el[9] * t
        val node = Math.toRadians(el[10] + el[11] * t)
        // Argument of perihelion is the longitude of perihelion minus the node.
        val w = Math.toRadians(perihelion) - node
        val m = Math.toRadians(meanLon - perihelion)
        var ecc = m
        // Kepler's equation by fixed-point steps. The error shrinks by about e per step, so for e
        // = 0.206 eight steps leave about 3e-6 rad.
        for (i in 0 until 8) ecc = m + e * Math.sin(ecc)
        val x = a * (Math.cos(ecc) - e)
        val y = a * Math.sqrt(1 - e * e) * Math.sin(ecc)
        val cw = Math.cos(w)
        val sw = Math.sin(w)
        val cn = Math.cos(node)
        val sn = Math.sin(node)
        val ci = Math.cos(inc)
        // Turns orbital-plane x (toward perihelion) and y by the perihelion argument, the
        // inclination and the node into the ecliptic frame.
        return doubleArrayOf(
            (cw * cn - sw * sn * ci) * x + (-sw * cn - cw * sn * ci) * y,
            (cw * sn + sw * cn * ci) * x + (-sw * sn + cw * cn * ci) * y,
            sw * Math.sin(inc) * x + cw * Math.sin(inc) * y)
    }

    companion object {
        private const val NONE = -1.0
        private const val EARTH_RADIUS = Ephemeris.EARTH_RADIUS
        private const val MOON_RADIUS = 1737.4
        private const val SUN_RADIUS = 696000.0

        // a, e, inclination, mean longitude, longitude of perihelion, node, each followed by its rate per century
        private val EARTH_ELEMENTS = doubleArrayOf(1.00000261, 0.00000562, 0.01671123, -0.00004392, -0.00001531, -0.01294668,
            100.46457166, 35999.37244981, 102.93768193, 0.32327364, 0.0, 0.0)
        /**
         * Rows in the layout of EARTH_ELEMENTS, from Mercury at planet index 3 to Neptune at 9.
         */
        private val PLANET_ELEMENTS = arrayOf(
            doubleArrayOf(0.38709927, 0.00000037, 0.20563593, 0.00001906, 7.00497902, -0.00594749,
                252.25032350, 149472.67411175, 77.45779628, 0.16047689, 48.33076593, -0.12534081),
            doubleArrayOf(0.72333566, 0.00000390, 0.00677672, -0.00004107, 3.39467605, -0.00078890,
                181.97909950, 58517.81538729, 131.60246718, 0.00268329, 76.67984255, -0.27769418),
            doubleArrayOf(1.52371034, 0.00001847, 0.09339410, 0.00007882, 1.84969142, -0.00813131,
                -4.55343205, 19140.30268499, -23.94362959, 0.44441088, 49.55953891, -0.29257343),
            doubleArrayOf(5.20288700, -0.00011607, 0.04838624, -0.00013253, 1.30439695, -0.00183714,
                34.39644051, 3034.74612775, 14.72847983, 0.21252668, 100.47390909, 0.20469106),
            doubleArrayOf(9.53667594, -0.00125060, 0.05386179, -0.00050991, 2.48599187, 0.00193609,
                49.95424423, 1222.49362201, 92.59887831, -0.41897216, 113.66242448, -0.28867794),
            doubleArrayOf(19.18916464, -0.00196176, 0.04725744, -0.00004397, 0.77263783, -0.00242939,
                313.23810451, 428.48202785, 170.95427630, 0.40805281, 74.01692503, 0.04240589),
            doubleArrayOf(30.06992276, 0.00026291, 0.00859048, 0.00005105, 1.77004347, 0.00035372,
                -55.12002969, 218.45945325, 44.96476227, -0.32241464, 131.78422574, -0.00508664))

        /** the text shown for a time or an event that is not there */
        fun emptyText(): String = AppState.instance.placeholder
    }
}
