/*
 * Checks that the wrapper scales its inner drawable to fit the bounds it is given, keeping the
 * inner drawable's aspect ratio and centring it. The shape is resized along with it.
 */
package com.seltenex.spectrolizer;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectFitDrawableTest {
    @Test
    public void theImageKeepsItsAspectCenteredInEachNewBounds() {
        ShapeDrawable image = new ShapeDrawable(new RectShape());
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        AspectFitDrawable fit = new AspectFitDrawable(image);

        // A 200×100 image in a 100×100 box is scaled by 0.5 to 100×50, and centring gives top (100
        // − 50) / 2 = 25.
        fit.setBounds(0, 0, 100, 100);
        assertEquals(new Rect(0, 25, 100, 75), image.getBounds());
        assertEquals(100f, image.getShape().getWidth(), 0f);

        // A 400×100 box allows a scale of min(400/200, 100/100) = 1, so the image stays 200×100
        // and its left edge is 10 + (400 − 200) / 2 = 110.
        fit.setBounds(10, 0, 410, 100);
        assertEquals(new Rect(110, 0, 310, 100), image.getBounds());
        assertEquals(200f, image.getShape().getWidth(), 0f);
        assertEquals(100f, image.getShape().getHeight(), 0f);
    }
}
