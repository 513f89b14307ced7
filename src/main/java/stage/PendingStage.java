package stage;

/**
 * A dialog stage that can be (re)attached to its host: an activity or fragment hands itself in,
 * and the stage shows its dialog against it. The player screens keep the pending stage in a
 * ViewModel, so after a recreation the new host attaches the same stage again.
 */
public interface PendingStage {
    /**
     * This may be called more than once on the same stage, once for each new host after a
     * recreation.
     */
    void attach(Object host);
}
