/*
 * Checks the library browser and playlist stores against MediaStoreRows: setUp seeds three tracks
 * across two albums, two years and the folders Rocks and Rocks/Live, plus album, artist and genre
 * rows. browse() sends a location to a PlaybackService and polls the main looper until the list
 * loads, and titles() reduces rows to names for comparison. One test walks each MediaStore list
 * and a track's links, one creates, fills, renames, reloads and deletes a MediaStore playlist, and
 * one writes, renames, lists and reads .sppl playlists in the app's files directory, including a
 * hand-written one.
 */
package app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.imagecache.MediaSource;
import app.imagecache.PlaybackQueue;
import app.imagecache.PlaybackService;
import app.playlists.Playlist;

/**
 * The MediaStore library (albums, artists, genres, years, folders, tracks and their related links), MediaStore
 * playlists and the app's own .sppl playlists, on MediaStoreRows and real files in the app's storage.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private Context context;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		// Alpha and Beta share artist 10, album 7 and year 1999 in /sdcard/Music/Rocks; Gamma has
		// artist 11, album 8 and year 2001, one folder deeper in Rocks/Live.
		track(1, "Alpha", 10, "Rocks", 7, 1999, "/sdcard/Music/Rocks/alpha.mp3");
		track(2, "Beta", 10, "Rocks", 7, 1999, "/sdcard/Music/Rocks/beta.mp3");
		track(3, "Gamma", 11, "Calm", 8, 2001, "/sdcard/Music/Rocks/Live/gamma.mp3");
		row(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", 7, "album", "Rocks", "artist", "Ann");
		row(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", 8, "album", "Calm", "artist", "Bob");
		// Only artist 10 gets an artists row, so Gamma's artist 11 shows up in its track links but
		// not in the Artists list.
		row(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "_id", 10, "artist", "Ann", "number_of_tracks", 2);
		row(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "_id", 5, "name", "Jazz");
		// The members uri maps to genre_map with genre_id 5 taken from the path, which makes Gamma
		// the only Jazz track.
		row(MediaStore.Audio.Genres.Members.getContentUri("external", 5), "audio_id", 3);
	}

	private void track(long id, String title, long artistId, String album, long albumId, int year, String path) {
		ContentValues v = new ContentValues();
		v.put("_id", id); v.put("title", title); v.put("artist_id", artistId); v.put("album", album);
		v.put("album_id", albumId); v.put("year", year); v.put("_data", path);
		resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
	}

	private void row(Uri table, Object... pairs) {
		ContentValues v = new ContentValues();
		// Every value is stored as its String form; SQLite's INTEGER column affinity turns numeric
		// strings such as "7" back into integers.
		for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		resolver.insert(table, v);
	}

	/** Opens location in the browser and waits for its list, as the list screen does. */
	private List<MediaSource> browse(PlaybackService browser, String location) throws InterruptedException {
		browser.playUri(Uri.parse(location));
		browser.skipToPrevious();
		// Up to 100 rounds of a 20 ms sleep and a main-looper idle, so a list that never loads
		// fails the assertion below instead of hanging.
		for (int i = 0; i < 100 && browser.getQueueItems() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(location, browser.getQueueItems());
		return browser.getQueueItems();
	}

	private static List<String> titles(List<MediaSource> items) {
		List<String> result = new ArrayList<>();
		// Unlike the screen tests' version, a null title throws here, so every row must carry a
		// title or an empty string.
		for (MediaSource item : items) result.add(item.getTitle().isEmpty() ? item.getInfo().getHeading().toString() : item.getTitle());
		return result;
	}

	@Test
	public void browsesAlbumsArtistsGenresYearsFoldersAndTracksAndLinksATrackToThem() throws Exception {
		MediaStoreProvider library = new MediaStoreProvider(context);
		PlaybackService browser = library.getService();
		browser.attachContext(context);
		// The 8 counts the root's own entries, not tracks: only three tracks exist.
		assertEquals(8, browse(browser, "browser://MediaStore/").size());
		// Albums come back sorted by name, Calm before Rocks, although Rocks has the lower id 7.
		assertEquals(Arrays.asList("Calm", "Rocks"), titles(browse(browser, "browser://MediaStore/Albums")));
		assertEquals(Arrays.asList("Ann"), titles(browse(browser, "browser://MediaStore/Artists")));
		// Years come from the tracks' year column, and 1999 appears once though two tracks carry
		// it.
		assertEquals(Arrays.asList("1999", "2001"), titles(browse(browser, "browser://MediaStore/Years")));
		assertEquals(Arrays.asList("Jazz"), titles(browse(browser, "browser://MediaStore/Genres")));
		assertEquals(Arrays.asList("Gamma"), titles(browse(browser, "browser://MediaStore/Tracks?genre_id=5")));
		// One row per directory holding a track, sorted by name: /sdcard/Music/Rocks/Live gives
		// Live and /sdcard/Music/Rocks gives Rocks.
		assertEquals(Arrays.asList("Live", "Rocks"), titles(browse(browser, "browser://MediaStore/Folders")));
		assertEquals(Arrays.asList("Alpha", "Beta"), titles(browse(browser, "browser://MediaStore/Tracks?album_id=7")));
		browser.setSessionId("bet"); // the list's search box
		// The filter acts on the album list already loaded, without another browse: of Alpha and
		// Beta only Beta contains bet.
		assertEquals(Arrays.asList("Beta"), titles(browser.getQueueItems()));
		// Gamma sits in Rocks/Live, so the Rocks folder lists only the two tracks directly inside
		// it; the path is Uri.encode'd because it holds slashes.
		assertEquals(Arrays.asList("Alpha", "Beta"),
				titles(browse(browser, "browser://MediaStore/Tracks?folder=" + Uri.encode("/sdcard/Music/Rocks"))));
		List<MediaSource> tracks = browse(browser, "browser://MediaStore/Tracks?year=2001");
		assertEquals(Arrays.asList("Gamma"), titles(tracks));

		// Gamma's links come in the order artist, album, folder, each built from its own columns:
		// artist_id 11, album_id 8 and the parent directory of its _data path.
		List<Pair<String, Uri>> links = library.queryTracks(tracks.get(0), Uri.parse("browser://MediaStore/Tracks?year=2001"), context);
		assertEquals(3, links.size());
		assertEquals(Uri.parse("browser://MediaStore/Tracks?artist_id=11"), links.get(0).second);
		assertEquals(Uri.parse("browser://MediaStore/Tracks?album_id=8"), links.get(1).second);
		assertEquals("browser://MediaStore/Tracks?folder=" + Uri.encode("/sdcard/Music/Rocks/Live"), links.get(2).second.toString());
	}

	@Test
	public void createsFillsRenamesAndReloadsAMediaStorePlaylist() {
		// The result is cast to MediaStorePlaylist to read the row id the provider's insert
		// assigned.
		PlaybackQueue created = new MediaStoreProvider(context).createQueue("Mix", "default");
		long id = ((MediaStorePlaylist) created).getId();
		assertTrue(id > 0);
		List<MediaSource> items = new ArrayList<>();
		// TrackItem takes the file uri and the MediaStore audio id; Beta (2) goes in before Alpha
		// (1) so the reload can show that insertion order survives.
		items.add(new TrackItem("file:///sdcard/Music/Rocks/beta.mp3", 2, null));
		items.add(new TrackItem("file:///sdcard/Music/Rocks/alpha.mp3", 1, null));
		assertEquals(2, created.addItems(items, false));
		assertTrue(((MediaStorePlaylist) created).rename("Chill"));

		MediaStorePlaylist reopened = new MediaStorePlaylist(context, id);
		assertEquals("Chill", reopened.getName());
		assertTrue(reopened.isRepeating());
		assertEquals(2, reopened.getQueue().size());
		// The first member's position is 2, Beta's id, so members keep the order of addItems
		// rather than id order.
		assertEquals(2, reopened.getQueue().get(0).getPosition());

		assertTrue(MediaStorePlaylist.deletePlaylist(context, id, null));
		// After deletion the id matches no row, and a playlist built on it reports a null name.
		assertEquals(null, new MediaStorePlaylist(context, id).getName());
	}

	@Test
	public void writesListsRenamesAndReadsAnAppPlaylist() throws Exception {
		String root = context.getFilesDir().getAbsolutePath();
		// root is the app's files directory, under which the playlist files are written and later
		// listed.
		Playlist playlist = new Playlist(context, "Road", root);
		List<MediaSource> items = new ArrayList<>();
		items.add(new TrackItem("file:///sdcard/Music/Rocks/alpha.mp3", 1, null));
		assertEquals(1, playlist.addItems(items, true));
		assertTrue(playlist.rename("Trip"));
		assertEquals(1, new Playlist(context, "Other", root).addItems(items, true));
		// Renaming onto a name another playlist already uses fails and returns false, so the file
		// stays Trip.
		assertFalse(playlist.rename("Other"));

		// Listing the same root finds both playlists sorted by name, Other before Trip.
		List<PlaybackQueue> listed = new local.LocalFileProvider(context).searchTracks(root);
		assertEquals(Arrays.asList("Other", "Trip"), Arrays.asList(listed.get(0).getName(), listed.get(1).getName()));
		Playlist read = Playlist.fromFilePath(context, ((Playlist) listed.get(1)).getFilePath());
		assertTrue(read.isRepeating());
		assertEquals(Uri.parse("file:///sdcard/Music/Rocks/alpha.mp3"), read.getQueue().get(0).getUri());

		// A file written by hand beside the saved one checks parsing: the #EXTINF line gives the
		// entry after it its title.
		File foreign = new File(new File(read.getFilePath()).getParentFile(), "Hand.sppl");
		try (FileWriter w = new FileWriter(foreign)) { w.write("#EXTSPL\n#EXTINF:Beta\nfile:///sdcard/Music/Rocks/beta.mp3\n"); }
		Playlist hand = Playlist.fromFilePath(context, foreign.getAbsolutePath());
		assertTrue(hand.isRepeating());
		assertEquals("Beta", hand.getQueue().get(0).getTitle());
	}
}
