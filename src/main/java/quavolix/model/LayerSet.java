/*
 * Orders the layers of a picture, tracks which one is being edited and keeps a separate background
 * layer that sits behind them all. Depth follows position: layer i gets i / DEPTH_SCALE, and the
 * background sits one step past the last layer. Changes are announced through Observable, but
 * observers hear of them only when setChanged ran first. Several methods rely on
 * setCurrentLayerIndex to send the notification.
 */
package quavolix.model;

import java.awt.Point;
import java.io.Serializable;
import java.util.Collections;
import java.util.Observable;
import java.util.Vector;

public class LayerSet extends Observable implements Serializable {

    public static float DEPTH_SCALE = 5.0f;
    public static enum Background {WITH_BACKGROUND_LAYER, WITHOUT_BACKGROUND_LAYER};
    private Vector<Layer> layers = new Vector<Layer>();
    private int currentLayerIndex;
    private Layer backgroundLayer;

    public LayerSet() {
    }
    
    public Vector<Layer> getReverseVector() {
        return getReverseVector(Background.WITHOUT_BACKGROUND_LAYER);
    }
    
    /**
     * Works on a shallow copy, so reversing leaves the stored order alone; when the background is
     * included, it comes first in the result.
     */
    public Vector<Layer> getReverseVector(Background b) {
        Vector<Layer> out =  (Vector) layers.clone();
        if (b == Background.WITH_BACKGROUND_LAYER) {
            out.add(backgroundLayer);
        }
        Collections.reverse(out);
        return out;
    }

    /**
     * For example, with two layers the new one gets index 2, depth 0.4 and the name "Layer 3", and
     * the background moves to 0.6. setChanged comes first so that the notify inside
     * setCurrentLayerIndex reaches observers.
     */
    public void addNewLayer() {
        System.out.println("New Layer: " + layers.size());
        setChanged();
        Layer l = new Layer();
        int index = layers.size();
        layers.add(l);
        
        l.setDepth(index / DEPTH_SCALE);
        l.setName("Layer " + (index + 1));
        if (backgroundLayer != null) {
            backgroundLayer.setDepth((index + 1) / DEPTH_SCALE);
        }
        setCurrentLayer(l);
    }
    
    /**
     * Matches by identity, so a layer that is not in the set leaves the current index unchanged
     * and sends no notification.
     */
    public Layer setCurrentLayer(Layer layer) {
        for (int index = 0; index < layers.size(); ++index) {
            if (layers.get(index) == layer) {
                setCurrentLayerIndex(index);
                break;
            }
        }
        return getCurrentLayer();
    }

    public Point addPointToCurrentLayer(int x, int y) {
        Point p = getCurrentLayer().addPoint(x, y);
        setChanged();
        notifyObservers();
        return p;
    }

    /**
     * The last remaining layer is never removed, and afterwards the last layer in the list becomes
     * current.
     */
    public void remove(int index) {
        if (layers.size() > 1) {
            setChanged();
            layers.remove(index);
            setCurrentLayerIndex(layers.size() - 1);
        }
    }

    /**
     * Null when the index is past the end, for example after clear.
     */
    public Layer getCurrentLayer() {
        if (getCurrentLayerIndex() < layers.size()) {
            return layers.get(getCurrentLayerIndex());
        } else {
            return null;
        }
    }
    
    public int size() {
        return size(Background.WITHOUT_BACKGROUND_LAYER);
    }

    public int size(Background b) {
        if (b == Background.WITHOUT_BACKGROUND_LAYER) {
            return layers.size();
        }
        return layers.size() + 1;
    }

    /**
     * Any index past the ordinary layers returns the background, so indices 0 to
     * size(WITH_BACKGROUND_LAYER) - 1 reach every layer.
     */
    public Layer get(int i) {
        if (i < layers.size()) {
            return layers.get(i);
        }
        return getBackgroundLayer();
    }

    public Layer getBackgroundLayer() {
        return backgroundLayer;
    }

    /**
     * The first background gets the depth just after the last layer; a replacement keeps the depth
     * of the one it replaces.
     */
    public void setBackgroundLayer(Layer backgroundLayer) {
        float depth = (this.backgroundLayer == null) ? layers.size() / DEPTH_SCALE : this.backgroundLayer.getDepth();
        backgroundLayer.setDepth(depth);
        this.backgroundLayer = backgroundLayer;
        setChanged();
        notifyObservers();
    }

    /**
     * @return the currentLayerIndex
     */
    public int getCurrentLayerIndex() {
        return currentLayerIndex;
    }

    /**
     * @param newLayerIndex the currentLayerIndex to set
     */
    public void setCurrentLayerIndex(int newLayerIndex) {
        // notifyObservers runs on every call but reaches observers only when something has called
        // setChanged.
        if (newLayerIndex < layers.size() && newLayerIndex != getCurrentLayerIndex()) {
            currentLayerIndex = newLayerIndex;
            setChanged();
        }
        notifyObservers();

    }

    public void clear() {
        layers.clear();
        currentLayerIndex = 0;
        backgroundLayer = null;
    }

    /**
     * Takes the other set's vector and background by reference without copying, and sends no
     * notification.
     */
    public void load(LayerSet other) {
        this.layers = other.layers;
        this.currentLayerIndex = other.currentLayerIndex;
        this.backgroundLayer = other.backgroundLayer;
    }
}
