/*
 * Lets a user mark audio tracks as favorites through the platform MediaStore, using the
 * PlaybackActions interface: a media item's position value is used as its MediaStore audio row id.
 * seekTo reads a row's favorite flag. buildSeekIntent, buildPlayIntent and buildQueueIntent wrap
 * one or many rows in a system favorite request whose PendingIntent the caller must launch for the
 * change to happen. Everything is gated on Android R or later; below that the intent builders
 * return null and the lookup returns false.
 */
package app.library;

import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import app.imagecache.MediaSource;
import app.imagecache.PlaybackActions;

/**
 * Marks tracks as favorites through Android's MediaStore.
 */
public class MediaStoreFavorites implements PlaybackActions {

	private final Context context;

	public MediaStoreFavorites(Context context) {
		this.context = context;
	}

	@Override
	public boolean isActive() {
		// Callers can check this first: on older releases every intent builder here yields null.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}

	@Override
	public boolean seekTo(long id) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return false;
		}
		// Builds the content URI of one row in the external audio collection from the id alone,
		// without checking that the row exists.
		Uri uri = MediaStore.Audio.Media.getContentUri("external", id);
		try {
			Cursor cursor = context.getContentResolver().query(
				uri, new String[]{MediaStore.Audio.Media.IS_FAVORITE}, null, null, null);
			if (cursor != null) {
				// An empty cursor means no such row exists, which is reported as not favorite.
				if (!cursor.moveToFirst()) {
					cursor.close();
					return false;
				}
				boolean fav = cursor.getInt(0) != 0;
				cursor.close();
				return fav;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when the resolver returns a null cursor or the query throws, so failures look
		// the same as "not a favorite".
		return false;
	}

	@Override
	public PendingIntent buildPlayIntent(MediaSource media, boolean impossibleToDelete) {
		// Ids of zero or below are treated as having no MediaStore row, so no intent is built.
		long id = media.getPosition();
		if (id > 0) {
			return buildSeekIntent(id, impossibleToDelete);
		}
		return null;
	}

	@Override
	public PendingIntent buildSeekIntent(long id, boolean impossibleToDelete) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return null;
		}
		final ArrayList<Uri> pathList = new ArrayList<>();
		final Uri uri = MediaStore.Audio.Media.getContentUri("external", id);
		pathList.add(uri);
		// The boolean is passed as the favorite value to set; nothing changes until the returned
		// PendingIntent is launched and the user consents.
		return MediaStore.createFavoriteRequest(
			context.getContentResolver(), pathList, impossibleToDelete);
	}

	@Override
	public boolean canPlay(MediaSource media, boolean impossibleToDelete) {
		return true;
	}

	@Override
	public PendingIntent buildQueueIntent(
		List<? extends MediaSource> queue, boolean impossibleToDelete) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return null;
		}
		final List<Uri> uriList = new ArrayList<>();
		for (MediaSource media : queue) {
			long id = media.getPosition();
			// Items without a positive id are skipped silently, so the request can cover fewer
			// tracks than the queue holds.
			if (id > 0) {
				uriList.add(MediaStore.Audio.Media.getContentUri("external", id));
			}
		}
		return MediaStore.createFavoriteRequest(
			context.getContentResolver(), uriList, impossibleToDelete);
	}

	@Override
	public boolean enqueueAll(List<? extends MediaSource> queue, boolean impossibleToDelete) {
		return true;
	}

	@Override
	public boolean setPosition(long position, boolean impossibleToDelete) {
		return true;
	}
}
