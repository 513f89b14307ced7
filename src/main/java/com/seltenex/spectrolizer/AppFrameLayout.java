package com.seltenex.spectrolizer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.settings2.FrameListener;

/**
 * The main activity's frame: it holds the drawer and the player screen, shows the renderer's
 * frame rate when asked to, and carries the auto-hide state of the system bars (off while the
 * player is full screen, on elsewhere).
 */
public class AppFrameLayout extends FrameLayout implements FrameListener {
    /**
     * Created the first time it is shown and then kept. Hiding only sets it GONE.
     */
    private TextView fpsView;
    private boolean fpsVisible;
    /**
     * True by default. The full-screen player turns it off while it is shown.
     */
    private boolean autoHide = true;

    public AppFrameLayout(Context context) {
        super(context);
    }

    public AppFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFpsVisible(boolean visible) {
        fpsVisible = visible;
        if (visible && (fpsView == null)) {
            fpsView = new TextView(getContext());
            fpsView.setTextColor(Color.YELLOW);
            fpsView.setBackgroundColor(0x80000000);
            // Placed in the top end corner: right in left-to-right layouts, left in right-to-left
            // ones.
            addView(fpsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END));
        }
        if (fpsView != null) {
            fpsView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public boolean isAutoHide() {
        return autoHide;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    /** Called by the renderer on its GL thread with the current frame rate. */
    @Override
    public void onFrame(final int fps) {
        // Checked before posting, so no Runnable is queued each frame while the counter is hidden.
        if (!fpsVisible) {
            return;
        }
        // Moves the text update to the UI thread, since views must not be changed from the GL
        // thread.
        post(new Runnable() {
            @Override
            public void run() {
                if (fpsView != null) {
                    fpsView.setText(fps + " FPS");
                }
            }
        });
    }
}
