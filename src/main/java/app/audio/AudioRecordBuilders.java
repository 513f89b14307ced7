/*
 * Creates a fresh AudioRecord.Builder for AudioCapture's API 29 playback-capture path.
 */
package app.audio;

import android.media.AudioRecord;

public abstract class AudioRecordBuilders {
    public static AudioRecord.Builder newRecordBuilder(){
        return new AudioRecord.Builder();
    }
}
