/*
 * Draws a scene into an offscreen texture through a framebuffer object, then composites that
 * texture onto the screen as four triangles arranged around the view's centre. draw runs prepare
 * when needed. prepare reuses or creates the inner Framebuffer and has it size its texture,
 * geometry and matrices. Framebuffer.render then draws parent into the texture and draws the
 * texture back to the default framebuffer. The dirty flag is true once prepare has run, and each
 * setter that changes a value clears it, so the rebuild happens on the next draw with a current GL
 * context.
 */
package app.settings2;

import static android.opengl.GLES20.*;

import android.opengl.Matrix;

import app.render.ShaderPrograms;
import com.seltenex.spectrolizer.AppManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FramebufferRenderer extends MaskedMirror {

    private final SpectrumRenderer2 parent;
    private final MirrorRenderer20 scene;
    private final Object lock;
    private int width;
    private int height;
    private Framebuffer framebuffer;
    /**
     * True once prepare has built the framebuffer for the current settings; setters set it back to
     * false to request a rebuild on the next draw.
     */
    private boolean dirty = false;
    /**
     * Distance of the look-at eye along z in the outer view matrix, which resize folds into the
     * matrix used while drawing into the texture.
     */
    private float eyeDistance = 2.0f;
    private final float[] viewMatrix = new float[16];
    private Shape shape = Shape.Square;
    /**
     * keepAspect is written by setBorderVisible and inverted by setAntialias; inverted decides
     * whether the left and right triangles mirror their texture coordinates.
     */
    private boolean keepAspect = true, inverted = false;
    /**
     * Inset in pixels, written by setColor, subtracted from texture and viewport sizes and used to
     * pull triangle bases in and push apexes away from the centre.
     */
    private int padding = 0;
    /**
     * In the scale matrix built by resize, flipHorizontal negates y and flipVertical negates x.
     */
    private boolean flipHorizontal = false, flipVertical = false;

    public FramebufferRenderer(SpectrumRenderer2 parent, MirrorRenderer20 scene, Object lock) {
        this.parent = parent;
        this.scene = scene;
        this.lock = lock;
    }

    @Override
    public void render() {
    }

    /**
     * Rebuilds offscreen resources for the current size and settings. release(false) deletes only
     * the old texture and keeps the framebuffer object, so the same FBO name is reused while
     * resize allocates a new texture.
     */
    private void prepare() {
        if (framebuffer != null) {
            framebuffer.release(false);
        }
        // Has to be set before resize, which multiplies this outer view matrix into mvpMatrix.
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, eyeDistance, 0f, 0f, -1f, 0f, 1f, 0.0f);

        if (framebuffer == null) {
            framebuffer = new Framebuffer();
        }
        framebuffer.resize(width, height);
        // Tells parent the offscreen texture size, which can be wider than the viewport the scene
        // is drawn into.
        parent.setViewportSize(framebuffer.textureWidth, framebuffer.textureHeight);
        dirty = true;
    }

    @Override
    public void draw() {
        if (!dirty) {
            prepare();
        }
        scene.setFlipped3(false);
        parent.update();
        scene.draw(0);
        framebuffer.render();
    }

    @Override
    public void setInverted(boolean inverted) {
        if (flipVertical != inverted) {
            flipVertical = inverted;
            dirty = false;
        }
    }

    @Override
    public void setMirrored(boolean state) {
        if (flipHorizontal != state) {
            flipHorizontal = state;
            dirty = false;
        }
    }

    @Override
    public void setShape(Shape shape) {
        if (this.shape != shape) {
            this.shape = shape;
            dirty = false;
        }
    }

    @Override
    public void setBorderVisible(boolean state) {
        if (keepAspect != state) {
            keepAspect = state;
            dirty = false;
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        dirty = false;
    }

    @Override
    public void setColor(int color) {
        if (padding != color) {
            padding = color;
            dirty = false;
        }
    }

    @Override
    public void setAntialias(boolean state) {
        if (this.inverted != state) {
            this.inverted = state;
            dirty = false;
        }
    }

    /**
     * Owns an FBO with one RGB colour texture, the composite geometry and two matrix pairs:
     * mvpMatrixFlipped and mvpMatrix for drawing into the texture, projectionMatrix and viewMatrix
     * for drawing the texture to screen.
     */
    protected class Framebuffer {
        /**
         * True only when the last resize produced a complete framebuffer; render returns at once
         * otherwise.
         */
        public boolean ready = false;
        private final float[] projectionMatrix = new float[16];
        private final float[] viewMatrix = new float[16];
        private final float[] mvpMatrixFlipped = new float[16];
        private final float[] mvpMatrix = new float[16];
        public int viewWidth, viewHeight, textureWidth, textureHeight;
        private int fboId = 0, textureId = 0;
        private FloatBuffer vertexBuffer, texCoordBuffer;
        private int viewportX, viewportY, viewportWidth, viewportHeight;

        /**
         * Creates only the FBO name; resize attaches the texture and has to run before render does
         * anything.
         */
        public Framebuffer() {
            int[] handle = new int[1];
            glGenFramebuffers(1, handle, 0);
            fboId = handle[0];
        }

        /**
         * Builds four triangles, 12 vertices of two floats each, one per edge of the box, each
         * with its base on that edge and its apex near the centre. Every triangle samples the
         * whole texture, base on v=1 and apex at u=0.5, v=0. Padding insets the base ends and
         * moves the apex ph away from the centre: with a box of ±100 and padding 10, the top
         * triangle is (-90,100), (0,10), (90,100).
         */
        private void buildVertices(float left, float top, float right, float bottom) {
            float[] vertices = new float[12 * 2];
            float[] texCoord = new float[12 * 2];
            float cy = bottom + (top - bottom) / 2F;
            float cx = left + (right - left) / 2F;
            float ph = padding;
            float l = left + ph;
            float r = right - ph;
            float t = top - ph;
            float b = bottom + ph;
            // Only the left and right triangles use this; top and bottom always take the
            // unmirrored coordinates.
            boolean flipped = !inverted;
            putVertex(vertices, texCoord, 0, l, top, cx, cy + ph, r, top, false);
            putVertex(vertices, texCoord, 1, left, b, cx - ph, cy, left, t, flipped);
            putVertex(vertices, texCoord, 2, right, t, cx + ph, cy, right, b, flipped);
            putVertex(vertices, texCoord, 3, r, bottom, cx, cy - ph, l, bottom, false);

            // GL vertex pointers read from direct buffers in native byte order; position is reset
            // to 0 so reading starts at the first float.
            ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);

            bb = ByteBuffer.allocateDirect(texCoord.length * 4);
            bb.order(ByteOrder.nativeOrder());
            texCoordBuffer = bb.asFloatBuffer();
            texCoordBuffer.put(texCoord);
            texCoordBuffer.position(0);
        }

        /**
         * Writes the three corners of one triangle at offset index*6, in the order base start,
         * apex, base end. When flipped, u runs from 1 to 0 across the base instead of 0 to 1,
         * mirroring the texture horizontally.
         */
        private void putVertex(float[] vertices, float[] texCoord, int index,
                               float l, float b, float x, float y, float r, float t, boolean flipped) {
            int ei = index * 6;
            vertices[ei + 0] = l;
            vertices[ei + 1] = b;
            vertices[ei + 2] = x;
            vertices[ei + 3] = y;
            vertices[ei + 4] = r;
            vertices[ei + 5] = t;
            if (flipped) {
                texCoord[ei + 0] = 1F;
                texCoord[ei + 1] = 1F;
                texCoord[ei + 2] = 0.5F;
                texCoord[ei + 3] = 0F;
                texCoord[ei + 4] = 0F;
                texCoord[ei + 5] = 1F;
            } else {
                texCoord[ei + 0] = 0F;
                texCoord[ei + 1] = 1F;
                texCoord[ei + 2] = 0.5F;
                texCoord[ei + 3] = 0F;
                texCoord[ei + 4] = 1F;
                texCoord[ei + 5] = 1F;
            }
        }

        /**
         * Two passes. First the FBO is bound and parent draws into the texture with the frustum
         * and flipped view matrices, inside the offset viewport from resize. Then the default
         * framebuffer is restored, the full view is cleared and the texture is drawn as 12
         * vertices with the orthographic pixel matrices. Blending is off for the composite and is
         * switched back on afterwards.
         */
        public void render() {
            if (!ready) {
                return;
            }
            glBindFramebuffer(GL_FRAMEBUFFER, fboId);
            glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
            glClear(GL_COLOR_BUFFER_BIT);
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
            ShaderPrograms.setModelMatrix(mvpMatrixFlipped);
            ShaderPrograms.setViewMatrix(mvpMatrix);
            parent.render();
            glBindFramebuffer(GL_FRAMEBUFFER, 0);

            glViewport(0, 0, viewWidth, viewHeight);
            glClear(GL_COLOR_BUFFER_BIT);
            glDisable(GL_BLEND);

            ShaderPrograms.setModelMatrix(projectionMatrix);
            ShaderPrograms.setViewMatrix(viewMatrix);
            glBindTexture(GL_TEXTURE_2D, textureId);
            ShaderPrograms.useOffsetTexturedProgram();
            ShaderPrograms.uploadMvpMatrix();
            ShaderPrograms.setTexCoordPointer(2, 2 * 4, texCoordBuffer);
            ShaderPrograms.setVertexPointer(2, 2 * 4, vertexBuffer);
            glDrawArrays(GL_TRIANGLES, 0, 12);
            glBindTexture(GL_TEXTURE_2D, 0);
            glEnable(GL_BLEND);
        }

        /**
         * Computes the composite box, the texture size and the viewport inside it, then recreates
         * the texture, reattaches it and rebuilds the matrices. With keepAspect, a 1000×600 view
         * and padding 0: w=500, h=300, t=200, the box spans y ±500, target is 600×300, texture is
         * 1000×500, and the viewport is x=200, width 600, height 500. w and h come from integer
         * halving.
         */
        public void resize(int width, int height) {
            viewWidth = width;
            viewHeight = height;
            float w = width / 2;
            float h = height / 2;
            float left, top, bottom, right, t;
            int targetWidth, targetHeight;

            if (keepAspect) {
                if (width > height) {
                    t = (width - height) / 2f;
                    left = -w;
                    right = w;
                    bottom = -h - t;
                    top = h + t;
                    targetWidth = height - padding * 2;
                    targetHeight = (int) h - padding;
                    textureWidth = width - padding * 2;
                    textureHeight = (int) w - padding;
                } else {
                    t = (height - width) / 2f;
                    bottom = -h;
                    top = h;
                    left = -w - t;
                    right = w + t;
                    targetWidth = width - padding * 2;
                    targetHeight = (int) w - padding;
                    textureWidth = height - padding * 2;
                    textureHeight = (int) h - padding;
                }
            } else {
                // A square of side width centred vertically, or of side height centred
                // horizontally; integer halving of the difference drops an odd pixel.
                if (width <= height) {
                    t = (height - width) / 2;
                    bottom = -h + t;
                    top = h - t;
                    left = -w;
                    right = w;
                    targetWidth = width - padding * 2;
                    targetHeight = (int) w - padding;
                } else {
                    t = (width - height) / 2;
                    bottom = -h;
                    top = h;
                    left = -w + t;
                    right = w - t;
                    targetWidth = height - padding * 2;
                    targetHeight = (int) h - padding;
                }
                textureWidth = targetWidth;
                textureHeight = targetHeight;
            }
            // Centres the target width inside the texture; the viewport height always uses the
            // full texture height.
            viewportX = (textureWidth - targetWidth) / 2;
            viewportY = 0;
            viewportWidth = targetWidth;
            viewportHeight = textureHeight;

            buildVertices(left, top, right, bottom);

            int[] handle = new int[1];
            glGenTextures(1, handle, 0);
            textureId = handle[0];
            glBindTexture(GL_TEXTURE_2D, textureId);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            // Allocates storage without data; the contents come from the first render pass.
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB, textureWidth, textureHeight, 0, GL_RGB, GL_UNSIGNED_BYTE, null);
            glBindTexture(GL_TEXTURE_2D, 0);

            // Zero is never a generated framebuffer name, so no attach is tried and the
            // framebuffer stays not ready.
            if (fboId > 0) {
                glBindFramebuffer(GL_FRAMEBUFFER, fboId);
                glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textureId, 0);
                ready = (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE);
                glBindFramebuffer(GL_FRAMEBUFFER, 0);
            } else {
                ready = false;
            }
            // Failure is reported to analytics; any exception from that call is swallowed so it
            // cannot stop rendering.
            if (!ready) {
                try {
                    AppManager.INSTANCE.getAnalytics().logEvent("FBO_Failed", null);
                } catch (Exception e) {}
            }
            // Pixel-space orthographic projection with the eye at z=1 looking at the origin, so
            // the composite at z=0 sits at distance 1, between the near plane at 1 and the far
            // plane at 2.
            Matrix.orthoM(projectionMatrix, 0, -w, w, -h, h, 1f, 2f);
            Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

            // frustum half-width and bottom extent for the selected shape
            float fw, eh;
            switch (shape) {
                case HorizontalRectangle2x1:
                    fw = 2f;
                    eh = 3f;
                    break;
                case VerticalRectangle1x2:
                    fw = 5f;
                    eh = 1.5f;
                    break;
                case Square:
                    fw = 3f;
                    eh = 2f;
                    break;
                // For Circle, eh is √2 ≈ 1.414 and fw ≈ 2.414.
                case Circle:
                    eh = (float) Math.sqrt(2.0f);
                    fw = eh + 1.0f;
                    break;
                default:
                    fw = 2f;
                    eh = 1.0f;
                    break;
            }

            // With keepAspect the top bound is stretched so the frustum height grows by
            // textureHeight/targetHeight while the bottom stays at -eh. For Square with texture
            // height 500 and target height 300: ch = (500/300)·3 − 2 = 3, giving -2..3 instead of
            // -2..1.
            float ch = 1.0f;
            if (keepAspect) {
                ch = ((float) textureHeight / (float) targetHeight) * (1f + eh) - eh;
            }

            // Horizontal bounds ±fw, vertical -eh..ch, near 0.01, far 1000.
            MatrixMath.frustumM(mvpMatrixFlipped, 0, 2f, -fw, fw, -eh, ch, 0.01f, 1000f);
            float[] scaleMatrix = new float[16];
            Matrix.setIdentityM(scaleMatrix, 0);
            if (flipHorizontal) {
                Matrix.scaleM(scaleMatrix, 0, 1, -1, 1);
            }

            if (flipVertical) {
                Matrix.scaleM(scaleMatrix, 0, -1, 1, 1);
            }
            // Uses the outer renderer's view matrix, which the inner viewMatrix field hides, so
            // prepare has to set it before resize runs.
            Matrix.multiplyMM(mvpMatrix, 0, FramebufferRenderer.this.viewMatrix, 0, scaleMatrix, 0);
        }

        /**
         * With softRelease the FBO is detached from its texture and deleted too; without it only
         * the texture goes and fboId is kept. Each name is deleted only if GL still recognizes it,
         * and ids are reset to 0 so a second call does nothing.
         */
        public void release(boolean softRelease) {
            if (softRelease && fboId > 0) {
                if (glIsFramebuffer(fboId)) {
                    glBindFramebuffer(GL_FRAMEBUFFER, fboId);
                    glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
                    glBindFramebuffer(GL_FRAMEBUFFER, 0);
                    int[] handle = new int[1];
                    handle[0] = fboId;
                    glDeleteFramebuffers(1, handle, 0);
                }
                fboId = 0;
            }
            if (textureId > 0) {
                if (glIsTexture(textureId)) {
                    int[] handle = new int[1];
                    handle[0] = textureId;
                    glDeleteTextures(1, handle, 0);
                }
                textureId = 0;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            release(false);
            super.finalize();
        }
    }

}
