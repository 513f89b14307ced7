/*
 * Sets out what an audio source provides: chunk delivery with a readiness callback, sample rate,
 * buffer size, gain, AudioManager and stopping.
 */
package app.audio;

import android.media.AudioManager;

public interface AudioSource {
    interface ChunkListener {
        void onReady();
    }
    
    void pushChunk(ChunkListener listener);
    int getSampleRate();
    int getBufferSize();
    float getGain();
    AudioManager getAudioManager();
    void stop();
}
