/*
 * Owns one playlist file and the pair of linked lists its items are loaded into. The list returned
 * for random = false is the non-primary one, and the other is the primary one. Both lists report
 * changes to a shared listener, which marks the store modified and clears the timestamp. load
 * reads a V4, V5 or V6 file and inserts the items in tag order. save writes V6 from the non-random
 * list, and updateEntry marks the store modified for edits the lists do not report.
 */
package app.audio;

import android.net.Uri;
import android.os.Build;

import app.imagecache.ObservableItemList;
import app.imagecache.Playlist;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PlaylistStore {

	public PlaylistStore( String path ) {
		this.path = path ;
		PairedItemList[] pl = PairedItemList.createPair();
		primaryList = pl[ 0 ] ;
		secondaryList = pl [ 1 ];
		primaryList.addListener( listener );
		secondaryList.addListener( listener );
	}

	private final ObservableItemList primaryList, secondaryList;
	private final String path ;
	private boolean modified = false ;
	private long timestamp = 0L ;
	private final Object lock = null ;
	public Playlist getListBase( boolean random ){
		return random ? secondaryList : primaryList ;
	}

	public ObservableItemList getList( boolean random ){
		return random ? secondaryList : primaryList ;
	}

	public boolean isModified(){
		return modified ;
	}
	public long getTimestamp(){
		return this.timestamp ;
	}
	public boolean load(){
		File file = new File( path );
		// A missing file counts as a successful load of an empty playlist.
		if( ! file.exists() ) return true ;

		boolean result = false ;
		try( DataInputStream dis = new DataInputStream(
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.O 
			? Files.newInputStream( file.toPath() )
			: new FileInputStream( file ) ) ){

			String versionTag = dis.readUTF();
			int count = dis.readInt();
			int valid = 0;
			MediaItem[] list = new MediaItem[ count ];
			// Once the header is read, later failures keep the result
			result = true ;
			if( versionTag.equalsIgnoreCase( "V6" ) ){
				MediaItem item ;
				for( int i = 0 ; i < count ; i++ ){
					item = MediaItem.readV6( dis );
					if( item != null ) list[ valid++ ] = item ;
				}
			} else if( versionTag.equalsIgnoreCase(  "V5"  ) ){
				MediaItem item ;
				for( int i = 0 ; i < count ; i++ ){
					item = MediaItem.readV5( dis );
					if( item != null ) list[ valid++ ] = item ;
				}
			} else if(versionTag.equalsIgnoreCase(  "V4"  ) ){
				MediaItem item ;
				for( int i = 0 ; i < count ; i++ ){
					item = MediaItem.readV4( dis );
					if( item != null ) list[ valid++ ] = item ;
				}
			} else result = false ;

			// Records that failed to read are dropped. For example, 10 records with 2 failures
			// leave an array of 8.
			if( valid < count ){
				MediaItem[] copy = new MediaItem[ valid ];
				System.arraycopy( list , 0 , copy , 0 , valid );
				list = copy ;
			}

			// Adding through the pair fills both lists, with the non-random one sorted by each
			// item's tag.
			primaryList.addSorted( list , new MediaItem.TagComparator() );

		}catch( Exception ex ){
			ex.printStackTrace();
		}

		// This clears the modified flag that the listener may have set while the loaded items were
		// inserted.
		if( result ) modified = false ;
		return result ;
	}

	/**
	 * Every kind of list change is treated the same: the store is marked modified and its
	 * timestamp is reset to 0.
	 */
	private final Playlist.PlaylistListener listener = new Playlist.PlaylistListener() {
		@Override
		public void onRangeInserted( int staring , int cnt ){
			timestamp = 0L ;
			modified = true ;
		}

		@Override
		public void onRangeRemoved( int staring , int cnt ){
			timestamp = 0L ;
			modified = true ;
		}

		@Override
		public void onCleared(){
			timestamp = 0L ;
			modified = true ;
		}

		@Override
		public void onRangeMoved( int from , int to , int cnt ){
			timestamp = 0L ;
			modified = true ;
		}

		@Override
		public void onRangeChanged( int pos , int cnt ){
			timestamp = 0L ;
			modified = true ;
		}
	};

	public void refreshItem( MediaItem item ){
		secondaryList.refresh();
		if( item != null ) moveToFront( item );
	}

	public boolean save(){

		try( DataOutputStream dos = new DataOutputStream(
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			? Files.newOutputStream( Paths.get( path ) )
			: new FileOutputStream( path ) ) ){
			dos.writeUTF( "V6" );
			// The header count is the list size, and each item then writes its own V6 record.
			dos.writeInt( primaryList.size() );

			for( Object item : primaryList ){
				( (MediaItem) item ).writeTo( dos );
			}
			modified = false ;
			return true ;
		}catch( Exception ex ){
			ex.printStackTrace();
			return false ;
		}
	}

	public void setTimestamp( long ts ){
		this.timestamp = ts ;
	}

	public void moveToFront( MediaItem item ){
		int index = secondaryList.indexOf( item );
		// Index 0 is already at the front, and -1 means the item is not in the list, so only items
		// further back are moved.
		if( index > 0 && secondaryList.size() > 1 )
			secondaryList.moveItem( index , 0 );
	}

	public boolean updateEntry( MediaItem item ,
		Uri uri , String newTitle , boolean resetHandle ){
		boolean ok = item.updateLocation( uri , newTitle , resetHandle );
		// updateLocation changes the item in place without a list event, so the store marks itself
		// modified here.
		if( ok ) modified = true ;

		return ok ;
	}
}
