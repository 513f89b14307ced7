/*
 * Abstract renderer that also implements CameraController, adding split mode, flip, pixel shift,
 * model scale and model rotation controls on top of drawing.
 */
package app.settings2;

public abstract class RendererBase implements Renderer, CameraController {

    public abstract void setFlipped(boolean f);
    public abstract void setShiftY(int t);
    public abstract int getSplitMode();
    public abstract void drawScene();
    @Override
    public abstract void onSizeChanged(int w, int h);
    public abstract void setShiftX(int t);
    public abstract void setModelScale(float s);
    public abstract void setModelRotation(float r);
    public abstract void setSplitMode(int m);

}
