/*
 * Drives the GLES2 TouchCircle and the GLES1 Knob with the clock that ShadowSystemClock advances,
 * moving the view centre with handleTouch and calling render and drawShape between clock steps so
 * each button can check how long the centre has rested on it.
 */
package app.render;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The VR overlay's round buttons fire once the view centre has rested on them for two seconds;
 * leaving the circle before that cancels the countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class DwellButtonTest {
    /**
     * Counts listener calls; each test checks it after every dwell attempt.
     */
    private int fired;

    @Test
    public void aTwoSecondDwellFiresTheGles2Button() {
        TouchCircle button = new TouchCircle(0f, -1f, 0f, 0.1f, 64);
        button.setListener(circle -> fired++);

        // (0.01, -1) lies 0.01 from the centre (0, -1), inside the 0.1 radius, so the dwell
        // countdown starts.
        button.handleTouch(new PointF(0.01f, -1f));
        button.render();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        // (0.5, -1) lies 0.5 away, outside the circle, after only 1.5 s: the countdown is
        // cancelled, and the further 1 s fires nothing.
        button.handleTouch(new PointF(0.5f, -1f));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        button.render();
        assertEquals(0, fired);

        // (0, -0.99) is 0.01 away, inside again, and the full 2 s from here fires the listener
        // once.
        button.handleTouch(new PointF(0f, -0.99f));
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        button.render();
        button.drawShape();
        assertEquals(1, fired);
    }

    @Test
    public void theGles1KnobDwellsTheSameWayAndIgnoresTouchesWhileDisabled() {
        Knob knob = new Knob(0f, -1f, 0f, 0.1f, 64);
        knob.setListener(k -> fired++);
        // While disabled, the knob ignores the touch, so 2 s of resting on it fire nothing.
        knob.setEnabled(false);
        knob.handleTouch(new PointF(0f, -1f));
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        knob.render();
        assertEquals(0, fired);

        knob.setEnabled(true);
        knob.handleTouch(new PointF(0f, -1f));
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        knob.render();
        knob.drawShape();
        assertEquals(1, fired);
    }
}
