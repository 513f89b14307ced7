package app.settings2;

/**
 * The camera of a view-mode renderer as the player's touch gestures drive it. Each value that
 * differs from its rest value sets one bit of getActiveCount(): 0 pan x, 1 pan y, 2 rotation
 * (dolly), 3 yaw, 4 pitch, 5 roll, 6 zoom.
 */
public interface CameraController {

    void setPanX(float x);

    float getPanX();

    void setPanY(float y);

    float getPanY();

    void setRotation(float rotation);

    float getRotation();

    void setYaw(float yaw);

    float getYaw();

    void setPitch(float pitch);

    float getPitch();

    void setRoll(float roll);

    float getRoll();

    void setZoom(float zoom);

    float getZoom();

    /** Time of the last gesture; any non-zero time stops a running reset. */
    void setLastInteraction(long time);

    long getLastUpdateTime();

    /**
     * A bit set, not a count: 0 when every value is at rest. A camera panned in x and zoomed gives
     * bit 0 plus bit 6, i.e. 1 + 64 = 65.
     */
    int getActiveCount();

    /** Eases the camera back to rest over the given number of frames (at once for 0). */
    void setIdleTimeout(int frames);

    /** Selects the band under a screen point, or none. */
    void focusAt(float x, float y);

    /** The selected band, or -1. */
    int getFocusState();
}
