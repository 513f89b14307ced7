/*
 * Drives the app's list screens under Robolectric: folder browsing, the play queue, layout
 * presets, item and selection menus, search, a radio station list served by a local stub server,
 * and MediaStore-backed tracks and playlists. Each test starts the main activity, navigates to a
 * screen URI, runs the main looper so fragments and dialogs appear, and then clicks rows, menus
 * and dialog buttons directly. Rows only exist as view holders after rowAt lays the list out, so
 * every row lookup goes through it. Player and UI state live in AppManager singletons that persist
 * across tests, so queue tests count the rows already queued instead of assuming an empty queue,
 * and @After stops the player.
 */
package com.seltenex.spectrolizer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.MediaItem;
import app.res.ViewIds;
import app.settings2.SpectrumPreset;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.service.MediaPlayerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /** The app's singletons outlive a test: the player stops while this test's app still runs. */
    @After
    public void stopPlayer() {
        com.seltenex.spectrolizer.Launch.stopPlayer();
    }

    private static MainActivity start() {
        return com.seltenex.spectrolizer.Launch.mainActivity();
    }

    /**
     * A listId of 0 means the first RecyclerView found anywhere under the content view; any other
     * value is looked up by id.
     */
    private static RecyclerView open(MainActivity activity, String uri, int listId) {
        activity.navigateTo(Uri.parse(uri));
        // Navigation commits its fragment through the main looper; without idling,
        // getCurrentFragment and the list lookup would see the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = activity.getCurrentFragment();
        assertNotNull(screen);
        View root = activity.findViewById(android.R.id.content);
        RecyclerView list = listId == 0 ? findList(root) : root.findViewById(listId);
        assertNotNull(list);
        return list;
    }

    /** The row at a position, scrolled into view (a list opens scrolled to its selected row). */
    private static View rowAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(0, 0);
        // Robolectric does not lay views out on its own; this fixed 1080x1920 pass binds view
        // holders so the lookup below does not return null.
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A depth-first search in child order that returns the first RecyclerView, or null when the
     * tree has none.
     */
    private static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = findList(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void folderListShowsItsFilesAndATapPlaysOne() throws Exception {
        File dir = Files.createTempDirectory("lists").toFile();
        new File(dir, "a.mp3").createNewFile();
        new File(dir, "b.mp3").createNewFile();
        MainActivity activity = start();
        RecyclerView list = open(activity, "browser://FileSystem" + dir.getAbsolutePath(), 0);
        // At least the two created files; the tap below relies on b.mp3 being the last row.
        assertTrue(list.getAdapter().getItemCount() >= 2);
        rowAt(list, list.getAdapter().getItemCount() - 1).findViewById(ViewIds.G1).performClick();
        // read before the looper runs: these empty files fail to play and the player moves on
        MediaItem current = AppManager.INSTANCE.getPlayerService().getCurrentItem();
        assertNotNull(current);
        assertTrue(current.getUri().toString().endsWith("b.mp3"));
    }

    @Test
    public void queueShowsItsItemsAndATapSelectsOne() {
        MainActivity activity = start();
        MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        // Rows queued by earlier tests stay in the singleton player, so positions are offset by
        // this count.
        int before = player.getPlaylistSnapshotA().getList(player.isMuted()).size();
        for (String name : new String[] {"one", "two", "three"}) {
            player.getPlaylistSnapshotA().getList(player.isMuted())
                    .appendEntry(new MediaItem("https://localhost/" + name + ".mp3", name));
        }
        RecyclerView list = open(activity, "player://Queue", ViewIds.queue_view);
        assertEquals(before + 3, list.getAdapter().getItemCount());
        // Row before + 1 is "two", the second appended entry, and tapping it makes it the current
        // index.
        rowAt(list, before + 1).findViewById(ViewIds.queue_item_container).performClick();
        assertEquals(before + 1, player.getCurrentIndex());
    }

    @Test
    public void longPressOnALayoutPresetSelectsIt() {
        MainActivity activity = start();
        RecyclerView list = open(activity, "player://LayoutPresets", ViewIds.E1);
        assertTrue(list.getAdapter().getItemCount() > 1);
        // A long press, not a tap, is what selects a layout preset here.
        rowAt(list, 1).findViewById(ViewIds.G1).performLongClick();
        assertEquals(1, AppManager.INSTANCE.getUiProxies().getSelectedLayoutIndex());
    }

    private static File folder(String... names) throws Exception {
        File dir = Files.createTempDirectory("lists").toFile();
        for (String name : names) new File(dir, name).createNewFile();
        return dir;
    }

    /** Opens the row's item menu (its action button) and picks the entry that reads the title. */
    private static void pick(RecyclerView list, int position, String title) {
        // X1 opens the row's popup menu; Robolectric keeps the last one shown, and its listener is
        // invoked directly because shadow popups do not take touch clicks.
        rowAt(list, position).findViewById(ViewIds.X1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        android.view.MenuItem item = titled(popup.getMenu(), title);
        // The title doubles as the failure message when no entry matches.
        assertNotNull(title, item);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /** The visible entry of a menu, or of its submenus, that reads the title (null if none). */
    private static android.view.MenuItem titled(android.view.Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // Submenus are searched before the entry itself, so a match inside a submenu wins;
            // invisible entries never match.
            android.view.MenuItem item = menu.getItem(i), sub = item.hasSubMenu() ? titled(item.getSubMenu(), title) : null;
            if (sub != null) return sub;
            if (item.isVisible() && title.contentEquals(item.getTitle())) return item;
        }
        return null;
    }

    /**
     * The live queue: the list getPlaylistSnapshotA returns for the player's current isMuted
     * value.
     */
    private static List queue() {
        MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        return player.getPlaylistSnapshotA().getList(player.isMuted());
    }

    private static String uriAt(int index) {
        return ((MediaItem) queue().get(index)).getUri().toString();
    }

    @Test
    public void itemMenuPlaysQueuesSharesShowsAndDeletes() throws Exception {
        File dir = folder("a.mp3", "b.mp3", "c.mp3");
        MainActivity activity = start();
        RecyclerView list = open(activity, "browser://FileSystem" + dir.getAbsolutePath(), 0);
        pick(list, 0, "Play");
        assertTrue(AppManager.INSTANCE.getPlayerService().getCurrentItem().getUri().toString().endsWith("a.mp3"));
        // size is taken after "Play", so the three steps below are counted from there.
        int size = queue().size();
        pick(list, 1, "Insert and play");
        assertEquals(size + 1, queue().size());
        // queued at the current place, and played (the folder list's rule)
        assertTrue(AppManager.INSTANCE.getPlayerService().getCurrentItem().getUri().toString().endsWith("b.mp3"));
        pick(list, 2, "Play next");
        // "Play next" places c right after the current item, which is b.
        assertTrue(uriAt(AppManager.INSTANCE.getPlayerService().getCurrentIndex() + 1).endsWith("c.mp3"));
        pick(list, 2, "Add to queue");
        assertEquals(size + 3, queue().size());
        // "Add to queue" appends another c: three rows added in all, the last at index size + 2.
        assertTrue(uriAt(size + 2).endsWith("c.mp3"));

        pick(list, 0, "Share");
        // The activity starts a chooser; the send intent it wraps sits in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A file without a MediaStore id goes out through the FileProvider, not as a file URI.
        assertEquals("content", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getScheme());

        pick(list, 0, "Details");
        // The dialog is shown through the looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        pick(list, 0, "Add to playlist");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        pick(list, 2, "Delete");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirming, the file itself is gone from disk, not only its row.
        assertFalse(new File(dir, "c.mp3").exists());
    }

    @Test
    public void browserPagesShowSettingsStoreOffersAndAbout() {
        MainActivity activity = start();
        // Each of these browser pages shows a PreferenceHost in fragmentContainer with at least
        // one child view.
        for (String page : new String[] {"Settings", "Store", "Offers", "Info"}) {
            activity.navigateTo(Uri.parse("browser://" + page));
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getBrowserFragment().getChildFragmentManager()
                    .findFragmentById(ViewIds.fragmentContainer);
            assertTrue(page, shown instanceof app.colorpicker.PreferenceHost);
            assertTrue(page, ((android.view.ViewGroup) shown.getView()).getChildCount() > 0);
        }
    }

    @Test
    public void layoutPresetsOpenTheirEditorAndDeleteAfterConfirming() {
        MainActivity activity = start();
        // a preset the user saved (built-in ones have no id and can't be deleted)
        List presets = AppManager.INSTANCE.getUiProxies().getLayoutPresets().getItems();
        // A copy of the first preset given id 99 is added to the live preset list, and its row
        // index is noted before the screen opens.
        SpectrumPreset preset = (SpectrumPreset) ((SpectrumPreset) presets.get(0)).copy();
        preset.setPresetId(99);
        presets.add(preset);
        int deletable = presets.size() - 1;
        RecyclerView list = open(activity, "player://LayoutPresets", ViewIds.E1);
        // count is read once the screen is open, so the assertion measures only the delete.
        int count = presets.size();
        // p1 on that row asks for confirmation; the positive button then removes the preset from
        // the same list object.
        rowAt(list, deletable).findViewById(ViewIds.p1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count - 1, presets.size());
        assertFalse(presets.contains(preset));

        // t1 opens the preset editor, a PreferenceHost in the current fragment's screen_container.
        assertTrue(shadowOf(activity).clickMenuItem(ViewIds.t1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment().getChildFragmentManager()
                .findFragmentById(ViewIds.screen_container) instanceof app.colorpicker.PreferenceHost);
    }

    /**
     * The fragment shown inside the browser's fragmentContainer, cast to the list fragment type.
     */
    private static MediaItemListFragment shownList(MainActivity activity) {
        return (MediaItemListFragment) activity.getBrowserFragment().getChildFragmentManager()
                .findFragmentById(ViewIds.fragmentContainer);
    }

    private static android.view.Menu toolbarMenu(MainActivity activity) {
        return ((androidx.appcompat.widget.Toolbar) activity.getBrowserFragment().getView()
                .findViewById(ViewIds.toolbar)).getMenu();
    }

    /** Runs the main looper until the list is loaded (the radio list asks its server). */
    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 500 rounds of idling and a 10 ms sleep, at least five seconds; the sleep lets work
        // off the main thread finish, and the assertion fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void selectedRowsPlayTogetherAndASearchNarrowsTheList() throws Exception {
        File dir = folder("x.mp3", "y.mp3", "z.mp3");
        MainActivity activity = start();
        RecyclerView list = open(activity, "browser://FileSystem" + dir.getAbsolutePath(), 0);
        // The long press starts selection mode, with row 0 selected; the following tap on row 2
        // adds it.
        assertTrue(rowAt(list, 0).findViewById(ViewIds.G1).performLongClick());
        rowAt(list, 2).findViewById(ViewIds.G1).performClick();
        // The action mode is a private field of the list fragment, read by reflection to reach its
        // menu.
        java.lang.reflect.Field mode = MediaItemListFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        android.view.Menu actions = ((androidx.appcompat.view.ActionMode) mode.get(shownList(activity))).getMenu()
                .findItem(ViewIds.selection_actions).getSubMenu();
        // The selection submenu must offer these four entries first, in this order.
        String[] order = {"Play", "Insert and play", "Play next", "Add to queue"};
        for (int i = 0; i < order.length; i++) assertEquals(order[i], actions.getItem(i).getTitle().toString());
        actions.performIdentifierAction(titled(actions, "Play").getItemId(), 0);
        // "Play" on the selection leaves exactly the two selected files queued, x then z; y was
        // not selected.
        assertEquals(2, queue().size());
        assertTrue(uriAt(0).endsWith("x.mp3"));
        assertTrue(uriAt(1).endsWith("z.mp3"));

        android.view.MenuItem search = toolbarMenu(activity).findItem(ViewIds.action_search);
        assertTrue(search.expandActionView());
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("y", false);
        // Only y.mp3 matches "y"; filtering is asynchronous, hence the wait.
        await(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void radioStationsComeFromTheServerAndSortByName() throws Exception {
        // The stub serves rows from the stations file; its base URL comes from the server object,
        // and the system property points the app's radio client at it.
        radiobrowser.RadioBrowserServer server =
                new radiobrowser.RadioBrowserServer(0, new File("stubs/radiobrowser/stations.tsv"));
        System.setProperty("radiobrowser.api", server.getBaseUrl());
        try {
            MainActivity activity = start();
            RecyclerView list = open(activity, "browser://RadioBrowser/stations/search?countryExact=true&country=Kenya", 0);
            // 21 rows are expected from the stub data for this country query.
            await(() -> list.getAdapter().getItemCount() == 21);
            assertTrue(toolbarMenu(activity).performIdentifierAction(ViewIds.sort_name, 0));
            // Only the first, second and last titles are compared, case-insensitively, as a check
            // of name order.
            await(() -> title(list, 0).compareToIgnoreCase(title(list, 1)) <= 0
                    && title(list, 1).compareToIgnoreCase(title(list, 20)) <= 0);
        } finally {
            // Cleared and stopped in finally so the property and the server cannot leak into later
            // tests when an assertion fails.
            System.clearProperty("radiobrowser.api");
            server.stop();
        }
    }

    @Test
    public void queueRowsMoveSwipeAwayEditTheirUrlAndSaveAsAPlaylist() throws Exception {
        // Registers MediaStoreRows under the MediaStore authority, so the app's MediaStore queries
        // and inserts reach it.
        Robolectric.setupContentProvider(app.library.MediaStoreRows.class, MediaStore.AUTHORITY);
        MainActivity activity = start();
        MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        int before = queue().size();
        for (String name : new String[] {"one", "two", "three"}) {
            player.getPlaylistSnapshotA().getList(player.isMuted())
                    .appendEntry(new MediaItem("https://localhost/" + name + ".mp3", name));
        }
        RecyclerView list = open(activity, "player://Queue", ViewIds.queue_view);
        // ItemTouchHelper keeps its callback in a private field; reflection reads it so moves and
        // swipes can be called without touch gestures.
        java.lang.reflect.Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback touch = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            // ItemTouchHelper is attached as an item decoration, so it is found among the list's
            // decorations.
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                touch = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i));
            }
        }
        // Laying out at this row binds holders for it and the next one before onMove needs both.
        rowAt(list, before);
        assertTrue(touch.onMove(list, list.findViewHolderForAdapterPosition(before),
                list.findViewHolderForAdapterPosition(before + 1)));
        // Moving "one" onto "two" swaps them, so "two" now sits at before.
        assertEquals("two", ((MediaItem) queue().get(before)).getTitle());
        rowAt(list, before + 2);
        // Swiping "three" left removes it, leaving before + 2 rows.
        touch.onSwiped(list.findViewHolderForAdapterPosition(before + 2), ItemTouchHelper.LEFT);
        assertEquals(before + 2, queue().size());

        rowAt(list, before).findViewById(ViewIds.queue_item_action).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(ViewIds.action_edit_url));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The URL editor is the EditText that holds the item's current URL.
        textView(edit.getWindow().getDecorView(), "https://localhost/two.mp3").setText("https://localhost/2.mp3");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://localhost/2.mp3", uriAt(before));

        assertTrue(shadowOf(activity).clickMenuItem(ViewIds.action_save_queue_to_playlist));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        // The playlist name field starts empty, so it is the EditText whose text is "".
        textView(save.getWindow().getDecorView(), "").setText("Road");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView saved = open(activity, "browser://FileSystem/[MountedPlaylists]", 0);
        // The saved queue appears as the single mounted playlist, titled with the entered name.
        await(() -> saved.getAdapter().getItemCount() == 1);
        assertEquals("Road", title(saved, 0));
    }

    private static String title(RecyclerView list, int position) {
        // C3 holds the row's title text.
        return ((android.widget.TextView) rowAt(list, position).findViewById(ViewIds.C3)).getText().toString();
    }

    /**
     * A depth-first search for an EditText whose text equals the given string; returns null when
     * none does.
     */
    private static android.widget.TextView textView(View v, String text) {
        if (v instanceof android.widget.EditText && ((android.widget.TextView) v).getText().toString().equals(text)) {
            return (android.widget.TextView) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.widget.TextView found = textView(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void libraryTracksLinkToTheirArtistAndPlaylistsAreRenamedAndDeleted() throws Exception {
        Robolectric.setupContentProvider(app.library.MediaStoreRows.class, MediaStore.AUTHORITY);
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Two tracks, "Song 1" and "Song 2", both by Ann with artist id 10, then one playlist and
        // the matching artist row.
        for (int id = 1; id <= 2; id++) {
            ContentValues track = new ContentValues();
            track.put("_id", id);
            track.put("title", "Song " + id);
            track.put("artist", "Ann");
            track.put("artist_id", 10);
            track.put("_data", "/sdcard/Music/song" + id + ".mp3");
            resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track);
        }
        ContentValues playlist = new ContentValues();
        playlist.put("name", "Mix");
        playlist.put("_data", "/sdcard/Music/Mix.m3u");
        resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        ContentValues artist = new ContentValues();
        artist.put("_id", 10);
        artist.put("artist", "Ann");
        resolver.insert(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artist);
        MainActivity activity = start();

        RecyclerView tracks = open(activity, "browser://MediaStore/Tracks", 0);
        await(() -> tracks.getAdapter().getItemCount() == 2);
        // a closed search shows every row again
        android.view.MenuItem search = toolbarMenu(activity).findItem(ViewIds.action_search);
        assertTrue(search.expandActionView());
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("2", false);
        // Only "Song 2" contains "2".
        await(() -> tracks.getAdapter().getItemCount() == 1);
        assertTrue(search.collapseActionView());
        await(() -> tracks.getAdapter().getItemCount() == 2);
        pick(tracks, 0, "Show artist");
        shadowOf(Looper.getMainLooper()).idle();
        // "Show artist" opens a list whose tag ends in the artist filter for id 10 and titles the
        // activity with the artist's name.
        assertTrue(shownList(activity).getTag().endsWith("artist_id=10"));
        assertEquals("Ann", activity.getTitle().toString());

        RecyclerView playlists = open(activity, "browser://MediaStore/Playlists", 0);
        await(() -> playlists.getAdapter().getItemCount() == 1);
        assertEquals("Mix", title(playlists, 0));

        // An open playlist's filter field holds its name; applying another renames it.
        rowAt(playlists, 0).findViewById(ViewIds.G1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.MenuItem filter = toolbarMenu(activity).findItem(ViewIds.action_filter);
        assertTrue(filter.expandActionView());
        android.widget.EditText name = (android.widget.EditText) filter.getActionView();
        assertEquals("Mix", name.getText().toString());
        name.setText("Chill");
        // Applying the filter with the new text renames the playlist; reopening the playlists list
        // shows the new name once the reload finishes.
        assertTrue(toolbarMenu(activity).performIdentifierAction(ViewIds.action_apply_filter, 0));
        RecyclerView renamed = open(activity, "browser://MediaStore/Playlists", 0);
        await(() -> renamed.getAdapter().getItemCount() == 1 && "Chill".equals(title(renamed, 0)));

        // Delete, after a confirm dialog naming the playlist.
        pick(renamed, 0, "Delete");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm message ends with the playlist's current name.
        assertTrue(((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString().endsWith("Chill"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> renamed.getAdapter().getItemCount() == 0);
        try (android.database.Cursor rows = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // After deletion the playlist row is gone from the provider as well as from the list.
            assertEquals(0, rows.getCount());
        }
    }
}
