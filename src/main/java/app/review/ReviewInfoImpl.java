/*
 * Immutable value pairing a confirmation PendingIntent with a no-op flag, whose equality works
 * against any ReviewInfo through its getters.
 */
package app.review;

import android.app.PendingIntent;

final class ReviewInfoImpl extends ReviewInfo {

    private final PendingIntent pendingIntent;
    private final boolean noOp;

    ReviewInfoImpl(PendingIntent pendingIntent, boolean noOp) {
        // A null intent is rejected here, so equals, hashCode and toString can dereference the
        // field without checks.
        if (pendingIntent != null) {
            this.pendingIntent = pendingIntent;
            this.noOp = noOp;
            return;
        }
        throw new NullPointerException("Null pendingIntent");
    }

    @Override
    final PendingIntent getPendingIntent() {
        return this.pendingIntent;
    }

    @Override
    final boolean isNoOp() {
        return this.noOp;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        // Goes through the ReviewInfo getters, so an instance of another subclass with the same
        // values also compares equal.
        if (object instanceof ReviewInfo) {
            ReviewInfo reviewInfo = (ReviewInfo) object;
            return this.pendingIntent.equals(reviewInfo.getPendingIntent())
                    && this.noOp == reviewInfo.isNoOp();
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are Boolean.hashCode of true and false; the intent hash is mixed in first
        // with the 1000003 multiplier, and objects that are equal under equals hash alike.
        return ((1000003 ^ this.pendingIntent.hashCode()) * 1000003) ^ (true != this.noOp ? 1237 : 1231);
    }

    @Override
    public final String toString() {
        String pendingIntentString = this.pendingIntent.toString();
        boolean noOp = this.noOp;
        StringBuilder sb = new StringBuilder(pendingIntentString.length() + 74);
        sb.append("ReviewInfo{pendingIntent=");
        sb.append(pendingIntentString);
        sb.append(", isNoOp=");
        sb.append(noOp);
        sb.append("}");
        return sb.toString();
    }
}
