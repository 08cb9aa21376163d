package astro.calc.core;

/**
 * Interpolation over three tabulated points.
 */
public final class Interpolation {

    private Interpolation() {
    }

    /**
     * Returns the x where the parabola through the three points (x[i], y[i]) takes the value target;
     * of two such x, the one nearest the middle point.
     *
     * @throws CalculationException when the parabola never takes that value
     */
    public static double findRoot(double[] y, double[] x, double target) {
        // The three x must be distinct, or these divisions are by zero.
        double f01 = (y[1] - y[0]) / (x[1] - x[0]);
        double f12 = (y[2] - y[1]) / (x[2] - x[1]);
        double a = (f12 - f01) / (x[2] - x[0]);
        // Newton's divided differences rewritten as a x² + b x + c, with target moved into c.
        double b = f01 - a * (x[0] + x[1]);
        double c = y[0] - a * x[0] * x[0] - b * x[0] - target;
        // When the curvature over the span is negligible against the slope, the line's root is
        // taken rather than dividing by a near-zero a. The 1e-300 lets all-level points reach the
        // b == 0 test.
        if (Math.abs(a * (x[2] - x[0]) * (x[2] - x[0])) < 1e-12 * (Math.abs(b * (x[2] - x[0])) + 1e-300)) {
            if (b == 0) throw new CalculationException("no root: the points are level");
            return -c / b;
        }
        double disc = b * b - 4 * a * c;
        if (disc < 0) throw new CalculationException("no root: the curve does not reach " + target);
        double sq = Math.sqrt(disc);
        double r1 = (-b + sq) / (2 * a);
        double r2 = (-b - sq) / (2 * a);
        // Of two roots, the one nearer x[1] is returned; a tie returns r1.
        return Math.abs(r1 - x[1]) <= Math.abs(r2 - x[1]) ? r1 : r2;
    }
}
