/*
 * Turns Android motion sensor readings into a 4x4 orientation matrix for the current display
 * rotation. start() picks one sensor according to the angle mode and the preferred source, and
 * builds a listener for it. onResume/onPause register and unregister that listener, and stop()
 * tears it down. Each listener only stores its latest sample. getOrientationMatrix() later
 * converts that sample into a rotation matrix, remaps it for the display rotation and multiplies
 * it by a correction matrix built from pitch and yaw. A pending recenter rebases yaw a short time
 * after registration.
 */
package com.seltenex.spectrolizer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.Surface;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.settings2.MatrixMath;

public class SensorOrientation {
    /**
     * The int codes match declaration order. YawPitchRoll uses a rotation-vector sensor. None
     * registers no sensor. PitchRoll, Pitch and Roll use only the gravity sensor.
     */
    public enum AngleMode {
        YawPitchRoll(0), PitchRoll(1), Pitch(2), Roll(3), None(4);
        public final int value;

        AngleMode(int value) {
            this.value = value;
        }

        /**
         * Returns null for any code outside 0 to 4, so callers passing stored ints must handle
         * null.
         */
        public static AngleMode fromValue(int value) {
            switch (value) {
                case 0:
                    return AngleMode.YawPitchRoll;
                case 1:
                    return AngleMode.PitchRoll;
                case 2:
                    return AngleMode.Pitch;
                case 3:
                    return AngleMode.Roll;
                case 4:
                    return AngleMode.None;
            }
            return null;
        }

    }

    /**
     * Only consulted in YawPitchRoll mode, where it sets the order in which rotation-vector sensor
     * types are tried.
     */
    public enum SensorSource {
        Gyroscope(0), Combined(1), Geomagnetic(2);
        public final int value;

        SensorSource(int value) {
            this.value = value;
        }

        /**
         * Returns null for any code outside 0 to 2.
         */
        public static SensorSource fromValue(int value) {
            switch (value) {
                case 0:
                    return SensorSource.Gyroscope;
                case 1:
                    return SensorSource.Combined;
                case 2:
                    return SensorSource.Geomagnetic;
                default:
                    return null;
            }
        }
    }

    private final SensorManager sensorManager;
    /**
     * Read once in the constructor; a later change of display rotation is not seen by this
     * instance.
     */
    private final int displayRotation;
    /**
     * Stays at 90 degrees; it is passed as the pitch whenever the correction matrix is rebuilt.
     */
    private float pitch = 90.0f;
    private float yaw = 0;
    /**
     * Correction rotation multiplied onto every sensor matrix; rebuilt from pitch and yaw when
     * sensors are chosen and on each recenter.
     */
    private final float[] eulerMatrix = new float[16];
    /**
     * Scratch matrix overwritten on every getOrientationMatrix call.
     */
    private final float[] rotationMatrix = new float[16];
    /**
     * The array handed back to callers; the same instance is returned and overwritten on each
     * call.
     */
    private final float[] orientationMatrix = new float[16];
    /**
     * Holds ListenerBase objects; null means stopped, and an empty list means started with no
     * usable sensor.
     */
    private List listeners;
    /**
     * Passed to registerListener, which takes microseconds, so 16000 asks for about one sample
     * every 16 ms.
     */
    private int samplingPeriod = 16000;
    private AngleMode angleMode = AngleMode.PitchRoll;
    private SensorSource sensorSource = SensorSource.Gyroscope;
    private RotationListener rotationListener;
    private GravityListener gravityListener;
    private boolean recenterPending = false;
    /**
     * Records which sensor was chosen: 0 game rotation vector, 1 rotation vector, 2 geomagnetic
     * rotation vector, -1 gravity, -2 nothing found.
     */
    private int sensorMode;
    /**
     * Latest raw sample from the active listener; at most one of these two is filled, since only
     * one listener is ever created per start.
     */
    private float[] rotationValues;
    private float[] gravityValues;
    private final float[] angles = new float[3];
    /**
     * Tracks resume state independently of start/stop, so start() registers right away only when
     * already resumed.
     */
    private boolean running = false;
    /**
     * Uptime after which a pending recenter may run; 0 while unregistered, which blocks
     * recentering.
     */
    private long recenterTime = 0;

