/*
 * Captures raw PCM on a worker thread, either playback audio through a MediaProjection on API 29
 * and later or the configured recording source, and copies each read into an AudioChunk queued on
 * the ChunkPool given to setChunkPool. The format must be set before start, since the worker reads
 * it at once and again for every chunk. Start failures, read errors and normal shutdown all end in
 * reportError, which posts to the constructing thread's Looper and calls the ErrorListener, with a
 * null message for a normal stop.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;

import app.res.ChunkPool;

public class AudioCapture {
    private AudioFormatInfo format;
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int extraBufferSize = 0;
    /**
     * Bytes requested per read and the capacity of each chunk; the read buffer is sized from it
     * once per start.
     */
    private int chunkBytes = 588;
    private MediaProjection projection;
    private ErrorListener analyzer;
    /**
     * Guarded by lock so setChunkPool cannot swap it while a chunk is being queued; while it is
     * null, captured data is discarded.
     */
    private ChunkPool chunkPool = null;
    private Thread worker = null;
    private volatile boolean stopRequested = false;

    private final Handler handler = new Handler();
    private final Object lock = new Object();

    public interface ErrorListener{
        void onError(String errorMessage);
    }

    public AudioCapture() {
    }
    
    public AudioFormatInfo getFormat() {
        return (this.format);
    }
    
    public MediaProjection getProjection(){
        return (this.projection);
    }
    
    protected void notifyError(String errorMessage) {
        worker = null;        
        if (analyzer != null){
            analyzer.onError(errorMessage);
        }
    }
    
    public void setFormat(AudioFormatInfo format) {
        this.format = format;
    }
    
    public void setAudioSource(int audioSource){
        this.audioSource = audioSource;
    }
    
    public void setChunkBytes(int chunkBytes){
        this.chunkBytes = chunkBytes;
    }
    
    public void setProjection(MediaProjection projection){
        this.projection = projection;
    }
    
    public void setErrorListener(ErrorListener analyzer){
        this.analyzer = analyzer;
    }
    
    public void setChunkPool(ChunkPool chunkPool) {
        synchronized (lock) {
            this.chunkPool = chunkPool;
        }
    }
    
    private final Runnable captureTask = new Runnable() {
        private void reportError(final String errorMessage){
            final Thread owner = Thread.currentThread();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // worker == owner drops reports from a thread replaced by a later start, while
                    // worker == null still lets a report through after stop or an earlier error
                    // cleared the field.
                    if (worker == owner || worker == null)
                        notifyError(errorMessage);
                }
            });
        }
        
        @Override
        public void run(){
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            int minBufferSize = AudioRecord.getMinBufferSize(
                    format.sampleRate, format.getChannelMask(), format.encoding);
            
            // getMinBufferSize returns a negative error code for an unsupported rate, channel mask
            // or encoding; with extraBufferSize at 0 that leaves captureBufferSize at or below
            // zero.
            int captureBufferSize = Math.max(minBufferSize, extraBufferSize);
            
            if (captureBufferSize <= 0){
                stopRequested = true;
                reportError(
                "Failed to get minimal buffer size for current audio format and channel configuration!");
                return;
            }
            
            AudioRecord recorder = null;
            long timestamp;
            
            try{
                // API 29: use the projection for playback capture.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        projection != null) {
                    // Timestamp -1 gives every chunk flags -1, so the analyzer schedules
                    // playback-capture chunks at arrival time plus its lag time.
                    timestamp = -1;
                    CaptureGuard.check();
                    
                    AudioRecord.Builder builder = AudioRecordBuilders.newRecordBuilder();

                    AudioFormat audioFormat = new AudioFormat.Builder()
                            .setSampleRate(format.sampleRate)
                            .setChannelMask(format.getChannelMask())
                            .setEncoding(format.encoding)
                            .build();

                    builder.setAudioFormat(audioFormat);
                    builder.setBufferSizeInBytes(captureBufferSize);

                    PrivacyGuard.check();

                    AudioPlaybackCaptureConfiguration playbackConfiguration =
                        PlaybackCaptureBuilders.newPlaybackCaptureBuilder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build();
                    
                    builder.setAudioPlaybackCaptureConfig(playbackConfiguration);
                    
                    recorder = builder.build();
                    
                }
                // Otherwise record from the configured audio source
                else{
                    // Timestamp 0 gives chunks flags 0, so recorded chunks are scheduled at their
                    // arrival time with no offset.
                    timestamp = 0;
                    recorder = new AudioRecord(
                            audioSource,
                            format.sampleRate,
                            format.getChannelMask(),
                            format.encoding,
                            captureBufferSize);
                }
                
                recorder.startRecording();
            }
            catch (Exception ex){
                ex.printStackTrace();
                if (recorder != null)
                    recorder.release();
                stopRequested = true;
                reportError("Failed to start audio capture! " + ex.getLocalizedMessage());
                return;
            }
            
            int readBytes = chunkBytes;
            byte[] src_buffer = new byte[readBytes];
            int bytesRead;
            
            String errorMsg = null;
            AudioChunk chunk;

            while (!stopRequested) {
                bytesRead = recorder.read(src_buffer, 0, readBytes);

                if (bytesRead > 0) {
                    // Put chunk in buffer queue
                    synchronized (lock) {
                        if (chunkPool != null) {
                            // A null from obtain means no recycled chunk is free, so a new one is
                            // allocated; either way the bytes are copied out of src_buffer, which
                            // the next read overwrites.
                            chunk = (AudioChunk) chunkPool.obtain();
                            if (chunk != null)
                                chunk.reset(format, chunkBytes, timestamp);
                            else
                                chunk = new AudioChunk(format, chunkBytes, timestamp);
                            chunk.buffer.put(src_buffer, 0, bytesRead);
                            chunkPool.enqueue(chunk);
                        }
                    }
                }
                else if (bytesRead < 0){
                    // A zero-byte read just loops again; a negative AudioRecord error code ends
                    // capture with this message.
                    stopRequested = true;
                    errorMsg = "Error capturing audio!";
                    break;
                }
            }

            recorder.stop();
            recorder.release();

            // The projection is stopped together with the recorder, so a later playback capture
            // needs a projection that is still active.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    projection != null)
                projection.stop();

            // errorMsg stays null when the loop ended on a stop request, so the listener receives
            // null for a normal shutdown.
            reportError(errorMsg);
        }
    };
    
    public void start(){
        if(worker != null)
            return;
        
        stopRequested = false;        
        worker = new Thread(captureTask, "AudioInputWorker");
        worker.setPriority(Thread.NORM_PRIORITY + 5);
        worker.start();
    }

    public void stop(){
        Thread t = worker;
        if (t == null)
            return;
        stopRequested = true;

        // Waits up to 100 ms for the loop to see stopRequested; a read that is still blocked can
        // keep the thread alive past that.
        if (t.isAlive()) {
            try {
                t.join(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        worker = null;
        if (t.isAlive()) {
            // The thread is interrupted but not joined again, so it may still be releasing the
            // recorder when stop returns.
            t.interrupt();
        }
    }

    /**
     * True only while a thread is set and still alive; a thread that ended on its own counts as
     * not running even before its error post has run.
     */
    public boolean isRunning() {
        Thread t = worker;
        if (t == null) return false;
        return t.isAlive();
    }
}
