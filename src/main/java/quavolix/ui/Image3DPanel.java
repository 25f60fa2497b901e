package quavolix.ui;

import anaglyphcanvas3d.StereoMode;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.image.TextureLoader;
import com.sun.j3d.utils.universe.SimpleUniverse;

import quavolix.model.ComplexImage;
import quavolix.model.Layer;
import quavolix.model.LayerSet;
import quavolix.model.Settings;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JPanel;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Base class for all 3D views
 */
public abstract class Image3DPanel extends JPanel {

    MyCanvas3D canvas;
    /** The currently loaded complex image */
    ComplexImage im;
    private SimpleUniverse universe;
    private Vector<TransformGroup> transformations;
    Color transparant = new Color(0.5f, 0.5f, 0.5f, 0.5f);
    Color visible = new Color(1f, 0.5f, 0.5f, 0.5f);
    /** Default value for {@link #cameraDepth}. */
    public static final float CAMERA_DEPTH_DEFAULT = 1;
    /** Default value for {@link #scaleFactor}. */
    public static final double SCALE_FACTOR_DEFAULT = 1;
    private float cameraDepth = CAMERA_DEPTH_DEFAULT;   //!< The default distance between the camera and the first lay in line of sight
    float cameraXFirstPerson;   //!< X offset for the first person view
    float cameraYFirstPerson;   //!< Y offset for the first person view
    double scaleFactor = SCALE_FACTOR_DEFAULT; //!< The factor for creating the deeper layer-effect

    /**
     * Subclasses implement this method to load the image for a specific perspective.
     */
    public abstract void loadPerspective(ComplexImage im);

    /** Transforms all layers based on camera depth and scale factor */
    public void transformAllLayers() {
        for (int i = 0; i < im.getLayerSet().size(); i++) {
            transformLayer(i);
        }
    }

    /**
     * Transforms a layer based on the camera depth and the scale factor.
     * @param layerID int, represents the layer to be transformed
     */
    public void transformLayer(int layerID) {
        // Every layer's scale and offset depend on the background's depth and centre, so changing
        // the background recomputes them all.
        if (im.getLayerSet().get(layerID) == im.getLayerSet().getBackgroundLayer()) {
            transformAllLayers();
        }

        //get the cameraDepth and depth of the current and maximum depth of the current layer
        float depth = -1 * im.getLayerSet().get(layerID).getDepth();
        // This is read from the settings on every call and overwrites the field, so moveStep must
        // store its changes there for them to take effect.
        scaleFactor = Settings.getDouble("scale-factor", SCALE_FACTOR_DEFAULT);

        //get a scale value based on depths of the layer and the background layer
        float scale = (float) ((scaleFactor * (im.getLayerSet().get(layerID).getDepth() + getCameraDepth()))
                / (im.getLayerSet().getBackgroundLayer().getDepth() + getCameraDepth())
                + (1 - scaleFactor));

        //get the distances (in Java3D coordinates) from the current-depth layers center of mass and the background layers center of mass
        Point center = im.getLayerSet().get(layerID).getCenterOfMass();
        float centerX = im.getRelativeWidth() * center.x / im.getScaledImagePlus().getWidth();
        // Image rows grow downward and Java 3D y grows upward, so y is flipped: row 0 maps to the
        // full relative height.
        float centerY = im.getRelativeHeight() * (im.getScaledImagePlus().getHeight() - center.y) / im.getScaledImagePlus().getHeight();
        Point backgroundCenter = im.getLayerSet().getBackgroundLayer().getCenterOfMass();
        float backgroundCenterX = im.getRelativeWidth() * backgroundCenter.x / im.getScaledImagePlus().getWidth();
        float backgroundCenterY = im.getRelativeHeight() * (im.getScaledImagePlus().getHeight() - backgroundCenter.y) / im.getScaledImagePlus().getHeight();
        float maxDepth = -1 * im.getLayerSet().getBackgroundLayer().getDepth();

        //get the relative center difference and the depth of the background and the current layer
        float dx = backgroundCenterX - centerX;
        float dy = backgroundCenterY - centerY;
        float dz = getCameraDepth() - maxDepth;
        float dz2 = getCameraDepth() - depth;

        //get the new translation
        float dx2 = -((dx / (dz / dz2)) - dx) + (centerX - centerX * scale);
        // This equals dy * (1 - dz2 / dz), plus a term that cancels the drift of the scaled
        // centre. The layer's centre of mass therefore moves toward the background's by a fraction
        // set by depth. With camera depth 1, layer depth 2 and background depth 5, dz2 / dz = 3 /
        // 6, so it moves half way; the background itself does not move.
        float dy2 = -((dy / (dz / dz2)) - dy) + (centerY - centerY * scale);

        //set the scale and translation to the current layer
        Transform3D translate = new Transform3D();
        translate.setTranslation(new Vector3f(dx2, dy2, depth));
        translate.setScale(scale);

        // The transform group at layerID must belong to the layer at the same index in the layer
        // set.
        transformations.get(layerID).setTransform(translate);
        repaint();
    }

