/*
 * Robolectric tests for the ImageCache singleton. Built-in names starting with "#" are drawn on
 * request and returned as the same bitmap afterwards. A web image already present as its cache
 * file is loaded in the background and announced to listeners. Cleanup, when the loader thread has
 * been idle long enough, deletes cache files older than the expiration period and keeps newer
 * ones.
 */
package app.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest
{
	@Test
	public void drawsIconsOnceAndLoadsCachedWebImagesForListeners() throws Exception
	{
		ImageCache cache = ImageCache.getInstance();
		Bitmap folder = cache.getCachedBitmap("#FolderImage");
		assertNotNull(folder);
		assertEquals(folder.getWidth(), folder.getHeight());
		// Getting the identical object back shows the drawn icon is cached rather than drawn
		// again.
		assertSame(folder, cache.getCachedBitmap("#FolderImage"));
		assertNull(cache.getCachedBitmap("#NoSuchImage"));

		String url = "https://images.test/logo.png";
		// A PNG written at the URL's cache path lets the request load from disk without any
		// network.
		File file = cache.getCacheFile(url);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		final List<String> told = new ArrayList<>();
		cache.addListener((key, bitmap) -> told.add(key));
		// requestBitmap returns null at once and loads elsewhere; the loop idles the main looper
		// every 20 ms, for up to 5 s, so the listener callback can run.
		assertNull(cache.requestBitmap(url));
		for (int i = 0; i < 250 && told.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(url, told.get(0));
		assertNotNull(cache.getCachedBitmap(url));
	}

	@Test
	public void cleansUpFilesPastTheExpirationPeriodWhenIdle() throws Exception
	{
		ImageCache cache = ImageCache.getInstance();
		cache.setCleanupMode(3);
		// With expiration 0 and old's timestamp set back 2 days (2 * 86400000 ms), old counts as
		// expired, while fresh was only just created.
		cache.setExpirationPeriod(0);
		File old = cache.getCacheFile("https://images.test/old.png");
		File fresh = cache.getCacheFile("https://images.test/fresh.png");
		old.getParentFile().mkdirs();
		assertTrue(old.createNewFile() && fresh.createNewFile());
		old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);

		cache.scheduleCleanup(true);
		// The web loader cleans up after ten idle seconds.
		Thread.sleep(500);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		for (int i = 0; i < 150 && old.exists(); i++)
			Thread.sleep(100);
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}
}
