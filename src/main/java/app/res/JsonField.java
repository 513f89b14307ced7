package app.res;

import android.util.JsonReader;

import java.io.IOException;

/**
 * Reads the value of one JSON key into the object that registered it.
 */
public interface JsonField {
    /**
     * This must consume exactly the key's value, so the reader is left at the next key.
     */
    void read(JsonReader reader) throws IOException;
}
