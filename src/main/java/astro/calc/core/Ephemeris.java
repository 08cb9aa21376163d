package astro.calc.core;

import astro.julian.JulianDate;
import com.melrodex.lunisolar.AppState;

/**
 * The sun and the moon for one Julian day (UT): the sun after the low-precision solar theory and the
 * moon after the main terms of the ELP-2000/82 series, both apparent positions of date, seen by the
 * observer whose place AppState holds.
 */
public class Ephemeris {

    public static final double EARTH_RADIUS = 6378.14;
    public static final double AU = 149597870.7;

    // D, M, M', F, longitude (1e-6 degree), distance (1e-3 km)
    private static final int[][] MOON_LR = {
        {0, 0, 1, 0, 6288774, -20905355}, {2, 0, -1, 0, 1274027, -3699111}, {2, 0, 0, 0, 658314, -2955968},
        {0, 0, 2, 0, 213618, -569925}, {0, 1, 0, 0, -185116, 48888}, {0, 0, 0, 2, -114332, -3149},
        {2, 0, -2, 0, 58793, 246158}, {2, -1, -1, 0, 57066, -152138}, {2, 0, 1, 0, 53322, -170733},
        {2, -1, 0, 0, 45758, -204586}, {0, 1, -1, 0, -40923, -129620}, {1, 0, 0, 0, -34720, 108743},
        {0, 1, 1, 0, -30383, 104755}, {2, 0, 0, -2, 15327, 10321}, {0, 0, 1, 2, -12528, 0},
        {0, 0, 1, -2, 10980, 79661}, {4, 0, -1, 0, 10675, -34782}, {0, 0, 3, 0, 10034, -23210},
        {4, 0, -2, 0, 8548, -21636}, {2, 1, -1, 0, -7888, 24208}, {2, 1, 0, 0, -6766, 30824},
        {1, 0, -1, 0, -5163, -8379}, {1, 1, 0, 0, 4987, -16675}, {2, -1, 1, 0, 4036, -12831},
        {2, 0, 2, 0, 3994, -10445}, {4, 0, 0, 0, 3861, -11650}, {2, 0, -3, 0, 3665, 14403},
        {0, 1, -2, 0, -2689, -7003}, {2, 0, -1, 2, -2602, 0}, {2, -1, -2, 0, 2390, 10056},
        {1, 0, 1, 0, -2348, 6322}, {2, -2, 0, 0, 2236, -9884}, {0, 1, 2, 0, -2120, 5751},
        {0, 2, 0, 0, -2069, 0}, {2, -2, -1, 0, 2048, -4950}, {2, 0, 1, -2, -1773, 4130},
        {2, 0, 0, 2, -1595, 0}, {4, -1, -1, 0, 1215, -3958}, {0, 0, 2, 2, -1110, 0},
        {3, 0, -1, 0, -892, 3258}, {2, 1, 1, 0, -810, 2616}, {4, -1, -2, 0, 759, -1897},
        {0, 2, -1, 0, -713, -2117}, {2, 2, -1, 0, -700, 2354}, {2, 1, -2, 0, 691, 0},
        {2, -1, 0, -2, 596, 0}, {4, 0, 1, 0, 549, -1423}, {0, 0, 4, 0, 537, -1117},
        {4, -1, 0, 0, 520, -1571}, {1, 0, -2, 0, -487, -1739}, {2, 1, 0, -2, -399, 0},
        {0, 0, 2, -2, -381, -4421}, {1, 1, 1, 0, 351, 0}, {3, 0, -2, 0, -340, 0},
        {4, 0, -3, 0, 330, 0}, {2, -1, 2, 0, 327, 0}, {0, 2, 1, 0, -323, 1165},
        {1, 1, -1, 0, 299, 0}, {2, 0, 3, 0, 294, 0}, {2, 0, -1, -2, 0, 8752}};

