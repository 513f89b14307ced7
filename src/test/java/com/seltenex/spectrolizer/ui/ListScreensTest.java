package com.seltenex.spectrolizer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.MediaItem;
import app.res.ViewIds;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.service.MediaPlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    private static MainActivity start() {
        return com.seltenex.spectrolizer.Launch.mainActivity();
    }

    private static RecyclerView open(MainActivity activity, String uri, int listId) {
        activity.navigateTo(Uri.parse(uri));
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
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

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
        int before = player.getPlaylistSnapshotA().getList(player.isMuted()).size();
        for (String name : new String[] {"one", "two", "three"}) {
            player.getPlaylistSnapshotA().getList(player.isMuted())
                    .appendEntry(new MediaItem("https://localhost/" + name + ".mp3", name));
        }
        RecyclerView list = open(activity, "player://Queue", ViewIds.queue_view);
        assertEquals(before + 3, list.getAdapter().getItemCount());
        rowAt(list, before + 1).findViewById(ViewIds.queue_item_container).performClick();
        assertEquals(before + 1, player.getCurrentIndex());
    }

    @Test
    public void longPressOnALayoutPresetSelectsIt() {
        MainActivity activity = start();
        RecyclerView list = open(activity, "player://LayoutPresets", ViewIds.E1);
        assertTrue(list.getAdapter().getItemCount() > 1);
        rowAt(list, 1).findViewById(ViewIds.G1).performLongClick();
        assertEquals(1, AppManager.INSTANCE.getUiProxies().getSelectedLayoutIndex());
    }
}