    /**
     * Initializes the viewing platform and the canvas.
     */
    public BranchGroup loadLayers(ComplexImage im) {
        // Any previous scene is torn down first, so each load starts with a fresh canvas and
        // universe.
        if (canvas != null) {
            // Destroy previous configuration
            remove(canvas);
            canvas = null;
            this.im = null;
            transformations = null;
            // Release the universe: its view, its canvas binding and all its locales
            getUniverse().cleanup();
            // Set universe to null so it can be reinitialized for the next view
            setUniverse(null);
        }
        this.im = im;

        this.setLayout(new BorderLayout());
        GraphicsDevice graphicsDevice;
        if (getGraphicsConfiguration() != null) {
            graphicsDevice = getGraphicsConfiguration().getDevice();
        } else {
            // A panel not yet in a displayed window has no graphics configuration, so the default
            // screen is used.
            graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        }
        GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
        GraphicsConfiguration config = graphicsDevice.getBestConfiguration(template);
        canvas = new MyCanvas3D(config, this);
        canvas.setPanel(this);
        BranchGroup objRoot = getBranchGroup();
        // The graph is compiled before the universe exists; postLoad attaches it, which makes it
        // live.
        objRoot.compile();

        setUniverse(new SimpleUniverse(canvas));
        getUniverse().getViewingPlatform().setNominalViewingTransform();

        return objRoot;
    }

    void postLoad(BranchGroup objRoot) {
        canvas.setFocusable(true);
        // Focus goes to the canvas so it receives keyboard input.
        canvas.requestFocus();
        getUniverse().addBranchGraph(objRoot);

        //Set the canvas to the current panel size
        canvas.setSize(getSize().width, getSize().height);
        this.add(canvas, BorderLayout.CENTER);
        this.repaint();
    }

    /**
     * Sets the stereomode for 3D rendering.
     * 
     * @param mode StereoMode, the stereo mode to use
     */
    public void setStereoMode(StereoMode mode) {
        canvas.setStereoMode(mode);
    }

    /**
     * Creates a branch group containing all layers.
     * @return BranchGroup, the branch group destination that contains the content of this layer set.
     */
    private BranchGroup getBranchGroup() {
        BranchGroup branchGroup = new BranchGroup();
        transformations = new Vector<TransformGroup>();
        ArrayList<Layer> sorted = new ArrayList<Layer>();
        Vector<Layer> previous = new Vector<Layer>();

        //get all the layers to be included in the rendering
        for (int i = 0; i < im.getLayerSet().size(LayerSet.Background.WITH_BACKGROUND_LAYER); i++) {
            sorted.add(im.getLayerSet().get(i));
        }

        //add all the layers to the branch group destination
        for (int i = 0; i < sorted.size(); i++) {
            Layer current = sorted.get(i);
            if (current != null) {
                TransformGroup layer = getLayer(current, previous);
                previous.add(current);

                branchGroup.addChild(layer);
                transformations.add(layer);
                // This is called only after the group has been added to transformations, because
                // transformLayer looks it up by index.
                transformLayer(i);
            }
        }
        return branchGroup;
    }

    /**
     * Creates a transform group containing a single layer.
     * @param layer Layer, the layer to be included in the transform group.
     * @param previous Vector<Layer>, a vector containing all the previous layers.
     * @return TransformGroup, the transform group for the layer that will be included in the rendering.
     */
    private TransformGroup getLayer(Layer layer, Vector<Layer> previous) {
        float depth = layer.getDepth();
        float width = im.getRelativeWidth();
        float height = im.getRelativeHeight();

        float vertexCoords[] = {
            0.0f, 0.0f, 0.0f,
            width, 0.0f, 0.0f,
            width, height, 0.0f,
            0.0f, height, 0.0f
        };

        int triangles[] = {
            0, 1, 2,
            0, 2, 3
        };
        // Each triangle corner gets its own texture coordinate, six in all, for the two triangles
        // of the quad.
        int textureIndices[] = {
            0, 1, 2,
            3, 4, 5
        };
        float textureCoords[] = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f
        };

