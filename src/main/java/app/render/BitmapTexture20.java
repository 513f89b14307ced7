package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A GLES 2.0 texture made from a bitmap: either a given bitmap, uploaded at once, or a blank
 * ARGB bitmap of a given size to draw into through canvas and then upload().
 */
public class BitmapTexture20 {
    public final Bitmap bitmap;
    public final Canvas canvas;
    public int textureId;

    public BitmapTexture20(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.canvas = null;
        // Creates the texture before the first upload, because upload() binds textureId.
        create();
        upload();
    }

    public BitmapTexture20(int width, int height) {
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmap);
        create();
    }

    private void create() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // A LINEAR min filter is required because the default min filter uses mipmaps, and only
        // level 0 is ever uploaded.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Under GLES 2.0, CLAMP_TO_EDGE is the only wrap mode that works with non-power-of-two
        // bitmap sizes.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Copies the bitmap into the texture again. */
    public void upload() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Sets the wrap mode of both directions, e.g. GL_MIRRORED_REPEAT. */
    public void setWrapMode(int mode) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, mode);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, mode);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void release() {
        // A textureId of 0 marks the texture as released, so a second release() does nothing.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
