/*
 * Holds line segments for the OpenGL ES 1.x pipeline. Setters write into a float array and mark it
 * dirty. upload copies the array into a direct FloatBuffer and, for a nonzero usage, into a GL
 * buffer object. drawQuads draws the client FloatBuffer as GL_LINES in one packed color.
 */
package app.render;

import android.opengl.GLES10;
import android.opengl.GLES11;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VertexBuffer {
    private final FloatBuffer buffer;
    private final int quadCount;
    private final float[] data;
    private final int componentCount;
    private final int pointCount;
    private final int stride;
    private final int xOffset, yOffset, zOffset;
    private final int verticesPerQuad;

    private boolean visible = true;
    private boolean dirty;
    private int usage = 0;
    private int bufferId = 0;
    private int color = 0xffffffff;
    private int pending = 0;

    /**
     * xyz chooses 3 or 2 floats per point. Each index passed to a setter addresses a pair of
     * points, so in xyz mode valid indices run from 0 to quadCount - 1.
     */
    public VertexBuffer(int quadCount, boolean xyz /* false: xy, true: xyz */) {
        this.componentCount = xyz ? 3 : 2;
        this.verticesPerQuad = 4;
        this.quadCount = quadCount;
        // Two points per segment: quadCount 4 gives 8 points, or 24 floats in xyz mode.
        this.pointCount = this.quadCount * 2;
        this.stride = this.componentCount * 2; // x,y - x,y - ...

        xOffset = this.componentCount;
        yOffset = xOffset + 1;
        zOffset = xOffset + 2;

        data = new float[pointCount * this.componentCount];

        // Direct storage in native byte order at 4 bytes per float, so GL can read it outside the
        // Java heap.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(
                pointCount * this.componentCount * 4); // float = 4 bytes
        byteBuffer.order(ByteOrder.nativeOrder());
        buffer = byteBuffer.asFloatBuffer();
    }

    @Override
    protected void finalize() throws Throwable {
        deleteBuffer();

        super.finalize();
    }

    public void deleteBuffer() {
        if (bufferId != 0) {
            int[] buffers = new int[] { bufferId };
            GLES11.glDeleteBuffers(1, buffers, 0);

            bufferId = 0;
        }
    }

    /**
     * Packed ARGB is sent as RGBA bytes, each cast keeping the low 8 bits, so 0xff00ff00 gives r
     * 0, g 255, b 0, a 255. The pointer uses stride 0, meaning tightly packed points.
     */
    public void drawQuads() {
        GLES11.glColor4ub(
                (byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) (color >> 24));
        GLES10.glVertexPointer(componentCount, GLES10.GL_FLOAT, 0, buffer);
        GLES10.glDrawArrays(GLES10.GL_LINES, 0, pointCount);
    }

    /**
     * Writes (x, y, z) and then the partner (x, y, -z); in xyz mode, vertex 1 with (2, 3, 4) fills
     * data[6..11] with 2, 3, 4, 2, 3, -4.
     */
    public void setVertexXYZ(int vertex, float x, float y, float z) {
        int i = vertex * stride;

        data[i] = x;
        data[i + 1] = y;
        data[i + 2] = z;
        data[i + xOffset] = x;
        data[i + yOffset] = y;
        data[i + zOffset] = -z;

        dirty = true;
    }

    /**
     * Stores (x, z, y), so y and z are swapped, and the partner negates the stored second
     * coordinate.
     */
    public void setVertexXZY(int vertex, float x, float y, float z) {
        int i = vertex * stride;

        data[i] = x;
        data[i + 1] = z;
        data[i + 2] = y;
        data[i + xOffset] = x;
        data[i + yOffset] = -z;
        data[i + zOffset] = y;

        dirty = true;
    }

    /**
     * Parameters arrive as y, z, x but are stored as x, y, z; the partner negates x.
     */
    public void setVertexYZX(int vertex, float y, float z, float x) {
        int i = vertex * stride;

        data[i] = x;
        data[i + 1] = y;
        data[i + 2] = z;
        data[i + xOffset] = -x;
        data[i + yOffset] = y;
        data[i + zOffset] = z;

        dirty = true;
    }

    public void upload() {
        uploadWithUsage(0);
    }

    /**
     * Does nothing unless a setter ran since the last upload. put advances the position, so it is
     * rewound to 0 for GL to read from the start. The first nonzero usage creates a buffer object;
     * a changed usage reallocates it with glBufferData; the same usage updates it in place with
     * glBufferSubData; usage 0 after a nonzero one deletes it.
     */
    public void uploadWithUsage(int usage) {
        if (dirty) {
            dirty = false;

            buffer.put(data);
            ((Buffer) buffer).position(0);

            if (usage != 0) {
                if (bufferId == 0) {
                    int[] ids = new int[1];
                    GLES11.glGenBuffers(1, ids, 0);
                    bufferId = ids[0];
                    if (bufferId > 0) {
                        this.usage = usage;
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                        GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER,
                                pointCount * componentCount * 4, buffer, this.usage);
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    }
                } else if (this.usage != usage) {
                    this.usage = usage;
                    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                    GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER,
                            pointCount * componentCount * 4, buffer, this.usage);
                    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                } else {
                    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                    GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0,
                            pointCount * componentCount * 4, buffer);
                    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                }
            } else if (this.usage != usage) {
                this.usage = usage;
                deleteBuffer();
            }
        }
    }

    /**
     * Read by drawQuads at draw time, so no upload is needed after a change.
     */
    public void setColor(int color) {
        this.color = color;
    }
}
