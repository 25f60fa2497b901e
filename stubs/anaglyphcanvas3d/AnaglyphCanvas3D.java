/*
 * Stand-in for the outside anaglyph library, which no package registry serves. It accepts a stereo
 * mode but renders every mode as a plain Canvas3D: it does not draw red/cyan or red/green
 * anaglyphs.
 */
package anaglyphcanvas3d;

import java.awt.GraphicsConfiguration;

import javax.media.j3d.Canvas3D;

public class AnaglyphCanvas3D extends Canvas3D {

    public AnaglyphCanvas3D(GraphicsConfiguration config) {
        super(config);
    }

    public void setStereoMode(StereoMode mode) {
    }
}
