/*
 * Converts a UT Julian Day into dynamical time by adding ΔT, the seconds by which TT runs ahead of
 * UT. Each instance fixes its Julian Day, ΔT and shifted value once, at construction from a JD or
 * from epoch milliseconds. ΔT comes from a per-range polynomial, evaluated at a fractional year
 * built from the calendar fields that toCalendarFields derives from the JD. fromDynamicalTime
 * undoes the shift first and then constructs normally.
 */
package astro.julian;

/**
 * Computes TT (Terrestre Time) or Dynamical Time from UT (Universal Time). TT is the existing standard replacing the old term Ephemeris Time (ET).
 */
public class JulianDate implements SkyCalculator {
    /**
     * UT Julian Day as given; days start at noon, so a fraction of .5 falls at midnight.
     */
    private final double julianDay;
    private final double deltaT;
    
    /*
    * Dynamical Time */
    private final double dynamicalTime;
    
    public JulianDate(double julianDay){
        this.julianDay = julianDay;
        double[] calendarDate = toCalendarFields(julianDay);
        // The day is folded into the month as day/31, so 1 January 1970 becomes month 1.032, which
        // computeDeltaT turns into year 1970.086.
        this.deltaT = computeDeltaT((int)calendarDate[0], calendarDate[1] + calendarDate[2] / 31);
        // ΔT is in seconds and the JD in days, hence the divide by 86400: about 40.3 s at 1
        // January 1970 moves the JD by about 0.00047.
        this.dynamicalTime = julianDay + deltaT/(60.0*60*24);
    }
    
    /**
     * Epoch milliseconds, so 0 maps to JD 2440587.5.
     */
    public JulianDate(long utime){
        this(millisToJulianDay(utime));
    }
    
    /**
     * Computes delta T = ET - UT from empirical polynomials, one per range of years. Before -500 and from 2150 on a parabola is used.
     *
     * @param year calendar year
     * @param month month of the year, may carry a fraction of the month
     * @return ΔT in seconds. */
    public static double computeDeltaT(int year, double month){
        // The branch below is chosen by the integer year alone, while each polynomial is evaluated
        // at yearFrac.
        double yearFrac = year + month / 12;
        double t, deltaT;
        if(year < -500){
            t = (yearFrac - 1820) / 100;
            deltaT = -20 + 32 * t * t;
        } else{
            if(year < 500){
                t = yearFrac / 100;
                deltaT = 10583.6 - 1014.41 * t + 33.78311 * t * t - 5.952053 * t * t * t - 0.1798452 * t * t * t * t + 0.022174192 * t * t * t * t * t + 0.0090316521 * t * t * t * t * t *
                        t;
            } else if(year < 1600){
                t = (yearFrac - 1000) / 100;
                deltaT = 1574.2 - 556.01 * t + 71.23472 * t * t + 0.319781 * t * t * t - 0.8503463 * t * t * t * t - 0.005050998 * t * t * t * t * t + 0.0083572073 * t * t * t * t * t * t;
            } else if(year < 1700){
                t = yearFrac - 1600;
                deltaT = 120 - 0.9808 * t - 0.01532 * t * t + t * t * t / 7129;
            } else if(year < 1800){
                t = yearFrac - 1700;
                deltaT = 8.83 + 0.1603 * t - 0.0059285 * t * t + 0.00013336 * t * t * t - t * t * t * t / 1174000;
            } else if(year < 1860){
                t = (yearFrac - 1800);
                deltaT = 13.72 - 0.332447 * t + 0.0068612 * t * t + 0.0041116 * t * t * t - 0.00037436 * t * t * t * t + 0.0000121272 * t * t * t * t * t - 0.0000001699 * t * t * t *
                        t * t * t + 0.000000000875 * t * t * t * t * t * t * t;
            } else if(year < 1900){
                t = (yearFrac - 1860);
                deltaT = 7.62 + 0.5737 * t - 0.251754 * t * t + 0.01680668 * t * t * t - 0.0004473624 * t * t * t * t + t * t * t * t * t / 233174;
            } else if(year < 1920){
                t = (yearFrac - 1900);
                deltaT = -2.79 + 1.494119 * t - 0.0598939 * t * t + 0.0061966 * t * t * t - 0.000197 * t * t * t * t;
            } else if(year < 1941){
                t = (yearFrac - 1920);
                deltaT = 21.20 + 0.84493 * t - 0.076100 * t * t + 0.0020936 * t * t * t;
            } else if(year < 1961){
                t = (yearFrac - 1950);
                deltaT = 29.07 + 0.407 * t - t * t / 233 + t * t * t / 2547;
            } else if(year < 1986){
                t = (yearFrac - 1975);
                // For yearFrac 1970.086, t = -4.914 and the terms give 45.45 - 5.243 - 0.093 +
                // 0.165 ≈ 40.28 s.
                deltaT = 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718;
            } else if(year < 2005){
                t = (yearFrac - 2000);
                deltaT = 63.86 + 0.3345 * t - 0.060374 * t * t + 0.0017275 * t * t * t + 0.000651814 * t * t * t * t + 0.00002373599 * t * t * t * t * t;
            } else if(year < 2050){
                t = (yearFrac - 2000);
                deltaT = 62.92 + 0.32217 * t + 0.005589 * t * t;
            } else if(year < 2150){
                t = (yearFrac - 1820) / 100;
                // The linear term is zero at yearFrac 2150, so this range meets the plain parabola
                // used from 2150 on.
                deltaT = -20 + 32 * t * t - 0.5628 * (2150 - yearFrac);
            } else{
                t = (yearFrac - 1820) / 100;
                deltaT = -20 + 32 * t * t;
            }
        }
        return deltaT;
    }
    
