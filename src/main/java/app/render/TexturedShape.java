/*
 * Draws a mesh as a triangle strip through a pluggable Renderer. The constructor asks the renderer
 * whether it is lit and textured so that the TexturedMesh base is built to match. draw hands the
 * shape to the renderer, which reads the shape's color array, texture id, texture coordinates and
 * vertex data. The three renderers draw texture only, solid color only, or texture tinted by
 * color. Each selects its shader, sets uniforms and pointers, draws from the buffer object when
 * vertexBufferId is nonzero or from the client buffer otherwise, and resets the bindings it made.
 */
package app.render;

import android.opengl.GLES20;

public class TexturedShape extends TexturedMesh {
    private boolean visible = true;
    private int lastColor = 0xffffffff;
    private final float[] color = new float[] { 1f, 1f, 1f, 1f };
    private int textureId = 0;
    private final Renderer renderer;

    /**
     * Strategy for drawing a TexturedShape. isLit and isTextured are read once, in the shape's
     * constructor, so their answers must stay fixed for the life of the shape.
     */
    abstract public static class Renderer {
        abstract public void draw(TexturedShape shape, float[] mvpMatrix);
        abstract public boolean isLit();
        abstract public boolean isTextured();
    }

    public static class TexturedRenderer extends Renderer {
        public TexturedRenderer() {}

        @Override
        public boolean isLit() {
            return false;
        }

        @Override
        public boolean isTextured() {
            return true;
        }

        @Override
        public void draw(TexturedShape shape, float[] mvpMatrix) {
            ShaderPrograms.useOffsetTexturedProgram();

            // Pass the texture information.
            ShaderPrograms.setTextureUnit(0);

            // Pass in the texture coordinate information.
            ShaderPrograms.setTexCoordPointer(2, 2 * 4, shape.texCoordBuffer);

            // Pass the transformation matrix.
            ShaderPrograms.uploadTransformedMvpMatrix(mvpMatrix);

            // Ensure GL uses the texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shape.textureId);

            // A nonzero id means the positions live in a GL buffer object; with it bound,
            // setVertexPointerOffset points the attribute into that buffer using dimension and
            // byteStride instead of a client array.
            if (shape.vertexBufferId != 0) {
                // Enable positions for fast passing to shader.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, shape.vertexBufferId);
                ShaderPrograms.setVertexPointerOffset(shape.dimension, shape.byteStride);

                // Draw the shape.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, shape.totalPoints);

                // Disable
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            } else {
                // Transfer the positions to shader.
                ShaderPrograms.setVertexPointer(shape.dimension, shape.byteStride, shape.vertexBuffer);
                // Draw the shape.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, shape.totalPoints);
            }

            // Unbinds the texture so it does not stay bound for whatever GL code runs next.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    /**
     * Fills the strip with shape.color alone; the texture id and texture coordinates are ignored,
     * and isTextured reports false to match.
     */
    public static class ColoredRenderer extends Renderer {
        public ColoredRenderer() {}

        @Override
        public boolean isLit() {
            return false;
        }

        @Override
        public boolean isTextured() {
            return false;
        }

        @Override
        public void draw(TexturedShape shape, float[] mvpMatrix) {
            ShaderPrograms.useSolidColorProgram();

            // Pass the color information.
            ShaderPrograms.setColor(shape.color);

            // Pass the transformation matrix.
            ShaderPrograms.uploadTransformedMvpMatrix(mvpMatrix);

            if (shape.vertexBufferId != 0) {
                // Enable positions for fast passing to shader.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, shape.vertexBufferId);
                ShaderPrograms.setVertexPointerOffset(shape.dimension, shape.byteStride);

                // Draw the shape.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, shape.totalPoints);

                // Disable
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            } else {
                // Transfer the positions to shader.
                ShaderPrograms.setVertexPointer(shape.dimension, shape.byteStride, shape.vertexBuffer);
                // Draw the shape.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, shape.totalPoints);
            }
        }
    }

    /**
     * Passes both the texture and shape.color to the tint shader, and reports itself as textured
     * so the mesh keeps texture coordinates.
     */
    public static class ColoredTexturedRenderer extends Renderer {
        @Override
        public boolean isLit() {
            return false;
        }

        @Override
        public boolean isTextured() {
            return true;
        }

        @Override
        public void draw(TexturedShape shape, float[] mvpMatrix) {
            ShaderPrograms.useTintedTextureProgram();

            // Pass the texture information.
            ShaderPrograms.setTextureUnit(0);
            // shape.color is the RGBA array kept by setColor; it stays opaque white until setColor
            // is given another value.
            ShaderPrograms.setColor(shape.color);

            // Pass in the texture coordinate information.
            ShaderPrograms.setTexCoordPointer(2, 2 * 4, shape.texCoordBuffer);

            // Pass the transformation matrix.
            ShaderPrograms.uploadTransformedMvpMatrix(mvpMatrix);

            // Ensure GL uses the texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shape.textureId);

            if (shape.vertexBufferId != 0) {
                // Enable positions for fast passing to shader.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, shape.vertexBufferId);
                ShaderPrograms.setVertexPointerOffset(shape.dimension, shape.byteStride);

                // Draw the shape.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, shape.totalPoints);

                // Disable
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            } else {
                // Transfer the positions to shader.
                ShaderPrograms.setVertexPointer(shape.dimension, shape.byteStride, shape.vertexBuffer);
                // Draw the shape.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, shape.totalPoints);
            }

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    /**
     * renderer must not be null, because its isLit and isTextured are called before the field is
     * stored.
     */
    public TexturedShape(int dimension, boolean indexed, Renderer renderer) {
        super(dimension, indexed, renderer.isLit(), renderer.isTextured());
        this.renderer = renderer;
    }

    /**
     * Converts packed ARGB to RGBA floats only when the value changes. lastColor starts as
     * 0xffffffff to match the white array, so setting white first does nothing. For 0x7f7f7f7f,
     * every channel becomes 127/255, about 0.498.
     */
    public void setColor(int color) {
        if (this.lastColor != color) {
            this.lastColor = color;

            this.color[0] = ((color >> 16) & 0xff) / 255f;
            this.color[1] = ((color >> 8) & 0xff) / 255f;
            this.color[2] = (color & 0xff) / 255f;
            this.color[3] = ((color >> 24) & 0xff) / 255f;
        }
    }

    /**
     * Only stored here; the textured renderers bind it at draw time, and 0 leaves no texture
     * bound.
     */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void draw(float[] mvpMatrix) {
        renderer.draw(this, mvpMatrix);
    }
}
