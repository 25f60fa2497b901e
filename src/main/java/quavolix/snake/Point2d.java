package quavolix.snake;

/**
 * A point of a contour, in pixels of the full-size image.
 */
public class Point2d {

    public double x;
    public double y;

    public Point2d(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
