/*
 * Tests the folder screens through the LibraryScreens helpers. It builds a Music folder holding a
 * subfolder, two tracks, a text file and an M3U list. It checks the listing's order and filtering,
 * playing from the folder and reading the list file. It also checks deleting files, listing
 * playlist files known to MediaStore, adding and removing a stored folder, and keeping then
 * releasing a granted document tree. Queue-style calls on the screens stand for these commands, as
 * the asserts after each call show.
 */
package app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.seltenex.spectrolizer.AppManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.imagecache.MediaSource;
import app.imagecache.PlaybackQueue;
import app.imagecache.PlaybackService;
import app.playlists.Playlist;

/** Browse folders and playlist files, play from a folder, delete a file, add and remove a folder and a granted tree. */
public class FolderScreensTest extends LibraryScreens {
	@Test
	public void browsesFoldersAndPlaylistFilesAddsAndRemovesFoldersAndDeletesFiles() throws Exception {
		File dir = new File(context.getFilesDir(), "Music");
		new File(dir, "Sub").mkdirs();
		for (String name : new String[]{"b.mp3", "a.mp3", "notes.txt"}) new File(dir, name).createNewFile();
		try (FileWriter w = new FileWriter(new File(dir, "list.m3u"))) { w.write("#EXTM3U\n" + new File(dir, "b.mp3") + "\n"); }

		PlaybackService folder = open(Uri.fromFile(dir).toString());
		// Subfolder first, then files by name; notes.txt is left out while the M3U list is shown.
		assertEquals(Arrays.asList("Sub", "a.mp3", "b.mp3", "list.m3u"), titles(folder));
		// removeItem on b.mp3 plays it: the player's current item becomes that file's path.
		folder.removeItem(folder.getQueueItems().get(2));
		assertEquals(Uri.parse(new File(dir, "b.mp3").getPath()), player.getCurrentItem().getUri());
		assertEquals(Uri.parse(new File(dir, "b.mp3").getPath()),
				open(Uri.fromFile(new File(dir, "list.m3u")).toString()).getQueueItems().get(0).getUri());
		// setQueue with only a.mp3 deletes that file from disk.
		folder.setQueue(Arrays.asList(folder.getQueueItems().get(1)));
		assertFalse(new File(dir, "a.mp3").exists());

		// media_type 4 is MediaStore's playlist type, so the list file shows up among the other
		// playlists.
		ContentValues row = new ContentValues(); // a playlist file that MediaStore knows
		row.put("_data", new File(dir, "list.m3u").getPath()); row.put("media_type", 4);
		context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
		PlaybackService others = open("browser://FileSystem/[OtherPlaylists]");
		assertEquals(Arrays.asList("list.m3u"), titles(others));
		// addItem on that entry deletes the list file.
		others.addItem(others.getQueueItems().get(0));
		assertFalse(new File(dir, "list.m3u").exists());

		// The stored folder is listed last, headed by its folder name; markPlayed removes it,
		// leaving zero stored directories.
		assertTrue(AppManager.INSTANCE.getPlaybackState().addDirectory(dir.getPath()));
		PlaybackService mounted = open("browser://FileSystem/[MountedFolders]");
		MediaSource added = mounted.getQueueItems().get(mounted.getQueueItems().size() - 1);
		assertEquals("Music", added.getInfo().getHeading().toString());
		mounted.markPlayed(added);
		assertEquals(0, AppManager.INSTANCE.getPlaybackState().getStoredDirectories().length);

		// A granted tree: the add-folder dialog's OK opens the system folder picker, whose answer is kept.
		mounted.getCurrentSession().isCommandSupported(-1);
		ShadowActivity activity = shadowOf(screen.getActivity());
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
		activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		mounted = open("browser://FileSystem/[MountedFolders]");
		added = mounted.getQueueItems().get(mounted.getQueueItems().size() - 1);
		// The kept tree is listed last under its own URI; markPlayed removes it and gives up its
		// persisted permission.
		assertEquals(tree, added.getUri());
		mounted.markPlayed(added);
		assertTrue(context.getContentResolver().getPersistedUriPermissions().isEmpty());
	}
}