        // Create the shape and set the geometry
        GeometryInfo customShape = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        customShape.setCoordinates(vertexCoords);
        customShape.setCoordinateIndices(triangles);
        // This sets one texture coordinate set with two components per vertex.
        customShape.setTextureCoordinateParams(1, 2);
        customShape.setTextureCoordinateIndices(0, textureIndices);
        customShape.setTextureCoordinates(0, textureCoords);

        // Calculate the corresponding normals for the triangles - using Sun's utility classes
        NormalGenerator normalGenerator = new NormalGenerator();
        normalGenerator.generateNormals(customShape);

        Appearance appearance = new Appearance();
        Texture2D texture = getTexture(layer, previous);
        appearance.setTexture(texture);
        appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.SCREEN_DOOR, 0.5f));
        Shape3D shape3D = new Shape3D(customShape.getGeometryArray(), appearance);

        // Translate the shape along the z-axis to the depth of the layer
        Transform3D translate = new Transform3D();
        // This is only the initial placement; transformLayer replaces it with the scaled and
        // offset transform.
        translate.setTranslation(new Vector3f(0.0f, 0.0f, -1 * depth));
        TransformGroup objRotate = new TransformGroup(translate);
        // Without this capability Java 3D rejects transform writes on a compiled or live group,
        // and transformLayer writes later.
        objRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        objRotate.addChild(shape3D);
        return objRotate;
    }

    /**
     * Creates a texture for a layer.
     * 
     * @param layer Layer, the layer to be included inside the texture.
     * @param previous Vector<Layer>, a vector containing all the previous layers.
     * @return a Texture2D that represents the specified layer with the previous layers masked out
     */
    private Texture2D getTexture(Layer layer, Vector<Layer> previous) {

        boolean isBackground = im.getLayerSet().getBackgroundLayer() == layer;
        BufferedImage textureImage = im.getImagePlus().getProcessor().getBufferedImage();
        BufferedImage transparantImage = new BufferedImage(im.getImagePlus().getWidth(), im.getImagePlus().getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = transparantImage.createGraphics();

        //Set view issues
        g2d.setComposite(AlphaComposite.Src);
        g2d.setColor(transparant);
        g2d.fill(new Rectangle2D.Float(0, 0, im.getImagePlus().getWidth(), im.getImagePlus().getHeight()));
        g2d.setColor(visible);

        //Calculating the image
        Path2D roi = layer.scalePath(1.0f / im.getScale());
        g2d.fill(roi);
        g2d.setColor(transparant);

        //Remove the previous layers
        for (Layer current : previous) {
            // Areas covered by earlier layers are painted back to half grey, so a pixel is opaque
            // only in the first layer whose region covers it.
            roi = current.scalePath(1.0f / im.getScale());
            g2d.fill(roi);
        }
        g2d.dispose();

        Color averageColor = new Color(0);
        if (isBackground) {
            int r = 0;
            int g = 0;
            int b = 0;
            int count = 0;

            for (int y = 0; y < textureImage.getHeight(); y++) {
                for (int x = 0; x < textureImage.getWidth(); x++) {
                    //if roi
                    Color maskColor = new Color(transparantImage.getRGB(x, y));
                    if (maskColor.getRed() == 255) {
                        Color c = new Color(textureImage.getRGB(x, y));
                        r += c.getRed();
                        g += c.getGreen();
                        b += c.getBlue();
                        count++;
                    }
                }
            }
            // This throws ArithmeticException when no pixel of the background region is marked.
            r = r / count;
            g = g / count;
            b = b / count;
            averageColor = new Color(r, g, b);
        }

        //Calculating array
        int[] imgData = new int[textureImage.getWidth()];
        int[] maskData = new int[textureImage.getWidth()];

        for (int y = 0; y < textureImage.getHeight(); y++) {
            textureImage.getRGB(0, y, textureImage.getWidth(), 1, imgData, 0, 1);
            transparantImage.getRGB(0, y, textureImage.getWidth(), 1, maskData, 0, 1);

            for (int x = 0; x < textureImage.getWidth(); x++) {
                int color = imgData[x] & 0x00FFFFFF; // Take RGB
                // The red channel of the mask becomes the texel alpha. Shifting 0x00FF0000 left by
                // 8 moves it into the alpha byte, so the current layer's region (red 255) is
                // opaque and the rest (red 128 from the half-grey fill) is half transparent.
                int mask = maskData[x] & 0x00FF0000; // Take red
                if (isBackground) {
                    Color c = new Color(transparantImage.getRGB(x, y));
                    if (c.getRed() != 255) {
                        // Outside the background region the pixel gets the average colour with
                        // full alpha, so the background has no holes.
                        color = averageColor.getRGB();
                    } else {
                        color = color | (mask << 8);
                    }
                } else {
                    color = color | (mask << 8);
                }
                imgData[x] = color;
            }
            // Writes the result into the mask image one row at a time. This must stay after the
            // inner loop, because the mask read above and the check in the background branch both
            // read this row of the mask first.
            transparantImage.setRGB(0, y, textureImage.getWidth(), 1, imgData, 0, 1);
        }

        System.gc();

        TextureLoader loader = new TextureLoader(transparantImage);

        ImageComponent2D image = loader.getImage();
        // The RGBA format keeps the alpha computed above.
        Texture2D texture = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, image.getWidth(), image.getHeight());
        texture.setImage(0, image);

        return texture;
    }

    /**
     * Gets the universe.
     * @return SimpleUniverse, the complete scene.
     */
    public SimpleUniverse getUniverse() {
        return universe;
    }

    /**
     * Sets the universe.
     * @param universe SimpleUniverse, the new complete scene.
     */
    public void setUniverse(SimpleUniverse universe) {
        this.universe = universe;
    }

    /**
     * Gets the camera depth.
     * @return float, the current camera depth.
     */
    public float getCameraDepth() {
        return cameraDepth;
    }

    /**
     * Sets the camera depth.
     * @param cameraDepth float, the new camera depth to be set.
     */
    public void setCameraDepth(float cameraDepth) {
        this.cameraDepth = cameraDepth;
    }

    /**
     * Waits in small steps; does not change the view.
     */
    public void move() {
        double i = 0;
        // This runs about 100 steps of 100 ms, roughly ten seconds. An interrupt is logged and the
        // wait continues.
        while (i < 0.1) {
            i += 0.001;
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Logger.getLogger(Image3DPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Exports the overview panel to multiple frames that can be used for an animation.
     */
    public void export() {
        File dir = new File("screenshots");
        dir.mkdir();
        NumberFormat formatter = new DecimalFormat("0000");
        Dimension size = this.getSize();
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Settings.getDouble("eye-distance", 5.0);

        //render the frames and write them
        for (int i = 0; i < 700; i++) {
            canvas.paint(image.getGraphics());
            File output = new File(dir, "screenshottest" + formatter.format(i) + ".png");
            System.out.println(output.getPath());
            try {
                ImageIO.write(image, "png", output);
            } catch (IOException ex) {
                Logger.getLogger(Image3DPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The view is advanced after writing, so frame 0 shows the view as it was.
            moveStep(i);
        }
    }

    /**
     * Advances the animation by a single step by adjusting the scale factor.
     */
    public void moveStep(int iteration) {
        Transform3D transform = new Transform3D();
        Vector3d translate = new Vector3d();
        Quat4d rotate = new Quat4d();
        this.canvas.getPanel().getUniverse().getViewingPlatform().getViewPlatformBehavior().getViewingPlatform().getViewPlatformTransform().getTransform(transform);
        transform.get(rotate, translate);
        double scaleDiv = 400;

        // Within export the iteration stays below 700, so only this branch runs. 700 steps of 1 /
        // 400 lower the factor by 1.75, for example from 1 to -0.75.
        if (iteration < 1700) {
            scaleFactor -= 1 / scaleDiv;
            Settings.putDouble("scale-factor", scaleFactor);

        } else if (iteration < 2000) {
            scaleFactor += 1 / scaleDiv;
            Settings.putDouble("scale-factor", scaleFactor);
        }

        // The view transform is split into rotation and translation, then put back with the
        // rotation normalized and the translation unchanged.
        rotate.normalize();
        transform.setTranslation(translate);
        transform.setRotation(rotate);

        this.canvas.getPanel().getUniverse().getViewingPlatform().getViewPlatformBehavior().getViewingPlatform().getViewPlatformTransform().setTransform(transform);
        transformAllLayers();

    }
}
