/*
 * Holds the loaded picture, a downscaled working copy of it and the LayerSet of outlines drawn on
 * it, and saves or loads all of this as one compressed file. openImage or load sets the full image
 * and its aspect ratios. scale must then run to build the scaled copy, set the scale factor and
 * fit the background layer to that copy. Layer points are kept in scaled-image coordinates, so
 * snake divides them by the scale to fit a contour on the full image and multiplies the result
 * back. Java serialization keeps the layers and numbers, while writeObject and readObject carry
 * the transient image as raw pixels.
 */
package quavolix.model;

import quavolix.snake.ABSnake;
import quavolix.snake.Point2d;
import quavolix.snake.SnakeConfig;
import quavolix.snake.SnakeConfigDriver;
import quavolix.ui.NewJFrame;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.ImageConverter;

import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ComplexImage extends Observable implements Serializable {

    private LayerSet layers = new LayerSet();
    /**
     * Transient because the picture is written by hand as a pixel array in writeObject.
     */
    private transient ImagePlus image;
    /**
     * Either a resized copy or the same object as image; it is not serialized and is rebuilt by
     * scale.
     */
    private transient ImagePlus scaled_image;
    /**
     * Last width passed to scale, kept so loadData can rebuild the scaled copy at the same size.
     */
    private int newWidth;
    
    
    
    /**
     * Ratio of scaled width to full width, or 1 when no shrinking took place; multiplying
     * full-image coordinates by it gives layer coordinates.
     */
    private float scale = 1f;
    /**
     * Each ratio is the side's length over the shorter side's length, so the shorter axis is
     * always 1.
     */
    private float relativeWidth;
    private float relativeHeight;
    /**
     * IJ.openImage with no path asks the user for a file, and a null result ends the whole
     * program.
     */
    public void openImage() {
        image = IJ.openImage();
        if (image == null) {
            System.exit(0);
        }
        setRelativeWidthAndHeight();
    }

    public LayerSet getLayerSet() {
        return layers;
    }

    public ImagePlus getImagePlus() {
        return image;
    }

    public boolean hasImagePlus() {
        return getImagePlus() != null;
    }

    public ImagePlus getScaledImagePlus() {
        return scaled_image;
    }

    /**
     * Only shrinks. For example, a 2000x1000 image at newWidth 500 gives scale 0.25 and height
     * 1000*500/2000 = 250, while newWidth 3000 keeps the original object with scale 1. Multiplying
     * before dividing keeps the integer height exact. Each call also replaces the background
     * layer.
     */
    public ImagePlus scale(int newWidth) {
        this.newWidth = newWidth;
        if (newWidth < image.getWidth()) {
            scale = ((float) newWidth) / image.getWidth();


            int height = (image.getHeight() * newWidth) / image.getWidth();
            scaled_image = new ImagePlus("Small", image.getProcessor().resize(newWidth, height));
        } else {
            scaled_image = image;
            scale = 1;
        }
        setBackgroundLayer();
        return scaled_image;
    }

    public float getScale() {
        return scale;
    }

    /**
     * The background layer is a four-corner rectangle spanning the scaled image, so it matches
     * whatever size scale last produced.
     */
    private void setBackgroundLayer() {
        Layer background = new Layer();
        background.addPoint(0, 0);
        background.addPoint(scaled_image.getWidth(), 0);
        background.addPoint(scaled_image.getWidth(), scaled_image.getHeight());
        background.addPoint(0, scaled_image.getHeight());
        background.setName("Background Layer");
        layers.setBackgroundLayer(background);
    }

    /**
     * For example, 800x600 gives width 1.333 and height 1; a square falls to the else branch and
     * gets 1 for both.
     */
    private void setRelativeWidthAndHeight() {
        if (image.getWidth() > image.getHeight()) {
            setRelativeHeight(1);
            setRelativeWidth((float) image.getWidth() / image.getHeight());
        } else {
            setRelativeWidth(1);
            setRelativeHeight((float) image.getHeight() / image.getWidth());
        }
    }

    /**
     * @return the relativeWidth
     */
    public float getRelativeWidth() {
        return relativeWidth;
    }

    /**
     * @param relativeWidth the relativeWidth to set
     */
    public void setRelativeWidth(float relativeWidth) {
        this.relativeWidth = relativeWidth;
    }

    /**
     * @return the relativeHeight
     */
    public float getRelativeHeight() {
        return relativeHeight;
    }

    /**
     * @param relativeHeight the relativeHeight to set
     */
    public void setRelativeHeight(float relativeHeight) {
        this.relativeHeight = relativeHeight;
    }
    
    
    /**
     * Defaults that snake uses when Settings holds no value under the matching key.
     */
    public static final int GRAD_TRESHOLD_DEFAULT = 5;
    public static final int DIST_MAX_DEFAULT = 50;
    public static final double REG_MIN_DEFAULT = 2.0;
    
    /**
     * Fits an active contour to the current layer's outline on the full-resolution image and
     * replaces the layer's points with the result. Run it only after scale, since points are
     * converted with the scale factor. For example, at scale 0.25 a point (100, 40) is sent as
     * (400, 160), and each fitted coordinate comes back multiplied by 0.25 and truncated.
     */
    public void snake() {
        ABSnake snake = new ABSnake();
        int i = 0;
        int size = getLayerSet().getCurrentLayer().getPoints().size() + 1; // +1 for start point repeated
        int[] x = new int[size];
        int[] y = new int[size];
        for (Point p : getLayerSet().getCurrentLayer().getPoints()) {
            x[i] = (int) (p.x / getScale());
            y[i] = (int) (p.y / getScale());
            i++;
        }
        // Repeating the first point at the end closes the polygon handed to the snake.
        x[i] = x[0];
        y[i] = y[0];
        Roi roi = new PolygonRoi(x , y, size, Roi.FREEROI);
        snake.Init(roi);
        SnakeConfigDriver configDriver = new SnakeConfigDriver();
        
        double force = configDriver.getMaxDisplacement(false);
        
        double InvAlphaD = configDriver.getInvAlphaD(false);
        double reg = configDriver.getReg(false);
        int gradThreshold = Settings.getInt("grad-treshold", GRAD_TRESHOLD_DEFAULT);
        
        int DistMAX = Settings.getInt("dist-max", DIST_MAX_DEFAULT);
        // The minimum regularization is the configured reg divided by the reg-min setting, so reg
        // 4 with the default 2.0 gives 2.
        double regmin = reg / Settings.getDouble("reg-min", REG_MIN_DEFAULT);
        System.out.println("distMAx: " + DistMAX);
        
        // The last argument is the reciprocal of InvAlphaD.
        SnakeConfig config = new SnakeConfig(gradThreshold, force, DistMAX,regmin, reg,  1.0/InvAlphaD);
        snake.setConfig(config);
        // The gradient is computed on a 32-bit grayscale image built from the full image's
        // processor, not from the scaled copy.
        ImagePlus grayscale = new ImagePlus("Grayscale", image.getProcessor());
        ImageConverter converter = new ImageConverter(grayscale);
        converter.convertToGray32();
        snake.computeGrad(grayscale.getProcessor());
        snake.principal();
        

        Layer l = getLayerSet().getCurrentLayer();

        // removeAllPoints also clears completed and marks the path stale. The points are appended
        // in contour order, since addPoint would insert one that lies near an earlier segment.
        // setCompleted then closes the path.
        l.removeAllPoints();

        for (i = 0; i < snake.getNbPoints(); i++) {
            Point2d p = snake.getPoint(i);
            // Coordinates are scaled back to layer space, and adding straight to the vector
            // bypasses addPoint's segment insertion.
            l.getPoints().add(new Point((int) (p.x * getScale()), (int) (p.y * getScale())));
        }

        l.setCompleted(true);
        


    }


    
    /**
     * Writes this object as gzip-compressed Java serialization. Failures are only logged. Closing
     * the object stream also closes the gzip and file streams; after a failure the file stream is
     * closed on its own.
     */
    public void save(File file) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            GZIPOutputStream gz = new GZIPOutputStream(fos);
            ObjectOutputStream oos = new ObjectOutputStream(gz);
            oos.writeObject(this);
            oos.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(NewJFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(NewJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Tries the file as a plain picture first. If ImageJ opens it, the layers restart with one
     * empty layer and the scaled copy stays null until scale runs again. Otherwise the file is
     * read as a saved project. Observers are notified in both cases, including when reading
     * failed.
     */
    public void load(File file) {
        ImagePlus newimage = IJ.openImage(file.getAbsolutePath());
        if (newimage != null) {
            layers.clear();
            layers.addNewLayer();
            image = newimage;
            scaled_image = null;
            setRelativeWidthAndHeight();
        } else {
            try (FileInputStream fis = new FileInputStream(file)) {
                GZIPInputStream gs = new GZIPInputStream(fis);
                ObjectInputStream ois = new ObjectInputStream(gs);
                // The filter admits only the listed classes and rejects every other class through
                // !*. It is set before readObject so that it covers the whole object graph.
                ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                        "quavolix.model.*;java.util.Vector;java.awt.Point;"
                        + "java.awt.geom.Path2D;java.awt.geom.Path2D$Float;"
                        + "java.lang.String;java.lang.Object;!*"));
                ComplexImage loaded = (ComplexImage) ois.readObject();
                loadData(loaded);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ComplexImage.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ComplexImage.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(ComplexImage.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        setChanged();
        notifyObservers();
    }

    /**
     * Takes over the other object's layer vector and background layer by reference rather than
     * copying them, then rescales. Because a background layer is already present,
     * setBackgroundLayer keeps its depth while reshaping it to the scaled image.
     */
    public void loadData(ComplexImage img) {
        layers.load(img.layers);
        image = img.image;
        newWidth = img.newWidth;
        scale = img.scale;
        relativeWidth = img.relativeWidth;
        relativeHeight = img.relativeHeight;
        scale(newWidth);
    }
    
    /**
     * Reads in the same order writeObject wrote: default fields, width, height, then the ARGB
     * pixel array, from which image is rebuilt through a MemoryImageSource. Observable is not
     * serializable, so a restored object starts with no observers, and scaled_image stays null
     * until scale runs.
     */
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        int width = stream.readInt();
        int height = stream.readInt();
        int[] pixels = (int[]) stream.readObject();
        
        Toolkit tk = Toolkit.getDefaultToolkit();
        ColorModel cm = ColorModel.getRGBdefault();
        Image im = tk.createImage(new MemoryImageSource(width, height, cm, pixels, 0, width));
        image = new ImagePlus(null, im);
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        stream.defaultWriteObject();
        
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        // PixelGrabber copies the pixels in the default RGB color model, row by row, with a scan
        // width equal to the image width.
        PixelGrabber pg = new PixelGrabber(image.getImage(), 0, 0, width, height, pixels, 0, width);
        try {
            pg.grabPixels();
        } catch (InterruptedException ex) {
            Logger.getLogger(ComplexImage.class.getName()).log(Level.SEVERE, null, ex);
        }
        stream.writeInt(width);
        stream.writeInt(height);
        stream.writeObject(pixels);
        
    }
    

}
