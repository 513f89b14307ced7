package app.settings2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class GlPlotRenderer extends AnalyzerOptions {
    private CurveSource curveSource;

    private int headIndex = -1;
    private int startIndex = 0;
    private int selectedIndex = -1;
    private final Object lock;
    private float boundsBottom;
    private boolean dirty = false;

    private float lineWidth = 2.0f;

    private FadeMode anchorBottom;
    private Alignment alignStart;

    /**
     * A CPU pixel copy of an RGBA texture. Rows are written through row and writeRow, and flush
     * uploads only the rows changed since the last upload.
     */
    protected static class ColorStrip {
        private ByteBuffer readOnlyPixels;
        private IntBuffer intPixels;

        public int textureId;
        public ByteBuffer pixels;
        private int imageHeight;
        private int imageWidth;
        private int width;

        /**
         * dirtyStart is -1 when no row is pending. Otherwise the pending rows run from dirtyStart
         * to dirtyStart + dirtyCount - 1.
         */
        private int dirtyStart = -1, dirtyCount = 0;

        public int[] row;

        public ColorStrip() {
            int[] textures = new int[1];
            GLES10.glGenTextures(1, textures, 0);
            textureId = textures[0];
        }

        /**
         * The buffer position is in bytes, 4 per pixel. For example, width 256 and startRow 10
         * start the upload at byte 10240.
         */
        private void uploadRows(int startRow, int rowCount) {
            ((Buffer) readOnlyPixels).position((width * startRow) << 2);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
            GLES10.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, startRow, width, rowCount, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, readOnlyPixels);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
        }

        /**
         * The texture is allocated at imageWidth by imageHeight, but only the first width columns
         * are ever uploaded. The supplied buffer is reused only when its capacity matches width *
         * imageHeight * 4 bytes.
         */
        public void allocate(ByteBuffer buffer, int width, int imageWidth, int imageHeight) {
            pixels = buffer;
            this.width = width;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            dirtyStart = -1;
            dirtyCount = 0;
            int capacity = (width * imageHeight) << 2;
            if (pixels == null || pixels.capacity() != capacity) {
                pixels = ByteBuffer.allocateDirect(capacity);
                pixels.order(ByteOrder.nativeOrder());
            }
            intPixels = pixels.asIntBuffer();
            // The read-only view has its own position, so an upload can move it without disturbing
            // the position used by intPixels.
            readOnlyPixels = pixels.asReadOnlyBuffer();
            row = new int[this.width];

            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_REPEAT);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_REPEAT);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
            // Passing null here only sizes the texture. The following sub-image call fills it from
            // pixels.
            GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, this.imageWidth, this.imageHeight, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, null);
            GLES10.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, this.width, this.imageHeight, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, readOnlyPixels);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
        }

        public void release() {
            // Setting textureId to 0 makes repeat calls, including the one from finalize, do
            // nothing.
            if (textureId > 0) {
                GLES10.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = 0;
            }
        }

        public void flush() {
            // Nothing is pending, so no upload is needed.
            if (dirtyStart == -1 && dirtyCount == 0) return;
            int startRow, rowCount;
            // A range that falls outside the image makes flush upload the whole image instead.
            if (dirtyStart >= 0 && (dirtyStart < imageHeight) && (dirtyCount <= imageHeight)) {
                startRow = dirtyStart;
                rowCount = dirtyCount;
            } else {
                dirtyStart = startRow = 0;
                dirtyCount = rowCount = imageHeight;
            }
            uploadRows(startRow, rowCount);
            dirtyStart = -1;
            dirtyCount = 0;
        }

        /**
         * The pending range grows only while rows are written in descending order, since each new
         * row becomes the new dirtyStart. Writing a row below the current start flushes the
         * pending rows first.
         */
        public void writeRow(int dstRow) {
            if (dirtyStart != -1 && dstRow > dirtyStart) {
                flush();
            }
            ((Buffer) intPixels).position(width * dstRow);
            intPixels.put(row);
            ++dirtyCount;
            dirtyStart = dstRow;
        }

        @Override
        protected void finalize() throws Throwable {
            release();
            super.finalize();
        }
    }

    /**
     * Draws a filled path into a bitmap and copies the bitmap into a texture. configure must run
     * before render.
     */
    protected static class CurveSource {
        private Bitmap bitmap;
        private Canvas canvas;
        private Paint paint;

        public int textureId;

        public Path path;
        private int width, height, sourceWidth;

        public CurveSource() {
            int[] textures = new int[1];
            GLES10.glGenTextures(1, textures, 0);
            textureId = textures[0];
        }

        public void configure(int sourceWidth, int width, int height, Paint paint) {
            this.sourceWidth = sourceWidth;
            this.width = width;
            this.height = height;
            this.paint = paint;
            if (bitmap == null || bitmap.getWidth() != this.width || bitmap.getHeight() != this.height) {
                bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            }
            canvas.setMatrix(null);
            // x is scaled from sourceWidth units to pixels, and y is scaled by the pixel height,
            // so path y values are in the range 0 to 1. For example, sourceWidth 1024 on a
            // 512-pixel bitmap gives an x scale of 0.5.
            canvas.scale((float) this.width / this.sourceWidth, this.height);
            if (path == null) {
                path = new Path();
            } else {
                path.rewind();
            }

            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
            // The texture must match the bitmap size, because render only replaces its contents.
            GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, this.width, this.height, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, null);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
        }

        public void release() {
            if (textureId > 0) {
                GLES10.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = 0;
            }
        }

        public void render() {
            // The path is closed along the line y = 0 at the right edge, which fills the area
            // between the curve and that edge.
            path.lineTo(sourceWidth, 0);
            path.close();

            // The bitmap is cleared to transparent so the previous curve does not remain.
            bitmap.eraseColor(0);
            canvas.drawPath(path, paint);
            bitmap.prepareToDraw();

            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
            GLUtils.texSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
            // The path is emptied so the next frame starts from nothing.
            path.rewind();
        }

        @Override
        protected void finalize() throws Throwable {
            release();
            super.finalize();
        }
    }

    protected class LogScale {
        public final int bits;
        public final double decades;
        public final double inverseDecades;

        /**
         * A bit depth of 0 or less falls back to 8.
         */
        LogScale(int bits) {
            if (bits <= 0) {
                bits = 8;
            }
            this.bits = bits;
            // Number of decades spanned by the given bit depth
            decades = -Math.log10(1.0 / (int) Math.pow(2.0, bits));
            inverseDecades = 1.0 / decades;
        }
    }

    protected class LineRenderer {
        private final FloatBuffer vertexBuffer;

        private final float[] vertices;
        private final int byteStride, texStride, dimensions, dataStride;
        private final int coordSize, vertexCount, stride, drawCount;
        private int mode = 0;
        private boolean enabled = true, verticesDirty;
        private int usage = 0, bufferId = 0;
        private int color = -1;
        private int firstVertex = 0;
        private byte[] colors;
        private float[] texCoords;
        private int[] texEnvState;

        /**
         * Each step along the line emits two vertices (outer and inner), so drawCount is twice
         * vertexCount and stride is the number of floats in one such pair. For example, 64 steps
         * with 2D coordinates give 128 drawn vertices and a stride of 4 floats.
         */
        public LineRenderer(int vertexCount, int mode, boolean coords3D) {
            coordSize = coords3D ? 3 : 2;

            this.vertexCount = vertexCount;
            this.mode = mode;
            drawCount = (vertexCount << 1);
            stride = (coordSize << 1);
            // byteStride holds two RGBA colors of 4 bytes each, one per vertex of a step.
            // texStride holds two (u, v) pairs. The pointer calls halve these values to get 4
            // color components and 2 texture components per vertex.
            byteStride = 8;
            texStride = 4;
            dimensions = coordSize;
            // vertices is sized for every drawn vertex, so the whole array is copied to
            // vertexBuffer on each upload.
            dataStride = (dimensions + 1);

            vertices = new float[drawCount * dimensions];
            ByteBuffer buffer = ByteBuffer.allocateDirect((drawCount * dimensions) * 4);
            buffer.order(ByteOrder.nativeOrder());
            vertexBuffer = buffer.asFloatBuffer();

            // Only the modes listed here allocate colors or texCoords. A mode of 0 or any other
            // value leaves them null, so setColors and the tex-coord setters must only be used
            // with a mode that allocates the matching array.
            switch (mode) {
                case 1: // per-vertex colors
                    colors = new byte[vertexCount * byteStride];
                    buffer = ByteBuffer.allocateDirect(vertexCount * byteStride);
                    buffer.order(ByteOrder.nativeOrder());
                    colorBuffer = buffer;
                    break;
                case 2: // texture coordinates
                    texCoords = new float[vertexCount * texStride];
                    buffer = ByteBuffer.allocateDirect(vertexCount * texStride * 4);
                    buffer.order(ByteOrder.nativeOrder());
                    texCoordBuffer = buffer.asFloatBuffer();
                    break;
                case 3: // texture coordinates and per-vertex colors
                    texCoords = new float[vertexCount * texStride];
                    buffer = ByteBuffer.allocateDirect(vertexCount * texStride * 4);
                    buffer.order(ByteOrder.nativeOrder());
                    texCoordBuffer = buffer.asFloatBuffer();
                    colors = new byte[vertexCount * byteStride];
                    buffer = ByteBuffer.allocateDirect(vertexCount * byteStride);
                    buffer.order(ByteOrder.nativeOrder());
                    colorBuffer = buffer;
                    texEnvState = new int[1];
                    break;
            }
        }

        /**
         * Fills vertexCount steps of an arc, with the angle running from alpha down to 0.
         * vertexCount must be at least 2, or phiStep divides by zero. For example, alpha = PI with
         * 5 steps gives angles PI, 3PI/4, PI/2, PI/4 and 0.
         */
        public void setCircleOutline(double alpha, float centerX, float centerY, float outerRadius, float innerRadius) {
            float cos, sin;
            double phi, phiStep;
            int offset;
            phiStep = alpha / (vertexCount - 1);
            for (int i = 0; i < vertexCount; i++) {
                phi = alpha - phiStep * i;
                cos = (float) Math.cos(phi);
                sin = (float) Math.sin(phi);
                offset = i * stride;
                vertices[offset] = centerX + outerRadius * cos;
                vertices[offset + 1] = centerY + outerRadius * sin;
                vertices[offset + coordSize] = centerX + innerRadius * cos;
                vertices[offset + coordSize + 1] = centerY + innerRadius * sin;
            }

            verticesDirty = true;
        }

        /**
         * Writes z at offset + 2, so this form needs coords3D. With 2D coordinates the z value
         * would land on the next vertex's x.
         */
        public void setCircleOutline(double alpha, float centerX, float centerY, float outerRadius, float innerRadius, float outerZ, float innerZ) {
            float cos, sin;
            double phi, phiStep;
            int offset;
            phiStep = alpha / (vertexCount - 1);
            for (int i = 0; i < vertexCount; i++) {
                phi = alpha - phiStep * i;
                cos = (float) Math.cos(phi);
                sin = (float) Math.sin(phi);
                offset = i * stride;
                vertices[offset] = centerX + outerRadius * cos;
                vertices[offset + 1] = centerY + outerRadius * sin;
                vertices[offset + 2] = outerZ;
                vertices[offset + coordSize] = centerX + innerRadius * cos;
                vertices[offset + coordSize + 1] = centerY + innerRadius * sin;
                vertices[offset + coordSize + 2] = innerZ;
            }

            verticesDirty = true;
        }

        /**
         * Writes only the first outer and inner vertex pair. The remaining vertices keep whatever
         * values they held before.
         */
        public void setSegment(double angle, float centerX, float centerY, float outerRadius, float innerRadius) {
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            vertices[0] = centerX + outerRadius * cos;
            vertices[1] = centerY + outerRadius * sin;
            vertices[coordSize] = centerX + innerRadius * cos;
            vertices[coordSize + 1] = centerY + innerRadius * sin;

            verticesDirty = true;
        }

        public void setPoint(float x, float y1, float y2) {
            vertices[0] = x;
            vertices[1] = y1;
            vertices[coordSize] = x;
            vertices[coordSize + 1] = y2;

            verticesDirty = true;
        }

        /**
         * Also writes z, so it needs coords3D. x is split into vertexCount - 1 equal steps
         * starting at 0. For example, x = 10 with 6 steps puts the vertices at 0, 2, 4, 6, 8 and
         * 10.
         */
        public void setLine(float x, float y1, float y2, float z1, float z2) {
            float xStep = x / (vertexCount - 1), xPos;
            int offset;
            for (int i = 0; i < vertexCount; i++) {
                xPos = i * xStep;
                offset = i * stride;
                vertices[offset] = xPos;
                vertices[offset + 1] = y1;
                vertices[offset + 2] = z1;
                vertices[offset + coordSize] = xPos;
                vertices[offset + coordSize + 1] = y2;
                vertices[offset + coordSize + 2] = z2;
            }

            verticesDirty = true;
        }

        /**
         * Writes into vertices, not texCoords, and uses the same 2D offsets as setPoint.
         */
        public void setTexCoordRange(float u, float v1, float v2) {
            float uStep = u / (vertexCount - 1), uPos;
            int offset;
            for (int i = 0; i < vertexCount; i++) {
                uPos = i * uStep;
                offset = i * stride;
                vertices[offset] = uPos;
                vertices[offset + 1] = v1;
                vertices[offset + coordSize] = uPos;
                vertices[offset + coordSize + 1] = v2;
            }

            verticesDirty = true;
        }

        public void setGradientRect(float cx1, float cy1, float cx2, float cy2) {
            float cxStep = (cx2 - 2 * cx1) / (vertexCount - 1), cxPos;
            int offset;
            for (int i = 0; i < vertexCount; i++) {
                cxPos = i * cxStep + cx1;
                offset = i * texStride;

                texCoords[offset] = cxPos;
                texCoords[offset + 1] = cy1;
                texCoords[offset + 2] = cxPos;
                texCoords[offset + 3] = cy2 - cy1;
            }

            texCoordsDirty = true;
        }

        /**
         * u runs from 0 to 1 across the steps. The outer vertex gets v = cy and the inner vertex
         * gets 1 - cy, so cy = 0 spans the whole texture height.
         */
        public void setGradientCoords(float cy) {
            int offset;
            float cxPos, step = (1.0f) / (vertexCount - 1);
            for (int i = 0; i < vertexCount; i++) {
                cxPos = i * step;
                offset = i * texStride;

                texCoords[offset] = cxPos;
                texCoords[offset + 1] = cy;
                texCoords[offset + 2] = cxPos;
                texCoords[offset + 3] = 1.0f - cy;
            }

            texCoordsDirty = true;
        }

        public void setColor(int color) {
            this.color = color;
        }

        /**
         * a is the low byte of gradient and is used for the outer vertex of every step. b is the
         * next byte and is used for the inner vertex.
         */
        public void setColors(int gradient, boolean alphaOnly) {
            int offset;
            byte a = (byte) (gradient & 0xff);
            byte b = (byte) ((gradient >> 8) & 0xff);
            // Alpha-only mode keeps the color white and varies only alpha, so GL_MODULATE fades
            // the texture. Otherwise a and b are written into all four channels and GL_COMBINE is
            // chosen. drawBoth applies this mode only when mode is 3.
            if (alphaOnly) {
                for (int i = 0; i < vertexCount; i++) {
                    offset = i * byteStride;
                    colors[offset] = -1;
                    colors[offset + 1] = -1;
                    colors[offset + 2] = -1;
                    colors[offset + 3] = a;
                    colors[offset + 4] = -1;
                    colors[offset + 5] = -1;
                    colors[offset + 6] = -1;
                    colors[offset + 7] = b;
                }
                texEnvMode = GLES11.GL_MODULATE;
            } else {
                for (int i = 0; i < vertexCount; i++) {
                    offset = i * byteStride;
                    colors[offset] = a;
                    colors[offset + 1] = a;
                    colors[offset + 2] = a;
                    colors[offset + 3] = a;
                    colors[offset + 4] = b;
                    colors[offset + 5] = b;
                    colors[offset + 6] = b;
                    colors[offset + 7] = b;
                }
                texEnvMode = GLES11.GL_COMBINE;
            }

            colorsDirty = true;
        }

        public void uploadDefault() {
            upload(0);
        }

        /**
         * A usage of 0 means client-side arrays. Any other value is passed to glBufferData as the
         * GL usage hint. Switching back to 0 deletes the buffer object, so drawing falls back to
         * vertexBuffer.
         */
        public void upload(int usage) {
            if (verticesDirty) {
                verticesDirty = false;
                // vertexBuffer is rewound after every copy, so each put starts at index 0 and
                // exactly fills the buffer.
                vertexBuffer.put(vertices);
                ((Buffer) vertexBuffer).position(0);
                if (usage != 0) {
                    if (bufferId == 0) {
                        int[] bufs = new int[1];
                        GLES11.glGenBuffers(1, bufs, 0);
                        bufferId = bufs[0];
                        if (bufferId > 0) {
                            this.usage = usage;
                            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                            // The size is in bytes: drawn vertices times floats per vertex times
                            // 4. For example, 128 vertices of 2 floats each take 1024 bytes.
                            GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, (drawCount * coordSize) * 4, vertexBuffer, this.usage);
                            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                        }
                    } else if (this.usage != usage) {
                        this.usage = usage;
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                        GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, (drawCount * coordSize) * 4, vertexBuffer, this.usage);
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    } else {
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                        GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, (drawCount * coordSize) * 4, vertexBuffer);
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    }
                } else if (this.usage != usage) {
                    this.usage = usage;
                    deleteBuffer();
                }
            }

            // Colors and texture coordinates stay in client memory whatever usage is set. Only
            // positions can live in a buffer object.
            switch (mode) {
                case 1:
                    if (colorsDirty) {
                        colorsDirty = false;
                        colorBuffer.put(colors);
                        ((Buffer) colorBuffer).position(0);
                    }
                    break;
                case 2:
                    if (texCoordsDirty) {
                        texCoordsDirty = false;
                        texCoordBuffer.put(texCoords);
                        ((Buffer) texCoordBuffer).position(0);
                    }
                    break;
                case 3:
                    if (texCoordsDirty) {
                        texCoordsDirty = false;
                        texCoordBuffer.put(texCoords);
                        ((Buffer) texCoordBuffer).position(0);
                    }
                    if (colorsDirty) {
                        colorsDirty = false;
                        colorBuffer.put(colors);
                        ((Buffer) colorBuffer).position(0);
                    }
                    break;
            }
        }

        /**
         * color is ARGB and is unpacked here into the R, G, B, A order that glColor4ub expects.
         * For example, 0xFF00FF00 becomes opaque green.
         */
        public void drawVertices() {
            GLES11.glColor4ub((byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) (color >> 24));
            if (bufferId != 0) {
                GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                // With a buffer object bound, the last argument is a byte offset into that buffer
                // rather than a client pointer.
                GLES11.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, 0);
                // Each geometry pair is drawn once with its first matrix and again with its
                // second. A null second matrix skips the second draw.
                drawLines(getGeometry(GlPlotRenderer.this).matrixA, getGeometry(GlPlotRenderer.this).matrixC);
                drawLines(getGeometry(GlPlotRenderer.this).matrixB, getGeometry(GlPlotRenderer.this).matrixD);
                GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
            } else {
                GLES10.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, vertexBuffer);
                drawLines(getGeometry(GlPlotRenderer.this).matrixA, getGeometry(GlPlotRenderer.this).matrixC);
                drawLines(getGeometry(GlPlotRenderer.this).matrixB, getGeometry(GlPlotRenderer.this).matrixD);
            }
        }

        public void drawBoth(int textureId1, int textureId2) {
            GLES11.glColor4ub((byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) (color >> 24));
            switch (mode) {
                case 3:
                    // The current texture environment mode is saved here and restored after
                    // drawing, so other drawing keeps its own mode.
                    GLES11.glGetTexEnviv(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, texEnvState, 0);
                    GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, texEnvMode);
                    GLES10.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
                    GLES10.glTexCoordPointer(texStride >> 1, GLES11.GL_FLOAT, 0, texCoordBuffer);
                    GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
                    GLES10.glColorPointer(byteStride >> 1, GLES10.GL_UNSIGNED_BYTE, 0, colorBuffer);
                    if (bufferId != 0) {
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                        GLES11.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, 0);
                        drawTextured(textureId1, getGeometry(GlPlotRenderer.this).matrixA, getGeometry(GlPlotRenderer.this).matrixC);
                        drawTextured(textureId2, getGeometry(GlPlotRenderer.this).matrixB, getGeometry(GlPlotRenderer.this).matrixD);
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    } else {
                        GLES10.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, vertexBuffer);
                        drawTextured(textureId1, getGeometry(GlPlotRenderer.this).matrixA, getGeometry(GlPlotRenderer.this).matrixC);
                        drawTextured(textureId2, getGeometry(GlPlotRenderer.this).matrixB, getGeometry(GlPlotRenderer.this).matrixD);
                    }
                    GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
                    GLES10.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
                    GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, texEnvState[0]);
                    // Texture 0 is bound afterwards so that later untextured draws do not pick up
                    // the strip texture.
                    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
                    break;
                case 2:
                    GLES10.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
                    GLES10.glTexCoordPointer(texStride >> 1, GLES11.GL_FLOAT, 0, texCoordBuffer);
                    if (bufferId != 0) {
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                        GLES11.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, 0);
                        drawTextured(textureId1, getGeometry(GlPlotRenderer.this).matrixA, getGeometry(GlPlotRenderer.this).matrixC);
                        drawTextured(textureId2, getGeometry(GlPlotRenderer.this).matrixB, getGeometry(GlPlotRenderer.this).matrixD);
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    } else {
                        GLES10.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, vertexBuffer);
                        drawTextured(textureId1, getGeometry(GlPlotRenderer.this).matrixA, getGeometry(GlPlotRenderer.this).matrixC);
                        drawTextured(textureId2, getGeometry(GlPlotRenderer.this).matrixB, getGeometry(GlPlotRenderer.this).matrixD);
                    }
                    GLES10.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
                    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
                    break;
                case 1:
                    GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
                    GLES10.glColorPointer(byteStride >> 1, GLES10.GL_UNSIGNED_BYTE, 0, colorBuffer);
                    if (bufferId != 0) {
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                        GLES11.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, 0);
                        drawStrip(getGeometry(GlPlotRenderer.this).matrixA, getGeometry(GlPlotRenderer.this).matrixC);
                        drawStrip(getGeometry(GlPlotRenderer.this).matrixB, getGeometry(GlPlotRenderer.this).matrixD);
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    } else {
                        GLES10.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, vertexBuffer);
                        drawStrip(getGeometry(GlPlotRenderer.this).matrixA, getGeometry(GlPlotRenderer.this).matrixC);
                        drawStrip(getGeometry(GlPlotRenderer.this).matrixB, getGeometry(GlPlotRenderer.this).matrixD);
                    }
                    GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
                    break;
                default:
                    if (bufferId != 0) {
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
                        GLES11.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, 0);
                        drawStrip(getGeometry(GlPlotRenderer.this).matrixA, getGeometry(GlPlotRenderer.this).matrixC);
                        drawStrip(getGeometry(GlPlotRenderer.this).matrixB, getGeometry(GlPlotRenderer.this).matrixD);
                        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                    } else {
                        GLES10.glVertexPointer(coordSize, GLES10.GL_FLOAT, 0, vertexBuffer);
                        drawStrip(getGeometry(GlPlotRenderer.this).matrixA, getGeometry(GlPlotRenderer.this).matrixC);
                        drawStrip(getGeometry(GlPlotRenderer.this).matrixB, getGeometry(GlPlotRenderer.this).matrixD);
                    }
                    break;
            }
        }

        private void drawStrip(float[] ltMatrix, float[] gbMatrix) {
            GLES10.glPushMatrix();
            GLES10.glMultMatrixf(ltMatrix, 0);
            // The strip alternates outer and inner vertices, so every pair of steps forms a quad.
            GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, drawCount);
            GLES10.glPopMatrix();
            if (gbMatrix != null) {
                GLES10.glPushMatrix();
                GLES10.glMultMatrixf(gbMatrix, 0);
                GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, drawCount);
                GLES10.glPopMatrix();
            }
        }

        /**
         * A line strip passes through all drawCount vertices, outer and inner in turn.
         */
        private void drawLines(float[] ltMatrix, float[] gbMatrix) {
            GLES10.glPushMatrix();
            GLES10.glMultMatrixf(ltMatrix, 0);
            GLES10.glDrawArrays(GLES10.GL_LINE_STRIP, 0, drawCount);
            GLES10.glPopMatrix();
            if (gbMatrix != null) {
                GLES10.glPushMatrix();
                GLES10.glMultMatrixf(gbMatrix, 0);
                GLES10.glDrawArrays(GLES10.GL_LINE_STRIP, 0, drawCount);
                GLES10.glPopMatrix();
            }
        }

        private void drawTextured(int textureId, float[] ltMatrix, float[] gbMatrix) {
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
            GLES10.glPushMatrix();
            GLES10.glMultMatrixf(ltMatrix, 0);
            GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, drawCount);
            GLES10.glPopMatrix();
            if (gbMatrix != null) {
                GLES10.glPushMatrix();
                GLES10.glMultMatrixf(gbMatrix, 0);
                GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, drawCount);
                GLES10.glPopMatrix();
            }
        }

        private FloatBuffer texCoordBuffer;
        private boolean texCoordsDirty, colorsDirty;
        private ByteBuffer colorBuffer;
        private int texEnvMode = GLES11.GL_MODULATE;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        protected void finalize() throws Throwable {
            deleteBuffer();
            super.finalize();
        }

        public void deleteBuffer() {
            if (bufferId != 0) {
                GLES11.glDeleteBuffers(1, new int[]{bufferId}, 0);
                bufferId = 0;
            }
        }
    }
}
