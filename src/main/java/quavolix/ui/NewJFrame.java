/*
 * Shows the scaled working image with every layer's outline in one tab and the 3D overview in
 * another, beside a list of layers and buttons that act on the image's layer set. The window
 * observes both the image and its layer set, and each notification refills the list and repaints
 * the image panel. While the list is being refilled, the refreshing flag keeps the list's own
 * selection events from writing back into the layer set. The 3D canvas exists only once show3D has
 * loaded the overview, so stereo mode, camera depth and export each check for it or build it
 * first.
 */
package quavolix.ui;

import anaglyphcanvas3d.StereoMode;

import quavolix.model.ComplexImage;
import quavolix.model.Layer;
import quavolix.model.LayerSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The main window: the working copy of the image with the layers' outlines, the list of layers and
 * the 3D overview.
 */
public class NewJFrame extends JFrame implements Observer {

    /** The width the image is scaled down to for outlining. */
    public static final int WORKING_WIDTH = 640;

    private final ComplexImage image;
    final ImagePanel imagePanel = new ImagePanel();
    final JList<Layer> layerList = new JList<Layer>();
    final OverviewPanel overview = new OverviewPanel();
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * The mode to apply whenever the overview is built; it also decides which radio item starts
     * checked, since the field is set before createMenuBar runs.
     */
    private StereoMode stereoMode = StereoMode.OFF;
    /** Set while the list is refilled, so that its selection events do not change the layer set. */
    private boolean refreshing;

    public NewJFrame(ComplexImage image) {
        super("Quavolix");
        this.image = image;
        // Registered with both, so a change reported by either the image or its layer set reaches
        // update.
        image.addObserver(this);
        image.getLayerSet().addObserver(this);
        // Menus drawn as lightweight popups would be hidden behind the heavyweight 3D canvas.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        // A choice made by the user makes that layer current; events fired during refreshList, and
        // the null selection of an emptied list, are ignored.
        layerList.addListSelectionListener(e -> {
            if (!refreshing && layerList.getSelectedValue() != null) {
                image.getLayerSet().setCurrentLayer(layerList.getSelectedValue());
            }
        });
        JPanel buttons = new JPanel(new GridLayout(0, 1));
        buttons.add(button("New layer", e -> newLayer()));
        buttons.add(button("Remove layer", e -> removeLayer()));
        buttons.add(button("Snake", e -> snake()));
        JPanel side = new JPanel(new BorderLayout());
        side.add(new JScrollPane(layerList), BorderLayout.CENTER);
        side.add(buttons, BorderLayout.SOUTH);

        tabs.addTab("Image", imagePanel);
        tabs.addTab("3D", overview);
        add(tabs, BorderLayout.CENTER);
        add(side, BorderLayout.EAST);
        setJMenuBar(createMenuBar());
        // Fills the list once now, since update runs only on later notifications.
        refreshList();
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // pack asks ImagePanel for its preferred size, which reads the scaled image, so the image
        // must be scaled before the window is built, as main does.
        pack();
    }

    /**
     * Asks for the image (cancel ends the program), makes the first layer and shows the window.
     */
    public static void main(String[] args) {
        // Runs on the event thread; the first layer is added and the image scaled before the
        // window is built, because the window reads both at once.
        SwingUtilities.invokeLater(() -> {
            ComplexImage image = new ComplexImage();
            image.openImage();
            image.getLayerSet().addNewLayer();
            image.scale(WORKING_WIDTH);
            new NewJFrame(image).setVisible(true);
        });
    }

