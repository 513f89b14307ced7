package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config (no Firebase project or config server here). It serves the
 * defaults that the app sets; a fetch completes at once without new values, so it activates
 * nothing. Keys without a default read as false, 0 and "", as in the real client.
 */
public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, Object> values = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        synchronized (values) {
            values.putAll(defaults);
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    private String value(String key) {
        Object value;
        synchronized (values) {
            value = values.get(key);
        }
        return value == null ? "" : value.toString();
    }

    public boolean getBoolean(String key) {
        String value = value(key);
        // Only "true" (in any case) and "1" read as true; the real client also accepts forms such
        // as "yes".
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(value(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getString(String key) {
        return value(key);
    }
}
