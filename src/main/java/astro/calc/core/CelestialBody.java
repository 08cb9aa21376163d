package astro.calc.core;

import java.util.function.DoubleUnaryOperator;

/**
 * The sun or the moon as an ephemeris sees them: its quantities at the ephemeris' Julian day, and its
 * rise, transit and set for the observer, in hours after the ephemeris' day start.
 */
public final class CelestialBody {

    public enum Quantity {
        /** apparent ecliptic longitude of date, radians */
        EC_LONGITUDE,
        /** ecliptic latitude, radians */
        EC_LATITUDE,
        /** distance from the earth's centre, km */
        DISTANCE,
        /** right ascension and declination of date, radians */
        RIGHT_ASCENSION, DECLINATION,
        /** azimuth from the north through the east, altitude with the moon's parallax, local hour angle, radians */
        AZIMUTH, ALTITUDE, HOUR_ANGLE,
        /** hours after the day start; positive infinity when it does not happen within two days */
        RISE_TIME, SET_TIME, TRANSIT_TIME
    }

    /**
     * Hourly steps over two days. A crossing later than this reads as positive infinity.
     */
    private static final double HOURS_SEARCHED = 48;

    private final boolean moon;
    private final double dayStart;
    private final double[] position;
    private final double[] horizontal;

    /**
     * The place and horizontal values are computed once here. Rise, set and transit are searched
     * again on every get.
     */
    CelestialBody(boolean moon, double jd) {
        this.moon = moon;
        this.dayStart = jd;
        this.position = Ephemeris.position(moon, jd);
        this.horizontal = Ephemeris.horizontal(position, jd);
    }

    public double get(Quantity q) {
        switch (q) {
            case EC_LONGITUDE: return position[0];
            case EC_LATITUDE: return position[1];
            case DISTANCE: return position[2];
            case RIGHT_ASCENSION: return position[3];
            case DECLINATION: return position[4];
            case AZIMUTH: return horizontal[0];
            case ALTITUDE: return horizontal[1];
            case HOUR_ANGLE: return horizontal[2];
            case RISE_TIME: return crossing(Double.NaN, true);
            case SET_TIME: return crossing(Double.NaN, false);
            // The default case is TRANSIT_TIME.
            default: return transit();
        }
    }

    /**
     * Hours after the day start at which the body's centre rises above (or sets below) the given
     * altitude in degrees; NaN takes the standard altitude of the rise and set of the upper limb with
     * refraction. Positive infinity when it does not happen within two days.
     */
    public double crossing(double altitude, boolean rising) {
        return firstZero(hour -> above(altitude, hour), rising);
    }

    /**
     * The first hour after the day start at which f passes zero upwards (or downwards), found hour by
     * hour and then to a fraction of a second; positive infinity when it does not within two days.
     */
    private static double firstZero(DoubleUnaryOperator f, boolean upwards) {
        double previous = f.applyAsDouble(0);
        for (int h = 1; h <= HOURS_SEARCHED; h++) {
            double next = f.applyAsDouble(h);
            // Only sign changes between whole hours are seen. A rise and a set inside the same
            // hour leave the same sign at both ends.
            if (upwards ? previous < 0 && next >= 0 : previous >= 0 && next < 0) {
                double lo = h - 1, hi = h;
                // 14 halvings of one hour leave an interval of 3600 / 16384, about 0.22 s.
                for (int i = 0; i < 14; i++) {
                    double mid = (lo + hi) / 2;
                    // lo keeps the side where f still has its sign from before the crossing. hi
                    // keeps the side after it.
                    if (upwards == f.applyAsDouble(mid) < 0) lo = mid; else hi = mid;
                }
                return (lo + hi) / 2;
            }
            previous = next;
        }
        return Double.POSITIVE_INFINITY;
    }

    /** degrees of the body above the altitude sought, at the given hour after the day start */
    private double above(double altitude, double hour) {
        double jd = dayStart + hour / 24.0;
        double[] p = Ephemeris.position(moon, jd);
        double h0 = altitude;
        if (Double.isNaN(h0)) {
            // the moon's semidiameter and parallax both follow its distance
            h0 = moon ? 0.7275 * Math.toDegrees(Math.asin(Ephemeris.EARTH_RADIUS / p[2])) - 0.5667 : -0.8333;
        }
        // This is altitude without parallax. For the moon, the parallax is carried by h0 instead.
        return Math.toDegrees(Ephemeris.geocentricAltitude(p, Ephemeris.hourAngle(p, jd))) - h0;
    }

    private double transit() {
        // the hour angle runs from -pi to pi and passes 0 upwards at the transit
        return firstZero(hour -> {
            double jd = dayStart + hour / 24.0;
            return Ephemeris.hourAngle(Ephemeris.position(moon, jd), jd);
        }, true);
    }
}
