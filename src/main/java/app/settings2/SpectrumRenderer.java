/*
 * Renders the host's drawing into an offscreen OpenGL ES 1.x texture, then draws that texture to
 * the surface as four triangles meeting at the centre. The setters store a setting and clear the
 * dirty flag. The next draw() sees the flag cleared and calls updateLayout(), which creates or
 * resizes the OffscreenTarget and sets the flag again. OffscreenTarget.resize() derives geometry,
 * texture size and matrices from the enclosing renderer's fields, and its draw() runs two passes:
 * host into texture, then texture onto the surface. onSizeChanged() must run before the first
 * draw(), and all calls need the GL context current on the calling thread.
 */
package app.settings2;

import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.Matrix;

import com.seltenex.spectrolizer.AppManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SpectrumRenderer extends MaskedMirror {
    private final GlPlotRenderer host;
    private final MirrorRenderer10 drawer;
    private final Object lock;
    /**
     * Cleared by every setter and by onSizeChanged(); draw() rebuilds the layout while it is
     * false, and updateLayout() sets it back to true, so a batch of changes causes one rebuild.
     */
    private boolean dirty = false;
    /**
     * Z of the eye for the look-at matrix in updateLayout(); nothing in this class changes it.
     */
    private float eyeDistance = 2f;
    /**
     * Holds the look-at matrix built by updateLayout(); resize() multiplies it by the flip matrix
     * to form fboView.
     */
    private final float[] projection = new float[16];
    private Shape shape = Shape.Square;
    private boolean fitAspect = true;
    private boolean rounded = false;
    /**
     * Border width in pixels, set through setColor(); resize() subtracts it from the crop and
     * texture sizes, and buildQuad() pulls each triangle in by it.
     */
    private int margin = 0;
    private boolean flipVertical = false;
    private boolean flipHorizontal = false;
    /**
     * Surface size from onSizeChanged(); resize() sizes the texture and quad from these.
     */
    private int width, height;
    private OffscreenTarget offscreen;

    public SpectrumRenderer(GlPlotRenderer host, MirrorRenderer10 drawer, Object lock) {
        this.host = host;
        this.drawer = drawer;
        this.lock = lock;
    }

    private void updateLayout() {
        // Frees only the old texture; the framebuffer object is kept and gets the new texture
        // attached in resize().
        if (offscreen!=null)
            offscreen.release(false);
        // Eye at (0,0,eyeDistance) looking toward (0,0,-1) with +Y up.
        Matrix.setLookAtM(projection, 0,
                0f,
                0f,
                eyeDistance,
                0f,
                0f,
                -1f,
                0f,
                1f,
                0f);
        if (offscreen==null)
            offscreen = new OffscreenTarget();
        offscreen.resize(width, height);
        // Passes the texture size, not the surface size, to the host.
        host.setViewportSize(offscreen.textureWidth, offscreen.textureHeight);
        dirty = true;
    }

    @Override
    public void setInverted(boolean toggle) {
        // Horizontal flip: resize() scales x by -1 when this is set.
        if (flipHorizontal!=toggle){
            flipHorizontal = toggle;
            dirty = false;
        }
    }

    @Override
    public void setMirrored(boolean toggle) {
        // Vertical flip: resize() scales y by -1 when this is set.
        if (flipVertical!=toggle){
            flipVertical = toggle;
            dirty = false;
        }
    }

    @Override
    public void setShape(Shape value) {
        if (shape!=value){
            shape = value;
            dirty = false;
        }
    }

    @Override
    public void setBorderVisible(boolean visible) {
        // The flag drives fitAspect, which in resize() picks between growing the quad to a square
        // of the long side and shrinking it to a square of the short side.
        if (fitAspect!=visible){
            fitAspect = visible;
            dirty = false;
        }
    }

    /**
     * Only records the size; the layout is rebuilt on the next draw().
     */
    @Override
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        dirty = false;
    }

    @Override
    public void setColor(int value) {
        if (margin!=value){
            margin = value;
            dirty = false;
        }
    }

    /**
     * In buildQuad() this keeps the left and right triangles' texture coordinates unmirrored.
     */
    @Override
    public void setAntialias(boolean rounded) {
        if (this.rounded!=rounded){
            this.rounded = rounded;
            dirty = false;
        }
    }

    @Override
    public void render() {
    }

    /**
     * Per frame: rebuild layout if needed, host.update(), drawer.draw(0), then the two-pass
     * offscreen draw; dirty starts false, so the first call creates offscreen before it is used.
     */
    @Override
    public void draw() {
        if (!dirty)
            updateLayout();
        drawer.setFlipped2(false);
        host.update();
        drawer.draw(0);
        offscreen.draw();
    }

    /**
     * Owns one framebuffer object and its colour texture; it reads margin, rounded, fitAspect,
     * shape, the flip flags and projection only in resize(), so changes apply after the next
     * resize().
     */
    protected class OffscreenTarget {

        /**
         * Orthographic pass mapping the quad's pixel coordinates onto the surface.
         */
        private final float[] screenProjection = new float[16];
        private final float[] screenView = new float[16];
        public int textureWidth, textureHeight;
        private int framebufferId = 0;
        private int textureId = 0;
        public int viewWidth, viewHeight;
        private FloatBuffer vertexBuffer;
        private FloatBuffer texCoordBuffer;
        /**
         * Viewport origin and size inside the texture for the first pass.
         */
        private int offsetX, offsetY;
        private int regionWidth, regionHeight;
        /**
         * True only when the last resize() produced a complete framebuffer; draw() does nothing
         * otherwise.
         */
        public boolean ready;
        /**
         * Perspective projection and flipped view used while host.render() draws into the texture.
         */
        private final float[] fboProjection = new float[16];
        private final float[] fboView = new float[16];

        /**
         * Only generates the framebuffer name; its storage is the texture attached in resize().
         */
        public OffscreenTarget() {
            int[] payload = new int[1];
            GLES11Ext.glGenFramebuffersOES(1, payload, 0);
            framebufferId = payload[0];
        }

        /**
         * Builds four triangles (12 vertices, 24 floats): top, left, right, bottom, each from two
         * outer points to the centre and pulled in by margin. halfWidth and halfHeight hold the
         * centre point. Example with bounds -540..540 and margin 10: the top triangle is
         * (-530,540), (0,10), (530,540).
         */
        private void buildQuad(float left, float top, float right, float bottom) {
            float[] vertexMatrix = new float[24];
            float[] texMatrix = new float[24];
            float halfHeight = bottom + (top - bottom) / 2f;
            float halfWidth = left + (right - left) / 2f;
            float borderWidth = margin;
            putVertex(vertexMatrix, texMatrix, 0, left + borderWidth, top, halfWidth, halfHeight + borderWidth, right - borderWidth, top, false);
            // When rounded is false, the left and right triangles get mirrored u coordinates
            // (1,1),(0.5,0),(0,1) instead of (0,1),(0.5,0),(1,1).
            if (rounded) {
                putVertex(vertexMatrix, texMatrix, 1, left, bottom + borderWidth, halfWidth - borderWidth, halfHeight, left, top - borderWidth, false);
                putVertex(vertexMatrix, texMatrix, 2, right, top - borderWidth, halfWidth + borderWidth, halfHeight, right, bottom + borderWidth, false);
            } else {
                putVertex(vertexMatrix, texMatrix, 1, left, bottom + borderWidth, halfWidth - borderWidth, halfHeight, left, top - borderWidth, true);
                putVertex(vertexMatrix, texMatrix, 2, right, top - borderWidth, halfWidth + borderWidth, halfHeight, right, bottom + borderWidth, true);
            }
            putVertex(vertexMatrix, texMatrix, 3, right - borderWidth, bottom, halfWidth, halfHeight - borderWidth, left + borderWidth, bottom, false);
            // Direct buffers in native byte order, because glVertexPointer and glTexCoordPointer
            // read them from native code; 24 floats of 4 bytes each.
            ByteBuffer indexBuffer = ByteBuffer.allocateDirect(24 * 4);
            indexBuffer.order(ByteOrder.nativeOrder());
            vertexBuffer = indexBuffer.asFloatBuffer();
            vertexBuffer.put(vertexMatrix);
            vertexBuffer.position(0);
            indexBuffer = ByteBuffer.allocateDirect(24 * 4);
            indexBuffer.order(ByteOrder.nativeOrder());
            texCoordBuffer = indexBuffer.asFloatBuffer();
            texCoordBuffer.put(texMatrix);
            texCoordBuffer.position(0);
        }

        /**
         * Writes one triangle at slot number*6. Every triangle samples the same texture triangle,
         * v=1 along the outer edge and v=0 at the centre, so the texture's top edge lands on the
         * quad border and its bottom centre in the middle.
         */
        private void putVertex(float[] vertexMatrix, float[] texMatrix, int number, float edgeX, float edgeY, float midX, float midY, float edgeX2, float edgeY2, boolean flipTex) {
            int pos = number * 6;
            vertexMatrix[pos++] = edgeX;
            vertexMatrix[pos++] = edgeY;
            vertexMatrix[pos++] = midX;
            vertexMatrix[pos++] = midY;
            vertexMatrix[pos++] = edgeX2;
            vertexMatrix[pos++] = edgeY2;
            pos = number * 6;
            if (flipTex) {
                texMatrix[pos++] = 1f;
                texMatrix[pos++] = 1f;
                texMatrix[pos++] = 1f / 2f;
                texMatrix[pos++] = 0f;
                texMatrix[pos++] = 0f;
                texMatrix[pos++] = 1f;
            } else {
                texMatrix[pos++] = 0f;
                texMatrix[pos++] = 1f;
                texMatrix[pos++] = 1f / 2f;
                texMatrix[pos++] = 0f;
                texMatrix[pos++] = 1f;
                texMatrix[pos++] = 1f;
            }
        }

        public void draw() {
            // Without a complete framebuffer nothing is drawn, not even to the surface.
            if (!ready)
                return;

            // 1) Рисуем в FBO
            GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, framebufferId);
            // Only the crop region of the texture is drawn into; the rest keeps the clear colour.
            GLES10.glViewport(offsetX, offsetY, regionWidth, regionHeight);
            GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
            // Blending is on for the host's drawing; the second pass turns it off and the end of
            // draw() turns it back on.
            GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);

            GLES10.glMatrixMode(GLES10.GL_PROJECTION);
            GLES10.glLoadMatrixf(fboProjection, 0);
            GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
            GLES10.glLoadMatrixf(fboView, 0);
            host.render();

            // 2) Рисуем результат FBO в основной фреймбуфер на экран
            GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, 0);
            GLES10.glViewport(0, 0, viewWidth, viewHeight);
            GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
            // The texture is RGB with no alpha, so blending is off while it is copied.
            GLES10.glDisable(GLES10.GL_BLEND);

            GLES10.glMatrixMode(GLES10.GL_PROJECTION);
            GLES10.glLoadMatrixf(screenProjection, 0);
            GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
            GLES10.glLoadMatrixf(screenView, 0);

            // White current colour, so a colour left from earlier drawing does not tint the
            // texture.
            GLES10.glColor4f(1f, 1f, 1f, 1f);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);

            GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
            GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texCoordBuffer);
            GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertexBuffer);
            // 12 vertices, the four triangles from buildQuad().
            GLES10.glDrawArrays(GLES10.GL_TRIANGLES, 0, 12);
            GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
            GLES10.glEnable(GLES10.GL_BLEND);
        }

        /**
         * Starts from a surface-sized quad centred at the origin. Example portrait 1080x1920,
         * margin 0, fitAspect: offset 420, quad -960..960 both ways, crop 1080x540, texture
         * 1920x960. Without fitAspect the quad is -540..540 and texture and crop are 1080x540.
         */
        public void resize(int width, int height){
            viewWidth = width;
            viewHeight = height;
            int halfWidth = width / 2, halfHeight = height / 2;
            float left = -halfWidth, top = halfHeight, right = halfWidth, bottom = -halfHeight;
            int cropWidth;
            int cropHeight;
            if (fitAspect){
                if (width > height) {
                    float offset = (width - height) / 2f;
                    bottom -= offset;
                    top += offset;
                    cropWidth = height - margin * 2;
                    cropHeight = halfHeight - margin;
                    textureWidth = width - margin * 2;
                    textureHeight = halfWidth - margin;
                } else {
                    float offset = (height - width) / 2f;
                    left -= offset;
                    right += offset;
                    cropWidth = width - margin * 2;
                    cropHeight = halfWidth - margin;
                    textureWidth = height - margin * 2;
                    textureHeight = halfHeight - margin;
                }
            }
            else {
                if (width > height) {
                    // Integer division here, so an odd difference rounds toward zero; the
                    // fitAspect branch divides by 2f.
                    float offset = (width - height) / 2;
                    left += offset;
                    right -= offset;
                    cropWidth = height - margin * 2;
                    cropHeight = halfHeight - margin;
                    textureWidth = cropWidth;
                    textureHeight = cropHeight;
                } else {
                    float offset = (height - width) / 2;
                    bottom += offset;
                    top -= offset;
                    cropWidth = width - margin * 2;
                    cropHeight = halfWidth - margin;
                    textureWidth = cropWidth;
                    textureHeight = cropHeight;
                }
            }
            // центрируем область в FBO
            offsetX = (textureWidth - cropWidth) / 2;
            offsetY = 0;
            regionWidth = cropWidth;
            regionHeight = textureHeight;
            buildQuad(left, top, right, bottom);
            int[] payload = new int[1];
            // A new texture each resize; updateLayout() has deleted the previous one.
            GLES10.glGenTextures(1, payload, 0);
            textureId = payload[0];
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
            GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
            // null data allocates storage without uploading pixels.
            GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, textureWidth, textureHeight, 0, GLES10.GL_RGB, GLES10.GL_UNSIGNED_BYTE, null);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
            // Id 0 means no framebuffer name exists, so nothing can be attached.
            if (framebufferId > 0) {
                GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, framebufferId);
                GLES11Ext.glFramebufferTexture2DOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_COLOR_ATTACHMENT0_OES, GLES10.GL_TEXTURE_2D, textureId, 0);
                ready = GLES11Ext.glCheckFramebufferStatusOES(GLES11Ext.GL_FRAMEBUFFER_OES) == GLES11Ext.GL_FRAMEBUFFER_COMPLETE_OES;
                GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, 0);
            } else
                ready = false;
            if (!ready)
                try {
                    AppManager.INSTANCE.getAnalytics().logEvent("FBO_Failed", null);
                } catch (Exception ignored) {
                }
            // The flip flags become negative scales; both together turn the image by 180 degrees.
            float[] flip = new float[16];
            Matrix.setIdentityM(flip, 0);
            if (flipVertical)
                Matrix.scaleM(flip, 0, 1, -1, 1);
            if (flipHorizontal)
                Matrix.scaleM(flip, 0, -1, 1, 1);
            // The camera at z=1 facing the origin puts the z=0 quad at distance 1, inside the 1..2
            // depth range.
            Matrix.orthoM(screenProjection, 0, -halfWidth, halfWidth, -halfHeight, halfHeight, 1, 2);
            Matrix.setLookAtM(screenView, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);
            float frustumHalfWidth, frustumHalfHeight;
            // Frustum half-extents per shape; the default branch covers any other Shape value.
            switch (shape) {
                case Square:
                    frustumHalfWidth = 3;
                    frustumHalfHeight = 2;
                    break;
                case Circle: {
                    frustumHalfHeight = (float) Math.sqrt(2);
                    frustumHalfWidth = frustumHalfHeight + 1;
                    break;
                }
                case VerticalRectangle1x2:
                    frustumHalfWidth = 5;
                    frustumHalfHeight = 1.5f;
                    break;
                case HorizontalRectangle2x1:
                    frustumHalfWidth = 2;
                    frustumHalfHeight = 3;
                    break;
                default: {
                    frustumHalfWidth = 2;
                    frustumHalfHeight = 1;
                }
            }
            // With fitAspect the top is raised so the vertical span 1+h is stretched by
            // textureHeight/cropHeight; otherwise top is 1. Example Square h=2, 960 over 540:
            // 3*1.778-2 ≈ 3.33.
            float frustumTop = (fitAspect ? (1f + frustumHalfHeight) * ((float) textureHeight / cropHeight) - frustumHalfHeight : 1);
            // x from -w to w, y from -h to frustumTop, near 0.01, far 1000.
            MatrixMath.frustumM(fboProjection, 0, 2f, -frustumHalfWidth, frustumHalfWidth, -frustumHalfHeight, frustumTop, 0.01f, 1000f);
            // fboView is the look-at matrix times flip, so the flip acts on the host's coordinates
            // before the view.
            Matrix.multiplyMM(fboView, 0, projection, 0, flip, 0);
        }
        @Override
        protected void finalize() throws Throwable {
            release(false);
            super.finalize();
        }
        /**
         * Frees the texture when one exists, and the framebuffer only when asked, detaching the
         * texture first. The glIs checks skip names the context does not know, and resetting ids
         * to 0 makes a repeat call do nothing.
         */
        public void release(boolean releaseFramebuffer){
            if (releaseFramebuffer && framebufferId>0){
                if (GLES11Ext.glIsFramebufferOES(framebufferId)) {
                    GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, framebufferId);
                    GLES11Ext.glFramebufferTexture2DOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_COLOR_ATTACHMENT0_OES, GLES10.GL_TEXTURE_2D, 0, 0);
                    GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, 0);
                    GLES11Ext.glDeleteFramebuffersOES(1, new int[]{framebufferId}, 0);
                }
                framebufferId = 0;
            }
            if (textureId>0){
                if (GLES11.glIsTexture(textureId))
                    GLES10.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = 0;
            }
        }

    }
}
