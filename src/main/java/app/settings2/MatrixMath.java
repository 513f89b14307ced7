/*
 * Static helpers that fill float arrays as 4x4 matrices in the offset-based layout of
 * android.opengl.Matrix: a perspective projection with scaled x and y terms, and a rotation built
 * from Euler angles in degrees. It also reads Euler angles back from a 3x3 or 4x4 rotation and
 * rounds an int up to a power of two. The methods share no state; each writes into the array the
 * caller passes in.
 */
package app.settings2;

public abstract class MatrixMath {
    // Perspective projection like Matrix.frustumM, with the x and y terms multiplied by scale.
    public static void frustumM(float[] result, int index, float scale, float left, float right, float bottom, float top, float near, float far) {
        // All checks run before any write, so a rejected call leaves result untouched; equal
        // bounds would make the reciprocals below divide by zero.
        if (left == right) {
            throw new IllegalArgumentException("left == right");
        }
        if (top == bottom) {
            throw new IllegalArgumentException("top == bottom");
        }
        if (near == far) {
            throw new IllegalArgumentException("near == far");
        }
        if (near <= 0.0f) {
            throw new IllegalArgumentException("near <= 0.0f");
        }
        if (far <= 0.0f) {
            throw new IllegalArgumentException("far <= 0.0f");
        }
        // Reciprocals of the three extents: left -1 and right 1 give xPlane 0.5, so result[index]
        // becomes exactly scale.
        float xPlane = 1.0f / (right - left);
        float yPlane = 1.0f / (top - bottom);
        float zPlane = 1.0f / (near - far);
        result[index] = 2.0f * xPlane * scale;
        result[index + 1] = 0.0f;
        result[index + 2] = 0.0f;
        result[index + 3] = 0.0f;
        result[index + 4] = 0.0f;
        result[index + 5] = 2.0f * yPlane * scale;
        result[index + 6] = 0.0f;
        result[index + 7] = 0.0f;
        result[index + 8] = (right + left) * xPlane;
        result[index + 9] = (top + bottom) * yPlane;
        result[index + 10] = (far + near) * zPlane;
        // Slot 11 holding -1 copies -z into the w output, which gives the perspective divide.
        result[index + 11] = -1.0f;
        result[index + 12] = 0.0f;
        result[index + 13] = 0.0f;
        // With near 1 and far 3, zPlane is -0.5, so slot 10 gets -2 and slot 14 gets -3.
        result[index + 14] = 2.0f * (near * far * zPlane);
        result[index + 15] = 0.0f;
    }

    public static int nextPowerOfTwo(int n) {
        // Rounds log2 of n up and raises 2 to it: n 5 gives 8 and n 1 gives 1; n 0 yields 0
        // because the log is negative infinity, and a negative n yields NaN, which the int cast
        // turns into 0.
        return (int) Math.pow(2.0, Math.ceil(Math.log(n) / Math.log(2.0)));
    }

    // Accepts a 3x3 or 4x4 rotation matrix; the angles are written in degrees.
    public static float[] extractEulerAngles(float[] rm, float[] angles) {
        // Any length other than 9 is read with the 4x4 stride, which needs at least 11 elements;
        // angles needs three slots and is also returned for chaining.
        if (rm.length == 9) {
            angles[0] = (float) (Math.asin(-rm[7]) * (180.0 / Math.PI));
            angles[1] = (float) (Math.atan2(rm[6], rm[8]) * (180.0 / Math.PI));
            angles[2] = (float) (Math.atan2(rm[1], rm[4]) * (180.0 / Math.PI));
        } else {
            angles[0] = (float) (Math.asin(-rm[9]) * (180.0 / Math.PI));
            angles[1] = (float) (Math.atan2(rm[8], rm[10]) * (180.0 / Math.PI));
            angles[2] = (float) (Math.atan2(rm[1], rm[5]) * (180.0 / Math.PI));
        }
        return angles;
    }

    // Builds a 4x4 rotation matrix from angles given in degrees.
    public static void setRotateEuler(float[] rm, int rmOffset, float x, float y, float z) {
        // The factor converts degrees to radians.
        double x2 = x * 0.017453292519943295;
        double y2 = y * 0.017453292519943295;
        double z2 = z * 0.017453292519943295;
        float cosX = (float) Math.cos(x2);
        float sinX = (float) Math.sin(x2);
        float cosY = (float) Math.cos(y2);
        float sinY = (float) Math.sin(y2);
        float cosZ = (float) Math.cos(z2);
        float sinZ = (float) Math.sin(z2);
        float tempXS3 = sinZ * sinX;
        float tempXC3 = cosZ * sinX;
        rm[rmOffset] = cosZ * cosY - tempXS3 * sinY;
        rm[rmOffset + 1] = sinZ * cosY + tempXC3 * sinY;
        rm[rmOffset + 2] = -cosX * sinY;
        rm[rmOffset + 3] = 0.0f;
        rm[rmOffset + 4] = -sinZ * cosX;
        rm[rmOffset + 5] = cosZ * cosX;
        rm[rmOffset + 6] = sinX;
        rm[rmOffset + 7] = 0.0f;
        rm[rmOffset + 8] = cosZ * sinY + tempXS3 * cosY;
        rm[rmOffset + 9] = sinZ * sinY - tempXC3 * cosY;
        rm[rmOffset + 10] = cosX * cosY;
        rm[rmOffset + 11] = 0.0f;
        rm[rmOffset + 12] = 0.0f;
        rm[rmOffset + 13] = 0.0f;
        rm[rmOffset + 14] = 0.0f;
        rm[rmOffset + 15] = 1.0f;
    }
}
