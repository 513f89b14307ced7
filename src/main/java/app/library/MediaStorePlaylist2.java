/*
 * Keeps a single MediaStore audio playlist named "Favorites" in step with the app's favourite
 * tracks, looking it up or creating it once in the constructor and then reading and changing its
 * member rows by audio id. Add and remove requests go through setPosition or enqueueAll, which
 * first use seekTo to check membership so that repeated requests change nothing. New rows get play
 * orders after the current maximum from getMaxPlayOrder. On newer platform levels, isActive and
 * createWriteRequestIntent report whether the playlist URI lacks a read/write grant and supply the
 * system write-request intent used to obtain one.
 */
package app.library;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.imagecache.MediaSource;
import app.imagecache.PlaybackActions;
import app.imagecache.PlaylistParser;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.StorageAccess;

public class MediaStorePlaylist2 implements PlaybackActions {
    private final Context context;
    private final ContentResolver resolver;
    private final long playlistId;
    private StorageAccess listener;

    private final Uri playlistUri;
    private final Uri membersUri;

    public MediaStorePlaylist2(Context context) {

        this.context = context;
        this.resolver = context.getContentResolver();
        // The id must be resolved before the two URIs below are built, because both append it. If
        // lookup and creation both fail, the id is 0.
        playlistId = getOrCreatePlaylist("Favorites");

        int sdk = Build.VERSION.SDK_INT;
        Uri playlistsRoot = MediaStore.Audio.Playlists.getContentUri(
                sdk >= Build.VERSION_CODES.Q
                        ? MediaStore.VOLUME_EXTERNAL_PRIMARY
                        : MediaStore.VOLUME_EXTERNAL
        );
        playlistUri = ContentUris.withAppendedId(playlistsRoot, playlistId);
        // The members URI always uses the plain external volume, while the playlist URI follows
        // the platform level.
        membersUri = MediaStore.Audio.Playlists.Members.getContentUri(MediaStore.VOLUME_EXTERNAL, playlistId);

        if(sdk>=Build.VERSION_CODES.Q)
        {
            // Below Q the listener stays null, and every registerTrack call below is skipped.
            this.listener = AppManager.INSTANCE.getPlaybackState();
        }
    }

