/*
 * Represents one playable entry of a stored playlist: a URI, a title, a source kind, a media-store
 * id, and two counters that the paired lists use to track the item. The kind comes from the URI
 * scheme, and track info is loaded lazily through MediaInfoManager. Items are written in the V6
 * record layout, and readers also accept the V4 and V5 layouts. assignIds matches local-file
 * entries to media-store ids by path, and TagComparator orders freshly read items by the int tag
 * each reader sets.
 */
package app.audio;

import android.content.ContentResolver;
import android.net.Uri;

import app.imagecache.MediaInfoManager;
import app.imagecache.MediaSource;
import app.imagecache.ObservableItemList;
import app.imagecache.TrackInfo;

import com.seltenex.spectrolizer.MediaHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MediaItem implements MediaSource , ObservableItemList.ListItem {

	/**
	 * Source kind from resolveType: 1 for a file URI or one with no scheme, 2 for a content URI,
	 * otherwise -1. assignIds looks up ids only for kind 1.
	 */
	private final byte type ;
	private Uri uri;
	private String title;
	/**
	 * Media-store id, where 0 means unknown. getPosition returns it, and updateLocation refuses to
	 * move an item whose id is above 0.
	 */
	private long id ;
	/**
	 * Cached track info, filled on the first obtainHandle call. updateLocation can drop it so that
	 * the next call loads it again.
	 */
	private TrackInfo handle = null ;
	/**
	 * Slot 0 backs getQueueIndex and slot 1 backs getSkipCount. writeTo saves the slot 1 value as
	 * the record's tag, so after a V6 load that value orders the items.
	 */
	private final ObservableItemList.ItemCounter[] counters =
		new ObservableItemList.ItemCounter[]{
			new ObservableItemList.ItemCounter(),
			new ObservableItemList.ItemCounter()
		};

	private Object tag ;
	@Override
	public Object getTag(){
		return tag ;
	}

	@Override
	public TrackInfo getInfo(){
		return obtainHandle( false );
	}

	@Override
	public ObservableItemList.ItemCounter trackerFor(int index) {
			// Only 0 and 1 are valid; any other index throws ArrayIndexOutOfBoundsException.
			return counters[index];
	}

	public TrackInfo obtainHandle( boolean refresh ){
		if( handle == null ) {
			// The first call loads through the manager and keeps the result, so later calls
			// without refresh return the same object.
			handle = MediaInfoManager.getInstance().loadInfo( this, refresh );
		} else if( refresh ) {
			// A refresh reloads into the existing object rather than replacing it, so anyone
			// holding the earlier handle sees the new data.
			MediaInfoManager.getInstance().load( this, (MediaInfoManager.MediaInfo) handle );
		}
		return handle ;
	}

	/**
	 * The item's position in the unshuffled queue (list slot 0), or -1 when it is in none.
	 */
	public int getQueueIndex(){
		return counters[ 0 ].getValue();
	}

	/**
	 * Returns how many ids it set. A flags value of -1 updates every local item whose id differs
	 * from the store's, 1 sets every local item found in the store, and any other value fills only
	 * ids that are still 0.
	 */
	public static int assignIds( List<MediaItem> list , ContentResolver resolver , int flags ){
		int count = 0 ;
		boolean refreshAll = flags == -1 ;
		boolean refreshZeroes = flags == 1 || flags == -1 ;

		// An empty or null list returns 0 before any store query.
		if( list == null || list.isEmpty() ) return count ;
		Map<String,Long> ids = null;
		if( refreshZeroes ){
			ids = MediaHelper.getAudioFileIds(resolver);
		}

		if( refreshAll ){
			for( MediaItem item : list ){
				if( item.getSourceType() == 1 ){
					// This branch runs only when refreshAll is set, which also sets refreshZeroes,
					// so ids was fetched above.
					Long newId = ids.get( item.getUri().getPath() );
					if( newId != null ){
						// newId is unboxed, so only a real change counts; for example, an item
						// already at 42 with 42 found adds nothing.
						if( item.id != newId ){
							item.id = newId;
							count++;
						}
					}
				}
			}
		} else if( refreshZeroes ){
			for (MediaItem item : list) {
				if (item.getSourceType() == 1) {
					Long newId = ids.get(item.getUri().getPath());
					if (newId != null) {
						item.id = newId;
						count++;
					}
				}
			}
		} else {
			// The map is fetched on the first local item with id 0, so a list whose ids are all
			// set makes no query.
			for (MediaItem item : list) {
				if (item.getSourceType() == 1) {
					if (item.id != 0L) continue;

					if (ids == null) ids = MediaHelper.getAudioFileIds(resolver);

					Long newId = ids.get(item.getUri().getPath());
					if (newId != null) {
						item.id = newId;
						count++;
					}
				}
			}
		}

		return count ;
	}

	public MediaItem( Uri uri ){
		this.uri = uri ;
		this.title = "";
		this.id = 0L ;
		this.type = resolveType();
	}

	public MediaItem( String uri ){
		this.uri = Uri.parse( uri );
		this.title = "";
		this.id = 0L ;
		this.type = resolveType();
	}

	public MediaItem( Uri uri , String title ){
		this.uri = uri ;
		this.title = title ;
		this.id = 0L ;
		this.type = resolveType();
	}

	public MediaItem( String uri , String title ){
		this.uri = Uri.parse( uri );
		this.title = title ;
		this.id = 0L ;
		this.type = resolveType();
	}

	public MediaItem( String uri , long id ){
		this.uri = Uri.parse( uri );
		this.title = "";
		this.id = id ;
		this.type = resolveType();
	}

	public MediaItem( MediaSource source ){
		this.type = source.getSourceType();
		this.uri = source.getUri();
		this.title = source.getTitle();
		// The source's position is taken as the id.
		this.id = source.getPosition() ;
	}

	/**
	 * V6 record: type byte, URI, title, id, and an int tag. Any read failure returns null, and the
	 * loader then skips the record.
	 */
	public static MediaItem readV6( DataInputStream dis ){
		try {
			byte type = dis.readByte();
			Uri uri = Uri.parse(dis.readUTF());
			String title = dis.readUTF();
			long id = dis.readLong();
			int tag = dis.readInt();

			return new MediaItem(type,uri,title,id,tag );
		}catch( Exception ex ){
			return null ;
		}
	}


	/**
	 * V4 record: type byte, then the title before the URI, with no id or tag.
	 */
	public static MediaItem readV4(DataInputStream dis ){
		try {
			byte type = dis.readByte();
			String title = dis.readUTF();
			Uri uri = Uri.parse(dis.readUTF());
			long id = 0L;
			// For local files this format keeps the id in the title field
			if( type == 1 ){
				// A title that is not a number throws NumberFormatException, which is caught, so
				// the record reads as null.
				id = Long.parseLong( title );
				title = "";
			}
			// The type is resolved again from the URI, and a random tag gives V4 items a random
			// order after sorting.
			return new MediaItem( MediaInfoManager.getSourceType( uri ) , uri,title,
				id, (int) (Math.random()*Integer.MAX_VALUE ) );
		}catch( Exception ex ){
			return null ;
		}
	}

	public static MediaItem readV5(DataInputStream dis ){
		try {
			byte type = dis.readByte();
			Uri uri = Uri.parse(dis.readUTF());
			String title = dis.readUTF();
			long id = dis.readLong();
			double tag = dis.readDouble();

			// The stored fraction is scaled to an int tag; for example, 0.5 becomes 1073741823.
			return new MediaItem(type,uri,title, id,
				(int) (tag*Integer.MAX_VALUE) );
		}catch( Exception ex ){
			return null ;
		}
	}

	/**
	 * Writes the V6 layout that readV6 reads, and returns false instead of throwing when the
	 * stream fails.
	 */
	public boolean writeTo( DataOutputStream dos){
		try{
			dos.writeByte( type );
			dos.writeUTF( uri.toString() );
			dos.writeUTF( title );
			dos.writeLong( id );
			dos.writeInt( getSkipCount() );
			return true ;
		}catch( Exception ex ){
			return false ;
		}
	}

	public int getSkipCount(){
		return counters[ 1 ].getValue();
	}

	/**
	 * Repoints an item whose id is still unknown to a new URI and title. It returns false, leaving
	 * the item untouched, when the id is set or when the new URI's kind differs from the fixed
	 * type.
	 */
	boolean updateLocation(Uri uri , String newTitle , boolean resetHandle ){
		// Entries that already have an id are left unchanged
		if( id > 0L ){
			return false ;
		}

		// The source type must stay the same
		if( MediaInfoManager.getSourceType( uri ) != type ) {
			return false ;
		}

		this.uri = uri ;
		this.title = newTitle ;

		if( resetHandle ) {
			handle = null ;
		}

		return true ;
	}

	private byte resolveType(){
		String scheme = uri.getScheme();
		if( scheme == null || "file".equalsIgnoreCase( scheme ) ) return 1 ;
		if( "content".equalsIgnoreCase( scheme ) ) return 2 ;
		return -1 ;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public boolean isSeekable() {
		return true;
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public byte getSourceType() {
		return type;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public boolean isExplicit() {
		return false;
	}

	@Override
	public boolean isFavorite() {
		return true;
	}

	@Override
	public boolean isDownloaded() {
		return false;
	}

	@Override
	public long getPosition(){
		return id ;
	}

	@Override
	public boolean isAvailable(){
		return true ;
	}

	@Override
	public void setTag( Object tag ) {
		this.tag = tag ;
	}

	/**
	 * Used only by the readers, which supply the stored type and an Integer tag.
	 */
	private MediaItem( byte type ,  Uri uri , String title , long id , int tag ){
		this.type =type ;
		this.uri = uri ;
		this.title = title ;
		this.id = id ;
		this.tag = tag ;
	}

	/**
	 * Orders items by ascending int tag. Both tags must be Integer; items from the public
	 * constructors have a null tag until setTag is called, and comparing them throws.
	 */
	public static class TagComparator implements Comparator {
		public int compareByTag(MediaItem o1, MediaItem o2) {
			return Integer.compare( (Integer) o1.tag, (Integer) o2.tag );
		}

		@Override
		public int compare( Object o1 , Object o2 ){
			return compareByTag( (MediaItem) o1 , (MediaItem) o2 );
		}
	}
}
