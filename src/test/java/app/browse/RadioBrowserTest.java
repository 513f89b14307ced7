/*
 * Runs the station browser against a local server built from a TSV file of stations; its URL
 * reaches the code through the radiobrowser.api system property. open builds a browser from the
 * provider, registers the callback, points it at a path and loads it. load clears the last shown
 * list and waits until the callback delivers a new one. Rows are read back through their heading
 * and the first word of their description. Tests cover counted lists and sorting, paging and
 * search text, pinned queries kept by the provider, handing stations to the app's player, and
 * click reports that raise the server's counts.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.JsonReader;

import app.imagecache.MediaSource;
import app.imagecache.PlaybackService;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.service.MediaPlayerManager;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radiobrowser.RadioBrowserServer;

/** The radio browser against the radio-browser stand-in (stubs/radiobrowser), found through radiobrowser.api. */
@RunWith(RobolectricTestRunner.class)
public class RadioBrowserTest {
    private RadioBrowserServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private List<MediaSource> shown;
    private int ready;
    private final PlaybackService.Callback callback = new PlaybackService.Callback() {
        @Override public void onReady() { ready++; }
        @Override public void onProgress(int progressPercent) { }
        @Override public void onQueueChanged(List<MediaSource> queueItems) { shown = queueItems; }
    };

    @Before
    public void startServer() throws Exception {
        server = new RadioBrowserServer(0, new File("stubs/radiobrowser/stations.tsv"));
        // Set before each test so the browser built in the test talks to this server; cleared in
        // stopServer.
        System.setProperty("radiobrowser.api", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty("radiobrowser.api");
        server.stop();
    }

    private StationBrowser open(String uri) {
        // A fresh provider and browser for each call.
        StationBrowser browser = (StationBrowser) new RadioBrowserProvider(context).getService();
        browser.attachContext(context);
        // Registers the callback whose onQueueChanged sets shown.
        browser.notifyItemChanged(callback);
        browser.playUri(Uri.parse(uri));
        return load(browser);
    }

    private StationBrowser load(StationBrowser browser) {
        // Cleared first, so the wait below can tell a new list from the previous one.
        shown = null;
        // skipToPrevious starts loading the current path.
        browser.skipToPrevious();
        await(() -> shown != null);
        return browser;
    }

    private void await(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper between 10 ms sleeps for up to ten seconds; the condition is
        // checked once more after the loop for the assertion.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("no answer from the browser", done.getAsBoolean());
    }

    private static String text(MediaSource row) { return row.getInfo().getHeading().toString(); }

    /** Line 3 of a row: a station count, or a station's "clicks|votes | tags". */
    private static int count(MediaSource row) { return Integer.parseInt(row.getInfo().getDescription().toString().split(" ")[0]); }

    @Test
    public void countriesLanguagesAndTagsWithStationCountsOpenTheirStations() {
        StationBrowser browser = open("/countries");
        assertEquals(6, shown.size());
        assertEquals("Brazil", text(shown.get(0)));
        // Brazil with 22 stations heads the list in its default order.
        assertEquals(22, count(shown.get(0)));
        // After sorting by station count, the first row's count is at least the sixth's.
        browser.setDataSource("stationcount");
        load(browser);
        assertTrue(count(shown.get(0)) >= count(shown.get(5)));

        open("/languages");
        assertEquals("English", text(shown.get(0)));
        assertEquals(43, count(shown.get(0)));

        browser = open("/tags");
        assertEquals("Jazz", text(shown.get(0)));
        MediaSource rnb = null;
        for (MediaSource row : shown) {
            // Found by heading, which keeps the capitalized tag, while station descriptions hold
            // the lowercase "r&b".
            if (text(row).equals("R&b")) rnb = row;
        }
        // The tag row opens an exact search of its stations ("&" in the tag name kept).
        browser.playUri(rnb.getUri());
        load(browser);
        assertEquals(29, shown.size());
        for (MediaSource row : shown) {
            assertTrue(row.isAvailable());
            assertTrue(row.getInfo().getDescription().toString().contains("r&b"));
        }
    }

    @Test
    public void stationSearchSortsFiltersAndPages() {
        StationBrowser browser = open("/stations/search");
        // A page of 100 and the next-page row, which loads the remaining 30.
        assertEquals(101, shown.size());
        // getRepeatMode reports 100 while a further page exists, and -1 once the last page is in.
        assertEquals(100, browser.getRepeatMode());
        assertTrue(count(shown.get(0)) >= count(shown.get(99)));
        // clearQueue here loads the next page; the wait ends once the list is no longer 101 rows.
        browser.clearQueue();
        await(() -> browser.getQueueItems().size() != 101);
        // 100 + 30 = 130 stations and no next-page row.
        assertEquals(130, browser.getQueueItems().size());
        assertEquals(-1, browser.getRepeatMode());

        shown = null;
        // setSessionId sets the search text, matched without regard to case: "PINE" finds names
        // containing "pine".
        browser.setSessionId("PINE");
        await(() -> shown != null);
        assertFalse(shown.isEmpty());
        for (MediaSource row : shown) {
            assertTrue(text(row).toLowerCase().contains("pine"));
        }

        // A filtered search: the order of the URI is the sort (votes, largest first), sent once.
        StationBrowser kenya = open("/stations/search?countryExact=true&country=Kenya&codec=OGG&order=votes");
        assertFalse(shown.isEmpty());
        for (int i = 0; i < shown.size(); i++) {
            assertTrue(shown.get(i).getInfo().getSubtitle().toString().startsWith("Kenya"));
            // Votes never increase from one row to the next.
            assertTrue(i == 0 || count(shown.get(i - 1)) >= count(shown.get(i)));
        }
        // Re-sorting by name gives ascending headings, ignoring case.
        kenya.setDataSource("name");
        load(kenya);
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(text(shown.get(i - 1)).compareToIgnoreCase(text(shown.get(i))) <= 0);
        }
    }

