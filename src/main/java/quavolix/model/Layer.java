/*
 * Keeps one outline as an ordered list of points together with a Path2D drawn from them. The path
 * is a cache: changes to the points set the shouldConstructPath flag, and getPath rebuilds the
 * path only while that flag is set. A layer stays open while points are appended. It becomes
 * completed, a closed polygon, when its first point is selected again or setCompleted is called,
 * and after that new points can only be inserted into existing segments.
 */
package quavolix.model;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.io.Serializable;
import java.util.Vector;

public class Layer implements Serializable {

    /**
     * Set by LayerSet from the layer's position, as index / DEPTH_SCALE.
     */
    private float depth = 0;
    private Path2D path;
    private Vector<Point> points;
    private boolean shouldConstructPath;
    private boolean completed;
    private String name;
    /**
     * Distance thresholds in layer pixels: PROX_DIST for picking a point and LINE_DIST for hitting
     * a segment.
     */
    public final int PROX_DIST = 6;
    public final int LINE_DIST = 5;

    public Layer() {
        points = new Vector<Point>();
        path = new Path2D.Float();
        shouldConstructPath = true;
        completed = false;
    }

    /**
     * A click within LINE_DIST of a segment inserts the point before that segment's end. For
     * example, on a completed square (0,0),(10,0),(10,10),(0,10), a click at (5,2) lies 2 from the
     * first segment, so it goes in at index 1. Otherwise the point is appended while the layer is
     * open, or ignored with a null result once the layer is completed.
     */
    public Point addPoint(int x, int y) {
        Point p = null;
        Point nearbyLine = getNearbyLineSegment(x, y);
        if (nearbyLine != null) {
            p = new Point(x, y);
            points.add(getIndexOfPoint(nearbyLine), p);
            setShouldConstructPath(true);
        } else if (!isCompleted()) {
            p = new Point(x, y);
            points.add(p);
            setShouldConstructPath(true);
        }
        return p;
    }

    /**
     * Vector.remove uses Point.equals, so the first point with the same coordinates is removed.
     */
    public boolean removePoint(Point p) {
        setShouldConstructPath(true);
        return points.remove(p);
    }

    /**
     * Replaces the vector rather than emptying it, so a vector obtained earlier from getPoints
     * keeps the old points.
     */
    public void removeAllPoints() {
        points = new Vector<Point>();
        completed = false;
        setShouldConstructPath(true);
    }

    public Path2D getPath() {
        constructPath();
        return path;
    }

    /**
     * Returns the live vector; adding to it directly does not mark the path stale.
     */
    public Vector<Point> getPoints() {
        return points;
    }

    /**
     * Picking the first point of an open layer closes it. The comparison is by identity, so only
     * that exact object counts.
     */
    public Point selectNearbyPoint(int x, int y) {
        Point point = getNearbyPoint(x, y);
        if (!isCompleted() && point != null && point == points.get(0)) {
            setCompleted(true);
            setShouldConstructPath(true);
        }
        return point;
    }

    /**
     * Returns the first point in list order that lies closer than PROX_DIST, which is not
     * necessarily the closest one.
     */
    public Point getNearbyPoint(int x, int y) {
        for (Point point : points) {
            if (point.distance(x, y) < PROX_DIST) {
                return point;
            }
        }
        return null;
    }

    /**
     * Returns the end point of the first segment closer than LINE_DIST. An open layer skips the
     * closing segment from last point to first, so an open layer with a single point never
     * matches. A completed layer checks that closing segment through the wrap-around index.
     */
    public Point getNearbyLineSegment(int x, int y) {
        int size = points.size();
        for (int i = 0; i < size; ++i) {
            if (!isCompleted() && i == size - 1) {
                continue;
            }
            Point a = points.get(i);
            Point b = points.get((i + 1) % size);
            if (Line2D.ptSegDist(a.x, a.y, b.x, b.y, x, y) < LINE_DIST) {
                return b;
            }
        }
        return null;
    }

    public int numberOfPoints() {
        return points.size();
    }

    /**
     * Compares by identity rather than equals, and gives -1 when the object is not in the list.
     */
    public int getIndexOfPoint(Point p) {
        int size = points.size();
        for (int i = 0; i < size; ++i) {
            if (points.get(i) == p) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scales a clone, so the cached path keeps its coordinates; for example, s = 2 turns (3,4)
     * into (6,8).
     */
    public Path2D scalePath(double s) {
        Path2D scaled = (Path2D) getPath().clone();
        AffineTransform transformation = new AffineTransform();
        transformation.scale(s, s);
        scaled.transform(transformation);
        return scaled;
    }

    public float getDepth() {
        return depth;
    }

    public void setDepth(float depth) {
        this.depth = depth;
    }

    /**
     * The first point starts the path and every later point draws a line to it; a completed
     * layer's path is closed again.
     */
    private void constructPath() {
        if (isShouldConstructPath()) {
            setShouldConstructPath(false);
            path.reset();
            for (Point point : points) {
                if (path.getCurrentPoint() == null) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            if (completed && path.getCurrentPoint() != null) {
                path.closePath();
            }
        }
    }

    /**
     * @return the shouldConstructPath
     */
    public boolean isShouldConstructPath() {
        return shouldConstructPath;
    }

    /**
     * @param shouldConstructPath the shouldConstructPath to set
     */
    public void setShouldConstructPath(boolean shouldConstructPath) {
        this.shouldConstructPath = shouldConstructPath;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the completed
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * @param completed the completed to set
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
        if (completed) {
            getPath().closePath();
        }
    }

    public Point getCenterOfMass() {
        return determineAverage();
    }

/**
 * Only approximated the center of mass using average; a layer without points gives (0, 0)
 * @return Point which represents the average of all points
 */
private Point determineAverage() {
    int x = 0;
    int y = 0;

    int count = points.size();
    if (count == 0) {
        return new Point(0, 0);
    }
    for (Point point : points) {
        x += point.x;
        y += point.y;
        }
    // Integer division truncates, so points (0,0),(1,0),(2,1) give (1,0).
    x /= count;
    y /= count;
    
    return new Point(x, y);
}    
    
    /**
     * Center of the path's bounding box, truncated to ints.
     */
    private Point determineCenterOfBoundingBox() {
        Rectangle bounds = getPath().getBounds();
        int x = (int) (bounds.getX() + (bounds.getWidth() / 2.0));
        int y = (int) (bounds.getY() + (bounds.getHeight() / 2.0));
        
        return new Point(x,y);
    }
}
