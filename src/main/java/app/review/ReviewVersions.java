package app.review;

import app.internal.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A static utility class exposing the SDK version map
 */
public abstract class ReviewVersions {

    private static final Map versions;

    static {
        new HashSet<>(Arrays.asList(new String[]{"native", "unity"}));
        versions = new HashMap<>();
        new Logger("PlayCoreVersion");
    }

    /**
     * Records the Java SDK version and returns the map of SDK names to versions.
     */
    public static synchronized Map getVersions() {
        // The java entry is written on every call, and the caller gets the shared mutable map
        // back, not a copy.
        versions.put("java", 20002);
        return versions;
    }

}
