package stage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.seltenex.spectrolizer.ui.MainActivity;

/**
 * Renders the player overlay into an image of one orientation, for the share card. The overlay
 * is scaled to fit the image and centred; the image stays until it is released.
 */
public abstract class ImageLoader {
    private Bitmap bitmap;

    /** The image size for a screen with the given short and long sides: {width, height}. */
    protected abstract int[] getImageSize(int shortSide, int longSide);

    public boolean isPrepared() {
        return bitmap != null;
    }

    public void prepare(MainActivity activity, View root) {
        int width = root.getWidth();
        int height = root.getHeight();
        // A view that is not laid out yet has no size; the call then returns without drawing and
        // keeps any earlier image.
        if ((width <= 0) || (height <= 0)) {
            return;
        }
        // The subclass picks the orientation from the screen's short and long sides.
        int[] size = getImageSize(Math.min(width, height), Math.max(width, height));
        bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // For example, a 1080x1920 root into a 1000x1000 image: scale 0.521, drawn 562.5 wide,
        // shifted 218.75 right.
        float scale = Math.min(size[0] / (float) width, size[1] / (float) height);
        canvas.translate((size[0] - width * scale) / 2f, (size[1] - height * scale) / 2f);
        canvas.scale(scale, scale);
        root.draw(canvas);
    }

    public void release() {
        if (bitmap != null) {
            // Recycling frees the pixels, so a bitmap taken earlier from getBitmap must not be
            // drawn afterwards.
            bitmap.recycle();
            bitmap = null;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
