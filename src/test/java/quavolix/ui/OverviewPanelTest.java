/*
 * Builds the main window on the Swing thread with two completed three-point outlines and one empty
 * layer, opens its 3D view, and checks the overview canvas by painting it into off-screen images.
 * The canvas may take time to render, so every check polls through newFrame until it shows at
 * least three colours and, if an earlier frame is given, differs from it. One test changes the
 * camera depth and expects a new picture; the other exports frames and checks the written files.
 */
package quavolix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import quavolix.model.ComplexImage;
import quavolix.model.ComplexImageTest;
import quavolix.model.Settings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OverviewPanelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private NewJFrame frame;

    /** The main window with two outlined layers and an empty one, and its 3D view built. */
    @Before
    public void show3D() throws Exception {
        ComplexImage image = ComplexImageTest.diskImage(folder.getRoot());
        image.getLayerSet().getCurrentLayer().addPoint(200, 120);
        image.getLayerSet().getCurrentLayer().addPoint(440, 120);
        image.getLayerSet().getCurrentLayer().addPoint(320, 360);
        image.getLayerSet().getCurrentLayer().setCompleted(true);
        image.getLayerSet().addNewLayer();
        image.getLayerSet().getCurrentLayer().addPoint(280, 200);
        image.getLayerSet().getCurrentLayer().addPoint(360, 200);
        image.getLayerSet().getCurrentLayer().addPoint(320, 280);
        image.getLayerSet().getCurrentLayer().setCompleted(true);
        // A new layer has no points yet.
        image.getLayerSet().addNewLayer();
        SwingUtilities.invokeAndWait(() -> {
            frame = new NewJFrame(image);
            frame.setVisible(true);
            frame.show3D();
        });
    }

    @After
    public void closeWindow() throws Exception {
        // Puts the stored scale factor back to its default so later tests start from the same
        // setting.
        Settings.putDouble("scale-factor", Image3DPanel.SCALE_FACTOR_DEFAULT);
        SwingUtilities.invokeAndWait(() -> frame.dispose());
        // The null case covers a run where export never created the folder; the folder can only be
        // deleted once its files are gone.
        File[] written = new File("screenshots").listFiles();
        for (File file : written == null ? new File[0] : written) {
            file.delete();
        }
        new File("screenshots").delete();
    }

    /**
     * Returns the canvas pixels row by row, width times height values, as painted into an RGB
     * image of the canvas's current size.
     */
    private int[] frame() {
        BufferedImage shot = new BufferedImage(frame.overview.canvas.getWidth(), frame.overview.canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        frame.overview.canvas.paint(shot.getGraphics());
        return shot.getRGB(0, 0, shot.getWidth(), shot.getHeight(), null, 0, shot.getWidth());
    }

    /** Waits up to ten seconds for a rendered frame that is not blank and differs from the one given. */
    private int[] newFrame(int[] before) throws InterruptedException {
        int[] now = frame();
        // At most 100 tries of 100 ms each; with before null, Arrays.equals is false for a painted
        // frame, so the loop only waits for a non-blank one.
        for (int i = 0; i < 100 && (colours(now) < 3 || Arrays.equals(before, now)); i++) {
            Thread.sleep(100);
            now = frame();
        }
        return now;
    }

    private static int colours(int[] pixels) {
        Set<Integer> colours = new HashSet<Integer>();
        for (int pixel : pixels) {
            colours.add(pixel);
        }
        return colours.size();
    }

    @Test
    public void cameraDepthMovesTheLayers() throws Exception {
        int[] before = newFrame(null);
        assertTrue(colours(before) >= 3);
        // Runs on the Swing thread, like the window's construction in show3D.
        SwingUtilities.invokeAndWait(() -> frame.setCameraDepth(3));
        assertFalse(Arrays.equals(before, newFrame(before)));
    }

    @Test
    public void exportWritesRenderedFrames() throws Exception {
        newFrame(null);
        frame.overview.export();
        // The export must leave 700 files, numbered 0000 to 0699 after the fixed name prefix.
        assertEquals(700, new File("screenshots").list().length);
        int[][] written = new int[2][];
        for (int i = 0; i < 2; i++) {
            BufferedImage shot = ImageIO.read(new File("screenshots", i == 0 ? "screenshottest0000.png" : "screenshottest0699.png"));
            written[i] = shot.getRGB(0, 0, shot.getWidth(), shot.getHeight(), null, 0, shot.getWidth());
            assertTrue(colours(written[i]) >= 3);
        }
        // The first and last exported frames must differ, so the export does not repeat a single
        // image.
        assertFalse(Arrays.equals(written[0], written[1]));
    }
}
