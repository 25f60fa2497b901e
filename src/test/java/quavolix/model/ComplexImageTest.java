/*
 * Tests the model on a synthetic picture: diskImage draws it at 1280 by 960, writes it as a PNG,
 * then loads and scales it to the working width, so every coordinate in these tests is half the
 * picture's. The snake tests put a start outline on the current layer, run snake and check the
 * points' distance from the centre, their number and their order round it. The save test compares
 * layers and pixels after a round trip through a file.
 */
package quavolix.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import quavolix.ui.NewJFrame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComplexImageTest {

    /** The disk's centre and radius at the working scale (0.5 for this 1280 pixel wide image). */
    static final int CX = 320, CY = 240, R = 100;

    /**
     * Gives each test an empty folder of its own.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetSettings() {
        // One test lowers the gradient threshold, so it is set back after each test and does not
        // reach the others.
        Settings.putInt("grad-treshold", ComplexImage.GRAD_TRESHOLD_DEFAULT);
    }

    /**
     * A bright disk of radius 2 * R on a dark ground with a faint ring of radius 2 * (R + 7.5)
     * around it, opened and scaled as the main window does.
     */
    public static ComplexImage diskImage(File dir) throws IOException {
        BufferedImage picture = new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        // The ground is 20, the ring 24 and the disk 220; the faint step from 20 to 24 lies at
        // radius 215, which is 107.5 at the working scale, and the snake tests show the default
        // threshold passes over it.
        g.setColor(new Color(20, 20, 20));
        g.fillRect(0, 0, 1280, 960);
        g.setColor(new Color(24, 24, 24));
        g.fillOval(2 * CX - 215, 2 * CY - 215, 430, 430);
        g.setColor(new Color(220, 220, 220));
        g.fillOval(2 * CX - 2 * R, 2 * CY - 2 * R, 4 * R, 4 * R);
        return open(dir, picture);
    }

    private static ComplexImage open(File dir, BufferedImage picture) throws IOException {
        // The name matters: NewJFrameTest opens this file again as a plain image.
        File file = new File(dir, "picture.png");
        ImageIO.write(picture, "png", file);
        ComplexImage image = new ComplexImage();
        image.load(file);
        image.scale(NewJFrame.WORKING_WIDTH);
        return image;
    }

    /** An octagon of the given radius around the disk, on the current layer. */
    static void outline(ComplexImage image, int radius) {
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            // Corners lie at 45 degree steps, truncated to whole pixels; radius 135 at 45 degrees
            // gives (415, 335).
            image.getLayerSet().addPointToCurrentLayer((int) (CX + radius * Math.cos(angle)),
                    (int) (CY + radius * Math.sin(angle)));
        }
    }

    /** Every step turns the same way around the centre, once round in all. */
    private static void assertContourOrder(List<Point> points, double cx, double cy) {
        double firstTurn = 0;
        double totalTurn = 0;
        for (int i = 0; i < points.size(); i++) {
            Point a = points.get(i);
            Point b = points.get((i + 1) % points.size());
            // IEEEremainder wraps each angle step into minus pi to pi, so a step across the
            // negative x axis, say from 3.0 to -3.0 radians, counts as about 0.28 and not -6.0.
            double turn = Math.IEEEremainder(Math.atan2(b.y - cy, b.x - cx) - Math.atan2(a.y - cy, a.x - cx), 2 * Math.PI);
            firstTurn = (i == 0) ? turn : firstTurn;
            // A step turning the other way, or one that does not turn at all, fails here.
            assertTrue(turn * firstTurn > 0);
            totalTurn += turn;
        }
        assertEquals(2 * Math.PI, Math.abs(totalTurn), 1e-6);
    }

    private static double meanRadius(List<Point> points) {
        double sum = 0;
        for (Point p : points) {
            sum += p.distance(CX, CY);
        }
        return sum / points.size();
    }

    @Test
    public void snakeFitsTheOutlineToTheEdge() throws IOException {
        ComplexImage image = diskImage(folder.getRoot());
        // The octagon's corners, the first point among them, lie farther from the edge than
        // dist-max.
        outline(image, 135);
        // A circle of radius 100 is about 628 pixels round, so more than 40 points keeps them at
        // most about 15 apart, and each must lie within 3 pixels of the edge.
        image.snake();
        Layer layer = image.getLayerSet().getCurrentLayer();
        assertTrue(layer.isCompleted());
        assertTrue(layer.getPoints().size() > 40);
        for (Point p : layer.getPoints()) {
            assertEquals(R, p.distance(CX, CY), 3);
        }
        assertContourOrder(layer.getPoints(), CX, CY);

        // Both sides of a bar 4 pixels wide lie within Layer.LINE_DIST of each other, and the
        // result still comes back in contour order.
        BufferedImage picture = new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(220, 220, 220));
        // In working pixels the bar covers x 220 to 420 and y 238 to 242; the start rectangle
        // encloses it, and the centre (320, 240) lies inside it.
        g.fillRect(2 * 220, 2 * 238, 2 * 200, 2 * 4);
        image = open(folder.getRoot(), picture);
        int[][] start = {{200, 225}, {440, 225}, {440, 255}, {200, 255}};
        for (int[] p : start) {
            image.getLayerSet().addPointToCurrentLayer(p[0], p[1]);
        }
        image.snake();
        assertContourOrder(image.getLayerSet().getCurrentLayer().getPoints(), 320, 240);
    }

    @Test
    public void snakeTakesOnlyEdgesAtTheGradientThreshold() throws IOException {
        ComplexImage image = diskImage(folder.getRoot());
        outline(image, 120);
        image.snake();
        assertEquals(R, meanRadius(image.getLayerSet().getCurrentLayer().getPoints()), 2);

        Settings.putInt("grad-treshold", 1);
        image.getLayerSet().getCurrentLayer().removeAllPoints();
        outline(image, 120);
        // With threshold 1 the faint ring counts as an edge too, and the outline, started at
        // radius 120 outside it, stops there at R + 7.5.
        image.snake();
        assertEquals(R + 7.5, meanRadius(image.getLayerSet().getCurrentLayer().getPoints()), 2);
    }

    @Test
    public void saveAndLoadKeepTheLayersAndThePixels() throws IOException {
        ComplexImage image = diskImage(folder.getRoot());
        outline(image, 120);
        image.getLayerSet().getCurrentLayer().setCompleted(true);
        image.getLayerSet().addNewLayer();
        image.getLayerSet().addPointToCurrentLayer(10, 20);
        // Two layers, the first a completed octagon and the second with one point, are saved and
        // loaded into a fresh image.
        File file = folder.newFile("work.qvx");
        image.save(file);

        ComplexImage loaded = new ComplexImage();
        loaded.load(file);
        LayerSet layers = loaded.getLayerSet();
        assertEquals(2, layers.size());
        for (int i = 0; i < 2; i++) {
            Layer saved = image.getLayerSet().get(i);
            assertEquals(saved.getName(), layers.get(i).getName());
            assertEquals(saved.getDepth(), layers.get(i).getDepth(), 0);
            assertEquals(saved.getPoints(), layers.get(i).getPoints());
        }
        assertTrue(layers.get(0).isCompleted());
        assertEquals(image.getLayerSet().getBackgroundLayer().getDepth(), layers.getBackgroundLayer().getDepth(), 0);
        assertEquals(NewJFrame.WORKING_WIDTH, loaded.getScaledImagePlus().getWidth());
        // Both sides are converted to RGB so that each gives an int array of packed pixel values
        // to compare.
        assertArrayEquals((int[]) image.getImagePlus().getProcessor().convertToRGB().getPixels(),
                (int[]) loaded.getImagePlus().getProcessor().convertToRGB().getPixels());
    }
}
