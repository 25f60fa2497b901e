package quavolix.snake;

import quavolix.ui.NewJFrame;

import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.util.ArrayList;
import java.util.List;

/**
 * An active contour on the gradient of an image. In each iteration every point looks along its
 * normal for the nearest edge and steps toward it, the steps are smoothed between neighbours, and
 * the contour is sampled evenly again.
 */
public class ABSnake {

    /** Spacing of the result at the main window's working scale. */
    public static final double POINT_SPACING = 8;
    public static final int MAX_ITERATIONS = 500;
    /** The contour has settled when no point moves this far in one iteration. */
    private static final double SETTLED = 0.05;
    private static final double SEARCH_STEP = 0.5;

    private List<Point2d> points = new ArrayList<Point2d>();
    private SnakeConfig config;
    private FloatProcessor grad;
    private double spacing = POINT_SPACING;

    /**
     * Takes the polygon of the roi as the start contour; a last point that repeats the first is
     * dropped, since the contour is always closed.
     */
    public void Init(Roi roi) {
        points.clear();
        Polygon polygon = roi.getPolygon();
        for (int i = 0; i < polygon.npoints; i++) {
            Point2d p = new Point2d(polygon.xpoints[i], polygon.ypoints[i]);
            if (points.isEmpty() || !same(p, points.get(points.size() - 1))) {
                points.add(p);
            }
        }
        if (points.size() > 1 && same(points.get(0), points.get(points.size() - 1))) {
            points.remove(points.size() - 1);
        }
    }

    private static boolean same(Point2d a, Point2d b) {
        return a.x == b.x && a.y == b.y;
    }

    public void setConfig(SnakeConfig config) {
        this.config = config;
    }

    /**
     * Smooths the image with a Gaussian of sigma 1 / alphaDeriche, then takes the gradient's
     * magnitude by central differences. Needs the config.
     */
    public void computeGrad(ImageProcessor image) {
        ImageProcessor smooth = image.convertToFloat().duplicate();
        smooth.blurGaussian(1.0 / config.alphaDeriche);
        int width = smooth.getWidth();
        int height = smooth.getHeight();
        grad = new FloatProcessor(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float gx = (smooth.getf(Math.min(x + 1, width - 1), y) - smooth.getf(Math.max(x - 1, 0), y)) / 2;
                float gy = (smooth.getf(x, Math.min(y + 1, height - 1)) - smooth.getf(x, Math.max(y - 1, 0))) / 2;
                grad.setf(x, y, (float) Math.sqrt(gx * gx + gy * gy));
            }
        }
        // An image wider than the working width is shown scaled down, so its points lie farther
        // apart in full-size pixels.
        spacing = POINT_SPACING * Math.max(1.0, (double) width / NewJFrame.WORKING_WIDTH);
    }

    /**
     * Runs the contour until it settles or MAX_ITERATIONS have run. Needs Init, the config and
     * computeGrad.
     */
    public void principal() {
        resample();
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            double largestMove = step();
            resample();
            if (largestMove < SETTLED) {
                break;
            }
        }
    }

    /**
     * Moves every point once and returns the largest move. A point steps toward its nearest edge
     * by at most maxDisplacement; then each step is averaged with its neighbours' with weight
     * regMin where the point sees an edge and regMax where it sees none, so those follow. A point
     * that sees no edge at all is drawn toward its neighbours as well.
     */
    private double step() {
        int n = points.size();
        double[] dx = new double[n];
        double[] dy = new double[n];
        boolean[] onEdge = new boolean[n];
        double[] tx = new double[n];
        double[] ty = new double[n];
        for (int i = 0; i < n; i++) {
            Point2d p = points.get(i);
            Point2d previous = points.get((i + n - 1) % n);
            Point2d next = points.get((i + 1) % n);
            double length = Math.hypot(next.x - previous.x, next.y - previous.y);
            if (length == 0) {
                continue;
            }
            double nx = -(next.y - previous.y) / length;
            double ny = (next.x - previous.x) / length;
            Double distance = nearestEdge(p, nx, ny);
            if (distance != null) {
                onEdge[i] = true;
                double move = Math.max(-config.maxDisplacement, Math.min(config.maxDisplacement, distance));
                dx[i] = move * nx;
                dy[i] = move * ny;
            } else if (nearestEdge(p, ny, -nx) == null) {
                // With no edge in reach across or along the contour, the point is also drawn half
                // way toward the middle of its neighbours, at most maxDisplacement, so that it
                // cannot stay behind them.
                tx[i] = ((previous.x + next.x) / 2 - p.x) / 2;
                ty[i] = ((previous.y + next.y) / 2 - p.y) / 2;
                double pull = Math.hypot(tx[i], ty[i]);
                if (pull > config.maxDisplacement) {
                    tx[i] *= config.maxDisplacement / pull;
                    ty[i] *= config.maxDisplacement / pull;
                }
            }
        }
        double largestMove = 0;
        for (int i = 0; i < n; i++) {
            int previous = (i + n - 1) % n;
            int next = (i + 1) % n;
            double weight = onEdge[i] ? config.regMin : config.regMax;
            double mx = (dx[i] + weight * (dx[previous] + dx[next]) / 2) / (1 + weight) + tx[i];
            double my = (dy[i] + weight * (dy[previous] + dy[next]) / 2) / (1 + weight) + ty[i];
            points.get(i).x += mx;
            points.get(i).y += my;
            largestMove = Math.max(largestMove, Math.hypot(mx, my));
        }
        return largestMove;
    }

    /**
     * The signed distance along the normal to the nearest edge within distMax, or null. An edge is
     * a local maximum of the gradient along the normal that reaches gradThreshold.
     */
    private Double nearestEdge(Point2d p, double nx, double ny) {
        for (double t = 0; t <= config.distMax; t += SEARCH_STEP) {
            if (isEdge(p, nx, ny, t)) {
                return t;
            }
            if (t > 0 && isEdge(p, nx, ny, -t)) {
                return -t;
            }
        }
        return null;
    }

    private boolean isEdge(Point2d p, double nx, double ny, double t) {
        double g = gradAt(p, nx, ny, t);
        return g >= config.gradThreshold && g >= gradAt(p, nx, ny, t - SEARCH_STEP)
                && g > gradAt(p, nx, ny, t + SEARCH_STEP);
    }

    private double gradAt(Point2d p, double nx, double ny, double t) {
        return grad.getInterpolatedValue(p.x + t * nx, p.y + t * ny);
    }

    /**
     * Places the points evenly along the closed contour, at least spacing apart.
     */
    private void resample() {
        int n = points.size();
        double[] along = new double[n + 1];
        for (int i = 0; i < n; i++) {
            Point2d a = points.get(i);
            Point2d b = points.get((i + 1) % n);
            along[i + 1] = along[i] + Math.hypot(b.x - a.x, b.y - a.y);
        }
        double perimeter = along[n];
        int count = Math.max(3, (int) (perimeter / spacing));
        List<Point2d> sampled = new ArrayList<Point2d>();
        int segment = 0;
        for (int k = 0; k < count; k++) {
            double s = k * perimeter / count;
            while (along[segment + 1] < s) {
                segment++;
            }
            Point2d a = points.get(segment);
            Point2d b = points.get((segment + 1) % n);
            double length = along[segment + 1] - along[segment];
            double f = length == 0 ? 0 : (s - along[segment]) / length;
            sampled.add(new Point2d(a.x + f * (b.x - a.x), a.y + f * (b.y - a.y)));
        }
        points = sampled;
    }

    public int getNbPoints() {
        return points.size();
    }

    public Point2d getPoint(int i) {
        return points.get(i);
    }
}
