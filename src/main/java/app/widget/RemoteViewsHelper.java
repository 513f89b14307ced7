/*
 * Builds one RemoteViews from a map of widget sizes to per-size layouts.
 */
package app.widget;

import android.widget.RemoteViews;

import java.util.Map;

public abstract class RemoteViewsHelper {
    public static RemoteViews createRemoteViews(Map sizeMap) {
        return new RemoteViews(sizeMap);
    }
}
