package quavolix.snake;

/**
 * The default snake parameters. The flag picks the values of a fine fit, which follows smaller
 * details, over those of the usual fit.
 */
public class SnakeConfigDriver {

    public double getMaxDisplacement(boolean fine) {
        return fine ? 1.0 : 2.0;
    }

    /** The inverse of the gradient filter's alpha, so the Gaussian's sigma. */
    public double getInvAlphaD(boolean fine) {
        return fine ? 0.5 : 1.0;
    }

    public double getReg(boolean fine) {
        return fine ? 1.0 : 2.0;
    }
}
