package quavolix.snake;

/**
 * The parameters of one snake run.
 */
public class SnakeConfig {

    /** A pixel whose gradient is below this is no edge. */
    final int gradThreshold;
    /** The largest step of a contour point in one iteration, in pixels. */
    final double maxDisplacement;
    /** How far along its normal, either way, a point looks for an edge, in pixels. */
    final int distMax;
    /** The smoothing weight of a point that sees an edge, and of one that sees none. */
    final double regMin;
    final double regMax;
    /** The smoothing strength of the gradient filter: the Gaussian's sigma is its inverse. */
    final double alphaDeriche;

    public SnakeConfig(int gradThreshold, double maxDisplacement, int distMax, double regMin, double regMax,
            double alphaDeriche) {
        this.gradThreshold = gradThreshold;
        this.maxDisplacement = maxDisplacement;
        this.distMax = distMax;
        this.regMin = regMin;
        this.regMax = regMax;
        this.alphaDeriche = alphaDeriche;
    }
}
