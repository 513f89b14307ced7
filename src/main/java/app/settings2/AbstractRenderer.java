/*
 * Joins Renderer and CameraController and requires subclasses to handle resizing, horizontal and
 * vertical flips, and disposal.
 */
package app.settings2;

public abstract class AbstractRenderer implements Renderer, CameraController {

    @Override
    public abstract void onSizeChanged(int i, int i2);

    public abstract void setFlipHorizontal(boolean z);

    public abstract void setFlipVertical(boolean z);

    public abstract void dispose();
}
