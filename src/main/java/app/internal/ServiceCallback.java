package app.internal;

import android.os.Bundle;

/**
 * Receives the Play Store review service's answer to a review-info request.
 */
public abstract class ServiceCallback {
    /**
     * Receives the bundle the service returns for a review-flow info request.
     */
    public abstract void onGetLaunchReviewFlowInfo(Bundle bundle);
}
