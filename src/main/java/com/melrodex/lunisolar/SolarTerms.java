/*
 * Moon timing built on Ephemeris over Julian dates. riseTime and setTime move from a date to the
 * next moonrise or moonset. countIntervals chains riseTime, and riseSetStatus compares both
 * results against a cut-off. computeLunarDay turns the moon's lead over the sun into a day of the
 * lunar month. findPhaseTime uses that day for a first guess at a phase and refines it by
 * interpolation, and findPhaseInRange runs it for every phase code. period comes from the app
 * state when the instance is created.
 */
package com.melrodex.lunisolar;

import astro.calc.core.CelestialBody.Quantity;
import astro.calc.core.Ephemeris;
import astro.calc.core.Interpolation;
import astro.julian.JulianDate;

/**
 * Provides astronomical utilities for computing the rise and
 * set times of the moon, the lunar day and the times of the
 * lunar phases.
 */

public final class SolarTerms {

    /**
     * These phase codes are also the index of each phase time in findPhaseInRange's array, and
     * noPhase matches that array's -1 default.
     */
    private static final int newMoon = 0;
    private static int fullMoon = 1;
    private static int nextNewMoon = 2;
    private static int firstQuarter = 3;
    private static int lastQuarter = 4;
    /**
     * Read once per instance; normalize wraps angles into [0, period).
     */
    private final double period = AppState.instance.getPeriod();
    private static int noPhase = -1;
    public static final SolarTerms.Statics Companion = new SolarTerms.Statics();

    // Julian date of the midnight (x.5) at or before d
    private final double roundToHalf(double d) {

        // The int cast truncates, so 2451545.3 gives 2451544.5 and 2451545.7 gives 2451545.5.
        int floor = (int) d;
        double result = floor;
        return d - result < 0.5 ? result - 0.5 : result + 0.5;
    }

    public final double[] countIntervals(double end, double begin, double limit) {

        // If begin is already at or past end, the result is {0, 0, 0}.
        int number = 0;
        double eIntv = 0;
        double sIntv = 0;

        // Each step jumps to the next moonrise, from 0.01 day after the current one so the same
        // rise is not found again. It returns the count, the start of the last interval, and its
        // end clamped to limit.
        while (begin < end) {

            number++;
            double rise = riseTime(begin + 0.01);
            eIntv = (limit < rise) ? limit : rise;
            sIntv = begin;
            begin = rise;
        }
        return new double[]{number, sIntv, eIntv};
    }

    public final double[] findPhaseInRange(double date, double dStart, double dEnd) {

        // Slots 0 to 4 hold the time of each phase code and slot 5 the code found in [dStart,
        // dEnd); when several fall inside, the highest code wins.
        double[] phase = new double[6];
        phase[5] = -1;
        int len = phase.length - 1;

        for (int i = 0; i < len; i++) {
            phase[i] = findPhaseTime(date, i);

            if (dStart <= phase[i] && phase[i] < dEnd) {
                phase[len] = i;
            }
        }
        return phase;
    }

    private final double normalize(double x) {
        // Example: period + 0.3 maps to 0.3, and -0.3 maps to period - 0.3.
        return x - Math.floor(x / period) * period;
    }

    /**
     * Degrees and minutes are truncated, not rounded, and one sign covers both: -0.5 rad is 28.65
     * degrees and prints as -28° 38′.
     */
    public final String formatDegrees(double rad) {

        double deg = Math.toDegrees(Math.abs(rad));
        int degree = (int) deg;
        int minute = (int) (60 * (deg - degree));
        StringBuilder sb = new StringBuilder();
        if (rad < 0) {
            sb.append("-");
        }
        return sb.append(Integer.toString(degree)).append("\u00B0 ")
                .append(Integer.toString(minute)).append("\u2032").toString();
    }

    public final double computeLunarDay(double date) {

        double day;
        Ephemeris ephemeris = new Ephemeris(date);

        double lon0 = ephemeris.getSun().get(Quantity.EC_LONGITUDE);
        double lon1 = ephemeris.getMoon().get(Quantity.EC_LONGITUDE);
        // Adding period before wrapping yields the moon's lead over the sun within [0, period).
        double diff = normalize(period - lon0 + lon1);

        // The moon gains about 12 degrees a day, so conjunction gives day 1 and a lead of pi
        // radians gives day 16.
        day = Math.abs(diff / Math.toRadians(12.0)) + 1;
        return day;
    }

    /**
     * Rise and set are kept only when earlier than lighttime, otherwise they stay 0. The third
     * slot starts at 1.0 and drops to 0.0 only when both are kept and the rise comes after the
     * set.
     */
    public final double[] riseSetStatus(double d, double lighttime) {

        double rise = riseTime(d);
        double set = setTime(d);
        double polar = 1.0;
        double[] result = new double[]{0.0, 0.0, polar};

        if (rise < lighttime) {
            result[0] = rise;
        }

        if (set < lighttime) {
            result[1] = set;
        }
        if (rise > set && result[0] != 0.0 && result[1] != 0.0) {
            result[2] = 0.0;
        }
        return result;
    }

