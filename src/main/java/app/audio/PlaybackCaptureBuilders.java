/*
 * Creates an AudioPlaybackCaptureConfiguration.Builder bound to a projection; AudioCapture adds
 * usage filters to it before building.
 */
package app.audio;

import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;

public abstract class PlaybackCaptureBuilders {
    public static AudioPlaybackCaptureConfiguration.Builder newPlaybackCaptureBuilder(MediaProjection projection){
        return new AudioPlaybackCaptureConfiguration.Builder(projection);
    }
}