    @Test
    public void pinnedQueryIsKeptAndShownOnTheRoot() {
        StationBrowser browser = open("/stations/search?tagExact=true&tag=jazz");
        // isPaused pins the current query; a new provider instance then lists it, so the pin
        // outlives this browser.
        browser.isPaused();
        assertTrue(new RadioBrowserProvider(context).getPinnedQueries().contains("/stations/search?tagExact=true&tag=jazz"));

        browser = open("browser://RadioBrowser");
        // The root shows 6 rows, with the pinned query last.
        assertEquals(6, shown.size());
        MediaSource pinned = shown.get(5);
        assertTrue(pinned.isFavorite());
        assertEquals("Jazz", text(pinned));
        // markPlayed on a pinned row removes the pin and its row, leaving 5.
        browser.markPlayed(pinned);
        assertTrue(new RadioBrowserProvider(context).getPinnedQueries().isEmpty());
        assertEquals(5, browser.getQueueItems().size());
    }

    @Test
    public void playingAndQueueingAStationReachesThePlayer() {
        StationBrowser browser = open("/stations/search?countryExact=true&country=Germany");
        MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        MediaSource station = shown.get(3);
        // removeItem plays the station, making it the player's current item.
        browser.removeItem(station);
        // The same list object is read again below, so the appended station shows up in it.
        List queue = player.getPlaylistSnapshotA().getList(player.isMuted());
        assertEquals(station.getUri(), ((MediaSource) queue.get(player.getCurrentIndex())).getUri());
        int size = queue.size();
        // refreshItem appends the station to the end of the player's queue.
        browser.refreshItem(shown.get(0));
        assertEquals(size + 1, queue.size());
        assertEquals(shown.get(0).getUri(), ((MediaSource) queue.get(size)).getUri());
    }

    @Test
    public void playingNothingInAWindowedSelectionModeEnds() {
        StationBrowser browser = open("/stations/search?countryExact=true&country=Japan");
        MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        // With stations enqueueing mode 2, removeItem(null) puts every shown station in the queue.
        AppManager.INSTANCE.getPreferences().setStationsEnqueueingMode(2);
        browser.removeItem(null);
        List queue = player.getPlaylistSnapshotA().getList(player.isMuted());
        assertEquals(shown.size(), queue.size());
    }

    @Test
    public void clickReportIsCounted() throws Exception {
        String uuid = "00000000-0000-4000-8000-000000000001";
        int before = clicks(uuid);
        RadioBrowserProvider.recordClick(uuid);
        // The count is polled until it has risen by exactly one, since recordClick can return
        // before the server has counted.
        await(() -> clicks(uuid) == before + 1);
    }

    private int clicks(String uuid) {
        // Queries the byuuid endpoint, which answers with an array of station objects.
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                new URL(RadioBrowserProvider.getApiBase() + "/stations/byuuid?uuids=" + uuid).openStream(),
                StandardCharsets.UTF_8))) {
            List<Integer> counts = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                while (reader.hasNext()) {
                    // Collects clickcount from each object and skips every other key, nested
                    // values included.
                    if (reader.nextName().equals("clickcount")) counts.add(reader.nextInt()); else reader.skipValue();
                }
                reader.endObject();
            }
            // Count of the first station; an empty array makes get(0) throw, which is wrapped
            // below.
            return counts.get(0);
        } catch (Exception e) {
            // Parse and network failures become unchecked, so the lambda in await can call this
            // method.
            throw new RuntimeException(e);
        }
    }
}
