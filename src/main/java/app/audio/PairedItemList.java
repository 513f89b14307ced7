/*
 * Keeps two ObservableItemList instances that hold the same elements, possibly in different
 * orders, and repeats every public mutation of one on the other. A change at a position first
 * finds the element now at that position, then locates it in the partner with indexOf. It then
 * calls the partner's protected Mirror method, which goes straight to the superclass so the change
 * is not echoed back. In the methods that branch on primary, the primary list lets its partner
 * change first, while the non-primary list changes itself first. sort, reverse and ensureCapacity
 * change this list before the partner.
 */
package app.audio;

import app.imagecache.MediaSource;
import app.imagecache.ObservableItemList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class PairedItemList extends ObservableItemList {

	/**
	 * This field is only set in createPair, so lists made any other way have no partner, and any
	 * mirrored call on them fails.
	 */
	private PairedItemList pairedList ;
	protected PairedItemList( int type , boolean primary ) {
		super( type , primary );
	}

	/**
	 * Slot 0 is the non-primary list with type 0, and slot 1 is the primary list with type 1. Each
	 * refers to the other.
	 */
	public static PairedItemList[] createPair(){
		PairedItemList[] pl = new PairedItemList[] { new PairedItemList( 0, false ),
			new PairedItemList( 1 , true ) };
		pl[ 0 ].pairedList = pl[ 1 ] ;
		pl [ 1 ].pairedList = pl[ 0 ];
		return pl ;
	}

	protected void sortMirror(){
		super.sort();
	}

	protected void reverseMirror(){
		super.reverse();
	}

	public void insertItem( int position , MediaItem element ) {
		// Inserting at the end appends instead, because get(size()) would be out of range.
		if( position == size() ){
			addItem( element );
		} else {
			Object atPos = get( position );
			// MediaItem does not override equals, so indexOf finds the same instance, even when
			// two entries share a URI.
			int exactPos = pairedList.indexOf( atPos );
			if( primary ){
				pairedList.insertMirror( exactPos , element );
				super.insertAt(position, element);
			} else {
				super.insertAt(position, element);
				pairedList.insertMirror( exactPos , element );
			}
		}
	}

	public boolean addItem( MediaItem e ) {
		if( primary ){
			pairedList.addMirror( e );
			return super.appendEntry( e );
		} else {
			boolean res = super.appendEntry( e );
			pairedList.addMirror( e );
			return res ;
		}
	}

	protected boolean addAllAtMirror( int position , Collection c ){
		return super.addAll( position, c );
	}

	protected boolean addAllMirror( Collection c ){
		return super.addAll( c );
	}

	public boolean addSortedAll( MediaItem[] c , Comparator comparator ){
		if( primary ){
			pairedList.addSortedMirror( c , comparator );
			return super.addSorted( c , comparator );
		} else {
			boolean res = super.addSorted( c , comparator );
			pairedList.addSortedMirror( c , comparator );
			return res ;
		}
	}

	protected boolean addSortedMirror( MediaItem[] c , Comparator comparator ){
		return super.addSorted( c , comparator );
	}

	protected void insertMirror( int position, MediaItem element) {
		super.insertAt( position , element );
	}

	protected boolean addMirror( MediaItem e ) {
		return super.appendEntry( e );
	}

	protected void clearMirror(){
		super.clear();
	}

	protected void ensureCapacityMirror( int cap ){
		super.ensureCapacity( cap );
	}

	@Override
	public MediaItem remove( int index ) {
		Object atPos = get( index );
		// The partner index is looked up before anything is removed, while the element is still
		// present in both lists.
		int pairedIdx = pairedList.indexOf( atPos );
		if( primary ){
			pairedList.removeAtMirror( pairedIdx );
			return (MediaItem) super.removeAt( index );
		} else {
			MediaItem res = (MediaItem) super.removeAt( index );
			pairedList.removeAtMirror( pairedIdx );
			return res ;
		}
	}

	protected boolean removeAllMirror( Collection c ){
		return super.removeAll( c );
	}

	protected MediaItem removeAtMirror( int i ){
		return (MediaItem) super.removeAt( i );
	}

	protected boolean removeMirror( Object o ){
		return super.remove( o );
	}

	protected boolean retainAllMirror( Collection c) {
		return super.retainAll( c );
	}
	public MediaItem setItem( int index, MediaItem element) {
		Object atPos = get( index );
		// The partner slot of the old element receives the new element, so both lists replace the
		// same item.
		int pairedIdx = pairedList.indexOf( atPos );
		if( primary ){
			pairedList.setMirror( pairedIdx , element );
			return (MediaItem) super.replaceAt( index , element);
		} else {
			MediaItem res  = (MediaItem) super.replaceAt( index , element);
			pairedList.setMirror( pairedIdx , element );
			return res ;
		}
	}

	protected MediaItem setMirror(int index, MediaItem element) {
		return (MediaItem) super.replaceAt( index , element );
	}

	@Override
	public void add( int index , MediaSource item ) {
		insertItem( index, (MediaItem) item );
	}

	@Override
	public boolean addAll( int index, Collection c ) {
		// At the end index there is no element to locate in the partner, so this falls back to a
		// plain append on both lists.
		if( index == size() ){
			return addAll( c );
		} else {
			Object atPos = get(index);
			int exactPos = pairedList.indexOf(atPos);
			if (primary) {
				pairedList.addAllAtMirror(exactPos, c);
				return super.addAll(index, c);
			} else {
				boolean res = super.addAll( index, c);
				pairedList.addAllAtMirror( exactPos, c);
				return res ;
			}
		}
	}

	@Override
	public void clear(){
		if( primary ){
			pairedList.clearMirror();
			super.clear();
		} else {
			super.clear();
			pairedList.clearMirror();
		}
	}

	@Override
	public void ensureCapacity( int minCapacity ) {
		super.ensureCapacity( minCapacity );
		pairedList.ensureCapacityMirror(minCapacity);
	}

	@Override
	public void sort() {
		// Each list sorts its own contents, so after this call the two orders depend on the
		// superclass sort, not on each other.
		super.sort();
		pairedList.sortMirror();
	}

	@Override
	public void reverse(){
		super.reverse();
		pairedList.reverseMirror();
	}

	@Override
	public boolean removeAll( Collection c ) {
		if( primary ){
			pairedList.removeAllMirror( c );
			return super.removeAll(c) ;
		} else {
			boolean res = super.removeAll(c);
			pairedList.removeAllMirror( c );
			return res ;
		}
	}

	@Override
	protected void removeRange( int fromIndex , int toIndex ) {
		// A copy of the range is taken before it is removed. For the non-primary list the
		// local removal comes first, so the copy is read after its source range has changed.
		List<?> list = new ArrayList<Object>( subList( fromIndex , toIndex ) );
		if( primary ) {
			pairedList.removeAllMirror( list );
			super.removeRange(fromIndex, toIndex);
		} else {
			super.removeRange(fromIndex, toIndex);
			pairedList.removeAllMirror( list );
		}
	}

	@Override
	public boolean retainAll( Collection c ) {
		if( primary ){
			pairedList.retainAllMirror( c );
			return super.retainAll( c );
		} else {
			boolean res = super.retainAll( c );
			pairedList.retainAllMirror( c );
			return res ;
		}
	}

	@Override
	public MediaSource set( int index , MediaSource element ){
		// The list-interface entry points below route to the paired methods, so a caller cannot
		// change one list alone.
		return setItem( index , (MediaItem) element );
	}

	@Override
	public boolean appendEntry( ListItem element ) {
		return addItem( (MediaItem) element );
	}

	@Override
	public boolean addSorted( ListItem[] elements , Comparator comparator ){
		return addSortedAll( (MediaItem[]) elements , comparator );
	}

	@Override
	public ListItem removeAt( int i ){
		return remove( i );
	}

	@Override
	public boolean add( MediaSource item ) {
		return addItem( (MediaItem) item );
	}

	@Override
	public boolean remove( Object o ) {
		if( primary ){
			pairedList.removeMirror( o );
			return super.remove( o );
		} else {
			boolean res = super.remove( o );
			pairedList.removeMirror( o );
			return res ;
		}
	}

	@Override
	public boolean addAll( Collection c ) {
			if( primary ){
				pairedList.addAllMirror( c );
				return super.addAll( c );
			} else {
				boolean res = super.addAll( c );
				pairedList.addAllMirror( c );
				return res ;
			}
	}
}