    private JMenuBar createMenuBar() {
        JMenu file = new JMenu("File");
        file.add(item("Open...", e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                open(chooser.getSelectedFile());
            }
        }));
        file.add(item("Save...", e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                image.save(chooser.getSelectedFile());
            }
        }));
        file.add(item("Export frames", e -> exportFrames()));

        JMenu view = new JMenu("3D");
        view.add(item("Show 3D view", e -> show3D()));
        JMenu stereo = new JMenu("Stereo mode");
        ButtonGroup group = new ButtonGroup();
        for (StereoMode mode : StereoMode.values()) {
            JRadioButtonMenuItem choice = new JRadioButtonMenuItem(mode.toString(), mode == stereoMode);
            choice.addActionListener(e -> setStereoMode(mode));
            group.add(choice);
            stereo.add(choice);
        }
        view.add(stereo);
        view.add(item("Camera depth...", e -> {
            // The current depth fills the dialog; cancel returns null and changes nothing, while
            // text that is not a number makes parseFloat throw.
            String answer = JOptionPane.showInputDialog(this, "Camera depth", overview.getCameraDepth());
            if (answer != null) {
                setCameraDepth(Float.parseFloat(answer));
            }
        }));

        JMenuBar bar = new JMenuBar();
        bar.add(file);
        bar.add(view);
        return bar;
    }

    private static JMenuItem item(String text, ActionListener action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(action);
        return item;
    }

    private static JButton button(String text, ActionListener action) {
        JButton button = new JButton(text);
        button.addActionListener(action);
        return button;
    }

    void newLayer() {
        image.getLayerSet().addNewLayer();
    }

    void removeLayer() {
        LayerSet layers = image.getLayerSet();
        // Removes whichever layer is current, not one named elsewhere; a click in the list is what
        // makes a layer current.
        layers.remove(layers.getCurrentLayerIndex());
    }

    void snake() {
        // snake fits the current layer's outline to the image's edges; the repaint shows the moved
        // points.
        image.snake();
        imagePanel.repaint();
    }

    /**
     * Opens a saved file or a plain image; a plain image comes back unscaled.
     */
    void open(File file) {
        image.load(file);
        // A saved file brings its scaled copy with it; only when none came back is the image
        // scaled to the working width.
        if (image.getScaledImagePlus() == null) {
            image.scale(WORKING_WIDTH);
        }
        pack();
    }

    void show3D() {
        tabs.setSelectedComponent(overview);
        // Loading the perspective puts the layers into the overview; the stored stereo mode is
        // applied after it, and revalidate lays the panel out again.
        overview.loadPerspective(image);
        overview.setStereoMode(stereoMode);
        overview.revalidate();
    }

    /** Until the 3D view is built there is no canvas; the mode is applied when it is. */
    void setStereoMode(StereoMode mode) {
        stereoMode = mode;
        if (overview.canvas != null) {
            overview.setStereoMode(mode);
        }
    }

    void setCameraDepth(float depth) {
        overview.setCameraDepth(depth);
        // The depth is stored even before the 3D view exists; the layers are placed again only
        // when the canvas is there.
        if (overview.canvas != null) {
            overview.transformAllLayers();
        }
    }

    /** Writes the frames from a thread of its own, so the window stays live meanwhile. */
    void exportFrames() {
        if (overview.canvas == null) {
            // Builds the view on the calling thread first, so that export finds a canvas to draw.
            show3D();
        }
        new Thread(overview::export).start();
    }

    @Override
    public void update(Observable o, Object arg) {
        refreshList();
        imagePanel.repaint();
    }

    private void refreshList() {
        refreshing = true;
        // The list shows the layers in reverse order, so the newest layer is on top; the current
        // layer is selected and scrolled into view.
        layerList.setListData(image.getLayerSet().getReverseVector());
        layerList.setSelectedValue(image.getLayerSet().getCurrentLayer(), true);
        refreshing = false;
    }

    /**
     * The working copy of the image with every layer's outline. A press on a point of the current
     * layer picks it for dragging, a press elsewhere adds a point, and a right-click on a point
     * removes it.
     */
    class ImagePanel extends JPanel {

        /**
         * The layer's own point picked by the last press, moved in place by drags; null after a
         * press that added a point, so drags then do nothing, and cleared on release.
         */
        private Point dragged;

        ImagePanel() {
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    Layer layer = image.getLayerSet().getCurrentLayer();
                    if (SwingUtilities.isRightMouseButton(e)) {
                        // A right-click removes the point near the cursor, if there is one, and
                        // never adds a point.
                        Point point = layer.getNearbyPoint(e.getX(), e.getY());
                        if (point != null) {
                            layer.removePoint(point);
                        }
                    } else {
                        // A left press near a point of the current layer picks it; anywhere else a
                        // point goes to the current layer, where the layer set decides its place
                        // in the outline.
                        dragged = layer.selectNearbyPoint(e.getX(), e.getY());
                        if (dragged == null) {
                            image.getLayerSet().addPointToCurrentLayer(e.getX(), e.getY());
                        }
                    }
                    repaint();
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if (dragged != null) {
                        dragged.setLocation(e.getX(), e.getY());
                        // Flags the layer so that its path is built again from the moved point
                        // before it is next drawn.
                        image.getLayerSet().getCurrentLayer().setShouldConstructPath(true);
                        repaint();
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    dragged = null;
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(image.getScaledImagePlus().getWidth(), image.getScaledImagePlus().getHeight());
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.drawImage(image.getScaledImagePlus().getImage(), 0, 0, null);
            Layer current = image.getLayerSet().getCurrentLayer();
            // Every layer's outline is drawn, the current one in red and the others in yellow, in
            // the list's reverse order.
            for (Layer layer : image.getLayerSet().getReverseVector()) {
                g2.setColor(layer == current ? Color.RED : Color.YELLOW);
                g2.draw(layer.getPath());
            }
            g2.setColor(Color.RED);
            // Only the current layer's points get handles, squares 5 pixels wide centred on each
            // point.
            for (Point point : current.getPoints()) {
                g2.fillRect(point.x - 2, point.y - 2, 5, 5);
            }
        }
    }
}
