/*
 * Drives a shown main window from the test thread: every action, including mouse events dispatched
 * straight to the image panel, goes through invokeAndWait, so the checks that follow see its
 * finished effect. Each test gets a fresh disk picture from ComplexImageTest and a new window,
 * which is disposed afterwards.
 */
package quavolix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import quavolix.model.ComplexImage;
import quavolix.model.ComplexImageTest;
import quavolix.model.Layer;
import quavolix.model.LayerSet;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.io.File;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NewJFrameTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ComplexImage image;
    private NewJFrame frame;

    @Before
    public void openWindow() throws Exception {
        image = ComplexImageTest.diskImage(folder.getRoot());
        SwingUtilities.invokeAndWait(() -> {
            frame = new NewJFrame(image);
            frame.setVisible(true);
        });
    }

    @After
    public void closeWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    private void mouse(int id, int x, int y, int button) throws Exception {
        // The modifiers match the button, so the panel's right-click test sees button 3 as down.
        int modifiers = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        SwingUtilities.invokeAndWait(() -> frame.imagePanel.dispatchEvent(
                new MouseEvent(frame.imagePanel, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button)));
    }

    /**
     * Press then release, so that no picked point stays set for a later drag.
     */
    private void click(int x, int y, int button) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, button);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, button);
    }

    @Test
    public void theMouseOutlinesTheCurrentLayer() throws Exception {
        Layer layer = image.getLayerSet().getCurrentLayer();
        click(100, 100, MouseEvent.BUTTON1);
        click(300, 100, MouseEvent.BUTTON1);
        click(300, 300, MouseEvent.BUTTON1);
        // Near the segment between the first two points, this click ends up between them rather
        // than at the end.
        click(200, 102, MouseEvent.BUTTON1);
        assertEquals(Arrays.asList(new Point(100, 100), new Point(200, 102), new Point(300, 100), new Point(300, 300)),
                layer.getPoints());

        // A press close to the first point closes the outline instead of adding a fifth point.
        click(102, 101, MouseEvent.BUTTON1);
        assertTrue(layer.isCompleted());
        assertEquals(4, layer.numberOfPoints());

        // The press at (299, 301) picks the point (300, 300), and the drag moves that same point.
        mouse(MouseEvent.MOUSE_PRESSED, 299, 301, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_DRAGGED, 320, 330, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_RELEASED, 320, 330, MouseEvent.BUTTON1);
        assertEquals(new Point(320, 330), layer.getPoints().get(3));
        // The moved outline is still closed.
        PathIterator segments = layer.getPath().getPathIterator(null);
        int last = -1;
        // Walks every segment of the path; the last must close it.
        for (float[] coords = new float[6]; !segments.isDone(); segments.next()) {
            last = segments.currentSegment(coords);
        }
        assertEquals(PathIterator.SEG_CLOSE, last);

        // A right-click on the second point removes it.
        click(200, 102, MouseEvent.BUTTON3);
        assertEquals(Arrays.asList(new Point(100, 100), new Point(300, 100), new Point(320, 330)), layer.getPoints());
    }

    @Test
    public void layersAreAddedChosenAndRemoved() throws Exception {
        LayerSet layers = image.getLayerSet();
        Layer first = layers.getCurrentLayer();
        // The list shows the newest layer first and selects it as the current layer.
        SwingUtilities.invokeAndWait(() -> frame.newLayer());
        assertEquals(2, frame.layerList.getModel().getSize());
        assertSame(layers.get(1), frame.layerList.getModel().getElementAt(0));
        assertSame(layers.get(1), frame.layerList.getSelectedValue());

        // A selection made in the list makes that layer current.
        SwingUtilities.invokeAndWait(() -> frame.layerList.setSelectedValue(first, false));
        assertSame(first, layers.getCurrentLayer());

        SwingUtilities.invokeAndWait(() -> frame.removeLayer());
        assertEquals(1, frame.layerList.getModel().getSize());
        assertFalse(layers.getCurrentLayer() == first);
        // Removing the only layer left still leaves the set with one layer.
        SwingUtilities.invokeAndWait(() -> frame.removeLayer());
        assertEquals(1, layers.size());
    }

    @Test
    public void openRestoresASavedFileAndResetsForAPlainImage() throws Exception {
        // Two layers with one point each are saved before anything is reopened.
        click(100, 100, MouseEvent.BUTTON1);
        SwingUtilities.invokeAndWait(() -> frame.newLayer());
        click(50, 60, MouseEvent.BUTTON1);
        File saved = folder.newFile("work.qvx");
        image.save(saved);

        // Reopening the plain picture leaves one empty layer and a copy scaled to the working
        // width.
        SwingUtilities.invokeAndWait(() -> frame.open(new File(folder.getRoot(), "picture.png")));
        assertEquals(1, image.getLayerSet().size());
        assertEquals(0, image.getLayerSet().getCurrentLayer().numberOfPoints());
        assertEquals(NewJFrame.WORKING_WIDTH, image.getScaledImagePlus().getWidth());
        assertEquals(1, frame.layerList.getModel().getSize());

        // The saved file brings back both layers, each with its single point.
        SwingUtilities.invokeAndWait(() -> frame.open(saved));
        assertEquals(2, frame.layerList.getModel().getSize());
        assertEquals(Arrays.asList(new Point(100, 100)), image.getLayerSet().get(0).getPoints());
        assertEquals(Arrays.asList(new Point(50, 60)), image.getLayerSet().get(1).getPoints());
    }
}
