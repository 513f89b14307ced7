/*
 * Exercises ObservableItemList and PlayQueue with items built as dynamic proxies and a listener
 * that records each callback as a string. The tests check list order, the index each list writes
 * into an item's per-slot counter, how an item passes between two lists on the same slot, and the
 * exact sequence of events listeners receive, including moves, a move in place and paused
 * notifications.
 */
package app.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObservableListsTest
{
	/** A queue entry that keeps one ItemCounter per list slot. */
	private static ObservableItemList.ListItem item(final String name)
	{
		final ObservableItemList.ItemCounter[] counters = {new ObservableItemList.ItemCounter(), new ObservableItemList.ItemCounter()};
		// The proxy dispatches by method name; equals and hashCode go by identity, so indexOf,
		// contains and the assertEquals comparisons match only the same proxy, and any other
		// method returns null.
		return (ObservableItemList.ListItem) Proxy.newProxyInstance(ObservableListsTest.class.getClassLoader(),
				new Class[] {ObservableItemList.ListItem.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						// The argument is the slot index, so only slots 0 and 1 have a counter.
						case "trackerFor": return counters[(Integer) args[0]];
						case "getTitle": case "toString": return name;
						case "equals": return proxy == args[0];
						case "hashCode": return System.identityHashCode(proxy);
						default: return null;
					}
				});
	}

	private static class Events implements Playlist.PlaylistListener
	{
		final List<String> log = new ArrayList<>();
		public void onRangeRemoved(int start, int count) { log.add("removed " + start + "," + count); }
		public void onRangeInserted(int start, int count) { log.add("inserted " + start + "," + count); }
		public void onRangeChanged(int start, int count) { log.add("changed " + start + "," + count); }
		/**
		 * A move logs only its source and target, not its count.
		 */
		public void onRangeMoved(int from, int to, int count) { log.add("moved " + from + "," + to); }
		public void onCleared() { log.add("cleared"); }
	}

	@Test
	public void itemListTracksPositionsAndOwnerAcrossLists()
	{
		ObservableItemList list = new ObservableItemList(0, false) {};
		ObservableItemList other = new ObservableItemList(0, false) {};
		Events events = new Events();
		list.addListener(events);
		ObservableItemList.ListItem a = item("a"), b = item("b"), c = item("c");

		list.addAll(Arrays.asList(a, b));
		list.insertAt(0, c);
		assertEquals(Arrays.asList(c, a, b), list);
		assertEquals(2, list.indexOf(b));
		// Each list stores an item's index in that item's counter for its slot: b is at index 2
		// once c has gone in front.
		assertEquals(2, b.trackerFor(0).getValue());

		assertTrue(list.moveItem(2, 0));
		assertEquals(Arrays.asList(b, c, a), list);
		// Moving b from 2 to 0 shifts c and a down by one, so a's counter goes from 1 to 2.
		assertEquals(2, a.trackerFor(0).getValue());

		// An item held by another list for the same slot is taken out of it first.
		other.appendEntry(a);
		assertEquals(Arrays.asList(b, c), list);
		assertEquals(0, other.indexOf(a));
		assertEquals(1, list.indexOf(c));
		// Two inserts, the move, then one event for a leaving this list.
		assertEquals(4, events.log.size());
		assertEquals("moved 2,0", events.log.get(2));
	}

	@Test
	public void listenersHearEachChangeAsWhatItIsAndListsHandOverAllTheirItems()
	{
		ObservableItemList list = new ObservableItemList(0, false) {};
		ObservableItemList other = new ObservableItemList(0, false) {};
		Events events = new Events();
		list.addListener(events);
		ObservableItemList.ListItem a = item("a"), b = item("b"), c = item("c");
		list.appendEntry(a);
		list.replaceAt(0, b);
		list.removeAt(0);
		// other has no listener, so filling it logs nothing here.
		other.addAll(Arrays.asList(a, c));
		// Adding all of other moves a and c out of it and logs one insert of two rows.
		list.addAll(other);
		other.appendEntry(b);
		// b was removed from list earlier, so other can take it; inserting other at 0 empties
		// other again and puts b in front.
		list.addAll(0, other);
		assertEquals(Arrays.asList(b, a, c), list);
		assertTrue(other.isEmpty());
		assertEquals(Arrays.asList("inserted 0,1", "changed 0,1", "removed 0,1", "inserted 0,2", "inserted 0,1"), events.log);

		// PlayQueue reports a single add, set and remove with the same events as the item list.
		PlayQueue queue = new PlayQueue();
		events.log.clear();
		queue.addObserver(events);
		queue.add(a);
		queue.set(0, b);
		queue.remove(0);
		assertEquals(Arrays.asList("inserted 0,1", "changed 0,1", "removed 0,1"), events.log);
	}

	@Test
	public void playQueueMovesItemsAndIgnoresAMoveInPlace()
	{
		PlayQueue queue = new PlayQueue();
		Events events = new Events();
		queue.addObserver(events);
		MediaSource a = item("a"), b = item("b"), c = item("c");
		// This addAll reaches the observer as a clear, the first entry in the expected log.
		queue.addAll(Arrays.asList(a, b, c));

		// A move onto its own index returns false and logs nothing.
		assertFalse(queue.moveItem(1, 1));
		assertTrue(queue.moveItem(0, 2));
		assertEquals(Arrays.asList(b, c, a), queue);
		assertTrue(queue.moveItem(2, 1));
		assertEquals(Arrays.asList(b, a, c), queue);

		queue.pauseNotifications();
		queue.remove(a);
		queue.add(a);
		queue.resumeNotifications();
		// Changes made while paused come as one notification on resume.
		assertEquals(Arrays.asList("cleared", "moved 0,2", "moved 2,1", "cleared"), events.log);
	}
}
