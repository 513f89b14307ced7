/*
 * Builds a SceneRenderer from two renderers sharing one lock object, sizes it, draws one frame
 * before each test and then uses it through its CameraController interface. Setters move yaw,
 * pitch, roll, pan and zoom and set state bits, and once an idle timeout is set, each later draw
 * eases the values back toward rest.
 */
package app.settings2;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The player's gestures drive the 3-D view through CameraController: each moved value sets its
 * state bit, and an idle timeout eases the camera back to rest over frames.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraGesturesTest {
    private SceneRenderer scene;
    private CameraController camera;

    @Before
    public void createScene() {
        // One lock object is passed to both renderers and to the scene.
        Object lock = new Object();
        scene = new SceneRenderer(new SpectrumRenderer2(lock), new MirrorRenderer20(lock), lock);
        scene.onSizeChanged(800, 480);
        scene.draw();
        camera = scene;
    }

    @Test
    public void gesturesMoveTheCameraAndAnIdleTimeoutEasesItBack() {
        camera.setYaw(30f);
        camera.setPitch(-10f);
        camera.setPanX(0.5f);
        camera.setZoom(2f);
        assertEquals(30f, camera.getYaw(), 0f);
        assertEquals(-10f, camera.getPitch(), 0f);
        assertEquals(0.5f, camera.getPanX(), 0f);
        // Yaw, pitch, pan X and zoom set bits 1, 8, 16 and 64, a mask of 89.
        assertEquals(1 | 8 | 16 | 64, camera.getActiveCount());

        camera.setIdleTimeout(2);
        scene.draw();
        // With a timeout of 2, one frame takes the values halfway back: yaw from 30 to 15, zoom
        // from 2 to 1.5.
        assertEquals(15f, camera.getYaw(), 1e-4f);
        assertEquals(1.5f, camera.getZoom(), 1e-4f);
        scene.draw();
        scene.draw();
        // By the third frame every value is back at rest: 0 for the angles and pan, 1 for zoom.
        assertEquals(0f, camera.getYaw(), 0f);
        assertEquals(0f, camera.getPitch(), 0f);
        assertEquals(0f, camera.getPanX(), 0f);
        assertEquals(1f, camera.getZoom(), 0f);
    }

    @Test
    public void aNewGestureStopsTheResetAndAResetWithoutMovementSnaps() {
        camera.setRoll(20f);
        camera.setIdleTimeout(4);
        scene.draw();
        // With timeout 4 the first frame moved roll a quarter back, 20 to 15; after
        // setLastInteraction the next frame leaves it at 15, so the reset has stopped, and 1234 is
        // kept as the last update time.
        camera.setLastInteraction(1234L);
        scene.draw();
        assertEquals(15f, camera.getRoll(), 1e-4f);
        assertEquals(1234L, camera.getLastUpdateTime());

        // A timeout of 0 snaps straight to rest and clears every state bit without waiting for a
        // frame.
        camera.setIdleTimeout(0);
        assertEquals(0f, camera.getRoll(), 0f);
        assertEquals(0, camera.getActiveCount());
    }
}
