package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A screenshot is read on the GL thread and handed as an opaque bitmap of the surface's size to
 * the callback on the handler's thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PixelReaderTest {
    private PixelReader delivered;

    @Test
    public void readsTheSurfaceIntoAnOpaqueBitmapOnTheHandlersThread() {
        // The callback records the reader it is handed.
        PixelReader reader = new PixelReader(0, 0, 4, 3, source -> delivered = source);
        assertTrue(reader.readPixels());
        // Delivery is posted to the handler, never made inside readPixels.
        assertNull(delivered);

        ShadowLooper.idleMainLooper();
        assertSame(reader, delivered);
        Bitmap bitmap = reader.getBitmap();
        assertEquals(4, bitmap.getWidth());
        assertEquals(3, bitmap.getHeight());
        // Pixels that read back as zero still carry full alpha, giving 0xFF000000.
        assertEquals(0xFF000000, bitmap.getPixel(3, 2));
    }
}
