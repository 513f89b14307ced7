package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Crashlytics (no Firebase project or crash server here). It keeps the
 * exceptions it is given, in memory, so that they can be read back; nothing is sent anywhere.
 */
public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;
    public final List<Throwable> recorded = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void recordException(Throwable throwable) {
        recorded.add(throwable);
    }
}
