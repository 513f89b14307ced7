/*
 * Serves a fake MediaStore to Robolectric tests: onCreate builds an in-memory SQLite schema,
 * target() maps each content uri to a table, a row id and the column that id matches, and where()
 * folds that id into the caller's selection before query, insert, update and delete run. Member
 * uris of playlists and genres read through joining views but write to the underlying members and
 * genre_map tables. call() records the method and extras in static fields for tests to inspect and
 * answers with a PendingIntent.
 */
package app.library;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.app.PendingIntent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.util.List;

/**
 * The MediaStore of the library tests: audio rows, artists, albums, genres and playlists with their
 * members in an in-memory SQLite database, under content://media/<volume>/audio/… (…/file: the same audio rows). A call (the
 * favourite request) is kept with its extras and answered with a PendingIntent.
 */
public class MediaStoreRows extends ContentProvider {
	/**
	 * Static, so these outlive a provider instance and keep the last value until a later call or a
	 * test resets them.
	 */
	public static String lastCall;
	public static Bundle lastExtras;
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// create(null) opens an in-memory database, so each new provider instance starts empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, artist_id INTEGER,"
				+ " album_id INTEGER, year INTEGER, _data TEXT, duration INTEGER, is_music INTEGER DEFAULT 1,"
				+ " is_favorite INTEGER DEFAULT 0, media_type INTEGER DEFAULT 2, title_key TEXT, track INTEGER, date_added INTEGER,"
				+ " _display_name TEXT, _size INTEGER)");
		db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT, number_of_tracks INTEGER)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT)");
		db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE genre_map (genre_id INTEGER, audio_id INTEGER)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
		db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		// Joins each member row to its track so a playlist's member query returns track columns,
		// with the member's own _id as _id.
		db.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order,"
				+ " a._data, a.title, a.artist, a.album, a.duration, a.title_key, a.track, a.album_id, a.artist_id, a.year,"
				+ " a.date_added, a._display_name, a._size FROM members m JOIN media a ON a._id = m.audio_id");
		// Gives genre member queries the track columns; audio_id and a._id both hold the track id.
		db.execSQL("CREATE VIEW genre_members AS SELECT g.genre_id, g.audio_id, a._id, a._data, a.title, a.artist,"
				+ " a.album, a.duration FROM genre_map g JOIN media a ON a._id = g.audio_id");
		return true;
	}

	/** The table of uri, its row id ("" when none) and the column that the id selects. */
	private String[] target(Uri uri) {
		List<String> s = uri.getPathSegments();
		if ("file".equals(s.get(1)))
			return new String[]{"media", s.size() > 2 ? s.get(2) : "", "_id"};
		String table = s.get(2);
		String id = s.size() > 3 ? s.get(3) : "";
		// A fifth segment members, as in …/audio/playlists/4/members, selects the member view and
		// matches the id against playlist_id or genre_id instead of _id.
		if (s.size() > 4 && "members".equals(s.get(4)))
			return new String[]{"playlists".equals(table) ? "playlist_members" : "genre_members", id,
					"playlists".equals(table) ? "playlist_id" : "genre_id"};
		return new String[]{"media".equals(table) ? "media" : table, id, "_id"};
	}

	private static String where(String[] t, String selection) {
		// No id in the uri leaves the selection as given, possibly null.
		if (t[1].isEmpty()) return selection;
		// Parsing the id as a long keeps only a number in the SQL, and a non-numeric segment
		// throws NumberFormatException; with id 3 and selection title = ? the result is _id = 3
		// AND (title = ?).
		String own = t[2] + " = " + Long.parseLong(t[1]);
		return selection == null ? own : own + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String[] t = target(uri);
		return db.query(t[0], projection, where(t, selection), args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] t = target(uri);
		// Copied so the owner column added below leaves the caller's values unchanged.
		ContentValues row = new ContentValues(values);
		if (t[0].endsWith("_members")) {
			row.put(t[2], Long.parseLong(t[1]));
			// Views take no inserts, so members go into members or genre_map with the owner id
			// from the path; the returned uri appends the new row id, or -1 when SQLite rejects
			// the insert.
			return ContentUris.withAppendedId(uri, db.insert(t[0].equals("playlist_members") ? "members" : "genre_map", null, row));
		}
		// A playlist named Mix without _data gets <external storage>/Music/Mix.m3u.
		if (t[0].equals("playlists") && !row.containsKey("_data")) // MediaStore keeps each playlist in a file
			row.put("_data", Environment.getExternalStorageDirectory() + "/Music/" + row.getAsString("name") + ".m3u");
		return ContentUris.withAppendedId(uri, db.insert(t[0], null, row));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String[] t = target(uri);
		// Member deletes go to the members table because the view takes no deletes; the playlist
		// id from the path still limits them to that playlist.
		if (t[0].equals("playlist_members"))
			return db.delete("members", where(t, selection), args);
		return db.delete(t[0], where(t, selection), args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String[] t = target(uri);
		// Member updates are redirected to the members table in the same way as deletes.
		return db.update(t[0].equals("playlist_members") ? "members" : t[0], values, where(t, selection), args);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		lastCall = method;
		lastExtras = extras;
		Bundle result = new Bundle();
		// The result key holds a PendingIntent whose action is the method name; FLAG_IMMUTABLE is
		// given because newer API levels require a mutability flag.
		result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent(method),
				PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
