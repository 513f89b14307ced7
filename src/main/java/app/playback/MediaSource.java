package app.playback;

/**
 * A playback client of MediaPlayerManager (the media session service): the player starts through
 * it and releases it when another client takes over.
 */
public interface MediaSource {
    /** The client is attached to the player and can start playback. */
    boolean isAttached();

    /** Starts playback through the client; false when it could not start. */
    boolean requestPlay();

    /** Releases the client when playback stops or moves to another client. */
    void stopPlaybackService();
}
