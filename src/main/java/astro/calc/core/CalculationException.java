package astro.calc.core;

/**
 * Thrown when a calculation has no result, such as a root sought on a curve that never reaches it.
 */
public class CalculationException extends RuntimeException {

    /**
     * Unchecked, so callers of findRoot need not declare it; the message says which case had no
     * result.
     */
    public CalculationException(String message) {
        super(message);
    }
}
