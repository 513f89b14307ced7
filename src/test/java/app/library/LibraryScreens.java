/*
 * Sets up one shared fixture for list-screen tests: an in-memory MediaStore provider seeded with
 * three tracks, a user past the first-run agreement with the start's permissions granted, and a
 * launched main activity whose session controller and player singleton the subclasses drive.
 * open() reaches a list the way the screens do and polls until its rows arrive, while titles() and
 * queue() read back what a list shows and what the player holds.
 */
package app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.Launch;
import com.seltenex.spectrolizer.MainScreenController;
import com.seltenex.spectrolizer.service.MediaPlayerManager;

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
 * The library jobs as the list screens reach them (one test class a job: the player is a singleton): MainScreenController.findSource(uri).getService(),
 * playUri, attachContext, skipToPrevious, then the list's own actions on the rows it shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryScreens {
	protected Context context;
	protected MainScreenController screen;
	protected MediaPlayerManager player;

	@Before
	public void setUp() {
		// Must run before the inserts below, which go through the resolver to this provider's
		// fresh in-memory database.
		Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		for (int id = 1; id <= 3; id++) {
			ContentValues v = new ContentValues();
			v.put("_id", id); v.put("title", "Song " + id); v.put("album_id", id < 3 ? 7 : 8);
			// is_favorite is id / 3 in integer division, giving 0, 0 and 1, so only Song 3 is a
			// favourite; album_id puts songs 1 and 2 in album 7 and song 3 in album 8.
			v.put("_data", "/sdcard/Music/song" + id + ".mp3"); v.put("is_favorite", id / 3);
			context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		}
		// A user who has agreed to the first-run terms and granted the permissions the start asks for.
		context.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putBoolean("FirstRunAgreementConfirmed", true).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS,
				Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
				Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.FOREGROUND_SERVICE);
		// The controller and the player are read once after launch and shared by every test of the
		// subclass.
		screen = Launch.mainActivity().getSessionController();
		player = AppManager.INSTANCE.getPlayerService();
	}

	/** Opens location as MediaItemListFragment does and waits for its rows. */
	protected PlaybackService open(String location) {
		Uri uri = Uri.parse(location);
		PlaybackService list = screen.findSource(uri).getService();
		list.playUri(uri);
		list.attachContext(screen.getActivity());
		list.skipToPrevious();
		// Polls up to 100 rounds of a 20 ms sleep plus Launch.idle(20) until getQueueItems stops
		// returning null, so a list that never loads fails after at least about 2 s of sleeping
		// instead of hanging.
		for (int i = 0; i < 100 && list.getQueueItems() == null; i++) {
			// An interrupt becomes a test failure because open() declares no checked exception.
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
			Launch.idle(20);
		}
		assertNotNull(location, list.getQueueItems());
		return list;
	}

	protected static List<String> titles(PlaybackService list) {
		List<String> result = new ArrayList<>();
		// A row with a null or empty title is named by its info heading instead.
		for (MediaSource item : list.getQueueItems())
			result.add(item.getTitle() == null || item.getTitle().isEmpty() ? item.getInfo().getHeading().toString() : item.getTitle());
		return result;
	}

	protected List<?> queue() {
		// Passes player.isMuted() as getList's argument, so the list returned depends on that
		// state at the moment of the call.
		return player.getPlaylistSnapshotA().getList(player.isMuted());
	}
}
