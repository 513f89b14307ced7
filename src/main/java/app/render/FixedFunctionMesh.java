/*
 * Draws a triangle strip of vertex pairs through the OpenGL ES 1.1 fixed-function pipeline. A
 * client-side color array and a texture coordinate array are added or left out according to mode.
 * Shape and texture setters fill plain arrays and mark them dirty. upload copies them into direct
 * buffers and, for vertices only, can also copy them into a GPU buffer; when that buffer's id is
 * nonzero, draw takes the buffer-object path. draw reads whatever those buffers hold, so upload
 * must run after the setters and before draw for changes to show.
 */
package app.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES11.*;

public class FixedFunctionMesh
{
    /**
     * Two vertices per segment, vertexSize floats each; segment i starts at i * vertexStride.
     */
    private final float[] vertices;
    private final FloatBuffer vertexBuffer;
    /**
     * The texture arrays exist only in modes 2 and 3 and the color arrays only in modes 1 and 3;
     * otherwise they stay null, so their setters and copies need a matching mode.
     */
    private float[] texCoords;
    private FloatBuffer texCoordBuffer;
    private byte[] colors;
    private ByteBuffer colorBuffer;

    private boolean vertexDirty;
    private boolean colorDirty;
    private boolean texDirty;

    /**
     * vertexStride counts floats per segment, colorStride bytes per segment (two RGBA colors), and
     * texStride floats per segment (two u,v pairs).
     */
    private final int vertexStride;
    private final int colorStride;
    private final int texStride;

    private final int vertexSize;
    private final int texCoordSize;

    private final int segmentCount;
    /**
     * pointCount is the number of strip vertices, two per segment; coordCount equals vertexSize.
     */
    private final int pointCount;
    private final int coordCount;
    private final int extraCount;

    private int mode = 0;
    /**
     * Packed as 0xAARRGGBB, going by the shifts in draw; the default is opaque white.
     */
    private int color = 0xffffffff;
    private int textureId = 0;
    private int vertexBufferId = 0;

    private boolean visible = true;

    /**
     * Hint last passed to glBufferData; 0 while the vertices live only in vertexBuffer.
     */
    private int usage = 0;

    /**
     * Holds the texture environment mode while draw swaps in GL_MODULATE.
     */
    private final int[] texEnvParams = new int[1];

