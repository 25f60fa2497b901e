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
    private final Object swapLock = new Object();
    private long swaps;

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
     * passes) gets a copy of the screen once the next frame is shown.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (((Graphics2D) g).getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_IMAGE_BUFFER) {
            try {
                waitForNextFrame();
                Robot robot = new Robot(getGraphicsConfiguration().getDevice());
                g.drawImage(robot.createScreenCapture(new Rectangle(getLocationOnScreen(), getSize())), 0, 0, null);
            } catch (AWTException | InterruptedException ex) {
                Logger.getLogger(MyCanvas3D.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /** Asks for a frame and waits, at most a second, until one is shown. */
    private void waitForNextFrame() throws InterruptedException {
        synchronized (swapLock) {
            long seen = swaps;
            getView().repaint();
            long end = System.currentTimeMillis() + 1000;
            while (swaps == seen && System.currentTimeMillis() < end) {
                swapLock.wait(50);
            }
        }
    }

    @Override
    public void postSwap() {
        synchronized (swapLock) {
            swaps++;
            swapLock.notifyAll();
        }
    }
}
