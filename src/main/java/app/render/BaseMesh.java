/*
 * Holds a strip of vertex pairs in a float array and copies it into a direct buffer and, when
 * asked, into an OpenGL ES 2.0 buffer object. Each of the pointsPerRow rows stores two vertices
 * back to back. The shape setters fill both vertices of every row from arcs, rings, lines or
 * single points, and then mark the data dirty. upload, reached directly or through flush, is the
 * step that moves the array into vertexBuffer and onto the GPU. It does nothing until a setter has
 * set vertexDirty, so setters must run before upload for a change to appear. TexturedMesh builds
 * extra per-vertex arrays on top of this upload.
 */
package app.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class BaseMesh
{
    /**
     * Row i's first vertex starts at i * vertexStride and its second at i * vertexStride +
     * dimension, so the array holds dimension * totalPoints floats.
     */
    protected final float[] vertices;
    protected final FloatBuffer vertexBuffer;

    /**
     * Either 2 or 3 floats per vertex.
     */
    protected final int dimension;
    /**
     * Bytes per vertex at 4 bytes per float, for example 12 in 3D.
     */
    protected final int byteStride;
    /**
     * Floats per row, covering both of its vertices: 6 in 3D, 4 in 2D.
     */
    protected final int vertexStride;

    /**
     * Rows along the strip; totalPoints counts both vertices of every row, so 8 segments give 16
     * points.
     */
    protected final int pointsPerRow;
    protected final int totalPoints;

    /**
     * offset1 is where a row's second vertex starts, and offset2 and offset3 are that vertex's y
     * and z slots relative to the row start; in 3D they are 3, 4 and 5.
     */
    protected final int offset1;
    protected final int offset2;
    protected final int offset3;

    /**
     * Set by every setter and cleared by upload, which skips all copying while it is false.
     */
    protected boolean vertexDirty;

    /**
     * Hint last passed to glBufferData; 0 means the data is held only in vertexBuffer.
     * vertexBufferId is the name from glGenBuffers, or 0 when no GPU buffer exists.
     */
    protected int usage = 0;
    protected int vertexBufferId = 0;

    /**
     * Radius ratios: the arc and ring setters set them to v / u and u / v, and the straight and
     * cylinder setters reset them to 1. setCirclePoint and the per-vertex setters leave them as
     * they were.
     */
    protected float scaleX = 1.0f;
    protected float scaleY = 1.0f;

    public BaseMesh(int segments, boolean is3D){

        this.pointsPerRow = segments;
        totalPoints = segments*2;

        dimension = is3D ? 3 : 2;
        byteStride = dimension * 4;
        vertexStride = dimension *2;

        offset1 = dimension;
        offset2 = offset1+1;
        offset3 = offset1+2;

        vertices = new float[offset1 * totalPoints];

        // GL reads client arrays through a direct buffer in native byte order; it is sized
        // totalPoints * byteStride to match vertices exactly.
        ByteBuffer vbb = ByteBuffer.allocateDirect(totalPoints * byteStride);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
    }

    /**
     * Zeroing the id lets the next upload with a nonzero usage generate a fresh buffer, and a
     * second call does nothing.
     */
    public void releaseBuffer() {
        /*
         * Check to see if buffer exists and remove if so.
         */
        if(vertexBufferId != 0) {
            final int[] buffer = new int[]{vertexBufferId};
            GLES20.glDeleteBuffers(1, buffer, 0);
            vertexBufferId = 0;
        }
    }

    /**
     * Sweeps theta from arc down to 0 in pointsPerRow - 1 equal steps. Each row's first vertex
     * lies on radius u at depth z1 and its second on radius v at depth z2. With 5 rows and arc =
     * PI, thetaInc is PI/4 and the rows get PI, 3PI/4, PI/2, PI/4 and 0. At least two rows are
     * needed, because the step divides by pointsPerRow - 1.
     */
    public void setArcVertices(double arc, float centerX, float centerY, float u, float v, float z1, float z2) {

        int vertexOffsetX;
        int vertexOffsetY;

        float cosTheta;
        float sinTheta;

        double currTheta;
        double thetaInc = arc / (pointsPerRow - 1);

        for (int pointIndex = 0; pointIndex < pointsPerRow; pointIndex++){
            currTheta = arc - (pointIndex * thetaInc);
            cosTheta = (float) Math.cos(currTheta);
            sinTheta = (float) Math.sin(currTheta);

            vertexOffsetX = pointIndex * vertexStride;
            vertexOffsetY = vertexOffsetX + dimension;

            vertices[vertexOffsetX] = centerX + u * cosTheta;
            vertices[vertexOffsetX+1] = centerY + u * sinTheta;
            // Index + 2 is the z slot, which exists only when dimension is 3.
            vertices[vertexOffsetX+2] = z1;

            vertices[vertexOffsetY] = centerX + v * cosTheta;
            vertices[vertexOffsetY+1] = centerY + v * sinTheta;
            vertices[vertexOffsetY+2] = z2;
        }
        vertexDirty = true;
        // Example: u = 2 and v = 4 give scaleX 2 and scaleY 0.5; a zero radius yields 0 instead of
        // a division.
        scaleX = u == 0 ? 0 : v / u;
        scaleY = v != 0 ? u / v : 0;
    }

    /**
     * Straight band along x from 0 to arc. Both vertices of a row share x and carry (y1, z1) and
     * (y2, z2). With arc 10 and 5 rows, x runs 0, 2.5, 5, 7.5, 10.
     */
    public void setSegment(float arc, float y1, float y2, float z1, float z2) {

        int vertexOffsetX;
        int vertexOffsetY;

        float currX;
        float currIncX = arc / (pointsPerRow - 1);

        for (int pointIndex = 0; pointIndex < pointsPerRow; pointIndex++){
            currX = pointIndex * currIncX;
            vertexOffsetX = pointIndex * vertexStride;
            vertexOffsetY = vertexOffsetX + dimension;

            vertices[vertexOffsetX] = currX;
            vertices[vertexOffsetX + 1] = y1;
            vertices[vertexOffsetX + 2] = z1;

            vertices[vertexOffsetY] = currX;
            vertices[vertexOffsetY + 1] = y2;
            vertices[vertexOffsetY + 2] = z2;
        }
        vertexDirty = true;
        scaleX = 1;
        scaleY = 1;
    }

    /**
     * Both vertices of a row sit on the same point of radius u and differ only in depth, z1
     * against z2, so the rows span a wall between two depths. Angles step from arc down to 0 as in
     * setArcVertices.
     */
    public void setCircleVertices(double arc, float centerX, float centerY, float u, float z1, float z2) {

        int vertexOffset1;
        int vertexOffset2;

        float cosTheta;
        float sinTheta;
        float circleX;
        float circleY;

        double currTheta;
        double thetaInc = arc / (pointsPerRow - 1);

        for (int pointIndex = 0; pointIndex < pointsPerRow; pointIndex++){
            currTheta = arc - (pointIndex * thetaInc);
            cosTheta = (float) Math.cos(currTheta);
            sinTheta = (float) Math.sin(currTheta);
            circleX = centerX + u * cosTheta;
            circleY = centerY + u * sinTheta;

            vertexOffset1 = pointIndex * vertexStride;
            vertexOffset2 = vertexOffset1 + dimension;

            vertices[vertexOffset1] = circleX;
            vertices[vertexOffset1 + 1] = circleY;
            vertices[vertexOffset1 + 2] = z1;
            vertices[vertexOffset2] = circleX;
            vertices[vertexOffset2 + 1] = circleY;
            vertices[vertexOffset2 + 2] = z2;
        }
        vertexDirty = true;
        scaleX = 1;
        scaleY = 1;
    }

    /**
     * Like setArcVertices, but it writes only x and y and leaves any z values already in the array
     * untouched.
     */
    public void setRing(double arc, float centerX, float centerY, float u, float v) {

        int vertexOffsetX;
        int vertexOffsetY;

        float cosTheta;
        float sinTheta;

        double currTheta;
        double thetaInc = arc / (pointsPerRow - 1);

        for (int pointIndex = 0; pointIndex < pointsPerRow; pointIndex++){
            currTheta = arc - (pointIndex * thetaInc);
            cosTheta = (float) Math.cos(currTheta);
            sinTheta = (float) Math.sin(currTheta);

            vertexOffsetX = pointIndex * vertexStride;
            vertexOffsetY = vertexOffsetX + dimension;
            vertices[vertexOffsetX] = centerX + u * cosTheta;
            vertices[vertexOffsetX + 1] = centerY + u * sinTheta;
            vertices[vertexOffsetY] = centerX + v * cosTheta;
            vertices[vertexOffsetY + 1] = centerY + v * sinTheta;
        }
        vertexDirty = true;
        scaleX = u == 0 ? 0 : v / u;
        scaleY = v != 0 ? u / v : 0;
    }

    /**
     * Updates row 0 only: a point at angle on radius u and its partner on radius v. Other rows and
     * the scales keep their values.
     */
    public void setCirclePoint(double angle, float centerX, float centerY, float u, float v) {
        float cosTheta = (float) Math.cos(angle);
        float sinTheta = (float) Math.sin(angle);
        vertices[0] = centerX + u * cosTheta;
        vertices[1] = centerY + u * sinTheta;
        vertices[dimension] = centerX + v * cosTheta;
        vertices[dimension + 1] = centerY + v * sinTheta;
        vertexDirty = true;
    }

    @Override
    protected void finalize() throws Throwable {
        releaseBuffer();
        super.finalize();
    }

    /**
     * Row 0 only: the first vertex gets (x, z1) and the second (x, z2) in their x and y slots.
     */
    public void setPoint(float x, float z1, float z2) {
        vertices[0] = x;
        vertices[1] = z1;
        vertices[dimension] = x;
        vertices[dimension + 1] = z2;
        vertexDirty = true;
    }

    /**
     * Two-coordinate form of setSegment: x runs from 0 to arc, y1 and y2 go one per vertex, and
     * the z slots are left alone.
     */
    public void setHorizontalLine(float arc, float y1, float y2) {

        int vertexOffsetX;
        int vertexOffsetY;

        float currX;
        float currIncX = arc / (pointsPerRow - 1);

        for (int pointIndex = 0; pointIndex < pointsPerRow; pointIndex++){
            currX = pointIndex * currIncX;
            vertexOffsetX = pointIndex * vertexStride;
            vertexOffsetY = vertexOffsetX + dimension;
            vertices[vertexOffsetX] = currX;
            vertices[vertexOffsetX+1] = y1;
            vertices[vertexOffsetY] = currX;
            vertices[vertexOffsetY+1] = y2;
        }
        vertexDirty = true;
        scaleX = 1;
        scaleY = 1;
    }

    /**
     * x is spread evenly from minX to maxX; minX 0, maxX 8 and 5 rows give 0, 2, 4, 6, 8.
     */
    public void setLineVertices(float minX, float y1, float maxX, float y2) {

        int vertexOffsetX;
        int vertexOffsetY;

        float currX;
        float currIncX = (maxX - minX) / (pointsPerRow - 1);

        for (int pointIndex = 0; pointIndex < pointsPerRow; pointIndex++){
            currX = pointIndex * currIncX + minX;
            vertexOffsetX = pointIndex * vertexStride;
            vertexOffsetY = vertexOffsetX + dimension;
            vertices[vertexOffsetX] = currX;
            vertices[vertexOffsetX+1] = y1;
            vertices[vertexOffsetY] = currX;
            vertices[vertexOffsetY+1] = y2;
        }
        vertexDirty = true;
        scaleX = 1;
        scaleY = 1;
    }

    /**
     * Acts as upload(0): copies pending data to vertexBuffer and frees any GPU buffer that was in
     * use.
     */
    public void flush() {
        upload(0);
    }

    /**
     * Nothing happens unless vertexDirty is set, so a call with a new usage but no pending change
     * leaves the GPU buffer as it is.
     */
    public void upload(int usage) {
        if(vertexDirty){
            vertexDirty = false;
            // put writes from the current position and leaves it at the end. Resetting it to 0
            // lets GL read from the start and gives the next put room.
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
            if(usage != 0){
                if (vertexBufferId == 0){
                    final int[] buffer = new int[1];
                    GLES20.glGenBuffers(1, buffer, 0);
                    vertexBufferId = buffer[0];
                    // If generation returned 0, usage and id stay unchanged, so the next dirty
                    // upload tries again.
                    if (vertexBufferId > 0){
                        this.usage = usage;
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
                        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, totalPoints * dimension * 4, vertexBuffer, this.usage);
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                    }
                }
                else{
                    // A changed hint reallocates the store through glBufferData; an unchanged hint
                    // overwrites the same-sized store in place through glBufferSubData.
                    if (this.usage != usage) {
                        this.usage = usage;
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
                        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, totalPoints * dimension * 4, vertexBuffer, this.usage);
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                    }
                    else{
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
                        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, totalPoints * dimension * 4, vertexBuffer);
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                    }
                }
            }
            else{
                // Switching to usage 0 frees the GPU buffer, leaving vertexBuffer as the only
                // copy.
                if (this.usage != usage) {
                    this.usage = usage;
                    releaseBuffer();
                }
            }
        }
    }

    /**
     * Row index gets (x, y, z) in its first vertex and the mirror (x, y, -z) in its second; 3D
     * layout only.
     */
    public void setVertexXYZ(int index, float x, float y, float z) {
        int vertexOffsetX = index * vertexStride;
        int vertexOffsetY = index * vertexStride + offset1;
        vertices[vertexOffsetX] = x;
        vertices[vertexOffsetX + 1] = y;
        vertices[vertexOffsetX + 2] = z;
        vertices[vertexOffsetY] = x;
        vertices[vertexOffsetY + 1] = y;
        vertices[vertexOffsetY + 2] = -z;
        vertexDirty = true;
    }

    /**
     * z2 goes into the y slot and z1 into z, and the second vertex negates y. x = 1, z1 = 2, z2 =
     * 3 gives (1, 3, 2) and (1, -3, 2).
     */
    public void setVertexXZY(int index, float x, float z1, float z2) {
        int vertexOffsetX = index * vertexStride;
        int vertexOffsetY = index * vertexStride + offset1;
        vertices[vertexOffsetX] = x;
        vertices[vertexOffsetX + 1] = z2;
        vertices[vertexOffsetX + 2] = z1;
        vertices[vertexOffsetY] = x;
        vertices[vertexOffsetY + 1] = -z2;
        vertices[vertexOffsetY + 2] = z1;
        vertexDirty = true;
    }

    /**
     * z2 fills the x slot and is negated for the second vertex, while y and z1 are shared.
     */
    public void setVertexYZX(int index, float y, float z1, float z2) {
        int vertexOffsetX = index * vertexStride;
        int vertexOffsetY = index * vertexStride + offset1;
        vertices[vertexOffsetX] = z2;
        vertices[vertexOffsetX + 1] = y;
        vertices[vertexOffsetX + 2] = z1;
        vertices[vertexOffsetY] = -z2;
        vertices[vertexOffsetY + 1] = y;
        vertices[vertexOffsetY + 2] = z1;
        vertexDirty = true;
    }

    /**
     * Changes only the first vertex's y in that row.
     */
    public void setVertexFirstY(int index, float y) {
        int vertexOffsetY = index * vertexStride;
        vertices[vertexOffsetY + 1] = y;
        vertexDirty = true;
    }

    public void setVertexPairX(int index, float x1, float x2) {
        int vertexOffsetX = index * vertexStride;
        int vertexOffsetY = index * vertexStride + offset1;
        vertices[vertexOffsetY] = x1;
        vertices[vertexOffsetX + offset2] = x2;
        vertexDirty = true;
    }

    /**
     * offset2 is the second vertex's y, counted from the row start.
     */
    public void setVertexSecondY(int index, float y) {
        int vertexOffsetY = index * vertexStride;
        vertices[vertexOffsetY + offset2] = y;
        vertexDirty = true;
    }

    /**
     * The first vertex gets (x1, y1) and the second (x2, y2); the z slots are untouched.
     */
    public void setVertexPairXY(int index, float x1, float y1, float x2, float y2) {
        int vertexOffsetX = index * vertexStride;
        int vertexOffsetY = index * vertexStride + offset1;
        vertices[vertexOffsetX] = x1;
        vertices[vertexOffsetX + 1] = y1;
        vertices[vertexOffsetY] = x2;
        vertices[vertexOffsetX + offset2] = y2;
        vertexDirty = true;
    }

    public void setVertexPairY(int index, float y1, float y2) {
        int vertexOffsetY = index * vertexStride;
        vertices[vertexOffsetY + 1] = y1;
        vertices[vertexOffsetY + offset2] = y2;
        vertexDirty = true;
    }
}