    // mode: 1 = per-vertex colors, 2 = textured, 3 = textured with per-vertex colors, otherwise flat color
    public FixedFunctionMesh(int segments, int mode, boolean is3D) {
        // Example: 10 segments in 3D give 20 points, 60 vertex floats, 80 color bytes and 40
        // texture floats.
        vertexSize = is3D ? 3 : 2;
        texCoordSize = 2;

        segmentCount = segments;
        this.mode = mode;
        pointCount = segments*2;

        vertexStride = vertexSize *2;
        colorStride = 2* 4;
        texStride = 2 * texCoordSize;

        coordCount = vertexSize;
        extraCount = coordCount + 1;

        vertices = new float[pointCount * coordCount];

        ByteBuffer vbb = ByteBuffer.allocateDirect(pointCount * coordCount * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();

        // Any other mode allocates no extra arrays and draws with the flat color only.
        switch(this.mode) {
            case 1:
                colors = new byte[segments * colorStride];
                ByteBuffer cbb = ByteBuffer.allocateDirect(segments * colorStride);
                cbb.order(ByteOrder.nativeOrder());
                colorBuffer = cbb;
                break;

            case 2:
                texCoords = new float[segments * texCoordSize * 2];
                ByteBuffer tbb = ByteBuffer.allocateDirect(segments * texStride * 4);
                tbb.order(ByteOrder.nativeOrder());
                texCoordBuffer = tbb.asFloatBuffer();
                break;

            case 3:
                texCoords = new float[segments * texCoordSize * 2];
                ByteBuffer tbb2 = ByteBuffer.allocateDirect(segments * texStride * 4);
                tbb2.order(ByteOrder.nativeOrder());
                texCoordBuffer = tbb2.asFloatBuffer();

                colors = new byte[segments * colorStride];
                ByteBuffer cbb2 = ByteBuffer.allocateDirect(segments * colorStride);
                cbb2.order(ByteOrder.nativeOrder());
                colorBuffer = cbb2;
                break;
        }
    }

    /**
     * Zeroing the id sends draw back to the client-side path and makes the next nonzero upload
     * generate a new buffer.
     */
    public void releaseBuffer() {
        /*
         * Check to see if buffer exists and remove if so.
         */
        if(vertexBufferId != 0) {
            final int[] buffer = new int[]{vertexBufferId};
            glDeleteBuffers(1, buffer, 0);
            vertexBufferId = 0;
        }
    }

    /**
     * The vertex array client state is never enabled here, so it must already be on. Each branch
     * binds the GPU buffer when vertexBufferId is nonzero and otherwise passes vertexBuffer
     * directly.
     */
    public void draw() {
        // Splits the packed color into bytes: 0x80FF0000 gives red 255, green 0, blue 0 and alpha
        // 128. In modes 1 and 3 the color array replaces it, and in mode 2 it tints the texture.
        glColor4ub((byte)(color >> 16), (byte)(color >> 8), (byte)color, (byte)(color >> 24));
        switch(mode) {
            default:
                if(vertexBufferId != 0) {
                    glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);

                    // With a buffer bound, the last argument is a byte offset into that buffer,
                    // not a pointer. Unbinding afterwards keeps later client-side pointers reading
                    // client memory.
                    glVertexPointer(vertexSize, GL_FLOAT, 0, 0);

                    // A strip of pointCount vertices yields pointCount - 2 triangles, so 5
                    // segments give 10 vertices and 8 triangles.
                    glDrawArrays(GL_TRIANGLE_STRIP, 0, pointCount);

                    glBindBuffer(GL_ARRAY_BUFFER, 0);
                }
                else{
                    glVertexPointer(vertexSize, GL_FLOAT, 0, vertexBuffer);

                    glDrawArrays(GL_TRIANGLE_STRIP, 0, pointCount);
                }
                break;

            case 1:

                // The color array stays client-side even when the vertices use a GPU buffer. It is
                // disabled after drawing so that later draws fall back to the flat color.
                glEnableClientState(GL_COLOR_ARRAY);
                glColorPointer(4, GL_UNSIGNED_BYTE, 0, colorBuffer);

                if(vertexBufferId != 0) {
                    glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);

                    glVertexPointer(coordCount, GL_FLOAT, 0, 0);

                    glDrawArrays(GL_TRIANGLE_STRIP, 0, pointCount);

                    glBindBuffer(GL_ARRAY_BUFFER, 0);
                }
                else{
                    glVertexPointer(coordCount, GL_FLOAT, 0, vertexBuffer);

                    glDrawArrays(GL_TRIANGLE_STRIP, 0, pointCount);
                }

                glDisableClientState(GL_COLOR_ARRAY);
                break;

            case 2:

                glBindTexture(GL_TEXTURE_2D, textureId);
                // Saves the current environment mode for restoring below, then sets texel color to
                // be multiplied by the current color.
                glGetTexEnviv(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, texEnvParams, 0);
                glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);

                glEnableClientState(GL_TEXTURE_COORD_ARRAY);
                glTexCoordPointer(texCoordSize, GL_FLOAT, 0, texCoordBuffer);

                if(vertexBufferId != 0) {
                    glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);

                    glVertexPointer(vertexSize, GL_FLOAT, 0, 0);

                    glDrawArrays(GL_TRIANGLE_STRIP, 0, pointCount);

