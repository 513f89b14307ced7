/*
 * Robolectric tests for SensorOrientation. The first test registers a shadow gravity sensor and
 * calls onResume then start, which registers a listener. The orientation matrix stays null until a
 * gravity event arrives; after that, both the matrix and the transform are set. Calling stop
 * removes the listener and sets the matrix back to null. The second test checks the static
 * rotationVectorToMatrix conversion for both a 16-element and a 9-element output.
 */
package com.seltenex.spectrolizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorOrientationTest {
    @Test
    public void gravityDrivesTheOrientationWhileStarted() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensorManager);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        // The gravity sensor is registered with the shadow manager before SensorOrientation is
        // created or started, so it is available when listening begins.
        shadow.addSensor(gravity);

        SensorOrientation orientation = new SensorOrientation(activity);
        // The test calls onResume before start; the listener check on the next lines runs only
        // after both calls.
        orientation.onResume();
        orientation.start();
        assertFalse(shadow.getListeners().isEmpty());
        // A listener is registered but no event has arrived yet, so there is no matrix to read.
        assertNull(orientation.getOrientationMatrix());

        // In Android's axis convention, a reading of (0, g, 0) puts all of gravity on the device's
        // y axis, as for a phone held upright in portrait.
        SensorEvent event = SensorEventBuilder.newBuilder(gravity, new float[] {0, SensorManager.GRAVITY_EARTH, 0}).build();
        shadow.sendSensorEventToListeners(event);
        float[] matrix = orientation.getOrientationMatrix();
        assertNotNull(matrix);
        assertNotNull(orientation.getTransform());

        orientation.stop();
        assertTrue(shadow.getListeners().isEmpty());
        // After stop, the matrix reads null again, so an orientation from an earlier session is
        // not reused.
        assertNull(orientation.getOrientationMatrix());
    }

    @Test
    public void aRotationVectorWithoutTurnGivesTheIdentity() {
        float[] matrix = new float[16];
        // The vector (x, y, z, w) = (0, 0, 0, 1) is a zero turn, so a 16-element output gets the
        // 4x4 identity, including the homogeneous row and column.
        SensorOrientation.rotationVectorToMatrix(matrix, new float[] {0, 0, 0, 1});
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, matrix, 1e-6f);
        float[] small = new float[9];
        // With only three components and a 9-element output, the result is still the 3x3 identity,
        // so a zero vector of this length also counts as no turn.
        SensorOrientation.rotationVectorToMatrix(small, new float[] {0, 0, 0});
        assertArrayEquals(new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1}, small, 1e-6f);
    }
}
