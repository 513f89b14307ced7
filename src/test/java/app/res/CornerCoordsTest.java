/*
 * Checks CornerCoords' static helpers: filling an eight-float array with a rectangle's four
 * corners as x,y pairs in an order set by orientation and starting corner, from coordinates or a
 * RectF, and copying an android.graphics.Matrix into a 16-float GL matrix.
 */
package app.res;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CornerCoordsTest
{
	@Test
	public void fillsTheCornersFromEachStartingCornerInBothOrientations()
	{
		float[] corners = new float[8];
		CornerCoords.fillCorners(0, 0, 10, 5, CornerCoords.Orientation.Horizontal, CornerCoords.Corner.LeftTop, corners);
		// Horizontal from LeftTop walks the top edge first, (0,0) then (10,0), then the bottom row
		// (0,5), (10,5).
		assertArrayEquals(new float[] {0, 0, 10, 0, 0, 5, 10, 5}, corners, 0f);
		CornerCoords.fillCorners(0, 0, 10, 5, CornerCoords.Orientation.Vertical, CornerCoords.Corner.LeftTop, corners);
		// Vertical from LeftTop walks the left edge first, (0,0) then (0,5), then the right edge
		// (10,0), (10,5).
		assertArrayEquals(new float[] {0, 0, 0, 5, 10, 0, 10, 5}, corners, 0f);
		CornerCoords.fillCornersFromRect(new RectF(0, 0, 10, 5), CornerCoords.Orientation.Horizontal, CornerCoords.Corner.RightBottom, corners);
		// From RightBottom the horizontal order is mirrored: (10,5), (0,5), then (10,0), (0,0).
		assertArrayEquals(new float[] {10, 5, 0, 5, 10, 0, 0, 0}, corners, 0f);
		CornerCoords.fillCornersFromRect(new RectF(0, 0, 10, 5), CornerCoords.Orientation.Vertical, CornerCoords.Corner.RightTop, corners);
		assertArrayEquals(new float[] {10, 0, 10, 5, 0, 0, 0, 5}, corners, 0f);
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsAShortBuffer()
	{
		// Six floats hold only three of the four corners, so the array is rejected.
		CornerCoords.fillCorners(0, 0, 1, 1, CornerCoords.Orientation.Horizontal, CornerCoords.Corner.LeftTop, new float[6]);
	}

	@Test
	public void movesTheTranslationIntoTheGlMatrix()
	{
		Matrix matrix = new Matrix();
		matrix.setTranslate(3, 4);
		float[] gl = new float[16];
		CornerCoords.toGlMatrix(matrix, gl);
		// The translation (3, 4) lands in elements 12 and 13, where a column-major OpenGL matrix
		// keeps x and y translation.
		assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 3, 4, 0, 1}, gl, 0f);
	}
}