    public final double setTime(double d) {

        double set, jd;
        // Starts from the midnight before d and reads the set as hours into that day. A set
        // earlier than d's hour moves one day on, and a value over 24 moves one more, so this
        // steps at most twice, unlike riseTime.
        jd = roundToHalf(d);
        Ephemeris ephemeris = new Ephemeris(jd);
        ephemeris.update(jd + AppState.instance.getTimeOffset());
        // fields[2] is the day of the month with the time as a fraction, so that fraction times 24
        // is d's hour.
        double fields[] = JulianDate.toCalendarFields(d);
        double day = fields[2];
        set = ephemeris.getMoon().get(Quantity.SET_TIME);
        if (set < (day - (int) day) * 24) {
            jd += 1;
            ephemeris.update(jd);
            set = ephemeris.getMoon().get(Quantity.SET_TIME);
        }
        if (set > 24) {
            jd += 1;
            ephemeris.update(jd);
            set = ephemeris.getMoon().get(Quantity.SET_TIME);
        }
        return jd + set / 24.0;
    }

    public final double riseTime(double d) {

        double rise, jd;
        jd = roundToHalf(d);
        Ephemeris ephemeris = new Ephemeris(jd);
        ephemeris.update(jd + AppState.instance.getTimeOffset());
        double fields[] = JulianDate.toCalendarFields(d);
        double day = fields[2];
        rise = ephemeris.getMoon().get(Quantity.RISE_TIME);
        // A rise before d is passed: search on from d itself, which also finds a second rise that
        // day where the moon rises twice. Then day after day until the moon rises, however long it
        // stays down.
        if (rise < (day - (int) day) * 24) {
            jd = d;
            ephemeris.update(jd);
            rise = ephemeris.getMoon().get(Quantity.RISE_TIME);
        }
        while (rise > 24) {
            jd += 1;
            ephemeris.update(jd);
            rise = ephemeris.getMoon().get(Quantity.RISE_TIME);
        }
        return jd + rise / 24.0;
    }

    public final double findPhaseTime(double jd, int phase) {

        double offset = 0;
        double tphase;
        int mult;
        double mJD, angle;
        double[] angles = new double[3];
        double[] date = new double[3];
        final Ephemeris ephemeris = new Ephemeris();
        // lunarDay is about 1 at new moon, so mult - lunarDay is the rough number of days to the
        // phase. With lunarDay 10 the full moon (16) lies 6 days ahead, while the new moon (1)
        // lies 9 days back.
        double lunarDay = computeLunarDay(jd);

        if (phase == newMoon) {
            mult = 1;
            tphase = mult - lunarDay;
        } else if (phase == nextNewMoon) {
            mult = 31;
            tphase = mult - lunarDay;
        } else if (phase == fullMoon) {
            mult = 16;
            tphase = mult - lunarDay;
        } else if (phase == firstQuarter) {
            mult = 8;
            tphase = mult - lunarDay;
        } else if (phase == lastQuarter) {
            mult = 23;
            tphase = mult - lunarDay;
        } else {
            tphase = 0;
        }
        mJD = roundToHalf(jd + tphase);

        // refine the estimate by interpolating the sun-moon angle over three half-day steps
        for (int i = 0; i <= 2; i++) {

            for (int j = 0; j <= 2; j++) {

                // Samples at 0, 720 and 1440 minutes, that is midnight, noon and the next
                // midnight; date holds these minute offsets for the interpolation.
                offset = j * 720.0;
                ephemeris.update(mJD + offset / 60.0 / 24.0);

                date[j] = offset;
                double l1 = ephemeris.getSun().get(Quantity.EC_LONGITUDE);
                double l2 = ephemeris.getMoon().get(Quantity.EC_LONGITUDE);
                angle = l1 - l2;

                // The sine of the sun-moon angle is zero at new and full moon and the cosine at
                // the quarters, so codes below firstQuarter use the sine.
                if (phase < firstQuarter) {
                    angles[j] = Math.sin(angle);
                } else {
                    angles[j] = Math.cos(angle);
                }
            }
            // findRoot gives the minute offset where the interpolated value is zero; mJD moves
            // there and is snapped back to midnight for the next pass.
            offset = Interpolation.findRoot(angles, date, 0);
            mJD = roundToHalf(mJD + offset / 60.0 / 24.0);
        }
        // The refined time is the last midnight plus the last offset converted to days.
        return mJD + offset / 60.0 / 24.0;
    }

    /**
     * Exposes the phase codes to callers.
     */
    public static final class Statics {

        private Statics() {
        }

        public final int getNewMoon() {
            return newMoon;
        }

        public final int getFullMoon() {
            return fullMoon;
        }

        public final int getNextNewMoon() {
            return nextNewMoon;
        }

        public final int getFirstQuarter() {
            return firstQuarter;
        }

        public final int getLastQuarter() {
            return lastQuarter;
        }

        public final int getNoPhase() {
            return noPhase;
        }
    }

}
