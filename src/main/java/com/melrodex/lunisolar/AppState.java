package com.melrodex.lunisolar;

/**
 * Values shared by the calculations and the drawing: the full turn, the observer's place, the offset
 * of the ephemeris' day start, the turn of the moon picture for the southern sky and the text shown
 * for a time that does not happen.
 */
public final class AppState {

    /**
     * One shared instance. Ephemeris reads the observer from it, so setObserver must run before
     * any position is computed.
     */
    public static final AppState instance = new AppState();

    /**
     * 0, 0 until setObserver is called.
     */
    private double latitude = 0;
    private double longitude = 0;

    private AppState() {
    }

    public double getPeriod() {
        return 2 * Math.PI;
    }

    /** days added to the ephemeris' day start */
    public double getTimeOffset() {
        // Always 0 here, so the day start is not shifted.
        return 0;
    }

    /** the moon is seen upside down from the southern hemisphere */
    public double getRotationAngle() {
        return Math.PI;
    }

    public String getPlaceholder() {
        return "--:--";
    }

    /** the observer's latitude in degrees, north positive */
    public double getLatitude() {
        return latitude;
    }

    /** the observer's longitude in degrees, east positive */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Degrees, with north latitude and east longitude positive.
     */
    public void setObserver(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
