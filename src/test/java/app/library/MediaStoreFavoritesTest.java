/*
 * Tests MediaStoreFavorites against MediaStoreRows: setUp inserts Song 1 as a favourite and Song 2
 * as not, track() fakes a MediaSource carrying only an id, and the test reads favourite flags and
 * checks what the favourites object sends through the provider's call, read back from the static
 * lastCall and lastExtras that MediaStoreRows records.
 */
package app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import app.imagecache.MediaSource;

/** Favourites on API 30+: the IS_FAVORITE flag is read back, and add/remove go through MediaStore's request. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreFavoritesTest {
	private Context context;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		for (int i = 1; i <= 2; i++) {
			ContentValues row = new ContentValues();
			row.put("_id", i);
			row.put("title", "Song " + i);
			row.put("_data", "/sdcard/Music/song" + i + ".mp3");
			row.put("is_favorite", i == 1 ? 1 : 0);
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		}
	}

	/** A track with only its MediaStore id (getPosition). */
	private static MediaSource track(long id) {
		// A dynamic proxy answers getPosition with id, boxed as a Long, and every other method
		// with null.
		return (MediaSource) Proxy.newProxyInstance(MediaSource.class.getClassLoader(), new Class[]{MediaSource.class},
				(proxy, method, args) -> method.getName().equals("getPosition") ? (Object) id : null);
	}

	@Test
	public void readsTheFlagAndRequestsAChangeForPositiveIdsOnly() {
		MediaStoreFavorites favorites = new MediaStoreFavorites(context);
		assertTrue(favorites.isActive());
		assertTrue(favorites.seekTo(1));
		assertFalse(favorites.seekTo(2));
		// Id 9 has no row and reads as not a favourite, the same as the unflagged Song 2.
		assertFalse(favorites.seekTo(9));

		// Id 0 gets no request and a null intent, while id 2 exists and gets one.
		assertNull(favorites.buildPlayIntent(track(0), true));
		assertNotNull(favorites.buildPlayIntent(track(2), true));
		assertEquals("create_favorite_request", MediaStoreRows.lastCall);

		// lastExtras is static and still holds the previous call's extras, so it is cleared to be
		// sure the extras read next come from buildQueueIntent.
		MediaStoreRows.lastExtras = null;
		assertNotNull(favorites.buildQueueIntent(Arrays.asList(track(1),
				track(0)), false));
		ClipData uris = MediaStoreRows.lastExtras.getParcelable("clip_data", ClipData.class);
		// Of ids 1 and 0 only 1 is positive, so the clip data holds a single content uri.
		assertEquals(1, uris.getItemCount());
		assertEquals(MediaStore.Audio.Media.getContentUri("external", 1), uris.getItemAt(0).getUri());
		ContentValues value = MediaStoreRows.lastExtras.getParcelable("content_values", ContentValues.class);
		// Passing false asks to remove the favourite, which the request carries as IS_FAVORITE 0.
		assertEquals(0, (int) value.getAsInteger(MediaStore.Audio.Media.IS_FAVORITE));
	}
}
