package astro.calc.text;

import java.util.Locale;

/**
 * Writes a place's latitude and longitude for display, as in "55.7522° N, 37.6156° E".
 */
public final class CoordinateFormat {

    private CoordinateFormat() {
    }

    public static String format(float latitude, float longitude) {
        // Locale.US keeps a dot as the decimal sign. Zero counts as N and as E.
        return String.format(Locale.US, "%.4f° %s, %.4f° %s",
                Math.abs(latitude), latitude < 0 ? "S" : "N", Math.abs(longitude), longitude < 0 ? "W" : "E");
    }
}
