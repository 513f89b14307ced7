/*
 * Draws a mesh as GL_LINES in one solid color. setColor turns a packed ARGB int into the RGBA
 * float array that drawBuffer hands to the solid-color shader along with the matrix. The vertices
 * are then read from the buffer object when vertexBufferId is nonzero, and from the client-side
 * vertexBuffer otherwise.
 */
package app.render;

import android.opengl.GLES20;

public class ColorShape extends BaseMesh {
    private boolean visible = true;
    private int color = 0xffffffff;
    private final float[] colorArray = new float[] { 1f, 1f, 1f, 1f };

    public ColorShape(int dimension, boolean indexed) {
        super(dimension, indexed);
    }

    public void drawBuffer(float[] mvpMatrix) {
        ShaderPrograms.useSolidColorProgram();

        // Pass the color information.
        ShaderPrograms.setColor(colorArray);

        // Pass the transformation matrix.
        ShaderPrograms.uploadTransformedMvpMatrix(mvpMatrix);

        if (vertexBufferId != 0) {
            // Enable positions for fast passing to shader.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
            ShaderPrograms.setVertexPointerOffset(dimension, byteStride);

            // Draw the line.
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, totalPoints);

            // Disable
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        } else {
            // Use passing to OpenGL.
            ShaderPrograms.setVertexPointer(dimension, byteStride, vertexBuffer);

            GLES20.glDrawArrays(GLES20.GL_LINES, 0, totalPoints);
        }
    }

    public void setColor(int color) {
        if (this.color != color) {
            this.color = color;

            // Reorders ARGB into RGBA floats in 0..1, so 0x80ff0000 gives {1, 0, 0, 0.502}; the
            // check above skips the work when the value is unchanged.
            colorArray[0] = ((color >> 16) & 0xff) / 255f;
            colorArray[1] = ((color >> 8) & 0xff) / 255f;
            colorArray[2] = (color & 0xff) / 255f;
            colorArray[3] = ((color >> 24) & 0xff) / 255f;
        }
    }
}