    /**
     * Sorts play orders in descending order and reads the first row, so orders 1, 2 and 5 give 5.
     * An empty playlist, a null cursor or any exception gives 0.
     */
    private int getMaxPlayOrder() {
        int result = 0;
        try {
            Cursor c = resolver.query(membersUri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null,
                    null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
            if (c == null)
                return result;
            if (!c.moveToFirst()) {
                c.close();
                return result;
            }

            int columnNo = 0;
            result = (int) c.getLong(columnNo);
            c.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean isActive() {
        // Returns true only on R and later, and only when this process or its caller lacks either
        // read or write permission on the playlist URI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false;
        if (context.checkCallingOrSelfUriPermission(playlistUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED)
            return true;
        return false;

    }

    @Override
    public PendingIntent buildPlayIntent(MediaSource source, boolean isAdd) {

        // Ignores the source and flag; every build*Intent method returns the same write request
        // for the whole playlist.
        return createWriteRequestIntent();
    }


    @Override
    public PendingIntent buildQueueIntent(List<? extends MediaSource> sources, boolean isAdd) {

        return createWriteRequestIntent();
    }


    @Override
    public boolean canPlay(MediaSource source, boolean isAdd) {
        long id = source.getPosition();
        // Ids of zero or below are refused without touching the store.
        return id <= 0 ? false : setPosition(id,isAdd);
    }



    @Override
    public boolean enqueueAll(List<? extends MediaSource> sources, boolean isAdd) {

        if(isAdd)
        {
            // A result of 0, meaning nothing new to insert, still counts as success; only the -1
            // failure value returns false.
            int result = bulkInsertTracks(sources);
            return result<0 ? false : true;
        }
        // On removal, ids of zero or below are skipped, and each removeTrack result is ignored, so
        // this branch always returns true.
        for(MediaSource source:sources)
        {
            long id = source.getPosition();
            if(id<=0)
                continue;
            removeTrack(id);
        }
        return true;
    }

    /**
     * Membership test: returns true when at least one member row has this audio id. A null cursor
     * or an exception returns false.
     */
    @Override
    public boolean seekTo(long id) {

        try {
            Cursor c = resolver.query(membersUri,
                    new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                    MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + id, null, null);
            if (c == null)
                return false;

            if (c.moveToFirst()) {
                int count = c.getCount();
                c.close();
                return count > 0;
            }
            c.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public PendingIntent buildSeekIntent(long id, boolean isAdd) {

        return createWriteRequestIntent();
    }

    @Override
    public boolean setPosition(long id, boolean isAdd) {

        // Both branches end in the requested state, so adding a track that is already a member, or
        // removing one that is not, returns true with no write.
        if (isAdd) {
            if (seekTo(id)) {
                return true;
            }
            return  insertTrack(id);
        }
        else {

            if (!seekTo(id)) {
                return true;
            }
            return removeTrack(id);
        }

    }


    /**
     * Returns the bulkInsert row count, 0 when nothing needed inserting, or -1 when the insert
     * throws. The same id appearing twice in the list is inserted twice, because seekTo only
     * checks rows already stored.
     */
    protected int bulkInsertTracks(List<? extends MediaSource> sources) {
        ContentValues[] values = new ContentValues[sources.size()];
        int pos = 0;
        int playOrder = getMaxPlayOrder();
        for(MediaSource source:sources) {
            long id = source.getPosition();
            if(id<=0)
                continue;
            if(seekTo(id))
                continue;
            // The listener is told about each track before the bulk insert runs, whether or not
            // that insert later succeeds.
            if(listener!=null)
                listener.registerTrack(id);
            ContentValues val = new ContentValues();
            values[pos++] = val;
            val.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
            // Play orders continue from the current maximum, so a maximum of 5 and three new
            // tracks give 6, 7 and 8.
            val.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, ++playOrder);
        }

        if (pos == 0)
            return 0;
        // Skipped sources leave null slots at the end, so the array is trimmed. For example, five
        // sources with two skipped give an array of length three.
        if (pos < sources.size())
            values = Arrays.copyOf(values, pos);
        try {
            return resolver.bulkInsert(membersUri, values);

        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    protected boolean insertTrack(long id) {

        ContentValues val = new ContentValues();
        // The next play order is read from the store on every call, so each single insert lands
        // after all existing rows.
        val.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, getMaxPlayOrder() + 1);
        val.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
        if(listener!=null)
            listener.registerTrack(id);

        Uri result = null;
        try {
            result = resolver.insert(membersUri, val);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Success means the resolver returned a row URI; an exception leaves it null.
        return result != null;
    }


    protected PendingIntent createWriteRequestIntent()
    {
        // Returns null on Q and below, because createWriteRequest only exists from R onwards.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            return null;

        ArrayList<Uri> list = new ArrayList<>();
        list.add(playlistUri);

        PendingIntent result = null;
        try {

            result = MediaStore.createWriteRequest(
                    context.getContentResolver(),
                    list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the first request yields nothing, the app grants itself read/write on the playlist
        // URI and asks once more. Either attempt may still leave the result null.
        if(result==null)
        {
            try {
                context.grantUriPermission(context.getPackageName(), playlistUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            try {

                result = MediaStore.createWriteRequest(
                        context.getContentResolver(),
                        list);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return result;

    }

    // Uses the first playlist with this name accepted by the parser check; creates one when none is found.
    protected long getOrCreatePlaylist(String name) {


        long files = 0;
        try {
            int colId = 0;
            int colName = 1;
            int colFile = 2;
            String title;
            Uri uri = MediaStore.Audio.Playlists.getContentUri(
                    Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q
                            ?MediaStore.VOLUME_EXTERNAL_PRIMARY
                            :MediaStore.VOLUME_EXTERNAL);
            Cursor cursor = resolver.query(
                    uri,
                    new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.DATA},
                    MediaStore.Audio.Playlists.NAME + " = ?",
                    new String[]{name},
                    MediaStore.Audio.Playlists.NAME
            );

            if (cursor == null || !cursor.moveToFirst())
            {
                if(cursor!=null)
                    cursor.close();
            } else {
                long found = 0;
                do {
                    long id = cursor.getLong(colId);
                    title = cursor.getString(colName);
                    if(PlaylistParser.isMissingPlaylistFile(cursor.getString(colFile))) {
                        found = id;
                        break;
                    }

                } while (cursor.moveToNext());
                // When no row passes the check, found stays 0, and the block below creates a new
                // playlist.
                files = found;
                cursor.close();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (files == 0) {
            try {
                ContentValues val = new ContentValues();
                val.put(MediaStore.Audio.Playlists.NAME, name);
                // Creation uses the default external content URI. If the insert throws, the method
                // returns 0.
                Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, val);
                files = ContentUris.parseId(uri);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return files;
    }

    public long getPlaylistId() {
        return playlistId;
    }


    protected boolean removeTrack(long id) {

        int result = 0;
        try {
            // Deletes every member row with this audio id. Returns true when at least one row was
            // removed.
            result = resolver.delete(membersUri, MediaStore.Audio.Playlists.Members.AUDIO_ID + " = "+id, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result>0;
    }



}
