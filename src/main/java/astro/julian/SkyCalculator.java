package astro.julian;

/**
 * Marks a type that converts between the time scales of the sky calculations.
 */
public interface SkyCalculator {
}
