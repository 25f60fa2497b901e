/*
 * Stand-in for the outside anaglyph library, which no package registry serves. It only names the
 * stereo modes that the main window offers; nothing here renders in stereo.
 */
package anaglyphcanvas3d;

public enum StereoMode {
    OFF, RED_CYAN, RED_GREEN
}