                    glBindBuffer(GL_ARRAY_BUFFER, 0);
                }
                else{
                    glVertexPointer(vertexSize, GL_FLOAT, 0, vertexBuffer);

                    glDrawArrays(GL_TRIANGLE_STRIP, 0, pointCount);
                }

                // Reverses each state change made above and leaves no texture bound.
                glDisableClientState(GL_TEXTURE_COORD_ARRAY);
                glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, texEnvParams[0]);
                glBindTexture(GL_TEXTURE_2D, 0);
                break;

            case 3:

                glBindTexture(GL_TEXTURE_2D, textureId);
                glGetTexEnviv(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, texEnvParams, 0);
                glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);

                glEnableClientState(GL_TEXTURE_COORD_ARRAY);
                glTexCoordPointer(texCoordSize, GL_FLOAT, 0, texCoordBuffer);

                glEnableClientState(GL_COLOR_ARRAY);
                glColorPointer(4, GL_UNSIGNED_BYTE, 0, colorBuffer);

                if(vertexBufferId != 0) {
                    glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);

                    glVertexPointer(vertexSize, GL_FLOAT, 0, 0);

                    glDrawArrays(GL_TRIANGLE_STRIP, 0, pointCount);

                    glBindBuffer(GL_ARRAY_BUFFER, 0);
                }
                else{
                    glVertexPointer(vertexSize, GL_FLOAT, 0, vertexBuffer);

                    glDrawArrays(GL_TRIANGLE_STRIP, 0, pointCount);
                }

                glDisableClientState(GL_COLOR_ARRAY);

                glDisableClientState(GL_TEXTURE_COORD_ARRAY);
                glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, texEnvParams[0]);
                glBindTexture(GL_TEXTURE_2D, 0);
                break;
        }
    }

    /**
     * Multiplies the current matrix by m, which holds 16 floats in the column-major order GL
     * expects. The pop restores the previous matrix so the transform does not carry into later
     * draws.
     */
    public void drawWithMatrix(float[] m) {
        glPushMatrix();
        glMultMatrixf(m, 0);
        draw();
        glPopMatrix();
    }

    /**
     * u runs from 0 to 1 across the segments. Each first vertex gets v = scale and each second
     * vertex v = 1 - scale, so scale 0 maps the full texture height and 0.25 maps the middle half.
     */
    public void setHorizontalTexCoords(float scale) {

        float currU;
        float texIncU = 1.0f / (segmentCount - 1);
        int texCoordOffset1;
        int texCoordOffset2;

        for (int texIndex = 0; texIndex < segmentCount; texIndex++){
            currU = texIndex * texIncU;
            texCoordOffset1 = texIndex * texStride;
            texCoordOffset2 = texCoordOffset1 + texCoordSize;

            texCoords[texCoordOffset1] = currU;
            texCoords[texCoordOffset1 + 1] = scale;
            texCoords[texCoordOffset2] = currU;
            texCoords[texCoordOffset2 + 1] = 1.0f - scale;
        }
        texDirty = true;
    }

    /**
     * u runs from min to 1 - min; with min 0.1 and 5 segments the step is 0.2, giving 0.1, 0.3,
     * 0.5, 0.7, 0.9. max sets v the way scale does in setHorizontalTexCoords.
     */
    public void setLinearTexCoords(float min, float max) {

        float currU;
        float texIncU = (1.0f - 2.0f * min) / (segmentCount - 1);
        int texCoordOffset1;
        int texCoordOffset2;

        for (int texIndex = 0; texIndex < segmentCount; texIndex++){
            currU = texIndex * texIncU + min;
            texCoordOffset1 = texIndex * texStride;
            texCoordOffset2 = texCoordOffset1 + texCoordSize;

            texCoords[texCoordOffset1] = currU;
            texCoords[texCoordOffset1 + 1] = max;
            texCoords[texCoordOffset2] = currU;
            texCoords[texCoordOffset2 + 1] = 1.0f - max;
        }
        texDirty = true;
    }

    /**
     * Both vertices of a segment share the point on radius u at the current angle and differ only
     * in z1 and z2. Angles step from arc down to 0, so arc PI over 3 segments gives PI, PI/2 and
     * 0. The z writes rely on the 3D layout, and the step needs at least two segments.
     */
    public void setCircleVertices(double arc, float centerX, float centerY, float u, float z1, float z2) {

        int vertexOffset1;
        int vertexOffset2;

        float cosTheta;
        float sinTheta;
        float circleX;
        float circleY;

        double currTheta;
        double thetaInc = arc / (segmentCount - 1);

        for (int pointIndex = 0; pointIndex < segmentCount; pointIndex++){
            currTheta = arc - (pointIndex * thetaInc);
            cosTheta = (float) Math.cos(currTheta);
            sinTheta = (float) Math.sin(currTheta);
            circleX = centerX + u * cosTheta;
            circleY = centerY + u * sinTheta;

            vertexOffset1 = pointIndex * vertexStride;
            vertexOffset2 = vertexOffset1 + vertexSize;

            vertices[vertexOffset1] = circleX;
            vertices[vertexOffset1 + 1] = circleY;
            vertices[vertexOffset1 + 2] = z1;
            vertices[vertexOffset2] = circleX;
            vertices[vertexOffset2 + 1] = circleY;
            vertices[vertexOffset2 + 2] = z2;
        }
        vertexDirty = true;
    }

    @Override
    protected void finalize() throws Throwable {
        releaseBuffer();
        super.finalize();
    }

    /**
     * Pairs an inner point on radius u with an outer point on radius v at each angle, writing x
     * and y only.
     */
    public void setRingVertices(double arc, float centerX, float centerY, float u, float v) {

        int vertexOffset1;
        int vertexOffset2;

        float cosTheta;
        float sinTheta;

        double currTheta;
        double thetaInc = arc / (segmentCount - 1);

        for (int pointIndex = 0; pointIndex < segmentCount; pointIndex++){
            currTheta = arc - (pointIndex * thetaInc);
            cosTheta = (float) Math.cos(currTheta);
            sinTheta = (float) Math.sin(currTheta);

            vertexOffset1 = pointIndex * vertexStride;
            vertexOffset2 = vertexOffset1 + vertexSize;
            vertices[vertexOffset1] = centerX + u * cosTheta;
            vertices[vertexOffset1 + 1] = centerY + u * sinTheta;
            vertices[vertexOffset2] = centerX + v * cosTheta;
            vertices[vertexOffset2 + 1] = centerY + v * sinTheta;
        }
        vertexDirty = true;
    }

    /**
     * Band from minX to maxX, with y1 on the first vertex and y2 on the second vertex of each
     * segment.
     */
    public void setLineVertices(float minX, float y1, float maxX, float y2) {

        int vertexOffset1;
        int vertexOffset2;

        float currX;
        float currIncX = (maxX - minX) / (segmentCount - 1);

        for (int pointIndex = 0; pointIndex < segmentCount; pointIndex++){
            currX = pointIndex * currIncX + minX;
            vertexOffset1 = pointIndex * vertexStride;
            vertexOffset2 = vertexOffset1 + vertexSize;
            vertices[vertexOffset1] = currX;
            vertices[vertexOffset1 + 1] = y1;
            vertices[vertexOffset2] = currX;
            vertices[vertexOffset2 + 1] = y2;
        }
        vertexDirty = true;
    }

    /**
     * Same as upload(0): refreshes the client buffers and frees any GPU buffer, so draw takes the
     * client-side path.
     */
    public void flush() {
        upload(0);
    }

    /**
     * The vertex part runs only when vertexDirty is set, while the color and texture copies below
     * are checked on every call.
     */
    public void upload(int usage) {
        if(vertexDirty){
            vertexDirty = false;
            // Resetting the position after the full put lets GL read from the start and leaves
            // room for the next put.
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
            if(usage != 0){
                if (vertexBufferId == 0){
                    final int[] buffer = new int[1];
                    glGenBuffers(1, buffer, 0);
                    vertexBufferId = buffer[0];
                    // A zero name means generation failed; usage and id stay as they were, so the
                    // next dirty upload retries.
                    if (vertexBufferId > 0){
                        this.usage = usage;
                        glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);
                        glBufferData(GL_ARRAY_BUFFER, pointCount * vertexSize * 4, vertexBuffer, this.usage);
                        glBindBuffer(GL_ARRAY_BUFFER, 0);
                    }
                }
                else{
                    // A new hint reallocates the store, and the same hint overwrites it in place.
                    if (this.usage != usage) {
                        this.usage = usage;
                        glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);
                        glBufferData(GL_ARRAY_BUFFER, pointCount * vertexSize * 4, vertexBuffer, this.usage);
                        glBindBuffer(GL_ARRAY_BUFFER, 0);
                    }
                    else{
                        glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);
                        glBufferSubData(GL_ARRAY_BUFFER, 0, pointCount * vertexSize * 4, vertexBuffer);
                        glBindBuffer(GL_ARRAY_BUFFER, 0);
                    }
                }
            }
            else{
                // Dropping to usage 0 frees the GPU buffer, after which draw reads vertexBuffer.
                if (this.usage != usage) {
                    this.usage = usage;
                    releaseBuffer();
                }
            }
        }
        // Color and texture data are kept only in client memory, and each array is copied only
        // when its own dirty flag is set.
        switch(mode){
            case 1:
                if(colorDirty){
                    colorDirty = false;
                    colorBuffer.put(colors);
                    colorBuffer.position(0);
                }
                break;
            case 2:
                if(texDirty){
                    texDirty = false;
                    texCoordBuffer.put(texCoords);
                    texCoordBuffer.position(0);
                }
                break;
            case 3:
                if(texDirty){
                    texDirty = false;
                    texCoordBuffer.put(texCoords);
                    texCoordBuffer.position(0);
                }
                if(colorDirty){
                    colorDirty = false;
                    colorBuffer.put(colors);
                    colorBuffer.position(0);
                }
                break;
        }
    }

    /**
     * Takes 0xAARRGGBB and applies from the next draw, with no upload needed.
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Bound only in modes 2 and 3, and unbound again at the end of each such draw.
     */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }
}