    // D, M, M', F, latitude (1e-6 degree)
    private static final int[][] MOON_B = {
        {0, 0, 0, 1, 5128122}, {0, 0, 1, 1, 280602}, {0, 0, 1, -1, 277693}, {2, 0, 0, -1, 173237},
        {2, 0, -1, 1, 55413}, {2, 0, -1, -1, 46271}, {2, 0, 0, 1, 32573}, {0, 0, 2, 1, 17198},
        {2, 0, 1, -1, 9266}, {0, 0, 2, -1, 8822}, {2, -1, 0, -1, 8216}, {2, 0, -2, -1, 4324},
        {2, 0, 1, 1, 4200}, {2, 1, 0, -1, -3359}, {2, -1, -1, 1, 2463}, {2, -1, 0, 1, 2211},
        {2, -1, -1, -1, 2065}, {0, 1, -1, -1, -1870}, {4, 0, -1, -1, 1828}, {0, 1, 0, 1, -1794},
        {0, 0, 0, 3, -1749}, {0, 1, -1, 1, -1565}, {1, 0, 0, 1, -1491}, {0, 1, 1, 1, -1475},
        {0, 1, 1, -1, -1410}, {0, 1, 0, -1, -1344}, {1, 0, 0, -1, -1335}, {0, 0, 3, 1, 1107},
        {4, 0, 0, -1, 1021}, {4, 0, -1, 1, 833}, {0, 0, 1, -3, 777}, {4, 0, -2, 1, 671},
        {2, 0, 0, -3, 607}, {2, 0, 2, -1, 596}, {2, -1, 1, -1, 491}, {2, 0, -2, 1, -451},
        {0, 0, 3, -1, 439}, {2, 0, 2, 1, 422}, {2, 0, -3, -1, 421}, {2, 1, -1, 1, -366},
        {2, 1, 0, 1, -351}, {4, 0, 0, 1, 331}, {2, -1, 1, 1, 315}, {2, -2, 0, -1, 302},
        {0, 0, 1, 3, -283}, {2, 1, 1, -1, -229}, {1, 1, 0, -1, 223}, {1, 1, 0, 1, 223},
        {0, 1, -2, -1, -220}, {2, 1, -1, -1, -220}, {1, 0, 1, 1, -185}, {2, -1, -2, -1, 181},
        {0, 1, 2, 1, -177}, {4, 0, -2, -1, 176}, {4, -1, -1, -1, 166}, {1, 0, 1, -1, -164},
        {4, 0, 1, -1, 132}, {1, 0, -1, -1, -119}, {4, -1, 0, -1, 115}, {2, -2, 0, 1, 107}};

    private double julianDay;
    /**
     * Built on first request and cleared by update, so a body that is never asked for is never
     * computed.
     */
    private CelestialBody sun;
    private CelestialBody moon;

    /** The ephemeris for the present moment. */
    public Ephemeris() {
        this(JulianDate.millisToJulianDay(System.currentTimeMillis()));
    }

    public Ephemeris(double julianDay) {
        update(julianDay);
    }

    /** Moves the ephemeris to another Julian day (UT), which is also the day start of rise and set. */
    public void update(double julianDay) {
        // Dropping the cached bodies makes getSun and getMoon rebuild for the new day. Without
        // this they would keep the old day's values.
        this.julianDay = julianDay;
        sun = null;
        moon = null;
    }

    public double getJulianDay() {
        return julianDay;
    }

    public CelestialBody getSun() {
        if (sun == null) sun = new CelestialBody(false, julianDay);
        return sun;
    }

    public CelestialBody getMoon() {
        if (moon == null) moon = new CelestialBody(true, julianDay);
        return moon;
    }

    /** Julian centuries of dynamical time since J2000.0 at a Julian day (UT) */
    public static double centuries(double jd) {
        // 2451545.0 is J2000.0, and 36525 days make one Julian century.
        return (new JulianDate(jd).getDynamicalTime() - 2451545.0) / 36525.0;
    }

