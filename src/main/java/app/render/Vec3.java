/*
 * Provides a mutable three-float vector whose arithmetic methods return new instances, plus two
 * routines that intersect the line through two points with a plane and write the hit in plane
 * coordinates. Both routines take a plane origin and two further points, use their differences
 * from the origin as axes, and report false for a ray parallel to the plane. transform applies a
 * 4×4 matrix and divides by the resulting w.
 */
package app.render;

import android.graphics.PointF;

public class Vec3 {
    public float x;
    public float y;
    public float z;

    public Vec3() {}

    // Homogeneous coordinates, divided by w
    public Vec3(float x, float y, float z, float w) {
        // A w of 0 gives infinite or NaN components under float division.
        this.x = x/w;
        this.y = y/w;
        this.z = z/w;
    }

    public Vec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float dot(Vec3 rhs) {
        return x * rhs.x + y * rhs.y + z * rhs.z;
    }

    public Vec3 cross(Vec3 rhs) {
        return new Vec3(y * rhs.z - z * rhs.y, z * rhs.x - x * rhs.z, x * rhs.y - y * rhs.x);
    }

    public Vec3 add(Vec3 rhs) {
        return new Vec3(x + rhs.x, y + rhs.y, z + rhs.z);
    }

    public Vec3 subtract(Vec3 rhs) {
        return new Vec3(x - rhs.x, y - rhs.y, z - rhs.z);
    }

    public Vec3 scale(float scalar) {
        return new Vec3(x * scalar, y * scalar, z * scalar);
    }

    // Intersects the ray with the plane and writes the hit point in plane coordinates.
    public static boolean rayPlaneHit(Vec3 rayStart, Vec3 rayEnd, Vec3 planeOrigin, Vec3 planeDirA,
                               Vec3 planeDirB, PointF outputNormalized) {
        // planeDirA and planeDirB are points; the axes are their offsets from planeOrigin.
        Vec3 planeX = planeDirA.subtract(planeOrigin);
        Vec3 planeY = planeDirB.subtract(planeOrigin);
        Vec3 planeNormal = planeX.cross(planeY);

        Vec3 startVec = rayStart.subtract(planeOrigin);
        Vec3 endVec = rayEnd.subtract(planeOrigin);
        // Both ends are re-expressed along planeX, planeY and the normal, so the plane becomes z =
        // 0 in the new frame.
        Vec3 newStart = new Vec3(planeX.dot(startVec), planeY.dot(startVec), planeNormal.dot(startVec));
        Vec3 newEnd = new Vec3(planeX.dot(endVec), planeY.dot(endVec), planeNormal.dot(endVec));

        // Equal heights above the plane mean the ray runs parallel to it.
        if (newStart.z == newEnd.z) {
            return false;
        }

        // Example: with unit axes, ends at (1, 2, 4) and (1, 2, -4) give d = 4 / -8 = -0.5, and
        // result = (1, 2, 4) + (0, 0, 8)·-0.5 = (1, 2, 0), output as (1, 2).
        float d = newStart.z / (newEnd.z - newStart.z);
        Vec3 result = newStart.add(newStart.subtract(newEnd).scale(d));

        outputNormalized.set(result.x, result.y);

        return true;
    }

    public static boolean rayPlaneHitAlt(Vec3 rayStart, Vec3 rayEnd, Vec3 planeOrigin, Vec3 planeDirA,
                                      Vec3 planeDirB, PointF outputNormalized) {
        Vec3 planeX = planeDirA.subtract(planeOrigin);
        Vec3 planeY = planeDirB.subtract(planeOrigin);
        Vec3 planeNormal = planeX.cross(planeY);
        Vec3 dir = rayStart.subtract(rayEnd);
        float num = planeNormal.dot(dir);
        if (Math.abs(num) < 1e-6f)
            return false;
        // Finds the step along dir that cancels start's height above the plane; the hit, taken
        // relative to the origin, is then projected onto the axes. Rays within 1e-6 of parallel
        // are rejected.
        float d = -(planeNormal.dot(rayStart.subtract(planeOrigin)))/num;
        Vec3 res = rayStart.add(dir.scale(d));
        res = res.subtract(planeOrigin);
        outputNormalized.set(res.dot(planeX), res.dot(planeY));
        return true;
    }

    public Vec3 transform(float[] matrix) {
        // Column-major layout, with the translation in elements 12 to 14; for example, an identity
        // matrix with element 12 set to 2 maps (1, 0, 0) to (3, 0, 0).
        float rx = matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12];
        float ry = matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13];
        float rz = matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14];
        float rw = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15];
        return new Vec3(rx, ry, rz, rw);
    }
}
