package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES10;
import android.opengl.GLUtils;

/**
 * A GLES 1.x texture made from a bitmap: either a given bitmap, uploaded at once, or a blank
 * ARGB bitmap of a given size to draw into through canvas and then upload().
 */
public class BitmapTexture10 {
    public final Bitmap bitmap;
    public final Canvas canvas;
    public int textureId;

    public BitmapTexture10(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.canvas = null;
        // Creates the texture before the first upload, because upload() binds textureId.
        create();
        upload();
    }

    public BitmapTexture10(int width, int height) {
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmap);
        // No image storage is set up here. The texture has no content until the caller draws into
        // canvas and calls upload().
        create();
    }

    private void create() {
        int[] ids = new int[1];
        GLES10.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
        // A LINEAR min filter is required because the default min filter uses mipmaps, and only
        // level 0 is ever uploaded.
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
        // Unbinds so that later texture calls elsewhere cannot change this texture by accident.
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
    }

    /** Copies the bitmap into the texture again. */
    public void upload() {
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
    }


    public void release() {
        // A textureId of 0 marks the texture as released, so a second release() does nothing.
        if (textureId != 0) {
            GLES10.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
