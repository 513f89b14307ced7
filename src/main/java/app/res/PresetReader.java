package app.res;

import java.util.Map;

/**
 * Reads typed values from a stored preset map. A missing key or a value of another type throws,
 * so a damaged preset fails to load as a whole.
 */
public class PresetReader {
    private final Map<String, Object> state;

    public PresetReader(Map<String, Object> state) {
        this.state = state;
    }

    private Object read(String key) {
        Object value = state.get(key);
        // A key mapped to null counts as missing too.
        if (value == null) {
            throw new IllegalArgumentException("Missing preset value " + key);
        }
        return value;
    }

    public int readInt(String key) {
        // This is an unboxing cast: a Long or Double stored under the key throws
        // ClassCastException rather than converting.
        return (Integer) read(key);
    }

    public String readString(String key) {
        return (String) read(key);
    }

    public int[] readIntArray(String key) {
        // The stored array itself is returned, so writes to it reach the map's value.
        return (int[]) read(key);
    }
}
