/*
 * Holds one queued block of PCM in a direct, native-order buffer, along with its format and a
 * scheduling timestamp whose offset kind is coded in flags; reset lets pooled instances be reused.
 */
package app.audio;

import app.res.BufferContracts;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioChunk implements BufferContracts.StateProvider{
    private final BufferContracts.ChunkState state = new BufferContracts.ChunkState();
    public ByteBuffer buffer;
    public long timestamp; // elapsedRealtime() millis unless given by the caller
    public AudioFormatInfo format;
    public byte flags; // >0 adds lead time, 0 plays at timestamp, <0 adds lag time

    AudioChunk(AudioFormatInfo format, int capacity, long timestamp) {
        this.format = format;
        this.buffer = ByteBuffer.allocateDirect(capacity);
        this.buffer.order(ByteOrder.nativeOrder());
        // A positive timestamp is kept with flags 1; zero or a negative value such as -1 becomes
        // flags and the timestamp becomes the current elapsedRealtime. Only values from -128 to 0
        // keep their sign through the byte cast.
        if (timestamp > 0) {
            this.timestamp = timestamp;
            flags = 1;
        }
        else {
            flags = (byte)timestamp;
            this.timestamp = SystemClock.elapsedRealtime();
        }
    }    
   
    @Override
    public BufferContracts.ChunkState getState() {
        return state;
    }

    public void reset(AudioFormatInfo format, int capacity, long timestamp) {

        // A large enough buffer is kept, so capacity can exceed the requested size; rewind only
        // moves the position back to zero.
        if (this.buffer.capacity() >= capacity)
            this.buffer.rewind();
        else{
            this.buffer = ByteBuffer.allocateDirect(capacity);
            this.buffer.order(ByteOrder.nativeOrder());
        }
        this.format = format;
        if (timestamp > 0) {
            this.timestamp = timestamp;
            flags = 1;
        }
        else {
            this.flags = (byte)timestamp;
            this.timestamp = SystemClock.elapsedRealtime();
        }
    }
}