    public SensorOrientation(AppCompatActivity context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        displayRotation = context.getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Listeners are unregistered only when running, because onPause already unregistered them.
     * Clearing the stored samples makes getOrientationMatrix return null until new data arrives.
     */
    public void stop() {
        if (listeners == null)
            return;
        if (running)
            unregisterListeners();
        listeners = null;
        rotationListener = null;
        gravityListener = null;
        rotationValues = null;
        gravityValues = null;
    }

    /**
     * Converts a unit quaternion (x, y, z, optional w) into a rotation matrix written row by row.
     * For example, (0, 0, 0, 1) gives the identity matrix.
     */
    public static void rotationVectorToMatrix(float[] matrix, float[] rotationVector) {
        float sw = 0;
        float cx = rotationVector[0];
        float cy = rotationVector[1];
        float cz = rotationVector[2];
        if (rotationVector.length >= 4) {
            sw = rotationVector[3];
        } else {
            // Scalar part not supplied: derive it from the unit quaternion
            float w = 1 - cx * cx - cy * cy - cz * cz;
            // If rounding pushes x²+y²+z² above 1, w stays 0 instead of taking the root of a
            // negative number.
            if (w > 0)
                sw = (float) Math.sqrt(w);
        }
        // Doubling here lets each product below yield the 2xy-style quaternion terms directly.
        float sx = cx * 2;
        float sy = cy * 2;
        float sz = cz * 2;

        // A 9-element array gets a 3x3 matrix; a 16-element array gets the same 3x3 block plus
        // zero translation and a final 1. Any other length is left untouched.
        if (matrix.length == 9) {
            matrix[0] = 1 - sy * cy - sz * cz;
            matrix[1] = sx * cy - sz * sw;
            matrix[2] = sx * cz + sy * sw;

            matrix[3] = sx * cy + sz * sw;
            matrix[4] = 1 - sx * cx - sz * cz;
            matrix[5] = sy * cz - sx * sw;

            matrix[6] = sx * cz - sy * sw;
            matrix[7] = sy * cz + sx * sw;
            matrix[8] = 1 - sx * cx - sy * cy;
        } else if (matrix.length == 16) {
            matrix[0] = 1 - sy * cy - sz * cz;
            matrix[1] = sx * cy - sz * sw;
            matrix[2] = sx * cz + sy * sw;
            matrix[3] = 0.0f;

            matrix[4] = sx * cy + sz * sw;
            matrix[5] = 1 - sx * cx - sz * cz;
            matrix[6] = sy * cz - sx * sw;
            matrix[7] = 0.0f;

            matrix[8] = sx * cz - sy * sw;
            matrix[9] = sy * cz + sx * sw;
            matrix[10] = 1 - sx * cx - sy * cy;
            matrix[11] = 0.0f;

            matrix[12] = 0.0f;
            matrix[13] = 0.0f;
            matrix[14] = 0.0f;
            matrix[15] = 1.0f;
        }
    }

    /**
     * Builds an orientation from gravity alone, with rows H (a horizontal axis), M (A cross H) and
     * A (normalized gravity). For example, gravity (0, 9.81, 0) gives H=(1,0,0), A=(0,1,0) and
     * M=(0,0,-1).
     */
    public static boolean computeRotationFromGravity(float[] rotationMatrix, float[] inclinationMatrix, float[] gravity) {
        float Ax = gravity[0];
        float Ay = gravity[1];
        float Az = gravity[2];

        // Horizontal axis perpendicular to gravity, lying in the device's x/y plane
        float Hx = Ay;
        float Hy = -Ax;
        // Because Hx equals Ay and Hy equals -Ax, this is sqrt(Ax²+Ay²), the length of H.
        final float normH = (float) Math.sqrt(Hy * Hy + Ay * Ay);
        final float invH;
        // With gravity purely along z, H and therefore M come out as zero vectors instead of
        // dividing by zero.
        if (normH == 0) {
            invH = 0;
        } else {
            invH = 1.0f / normH;
        }
        Hx *= invH;
        Hy *= invH;

        final float invA = 1.0f / (float) Math.sqrt(Ax * Ax + Ay * Ay + Az * Az);
        Ax *= invA;
        Ay *= invA;
        Az *= invA;
        // Cross product A × H with Hz = 0, giving the third axis perpendicular to both.
        final float Mx = -Az * Hy;
        final float My = Az * Hx;
        final float Mz = Ax * Hy - Ay * Hx;
        if (rotationMatrix != null) {
            // Same 9- or 16-element layouts as rotationVectorToMatrix, with H, M and A as the
            // three rows.
            if (rotationMatrix.length == 9) {
                rotationMatrix[0] = Hx;
                rotationMatrix[1] = Hy;
                rotationMatrix[2] = 0;
                rotationMatrix[3] = Mx;
                rotationMatrix[4] = My;
                rotationMatrix[5] = Mz;
                rotationMatrix[6] = Ax;
                rotationMatrix[7] = Ay;
                rotationMatrix[8] = Az;
            } else if (rotationMatrix.length == 16) {
                rotationMatrix[0] = Hx;
                rotationMatrix[1] = Hy;
                rotationMatrix[2] = 0;
                rotationMatrix[3] = 0;
                rotationMatrix[4] = Mx;
                rotationMatrix[5] = My;
                rotationMatrix[6] = Mz;
                rotationMatrix[7] = 0;
                rotationMatrix[8] = Ax;
                rotationMatrix[9] = Ay;
                rotationMatrix[10] = Az;
                rotationMatrix[11] = 0;
                rotationMatrix[12] = 0;
                rotationMatrix[13] = 0;
                rotationMatrix[14] = 0;
                rotationMatrix[15] = 1;
            }
        }
        // Filled from -Mz and Az in a rotation-about-x pattern; getOrientationMatrix passes null,
        // so this is skipped there.
        if (inclinationMatrix != null) {
            final float negMz = -Mz;
            if (inclinationMatrix.length == 9) {
                inclinationMatrix[0] = 1;
                inclinationMatrix[1] = 0;
                inclinationMatrix[2] = 0;
                inclinationMatrix[3] = 0;
                inclinationMatrix[4] = negMz;
                inclinationMatrix[5] = -Az;
                inclinationMatrix[6] = 0;
                inclinationMatrix[7] = Az;
                inclinationMatrix[8] = negMz;
            } else if (inclinationMatrix.length == 16) {
                inclinationMatrix[0] = 1;
                inclinationMatrix[1] = 0;
                inclinationMatrix[2] = 0;
                inclinationMatrix[4] = 0;
                inclinationMatrix[5] = negMz;
                inclinationMatrix[6] = -Az;
                inclinationMatrix[8] = 0;
                inclinationMatrix[9] = Az;
                inclinationMatrix[10] = negMz;
                inclinationMatrix[14] = 0;
                inclinationMatrix[13] = 0;
                inclinationMatrix[12] = 0;
                inclinationMatrix[11] = 0;
                inclinationMatrix[7] = 0;
                inclinationMatrix[3] = 0;
                inclinationMatrix[15] = 1;
            }
        }
        // Returns true on every path; the result carries no failure signal.
        return true;
    }

    /**
     * Both this and getTransformMatrix return exactly what getOrientationMatrix returns.
     */
    public float[] getTransform() {
        return getOrientationMatrix();
    }

    public float[] getTransformMatrix() {
        return getOrientationMatrix();
    }

    /**
     * Prefers the rotation vector over gravity and returns null when neither has delivered a
     * sample yet. The returned array is shared and is overwritten by the next call.
     */
    public float[] getOrientationMatrix() {
        // Each field is read once, so the null check and the conversion use the same array even if
        // a listener replaces it in between.
        float[] rotationVector = rotationValues;
        float[] gravity = gravityValues;
        if (rotationVector != null) {
            rotationVectorToMatrix(rotationMatrix, rotationVector);
            // Remaps sensor axes to screen axes. For example, at ROTATION_90 the screen's x axis
            // becomes the device's y axis. ROTATION_0 needs no remap.
            switch (displayRotation) {
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
                            rotationMatrix);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
                            rotationMatrix);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
                            rotationMatrix);
                    break;
            }
            // The result is the sensor rotation followed by the pitch/yaw correction in OpenGL's
            // column-major order.
            Matrix.multiplyMM(orientationMatrix, 0, rotationMatrix, 0, eulerMatrix, 0);
            // The frame just computed still used the old yaw. The new eulerMatrix takes effect
            // from the next call.
            if (recenterPending && recenterTime > 0 && SystemClock.uptimeMillis() > recenterTime) {
                recenterYaw(orientationMatrix);
                recenterPending = false;
            }
            return orientationMatrix;
        } else if (gravity != null) {
            computeRotationFromGravity(rotationMatrix, null, gravity);
            switch (displayRotation) {
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
                            rotationMatrix);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
                            rotationMatrix);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
                            rotationMatrix);
                    break;
            }
            Matrix.multiplyMM(orientationMatrix, 0, rotationMatrix, 0, eulerMatrix, 0);
            return orientationMatrix;
        }
        // Returns null when no sample has arrived, after stop(), or in None mode.
        return null;
    }

    /**
     * Does nothing if already started; call stop() or restart() to pick sensors again.
     */
    public void start() {
        if (listeners != null)
            return;
        listeners = new ArrayList();
        // Only YawPitchRoll uses rotation-vector sensors. The other non-None modes fall back to
        // gravity directly.
        if (angleMode == AngleMode.YawPitchRoll) {
            switch (sensorSource) {
                case Combined:
                    registerCombinedSensors();
                    break;
                case Geomagnetic:
                    registerGeomagneticSensors();
                    break;
                default:
                    registerGyroscopeSensors();
                    break;
            }
        } else if (angleMode != AngleMode.None) {
            registerGravitySensor();
        }
        // If not yet resumed, onResume performs the registration later.
        if (running)
            registerListeners();
        // A recenter is queued only when a rotation-vector sensor was chosen, since sensorMode is
        // 0 to 2 exactly then.
        if (sensorMode >= 0)
            recenterPending = true;
    }

    /**
     * Does nothing unless started, so modes set before start() take effect on the first start().
     */
    protected void restart() {
        if (listeners == null)
            return;
        stop();
        start();
    }

    public void requestRecenter() {
        recenterPending = true;
    }

    /**
     * Restarts only when a value actually changed, avoiding needless sensor re-registration.
     */
    public void setModes(AngleMode angleMode, SensorSource sensorSource) {
        boolean restart = false;
        if (this.angleMode != angleMode) {
            this.angleMode = angleMode;
            restart = true;
        }
        if (this.sensorSource != sensorSource) {
            this.sensorSource = sensorSource;
            restart = true;
        }
        if (restart)
            restart();
    }

    /**
     * running is cleared even when stopped, so a later start() will not register while paused.
     */
    protected void onPause() {
        running = false;
        if (listeners == null)
            return;
        unregisterListeners();
    }

    protected void onResume() {
        running = true;
        if (listeners == null)
            return;
        registerListeners();
    }

    /**
     * Pairs a sensor with its sampling period so the outer class can register and unregister every
     * listener the same way.
     */
    private abstract class ListenerBase implements SensorEventListener {
        protected final Sensor sensor;
        protected final int samplingPeriod;

        public ListenerBase(Sensor sensor, int samplingPeriod) {
            this.sensor = sensor;
            this.samplingPeriod = samplingPeriod;
        }

        protected void unregister() {
            // unregisterListener(this) removes this listener from every sensor it was attached to.
            sensorManager.unregisterListener(this);
        }

        protected void register() {
            sensorManager.registerListener(this, sensor, samplingPeriod);
        }
    }

    /**
     * Takes the second angle that MatrixMath extracts from the current orientation and subtracts
     * it from yaw, then rebuilds the correction matrix with the same pitch.
     */
    private void recenterYaw(float[] result) {
        MatrixMath.extractEulerAngles(result, angles);
        yaw -= angles[1];
        MatrixMath.setRotateEuler(eulerMatrix, 0, pitch, yaw, 0);
    }

    private void unregisterListeners() {
        for (Object listener : listeners) {
            ((ListenerBase) listener).unregister();
        }
        // Zeroing stops any pending recenter from running while sensors are off.
        recenterTime = 0;
    }

    private void registerListeners() {
        for (Object listener : listeners) {
            ((ListenerBase) listener).register();
        }
        // Recentering is held off until 100 ms after registration, so samples left over from
        // before a pause are not used as the new reference.
        recenterTime = SystemClock.uptimeMillis() + 100;
    }

    /**
     * Preference order: game rotation vector, rotation vector, geomagnetic rotation vector, then
     * gravity. Each step runs only if the previous one found no sensor.
     */
    private void registerGyroscopeSensors() {
        float correctEuler = 0;
        Sensor sensor;
        if (rotationListener == null && (sensor = sensorManager.getDefaultSensor(15)) != null) { // TYPE_GAME_ROTATION_VECTOR
            rotationListener = new RotationListener(sensor, samplingPeriod);
            listeners.add(rotationListener);
            // Only the game rotation vector gets a starting yaw offset: -90 for display rotation 1
            // (90°) and +90 for rotation 3 (270°).
            switch (displayRotation) {
                case 1:
                    correctEuler = -90.0f;
                    break;
                case 3:
                    correctEuler = 90.0f;
                    break;
            }
            sensorMode = 0;
        }
        if (rotationListener == null) {
            sensor = sensorManager.getDefaultSensor(11); // TYPE_ROTATION_VECTOR
            if (sensor != null) {
                rotationListener = new RotationListener(sensor, samplingPeriod);
                listeners.add(rotationListener);
                sensorMode = 1;
            }
        }
        if (rotationListener == null) {
            sensor = sensorManager.getDefaultSensor(20); // TYPE_GEOMAGNETIC_ROTATION_VECTOR
            if (sensor != null) {
                rotationListener = new RotationListener(sensor, samplingPeriod);
                listeners.add(rotationListener);
                sensorMode = 2;
            }
        }
        // Gravity is the last resort; if it is also missing, the listener list stays empty and
        // sensorMode becomes -2.
        if (rotationListener == null) {
            sensor = sensorManager.getDefaultSensor(9); // TYPE_GRAVITY
            if (sensor != null) {
                gravityListener = new GravityListener(sensor, samplingPeriod);
                listeners.add(gravityListener);
                sensorMode = -1;
            } else
                sensorMode = -2;
        }
        // Resets yaw on every start, discarding any earlier recenter, and rebuilds the correction
        // matrix.
        yaw = correctEuler;
        MatrixMath.setRotateEuler(eulerMatrix, 0, pitch, yaw, 0);
    }

    /**
     * Same fallback scheme as registerGyroscopeSensors, but the order is rotation vector,
     * geomagnetic rotation vector, game rotation vector, then gravity.
     */
    private void registerCombinedSensors() {
        float correctEuler = 0;
        Sensor sensor;
        if (rotationListener == null) {
            sensor = sensorManager.getDefaultSensor(11); // TYPE_ROTATION_VECTOR
            if (sensor != null) {
                rotationListener = new RotationListener(sensor, samplingPeriod);
                listeners.add(rotationListener);
                sensorMode = 1;
            }
        }
        if (rotationListener == null) {
            sensor = sensorManager.getDefaultSensor(20); // TYPE_GEOMAGNETIC_ROTATION_VECTOR
            if (sensor != null) {
                rotationListener = new RotationListener(sensor, samplingPeriod);
                listeners.add(rotationListener);
                sensorMode = 2;
            }
        }
        if (rotationListener == null) {
            sensor = sensorManager.getDefaultSensor(15); // TYPE_GAME_ROTATION_VECTOR
            if (sensor != null) {
                rotationListener = new RotationListener(sensor, samplingPeriod);
                listeners.add(rotationListener);
                switch (displayRotation) {
                    case 1:
                        correctEuler = -90.0f;
                        break;
                    case 3:
                        correctEuler = 90.0f;
                        break;
                }
                sensorMode = 0;
            }
        }
        if (rotationListener == null) {
            sensor = sensorManager.getDefaultSensor(9); // TYPE_GRAVITY
            if (sensor != null) {
                gravityListener = new GravityListener(sensor, samplingPeriod);
                listeners.add(gravityListener);
                sensorMode = -1;
            } else
                sensorMode = -2;
        }
        yaw = correctEuler;
        MatrixMath.setRotateEuler(eulerMatrix, 0, pitch, yaw, 0);
    }

    /**
     * Order here is geomagnetic rotation vector, rotation vector, game rotation vector, then
     * gravity.
     */
    private void registerGeomagneticSensors() {
        float correctEuler = 0;
        Sensor sensor;
        if (rotationListener == null) {
            sensor = sensorManager.getDefaultSensor(20); // TYPE_GEOMAGNETIC_ROTATION_VECTOR
            if (sensor != null) {
                rotationListener = new RotationListener(sensor, samplingPeriod);
                listeners.add(rotationListener);
                sensorMode = 2;
            }
        }
        if (rotationListener == null) {
            sensor = sensorManager.getDefaultSensor(11); // TYPE_ROTATION_VECTOR
            if (sensor != null) {
                rotationListener = new RotationListener(sensor, samplingPeriod);
                listeners.add(rotationListener);
                sensorMode = 1;
            }
        }
        if (rotationListener == null) {
            sensor = sensorManager.getDefaultSensor(15); // TYPE_GAME_ROTATION_VECTOR
            if (sensor != null) {
                rotationListener = new RotationListener(sensor, samplingPeriod);
                listeners.add(rotationListener);
                switch (displayRotation) {
                    case 1:
                        correctEuler = -90.0f;
                        break;
                    case 3:
                        correctEuler = 90.0f;
                        break;
                }
                sensorMode = 0;
            }
        }
        if (rotationListener == null) {
            sensor = sensorManager.getDefaultSensor(9); // TYPE_GRAVITY
            if (sensor != null) {
                gravityListener = new GravityListener(sensor, samplingPeriod);
                listeners.add(gravityListener);
                sensorMode = -1;
            } else
                sensorMode = -2;
        }
        yaw = correctEuler;
        MatrixMath.setRotateEuler(eulerMatrix, 0, pitch, yaw, 0);
    }

    /**
     * Used by the pitch/roll modes. The correction is fixed at pitch 90 and yaw 0, and yaw is not
     * recentered in these modes.
     */
    private void registerGravitySensor() {
        Sensor sensor = sensorManager.getDefaultSensor(9); // TYPE_GRAVITY
        if (sensor != null) {
            gravityListener = new GravityListener(sensor, samplingPeriod);
            listeners.add(gravityListener);
            MatrixMath.setRotateEuler(eulerMatrix, 0, 90.0f, 0, 0);
            sensorMode = -1;
        } else
            sensorMode = -2;
    }

    /**
     * Stores the event's values array itself, not a copy; conversion to a matrix happens later in
     * getOrientationMatrix.
     */
    private class RotationListener extends ListenerBase {

        public RotationListener(Sensor sensor, int samplingPeriod) {
            super(sensor, samplingPeriod);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            rotationValues = sensorEvent.values;
        }
    }

    /**
     * Zeroes one gravity component in place before storing it, so the matrix derived from gravity
     * keeps only the wanted tilt.
     */
    private class GravityListener extends ListenerBase {

        public GravityListener(Sensor sensor, int samplingPeriod) {
            super(sensor, samplingPeriod);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float[] values = sensorEvent.values;
            // In Pitch mode, portrait zeroes x and landscape zeroes y. For example, (2, 6, 7) in
            // portrait becomes (0, 6, 7), so H is (±1, 0, 0) and only tilt about x remains. In
            // Roll mode, zeroing z makes A horizontal and M equal to (0, 0, -1), leaving only
            // rotation about z.
            switch (angleMode) {
                case Pitch:
                    if (displayRotation == 1 || displayRotation == 3)
                        values[1] = 0;
                    else
                        values[0] = 0;
                    break;
                case Roll:
                    values[2] = 0;
                    break;
            }
            // YawPitchRoll can also reach here through the gravity fallback, and then the values
            // are stored unmodified.
            gravityValues = values;
        }
    }
}
