package app.library;

import app.res.StringIds;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import app.imagecache.MediaLibrary;
import app.imagecache.MediaSource;
import app.imagecache.PlaybackService;
import app.imagecache.PlaybackQueue;

public class MediaStoreProvider implements MediaLibrary {
    private final Context context;

    public MediaStoreProvider(Context context)
    {
        this.context = context;
    }

    @Override
    public String getSourceName() {
        return "MediaStore";
    }

    @Override
    public PlaybackQueue createQueue(String id, String name) {
        return new MediaStorePlaylist(context, id);
    }



    @Override
    public PlaybackService getService()
    {
        return new LibraryBrowser();
    }

    @Override
    public List<Pair<String,String>> scanMedia(Context context)
    {
       List<Pair<String,String>> result = new ArrayList<>();
        // Exactly one source, keyed "default", is reported, labelled with a localized string.
        result.add(new Pair("default", context.getString(StringIds.defaultSourceName)));
         return result;
    }

    @Override
    public List queryTracks(MediaSource source, Uri uri, Context context1)
    {

        // Only sources that are favourites with source type 1 qualify, which TrackItem always
        // reports. Their position is used as the MediaStore audio _ID.
        if(!source.isFavorite() || source.getSourceType() != 1)
            return null;
        if(source.getPosition()==0)
            return null;
        // These indexes follow the order of the projection below.
        int colAlbum = 0;
        int colArtist = 1;
        int colYear = 2;
        int colFile =3;


        ContentResolver resolver = context1.getContentResolver();

        try {
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DATA},
                    MediaStore.Audio.Media._ID + " = " + source.getPosition(), null, null);

            if (cursor == null)
                return null;
            if(!cursor.moveToFirst()) {
                if(cursor!=null)
                    cursor.close();
                return null;
            }
            new MediaDescriptionCompat.Builder();
           long albumId = cursor.getLong(colAlbum);
           long artistId = cursor.getLong(colArtist);
           String year = cursor.getString(colYear);
           String folder = cursor.getString(colFile);
           cursor.close();
           List<Pair<String, Uri>> result = new ArrayList<>();
           Resources resources = context1.getResources();
           String origin = uri!=null ?uri.toString(): null;
           if(artistId>0)
           {

                   String path = String.format("/Tracks?artist_id=%1$s",artistId);
                   // A link is left out when the current URI already contains its path. For
                   // example, browsing ".../Tracks?album_id=7" gets no album link for album 7.
                   if(origin==null || !origin.contains(path))
                       result.add(new Pair<>(resources.getString(StringIds.showArtist),Uri.parse("browser://"+getSourceName()+path)));
           }
           if(albumId>0)
           {
               String path = String.format("/Tracks?album_id=%1$s",albumId);
               if(origin==null || !origin.contains(path))
                   result.add(new Pair<>(resources.getString(StringIds.showAlbum),Uri.parse("browser://"+getSourceName()+path)));
           }
            if(year!=null&&!year.isEmpty())
            {
                String path = String.format("/Tracks?year=%1$s",year);
                if(origin==null || !origin.contains(path))
                    result.add(new Pair<>(resources.getString(StringIds.showYear),Uri.parse("browser://"+getSourceName()+path)));
            }
           if(folder!=null&&!folder.isEmpty())
               {
                   // Keeps the directory part of the file path, so "/sdcard/Music/a.mp3" becomes
                   // "/sdcard/Music", URL-encoded. A path with no slash makes substring throw, and
                   // the catch below then returns null.
                   String path = String.format("/Tracks?folder=%1$s",Uri.encode(folder.substring(0,folder.lastIndexOf("/"))));

                   if(origin==null || !origin.contains(path))
                       result.add(new Pair<>(resources.getString(StringIds.showFolder),Uri.parse("browser://"+getSourceName()+path)));
               }

           return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }



    @Override
    public List<PlaybackQueue> searchTracks(String query)
    {
        List<PlaybackQueue> result = MediaStorePlaylist.getAllPlaylists(context);

        return result;
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }
}
