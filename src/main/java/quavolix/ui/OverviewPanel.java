/*
 * Builds the overview scene: the layers are loaded, an orbit behaviour turning about the image's
 * middle is put on the view, and the camera is sent home before postLoad takes the scene.
 */
package quavolix.ui;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;

import quavolix.model.ComplexImage;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The overview of all layers: the camera faces the middle of the image, and the mouse orbits it
 * around that point.
 */
public class OverviewPanel extends Image3DPanel {

    @Override
    public void loadPerspective(ComplexImage im) {
        BranchGroup objRoot = loadLayers(im);
        Point3d middle = new Point3d(im.getRelativeWidth() / 2, im.getRelativeHeight() / 2, 0);
        Transform3D home = new Transform3D();
        // The camera stands above the middle at 1.3 times the larger relative dimension; a
        // relative size of 1 by 0.75 puts it at (0.5, 0.375, 1.3).
        home.setTranslation(new Vector3d(middle.x, middle.y, 1.3 * Math.max(im.getRelativeWidth(), im.getRelativeHeight())));
        OrbitBehavior orbit = new OrbitBehavior(canvas, OrbitBehavior.REVERSE_ALL);
        orbit.setSchedulingBounds(new BoundingSphere(middle, 100));
        orbit.setRotationCenter(middle);
        getUniverse().getViewingPlatform().setViewPlatformBehavior(orbit);
        orbit.setHomeTransform(home);
        orbit.goHome();
        postLoad(objRoot);
    }
}
