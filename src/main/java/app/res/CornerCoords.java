/*
 * Writes the four corners of an axis-aligned rectangle into a flat float buffer as x,y pairs, and
 * converts an Android 3x3 Matrix into a 16-float column-major GL matrix. The order of the corners
 * depends on a starting corner and on whether the walk goes along rows or columns. The two fill
 * methods use the same layout rules and differ only in taking int edges or a RectF. All three
 * methods write into an array the caller supplies.
 */
package app.res;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A class for corner coordinates operations
 */
public abstract class CornerCoords {

    /**
     * Order in which the corners are written
     */
    public enum Orientation {
        /**
         * Horizontal orientation
         */
        Horizontal(0),
        /**
         * Vertical orientation
         */
        Vertical(1);

        /**
         * Equals the declaration position, 0 for Horizontal and 1 for Vertical; the fill methods
         * compare the enum constants themselves, not this value.
         */
        public final int index;

        Orientation(int index) {
            this.index = index;
        }
    }

    /**
     * Starting corner of the bounds
     */
    public enum Corner {
        /**
         * Left-top corner
         */
        LeftTop(0),
        /**
         * Right-top corner
         */
        RightTop(1),
        /**
         * Left-bottom corner
         */
        LeftBottom(2),
        /**
         * Right-bottom corner
         */
        RightBottom(3);

        /**
         * Runs 0 to 3 in declaration order, matching ordinal(); the fill methods switch on the
         * constant, not on this number.
         */
        public final int index;

        Corner(int index) {
            this.index = index;
        }
    }

    /**
     * Fill corner bounds
     *
     * @param left The left side of the rectangle
     * @param top The top side of the rectangle
     * @param right The right side of the rectangle
     * @param bottom The bottom of the rectangle
     * @param orientation The orientation
     * @param corner The corner
     * @param corners The corner coordinates buffer
     */
    public static void fillCorners(int left, int top, int right, int bottom, Orientation orientation, Corner corner, float[] corners) {
        // Buffers longer than eight are accepted and only indices 0 to 7 are written; a null or
        // shorter buffer fails here before any write, so the caller's array is never half filled.
        if (corners == null || corners.length < 8) {
            throw new IllegalArgumentException();
        }
        // Any orientation other than Horizontal, null included, takes the vertical branch; a null
        // corner then makes the switch throw NullPointerException.
        if (orientation == Orientation.Horizontal) {
            // Horizontal order walks rows: the starting corner, its neighbour on the same row, the
            // corner above or below the start, then the diagonal. Example with left 10, top 20,
            // right 110, bottom 70 and RightBottom: the buffer becomes 110,70, 10,70, 110,20,
            // 10,20.
            switch (corner) {
                case LeftTop:
                    // Each chained assignment sets two slots to the same edge, so every x slot
                    // gets left or right and every y slot gets top or bottom; int edges widen to
                    // float, which is exact only up to 2^24 in magnitude.
                    corners[0] = corners[4] = left;
                    corners[1] = corners[3] = top;
                    corners[2] = corners[6] = right;
                    corners[5] = corners[7] = bottom;
                    break;
                case RightTop:
                    corners[0] = corners[4] = right;
                    corners[1] = corners[3] = top;
                    corners[2] = corners[6] = left;
                    corners[5] = corners[7] = bottom;
                    break;
                case LeftBottom:
                    corners[0] = corners[4] = left;
                    corners[1] = corners[3] = bottom;
                    corners[2] = corners[6] = right;
                    corners[5] = corners[7] = top;
                    break;
                case RightBottom:
                    corners[0] = corners[4] = right;
                    corners[1] = corners[3] = bottom;
                    corners[2] = corners[6] = left;
                    corners[5] = corners[7] = top;
                    break;
            }
        } else {
            // Vertical order walks columns: the starting corner, the corner above or below it in
            // the same column, then the other column in the same row order. With LeftTop and the
            // edges above, the buffer becomes 10,20, 10,70, 110,20, 110,70.
            switch (corner) {
                case LeftTop:
                    corners[0] = corners[2] = left;
                    corners[1] = corners[5] = top;
                    corners[4] = corners[6] = right;
                    corners[3] = corners[7] = bottom;
                    break;
                case RightTop:
                    corners[0] = corners[2] = right;
                    corners[1] = corners[5] = top;
                    corners[4] = corners[6] = left;
                    corners[3] = corners[7] = bottom;
                    break;
                case LeftBottom:
                    corners[0] = corners[2] = left;
                    corners[1] = corners[5] = bottom;
                    corners[4] = corners[6] = right;
                    corners[3] = corners[7] = top;
                    break;
                case RightBottom:
                    corners[0] = corners[2] = right;
                    corners[1] = corners[5] = bottom;
                    corners[4] = corners[6] = left;
                    corners[3] = corners[7] = top;
                    break;
            }
        }
    }