    /** nutation in longitude and the true obliquity, radians */
    static double[] nutation(double t) {
        double omega = Math.toRadians(125.04452 - 1934.136261 * t);
        double ls = Math.toRadians(2 * (280.4665 + 36000.7698 * t));
        double lm = Math.toRadians(2 * (218.3165 + 481267.8813 * t));
        // The terms are in arcseconds; dividing by 3600 gives degrees.
        double dPsi = (-17.20 * Math.sin(omega) - 1.32 * Math.sin(ls) - 0.23 * Math.sin(lm) + 0.21 * Math.sin(2 * omega)) / 3600;
        double dEps = (9.20 * Math.cos(omega) + 0.57 * Math.cos(ls) + 0.10 * Math.cos(lm) - 0.09 * Math.cos(2 * omega)) / 3600;
        // Mean obliquity in degrees plus the nutation in obliquity gives the true obliquity.
        double eps = 23.4392911 - 0.0130042 * t + dEps;
        return new double[]{Math.toRadians(dPsi), Math.toRadians(eps)};
    }

    /**
     * Apparent place of the sun or the moon at a Julian day (UT): ecliptic longitude and latitude
     * (radians), distance (km), right ascension and declination (radians).
     */
    static double[] position(boolean moon, double jd) {
        double t = centuries(jd);
        double[] nut = nutation(t);
        double lon, lat, dist;
        if (moon) {
            double lp = 218.3164477 + 481267.88123421 * t - 0.0015786 * t * t;
            double d = Math.toRadians(297.8501921 + 445267.1114034 * t - 0.0018819 * t * t);
            double m = Math.toRadians(357.5291092 + 35999.0502909 * t - 0.0001536 * t * t);
            double mp = Math.toRadians(134.9633964 + 477198.8675055 * t + 0.0087414 * t * t);
            double f = Math.toRadians(93.2720950 + 483202.0175233 * t - 0.0036539 * t * t);
            double a1 = Math.toRadians(119.75 + 131.849 * t);
            double a2 = Math.toRadians(53.09 + 479264.290 * t);
            double a3 = Math.toRadians(313.45 + 481266.484 * t);
            double e = 1 - 0.002516 * t - 0.0000074 * t * t;
            double sl = 0, sr = 0, sb = 0;
            // Longitude sums sines and distance sums cosines of each argument, in 1e-6 degree and
            // in metres.
            for (int[] r : MOON_LR) {
                double arg = r[0] * d + r[1] * m + r[2] * mp + r[3] * f;
                // e scales terms that contain the sun's anomaly M: once when |M| is 1, squared
                // when |M| is 2.
                double k = Math.abs(r[1]) == 1 ? e : Math.abs(r[1]) == 2 ? e * e : 1;
                sl += k * r[4] * Math.sin(arg);
                sr += k * r[5] * Math.cos(arg);
            }
            for (int[] r : MOON_B) {
                double arg = r[0] * d + r[1] * m + r[2] * mp + r[3] * f;
                double k = Math.abs(r[1]) == 1 ? e : Math.abs(r[1]) == 2 ? e * e : 1;
                sb += k * r[4] * Math.sin(arg);
            }
            double lpr = Math.toRadians(lp);
            // Additive longitude terms, in the same 1e-6 degree units as the table.
            sl += 3958 * Math.sin(a1) + 1962 * Math.sin(lpr - f) + 318 * Math.sin(a2);
            sb += -2235 * Math.sin(lpr) + 382 * Math.sin(a3) + 175 * Math.sin(a1 - f) + 175 * Math.sin(a1 + f)
                    + 127 * Math.sin(lpr - mp) - 115 * Math.sin(lpr + mp);
            // Mean longitude plus the periodic sum, plus nutation, gives the apparent longitude of
            // date.
            lon = Math.toRadians(lp + sl / 1e6) + nut[0];
            lat = Math.toRadians(sb / 1e6);
            // The mean distance in km plus the cosine sum, whose metres are divided by 1000.
            dist = 385000.56 + sr / 1000;
        } else {
            double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
            double m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
            double ecc = 0.016708634 - 0.000042037 * t;
            double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
                    + (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
            double nu = m + Math.toRadians(c);
            // Radius vector in au from the true anomaly nu.
            double r = 1.000001018 * (1 - ecc * ecc) / (1 + ecc * Math.cos(nu));
            // aberration
            lon = Math.toRadians(l0 + c - 0.00569) + nut[0];
            // The sun's ecliptic latitude is taken as zero.
            lat = 0;
            dist = r * AU;
        }
        return equatorial(lon, lat, dist, nut[1]);
    }

    /** the place array of a body given by its ecliptic longitude and latitude of date (radians) and distance (km) */
    static double[] equatorial(double lon, double lat, double dist, double eps) {
        // Brings longitude into 0..2pi. floor also handles negative input, which % would leave
        // negative.
        lon = lon - 2 * Math.PI * Math.floor(lon / (2 * Math.PI));
        double ra = Math.atan2(Math.sin(lon) * Math.cos(eps) - Math.tan(lat) * Math.sin(eps), Math.cos(lon));
        double dec = Math.asin(Math.sin(lat) * Math.cos(eps) + Math.cos(lat) * Math.sin(eps) * Math.sin(lon));
        // atan2 gives -pi..pi; right ascension is moved into 0..2pi.
        return new double[]{lon, lat, dist, ra < 0 ? ra + 2 * Math.PI : ra, dec};
    }

    /**
     * Azimuth, altitude and hour angle (radians) at a Julian day (UT) of a body given by its ecliptic
     * longitude and latitude of date (radians) and distance (km).
     */
    public static double[] horizontalFromEcliptic(double lon, double lat, double dist, double jd) {
        return horizontal(equatorial(lon, lat, dist, nutation(centuries(jd))[1]), jd);
    }

    /** local apparent sidereal time at the observer, radians */
    static double siderealTime(double jd) {
        // Here t counts from the UT Julian day, not from dynamical time as centuries() does.
        double t = (jd - 2451545.0) / 36525.0;
        double gmst = 280.46061837 + 360.98564736629 * (jd - 2451545.0) + 0.000387933 * t * t - t * t * t / 38710000;
        double[] nut = nutation(t);
        // Adds the east longitude and the nutation in right ascension (dPsi times cos of the
        // obliquity) to reach local apparent sidereal time.
        double last = Math.toRadians(gmst + AppState.instance.getLongitude()) + nut[0] * Math.cos(nut[1]);
        return last - 2 * Math.PI * Math.floor(last / (2 * Math.PI));
    }

    /** local hour angle from -pi to pi, radians */
    static double hourAngle(double[] position, double jd) {
        double h = siderealTime(jd) - position[3];
        // atan2 of the sine and cosine wraps any difference into -pi..pi.
        return Math.atan2(Math.sin(h), Math.cos(h));
    }

    /** altitude from the earth's centre, radians, for the body's place and local hour angle */
    static double geocentricAltitude(double[] position, double h) {
        double phi = Math.toRadians(AppState.instance.getLatitude());
        return Math.asin(Math.sin(phi) * Math.sin(position[4]) + Math.cos(phi) * Math.cos(position[4]) * Math.cos(h));
    }

    /** azimuth from the north through the east, altitude with parallax, hour angle; radians */
    static double[] horizontal(double[] position, double jd) {
        double phi = Math.toRadians(AppState.instance.getLatitude());
        double h = hourAngle(position, jd);
        double dec = position[4];
        double alt = geocentricAltitude(position, h);
        // Parallax lowers the altitude by the horizontal parallax times cos(alt). For the sun,
        // asin(6378.14 / 149597870.7) is about 8.8 arcseconds.
        alt -= Math.asin(EARTH_RADIUS / position[2]) * Math.cos(alt);
        // atan2 here measures from the south. Adding pi measures from the north through the east,
        // as the result promises.
        double az = Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(phi) - Math.tan(dec) * Math.cos(phi)) + Math.PI;
        return new double[]{az - 2 * Math.PI * Math.floor(az / (2 * Math.PI)), alt, h};
    }
}