    public static JulianDate fromDynamicalTime(double dt){
        return new JulianDate(toUniversalTime(dt));
    }

    public static double millisToJulianDay(long currentTimeMillis) {
        // 2440587.5 is the JD of midnight, 1 January 1970; milliseconds become days through
        // /1000/3600/24, and negative values give earlier JDs.
        return 2440587.5 + (currentTimeMillis / 1000.0 / 3600 / 24);
    }
    
    /**
     * Converts Julian Day to Calendar Date. This is based on UT
     * @return Calendar Date, as [ Y, M, D ]
     */
    public static double[] toCalendarFields(double tj){
        double sg;
        // Adding 0.5 moves the day boundary from noon to midnight; j3 keeps the time past midnight
        // and is added to the day at the end.
        double j1 = tj + 0.5;
        double j2 = Math.floor(j1);
        double j3 = j1 - j2;
        // JD 2299161 is the first Gregorian day in 1582; earlier dates stay Julian, and later ones
        // get the century leap-day correction from j5.
        if(j2 < 2299161){
            sg = j2;
        } else{
            double j5 = Math.floor((j2 - 1867216.25) / 36524.25);
            sg = j2 + 1 + j5 - Math.floor(j5 / 4);
        }
        // For JD 2440587.5: sg is 2440601, j8 is 6685, j9 is 429 and j10 is 14, which gives day 1,
        // month 1, year 1970.
        double j7 = sg + 1524;
        double j8 = Math.floor((j7 - 122.1) / 365.25);
        double j9 = j7 - Math.floor(365.25 * j8);
        double j10 = Math.floor(j9 / 30.6001);
        double day = j9 - Math.floor(30.6001 * j10) + j3;
        double month = j10 < 14 ? j10 - 1 : j10 - 13;
        // The j10 values 14 and 15 map to January and February, which close the March-based year,
        // so their offset is 4715 instead of 4716.
        double year = j8 - (month > 2 ? 4716 : 4715);
        return new double[]{
            year,
            month,
            day
        };
    }
    
    /**
     * converts the given JD Dynamic time to JD Universal time.
     */
    public static double toUniversalTime(double dynamicalTime) {
        double[] fields = toCalendarFields(dynamicalTime);
        // ΔT is evaluated at the calendar date of the dynamical-time JD itself, with the same
        // day/31 folding that the constructor uses.
        return dynamicalTime - computeDeltaT((int) fields[0], fields[1] + fields[2] / 31) / (60.0 * 60 * 24);
    }
 
    public double getDynamicalTime() {
        return this.dynamicalTime;
    }
     
    public double getJulianDay() {
        return this.julianDay;
    }
    
    public double getDeltaT(){
        return deltaT;
    }
}
