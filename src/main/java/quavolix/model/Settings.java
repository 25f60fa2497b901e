/*
 * Keeps int and double values under string keys in one lazily created instance shared across the
 * process, and returns the caller's default for any missing key. Ints and doubles live in separate
 * maps, so the same key can hold one of each. Values exist only in memory.
 */
package quavolix.model;

import java.util.HashMap;
import java.util.Map;

public class Settings {

    private static Settings instance = null;
    private Map<String, Integer> ints = new HashMap<String, Integer>();
    private Map<String, Double> doubles = new HashMap<String, Double>();

    private Settings() {
    }

    private static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public static int getInt(String key, int defaultValue) {
        Settings settings = getInstance();
        if (settings.ints.containsKey(key)) {
            return settings.ints.get(key);
        } else {
            return defaultValue;
        }
    }
    
    public static void putInt(String key, int value) {
        getInstance().ints.put(key, value);
    }
    
    public static double getDouble(String key, double defaultValue) {
        Settings settings = getInstance();
        if (settings.doubles.containsKey(key)) {
            return settings.doubles.get(key);
        } else {
            return defaultValue;
        }
    }

    public static void putDouble(String key, double value) {
        getInstance().doubles.put(key, value);
    }
    
}
