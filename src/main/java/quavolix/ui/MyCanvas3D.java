package quavolix.ui;

import anaglyphcanvas3d.AnaglyphCanvas3D;

import java.awt.AWTException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Robot;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The canvas of a 3D view; it knows the panel that shows it.
 */
public class MyCanvas3D extends AnaglyphCanvas3D {

    private Image3DPanel panel;

    public MyCanvas3D(GraphicsConfiguration config, Image3DPanel panel) {
        super(config);
        this.panel = panel;
    }

    public Image3DPanel getPanel() {
        return panel;
    }

    public void setPanel(Image3DPanel panel) {
        this.panel = panel;
    }

    /**
     * Java 3D draws into the window, never into a Graphics, so a Graphics of an image (as export
     * passes) gets a copy of the frame now on the screen.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (((Graphics2D) g).getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_IMAGE_BUFFER) {
            try {
                Robot robot = new Robot(getGraphicsConfiguration().getDevice());
                g.drawImage(robot.createScreenCapture(new Rectangle(getLocationOnScreen(), getSize())), 0, 0, null);
            } catch (AWTException ex) {
                Logger.getLogger(MyCanvas3D.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
