package app.review;

import android.content.Context;

/** Factory class for creating {@link ReviewManager}s. */
public abstract class ReviewManagerFactory {

    /**
     * Creates an in-app review manager.
     *
     * @param context application or activity context
     */
    public static ReviewManager create(Context context) {
        // The application context is used where there is one, so the long-lived service does not
        // hold on to an Activity. The given context is the fallback when none is returned.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }
        return new ReviewManagerImpl(new ReviewService(context));
    }
}
