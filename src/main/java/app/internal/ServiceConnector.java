/*
 * Tracks pending review-info requests while holding at most one service binding: bind registers a
 * request and starts binding only when none is held, and releaseTask drops a request and unbinds
 * once none is left. Every reply path (a failed bind, a connection or a disconnection) goes
 * through failAll, which fails each pending request with an IllegalStateException and releases it,
 * so none completes with a result. All shared state is guarded by the connector's monitor.
 */
package app.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashSet;
import java.util.Set;

/**
 * Binds the Play Store's review service for the pending requests and unbinds when none is left.
 * A request fails when the service can't be bound or doesn't answer the review protocol, which
 * this build doesn't ship.
 */
public class ServiceConnector {
    private final Context context;
    private final Intent intent;
    private final Logger logger = new Logger("ServiceConnector");
    /**
     * A set, so registering the same task twice keeps one entry and one release removes it.
     */
    private final Set<TaskCompletionSource> pending = new HashSet<>();
    /**
     * True only between a bindService that returned true and the matching unbindService.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            failAll("Review service protocol unavailable");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            failAll("Review service disconnected");
        }
    };

    public ServiceConnector(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public synchronized void bind(TaskCompletionSource task, ServiceCallback callback) {
        pending.add(task);
        if (!bound) {
            try {
                // A SecurityException is treated like a false return, so both end in failAll.
                bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                bound = false;
            }
            if (!bound) {
                // bound is false here, so releasing the failed tasks does not call unbindService.
                failAll("Review service not found");
            }
        }
    }

    public synchronized void releaseTask(TaskCompletionSource task) {
        pending.remove(task);
        if (pending.isEmpty() && bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    private synchronized void failAll(String reason) {
        logger.log(reason);
        // Iterates a copy because releaseTask removes each task from pending; the nested
        // synchronized call re-enters the monitor this thread already holds.
        for (TaskCompletionSource task : new HashSet<>(pending)) {
            task.trySetException(new IllegalStateException(reason));
            releaseTask(task);
        }
    }
}
