/*
 * Tests the app-playlist screens through the LibraryScreens helpers open, titles, screen and
 * context. It creates an app playlist, a MediaStore playlist and an old-format playlist file, then
 * checks that the first listing of mounted playlists brings in the other two. It also checks that
 * the opened playlist can lose its first track and be renamed "Trip", and that a background import
 * copies the MediaStore playlist under a numbered name.
 */
package app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.util.Pair;

import com.seltenex.spectrolizer.Launch;

import com.seltenex.spectrolizer.AppManager;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.imagecache.MediaSource;
import app.imagecache.PlaybackQueue;
import app.imagecache.PlaybackService;
import app.playlists.Playlist;
import app.res.ResultCallback;

/** App playlists: list, open, remove a track, rename; the first listing imports MediaStore and storage playlists. */
public class AppPlaylistScreensTest extends LibraryScreens {
	@Test
	public void listsOpensEditsAndImportsAppPlaylists() throws Exception {
		// The file-system root source creates the app playlist "Road".
		Playlist road = (Playlist) screen.findSource(Uri.parse("file:///")).createQueue("Road", null);
		List<MediaSource> items = new ArrayList<>();
		items.add(new TrackItem("file:///sdcard/Music/song1.mp3", 1, null));
		items.add(new TrackItem("file:///sdcard/Music/song2.mp3", 2, null));
		// Both tracks go into Road; the MediaStore playlist gets only the first.
		assertEquals(2, road.addItems(items, true));
		assertEquals(1, new MediaStorePlaylist(context, "Store").addItems(items.subList(0, 1), false));
		// Old-format playlist file in the app's external files folder; the listing must import it
		// and delete the file.
		File old = new File(Environment.getExternalStorageDirectory(), "Android/data/com.seltenex.spectrolizer/files/Playlists/Old.sppl");
		old.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(old)) { w.write("#EXTSPL\nfile:///sdcard/Music/song3.mp3\n"); }

		// The first listing imports the MediaStore playlists and those kept on the storage roots.
		PlaybackService mounted = open("browser://FileSystem/[MountedPlaylists]");
		assertEquals(Arrays.asList("Old", "Road", "Store"), titles(mounted));
		assertFalse(old.exists());
		// Index 1 of the sorted listing is "Road".
		PlaybackService opened = open(mounted.getQueueItems().get(1).getUri().toString());
		assertEquals(2, opened.getQueueItems().size());
		// markPlayed on the first track removes it, and indexOf("Trip") renames the playlist; the
		// returned 2 matches Trip's place in the next listing.
		opened.markPlayed(opened.getQueueItems().get(0));
		assertEquals(2, opened.indexOf("Trip"));

		mounted = open("browser://FileSystem/[MountedPlaylists]");
		assertEquals(Arrays.asList("Old", "Store", "Trip"), titles(mounted));
		Playlist trip = Playlist.fromFilePath(context, mounted.getQueueItems().get(2).getUri().getPath());
		assertTrue(trip.isRepeating());
		assertEquals(Arrays.asList(Uri.parse("file:///sdcard/Music/song2.mp3")), Arrays.asList(trip.getQueue().get(0).getUri()));
		assertEquals(1, trip.getQueue().size());

		// The import dialog copies the checked MediaStore playlists in the background.
		Pair<?, ?>[] imported = new Pair[1];
		// Importing "Store" again clashes with the existing name, so the copy is listed as "Store
		// (1)"; the loop polls for up to 2 s, idling, until the callback fires.
		Playlist.importInBackground(MediaStorePlaylist.getAllPlaylists(context), new ResultCallback() {
			@Override public void onResult(Object result) { imported[0] = (Pair<?, ?>) result; }
		});
		for (int i = 0; i < 100 && imported[0] == null; i++) { Thread.sleep(20); Launch.idle(20); }
		assertEquals(Arrays.asList("Old", "Store (1)", "Store", "Trip"), titles(open("browser://FileSystem/[MountedPlaylists]")));
	}
}