    /**
     * Fill corner bounds
     *
     * @param r The rectangle
     * @param orientation The orientation
     * @param corner The corner
     * @param corners The corner coordinates buffer
     */
    public static void fillCornersFromRect(RectF r, Orientation orientation, Corner corner, float[] corners) {
        // Same layout and buffer check as fillCorners, read straight from the RectF fields so
        // fractional edges keep their value; a null rectangle throws NullPointerException at the
        // first field read.
        if (corners == null || corners.length < 8) {
            throw new IllegalArgumentException();
        }
        if (orientation == Orientation.Horizontal) {
            switch (corner) {
                case LeftTop:
                    corners[0] = corners[4] = r.left;
                    corners[1] = corners[3] = r.top;
                    corners[2] = corners[6] = r.right;
                    corners[5] = corners[7] = r.bottom;
                    break;
                case RightTop:
                    corners[0] = corners[4] = r.right;
                    corners[1] = corners[3] = r.top;
                    corners[2] = corners[6] = r.left;
                    corners[5] = corners[7] = r.bottom;
                    break;
                case LeftBottom:
                    corners[0] = corners[4] = r.left;
                    corners[1] = corners[3] = r.bottom;
                    corners[2] = corners[6] = r.right;
                    corners[5] = corners[7] = r.top;
                    break;
                case RightBottom:
                    corners[0] = corners[4] = r.right;
                    corners[1] = corners[3] = r.bottom;
                    corners[2] = corners[6] = r.left;
                    corners[5] = corners[7] = r.top;
                    break;
            }
        } else {
            switch (corner) {
                case LeftTop:
                    corners[0] = corners[2] = r.left;
                    corners[1] = corners[5] = r.top;
                    corners[4] = corners[6] = r.right;
                    corners[3] = corners[7] = r.bottom;
                    break;
                case RightTop:
                    corners[0] = corners[2] = r.right;
                    corners[1] = corners[5] = r.top;
                    corners[4] = corners[6] = r.left;
                    corners[3] = corners[7] = r.bottom;
                    break;
                case LeftBottom:
                    corners[0] = corners[2] = r.left;
                    corners[1] = corners[5] = r.bottom;
                    corners[4] = corners[6] = r.right;
                    corners[3] = corners[7] = r.top;
                    break;
                case RightBottom:
                    corners[0] = corners[2] = r.right;
                    corners[1] = corners[5] = r.bottom;
                    corners[4] = corners[6] = r.left;
                    corners[3] = corners[7] = r.top;
                    break;
            }
        }
    }

    /**
     * Convert a 3x3 matrix to a 4x4 column-major GL matrix
     *
     * @param matrix The matrix
     * @param gl_matrix The output matrix
     */
    public static void toGlMatrix(Matrix matrix, float[] gl_matrix) {
        // Matrix.getValues gives the 3x3 in row-major order: scale x, skew x, translate x, skew y,
        // scale y, translate y, then three perspective values. The first two rows go into columns
        // 0, 1 and 3 of the GL matrix, so translation lands in indices 12 and 13 as column-major
        // layout expects.
        float[] mat3 = new float[9];
        matrix.getValues(mat3);
        gl_matrix[0] = mat3[0];
        gl_matrix[4] = mat3[1];
        // Column 2 is set to 0 0 1 0 through indices 8, 9, 10 and 11, so z passes through
        // unchanged and adds nothing to x or y.
        gl_matrix[8] = 0;
        gl_matrix[12] = mat3[2];
        gl_matrix[1] = mat3[3];
        gl_matrix[5] = mat3[4];
        gl_matrix[9] = 0;
        gl_matrix[13] = mat3[5];
        gl_matrix[2] = 0;
        gl_matrix[6] = 0;
        gl_matrix[10] = 1;
        gl_matrix[14] = 0;

        // The bottom row is fixed to 0 0 0 1 and mat3 entries 6 to 8 are never read, so only the
        // affine part of the source Matrix carries over; gl_matrix needs at least 16 slots.
        gl_matrix[3] = 0;
        gl_matrix[7] = 0;
        gl_matrix[11] = 0;
        gl_matrix[15] = 1;
    }
}
