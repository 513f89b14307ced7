package app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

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

/** Browse and play from MediaStore lists, list favourites, save the queue as a MediaStore playlist, list, open, edit, rename and delete it. */
public class MediaStoreScreensTest extends LibraryScreens {
	@Test
	public void playsFromMediaStoreListsAndKeepsMediaStorePlaylists() {
		PlaybackService album = open("browser://MediaStore/Tracks?album_id=7");
		assertEquals(Arrays.asList("Song 1", "Song 2"), titles(album));
		// Share a track, then the selected tracks, as the row menu and the selection do.
		album.playItem(album.getQueueItems().get(0));
		// The share is wrapped in a chooser, and the share intent itself is the chooser's
		// EXTRA_INTENT.
		Intent shared = shadowOf(screen.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		album.shuffleQueue(album.getQueueItems());
		shared = shadowOf(screen.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Both selected tracks travel together in one EXTRA_STREAM list.
		assertEquals(2, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		album.removeItem(album.getQueueItems().get(1));
		assertEquals(2, queue().size());
		// The current item is read back by its file uri, built from the row's _data path.
		assertEquals(Uri.parse("file:///sdcard/Music/song2.mp3"), player.getCurrentItem().getUri());
		PlaybackService favorites = open("browser://MediaStore/Tracks?favorites=1");
		// Of the rows shown in this list, only Song 3 is flagged as a favourite.
		assertEquals(Arrays.asList("Song 3"), titles(favorites));
		// The list's favourite button asks MediaStore to change the flag through the screen's favourites source.
		assertTrue(screen.getStorageSource().buildPlayIntent(favorites.getQueueItems().get(0), false) != null);
		assertEquals("create_favorite_request", MediaStoreRows.lastCall);
		favorites.addToQueue(favorites.getQueueItems());
		// Adding the one favourite to the two queued tracks gives three.
		assertEquals(3, queue().size());

		// Save the queue as a new MediaStore playlist, as the queue screen's dialog does.
		PlaybackQueue saved = screen.findSource(Uri.parse("browser://MediaStore/")).createQueue("Mix", "default");
		// The returned count is the number of tracks written as members, which is all three queued
		// ones.
		assertEquals(3, screen.runBatchAction(new ArrayList<MediaSource>((List) queue()), saved, false));
		PlaybackService playlists = open("browser://MediaStore/Playlists");
		assertEquals(Arrays.asList("Mix"), titles(playlists));
		// Playing a row of the playlist list leaves that list without a playlist to remove items from.
		playlists.selectItem(playlists.getQueueItems().get(0));
		assertNull(playlists.getLabel(1));
		PlaybackService mix = open(playlists.getQueueItems().get(0).getUri().toString());
		assertEquals(Arrays.asList("Song 1", "Song 2", "Song 3"), titles(mix));
		// After this step the playlist is named Chill and has lost Song 1, as the checks below
		// read back from the provider.
		mix.markPlayed(mix.getQueueItems().get(0));
		assertEquals(2, mix.indexOf("Chill"));
		playlists = open("browser://MediaStore/Playlists");
		assertEquals(Arrays.asList("Chill"), titles(playlists));
		assertEquals(Arrays.asList("Song 2", "Song 3"), titles(open(playlists.getQueueItems().get(0).getUri().toString())));
		// Acting on the playlist row deletes the playlist, which leaves the list empty.
		playlists.addItem(playlists.getQueueItems().get(0));
		assertTrue(open("browser://MediaStore/Playlists").getQueueItems().isEmpty());
	}
}
