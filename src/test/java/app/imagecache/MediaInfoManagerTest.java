/*
 * Tests for MediaInfoManager, which fills MediaInfo objects in the background and notifies its
 * listeners. The first test installs a fake media store provider and fake file tags. It then
 * checks that an item carrying a store id gets its heading and subtitle from the store row. It
 * also checks that a file item shows its file name until loading ends and then gets its tag
 * values. The second test checks that station metadata encoded into an item's title reads back as
 * a station UUID.
 */
package app.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaInfoManagerTest
{
	/** The media store with one audio row, _id 7. */
	public static class MediaStoreRows extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			if ("_id = 7".equals(selection))
				cursor.addRow(new Object[] {"Row Title", "Row Album", "Row Artist", "61000"});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void loadsMediaStoreRowsAndFileTagsAndTellsListeners() throws Exception
	{
		// The provider must be in place before the manager queries the store.
		Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
		File song = File.createTempFile("song", ".mp3");
		Files.write(song.toPath(), new byte[] {1, 2, 3});
		// Metadata added under this path is what the shadow retriever reports once it is given the
		// same path as its data source.
		DataSource tags = DataSource.toDataSource(song.getPath());
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

		MediaInfoManager manager = MediaInfoManager.getInstance();
		manager.setMode(0);
		final List<MediaInfoManager.MediaInfo> told = new ArrayList<>();
		manager.addListener(told::add);

		// The item carries id 7, the one id the fake provider answers for, so its heading and
		// subtitle must come from that row.
		MediaInfoManager.MediaInfo fromRow = manager.loadInfo(new MediaItem("/music/absent.mp3", 7), false);
		MediaInfoManager.MediaInfo fromTags = manager.loadInfo(new MediaItem(song.getPath()), true);
		// Until the loader thread answers, the file name stands in.
		assertEquals(song.getName(), fromTags.getHeading().toString());

		// Polls for up to 5 s, idling the main looper each time, until both load notifications
		// have arrived.
		for (int i = 0; i < 250 && told.size() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, told.size());
		assertEquals("Row Title", fromRow.getHeading().toString());
		assertEquals("Row Artist, Row Album", fromRow.getSubtitle().toString());
		assertEquals("Tag Title", fromTags.getHeading().toString());
		assertEquals("Tag Artist, Tag Album", fromTags.getSubtitle().toString());
		// The genre tag ends up in the extras under the standard media metadata key; the store-row
		// item gets no extras at all.
		assertEquals("Jazz", fromTags.getExtras().getString("android.media.metadata.GENRE"));
		assertNull(fromRow.getExtras());
	}

	@Test
	public void encodesStationsForTheQueueAndReadsTheirUuidBack()
	{
		// The title text carries a UUID after "RB_UUID:", which getStationUuid reads back as
		// "abc-123".
		MediaItem station = new MediaItem(Uri.parse("https://radio.test/stream"), "-1 RB_UUID:abc-123, Radio One");
		assertEquals("abc-123", MediaInfoManager.getStationUuid(station));
		MetadataBundle metadata = new MetadataBundle();
		metadata.putString("aicore.station.metadata.UUID", "def-456");
		metadata.putString("aicore.station.metadata.NAME", "Radio Two");
		// encodeStationMetadata turns the bundle into such a title string, and the UUID survives
		// the round trip; the asserts expect the result not to be an editable stream.
		MediaItem encoded = new MediaItem(Uri.parse("https://radio.test/two"), MediaInfoManager.encodeStationMetadata(metadata));
		assertEquals("def-456", MediaInfoManager.getStationUuid(encoded));
		assertEquals(false, MediaInfoManager.isEditableStream(encoded));
	}
}
