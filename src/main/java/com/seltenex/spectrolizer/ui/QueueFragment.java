/*
 * Shows the player's queue in a RecyclerView and lets the user play, reorder, swipe away,
 * multi-select, star and enqueue items, and open dialogs to save items to a playlist, edit a
 * stream URL or view details. State that must outlive a recreated view (the playlist reference,
 * the selection, the open dialog and the lifecycle state) lives in QueueViewModel. The fragment
 * itself holds only views, menu items and listeners. Each lifecycle step does its own part.
 * onAttach binds the hosting MainActivity. onCreate fetches the player service and view model.
 * onCreateView builds the list and calls refreshQueue, which creates a new QueueAdapter.
 * onViewStateRestored reopens selection mode and any pending dialog. onStart registers the player,
 * cover-art and metadata listeners, and onStop removes them again and saves the playlist. Player
 * callbacks rebuild the adapter or update the activity title with the current position.
 */
package com.seltenex.spectrolizer.ui;

import androidx.core.view.MenuProvider;

import app.res.LayoutIds;
import app.res.MenuResIds;
import app.res.StringIds;
import app.res.ViewIds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.MediaItem;

import app.colorpicker.PreferenceHost;

import app.imagecache.ImageCache;
import app.imagecache.MediaInfoManager;
import app.imagecache.MediaSource;
import app.imagecache.PlaybackActions;
import app.imagecache.PlaybackQueue;
import app.imagecache.Playlist;
import app.imagecache.TrackInfo;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MainScreenController;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.service.MediaPlayerManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.settings.TextSettings;
import app.settings.TrackSettings;

import stage.PendingStage;

import static com.seltenex.spectrolizer.MediaHelper.AppState.Idle;
import static com.seltenex.spectrolizer.MediaHelper.AppState.Initializing;
import static com.seltenex.spectrolizer.MediaHelper.AppState.Interactive;
import static com.seltenex.spectrolizer.MediaHelper.AppState.Reinitializing;

/**
 * Most fields below are bound to the view or menu lifecycle and may be null outside it, so many
 * methods check them before use.
 */
@SuppressLint("SyntheticAccessor, UnknownNullness")
public class QueueFragment extends Fragment
{
    private RecyclerView recyclerView;
    /**
     * Replaced with a new instance on every refreshQueue, so holders and cached state of the
     * previous adapter are discarded each time.
     */
    private QueueAdapter adapter;
    private MediaPlayerManager playbackService;
    /**
     * Obtained from the session controller in onCreate; it only serves as the source of cover-art
     * callbacks here.
     */
    private ImageCache mediaLibrary;
    /**
     * Set when the options menu is created and null before that, which is why refreshQueue checks
     * them before calling updateNavTitles.
     */
    MenuItem prevItem, nextItem;
    MenuItem shuffleItem;
    private QueueViewModel viewModel;
    private MainActivity mainActivity;
    /**
     * Performs both swipe removal and reordering; drags are started explicitly from the row
     * callbacks because long-press dragging is disabled.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * True when onCreate found no playlist in the view model; it makes the first onStart scroll to
     * the current track and is then cleared.
     */
    private boolean firstStart;
    /**
     * Holds the Pair<String, Uri> list for the popup currently shown; the order of each source
     * submenu entry is its index here.
     */
    private List popupSources;

    /**
     * Kept as a field so that the same listener instance registered in onStart can be removed in
     * onStop.
     */
    private final MediaInfoManager.MetadataListener metadataListener = info -> onInfoReady(info);
    private final ImageCache.ImageListener coverArtListener = (image_uri, cover) -> onImageLoaded(image_uri, cover);

    /**
     * Registered in onStart against the view lifecycle and removed in onStop, so the queue's
     * toolbar actions exist only while the fragment is started.
     */
    private final MenuProvider menuProvider = new MenuProvider() {
        @Override
        public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
        {
            // Removes whatever the menu already holds before inflating, so only the queue menu's
            // items remain.
            menu.clear();
            menuInflater.inflate(MenuResIds.queue_menu, menu);

            // These references are reused later by updateNavTitles and refreshQueue to adjust
            // titles and visibility without rebuilding the menu.
            prevItem = menu.findItem(ViewIds.action_prev);
            nextItem = menu.findItem(ViewIds.action_next);
            shuffleItem = menu.findItem(ViewIds.action_shuffle);

            // The reshuffle action is shown only in shuffle mode; toggleShuffle also does nothing
            // otherwise.
            shuffleItem.setVisible(viewModel.isShuffleOn);

            updateNavTitles();
        }

        @Override
        public void onMenuClosed(@NonNull Menu menu) {
        }

        @Override
        public void onPrepareMenu(@NonNull Menu menu) {
        }

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
        {
            if(menuItem.isCheckable())
                menuItem.setChecked(true);

            // Unknown ids return false so the click can be offered to other menu handlers.
            int menuItemId = menuItem.getItemId();
            if(menuItemId == ViewIds.action_prev)
            {
                playbackService.stepBack();
            }
            else if(menuItemId == ViewIds.action_next)
            {
                playbackService.stepForward();
            }
            else if(menuItemId == ViewIds.action_clear_queue)
            {
                clearQueue();
            }
            else if(menuItemId == ViewIds.action_save_queue_to_playlist)
            {
                addToPlaylist();
            }
            else if(menuItemId == ViewIds.action_shuffle)
                toggleShuffle();
            else
                return false;

            return true;
        }
    };

    private final MediaPlayerManager.TrackListener playbackListener = new MediaPlayerManager.TrackListener() {

        @Override
        public void onVolumeChanged(int vol)
        {
            // Any volume change refreshes the adapter row for the current track from the player's
            // current media info.
            MediaInfoManager.MediaInfo track = playbackService.getCurrentMediaInfo();
            onInfoReady(track);
        }

        @Override
        public void onTrackChanged(MediaItem newTrack, int oldIndex)
        {
            // Scrolls to the new track only when neither selection mode nor an item popup is
            // active, so the list does not jump under the user's selection.
            updateTitle(actionMode == null && selectedItem == null);
        }
    };

    private final MediaPlayerManager.VolumeListener trackChangeListener = new MediaPlayerManager.VolumeListener() {

        @Override
        public void onBufferChanged(int index)
        {
            // Only the value 1 triggers a full queue rebuild; every other value is ignored.
            if(index == 1)
            {
                refreshQueue();
                updateTitle(true);
            }
        }
    };

    private final MediaPlayerManager.QueueListener queueListener = new MediaPlayerManager.QueueListener() {

        @Override
        public void onQueueChanged()
        {
            // Any queue change rebuilds the adapter from a fresh snapshot and scrolls to the
            // current track.
            refreshQueue();
            updateTitle(true);
        }
    };

    /**
     * The item whose popup menu is open; it counts as selected in isSelected and is reset when the
     * popup is dismissed.
     */
    public MediaSource selectedItem = null;
    /**
     * Layout position of selectedItem when its popup was opened, used to find the row again to
     * remove its highlight.
     */
    private int selectedPosition = -1;

    private final PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            // Source entries were added with order equal to their index in popupSources, so the
            // third entry (order 2) opens the Uri of popupSources.get(2).
            if(item.getGroupId() == ViewIds.group_add_to_playlist)
            {
                playUri((Uri) ((Pair) popupSources.get(item.getOrder())).second);
                return true;
            }

            // The remaining actions all act on the item the popup was opened for; without one, the
            // click is left unhandled.
            if(selectedItem == null)
                return false;

            int itemId = item.getItemId();
            if(itemId == ViewIds.action_play)
            {
                playItem(selectedItem);
            }
            else if(itemId == ViewIds.action_add_playlist)
            {
                showAddToPlaylist(selectedItem);
            }
            else if(itemId == ViewIds.action_enqueue)
            {
                enqueueItem(selectedItem);
            }
            else if(itemId == ViewIds.action_remove_from_q)
            {
                removeItem(selectedItem);
            }
            else if(itemId == ViewIds.action_star)
                setStarred(selectedItem, true);
            else if(itemId == ViewIds.action_unstar)
                setStarred(selectedItem, false);
            else if(itemId == ViewIds.action_edit_url)
                editUrl(selectedItem);
            else if(itemId == ViewIds.action_view_details)
                showDetails(selectedItem);
            else
                return false;
            return true;

        }
    };

    private final PopupMenu.OnDismissListener menuDismissListener = new PopupMenu.OnDismissListener() {
        @Override
        public void onDismiss(PopupMenu popupMenu)
        {
            // Dismissal clears the popup's target item and its row highlight.
            onMenuDismissed();
        }
    };

    /**
     * Dialog stage for adding items to a playlist. It is stored in the view model so it can be
     * reattached to a recreated fragment through attach. It works in one of two modes: a single
     * item with items null, or a list with item null. allItems is passed on as the addAfterPos
     * flag of insertAllIntoPlaylist.
     */
    private static class AddToPlaylistAction implements DialogInterface.OnClickListener, PreferenceHost.DialogListener, PendingStage {

        public final MediaSource item;
        public final  List items;
        public final boolean allItems;
        private final TrackSettings request ;
        /**
         * Current host fragment; null once the dialog has been dismissed, after which clicks are
         * ignored.
         */
        private QueueFragment fragment;
        private PreferenceHost dialog;

        public AddToPlaylistAction(TrackSettings request, List items, boolean allItems){
            this.request = request;
            this.item = null;
            this.items = items;
            this.allItems = allItems;
        }

        public AddToPlaylistAction(TrackSettings request, MediaSource item){
            this.request = request;
            this.item = item;
            this.items = null;
            this.allItems = false;
        }

        @Override
        public void attach(@NonNull Object context) {

            // The context must be a QueueFragment; any other object makes the cast throw, and the
            // callers then drop the stage.
            showDialog((QueueFragment) context);
        }

        /**
         * OK and Cancel both report to this object; the PreferenceHost shows the settings built
         * from request and is committed in a fresh transaction.
         */
        public void showDialog(QueueFragment outer){
            this.fragment = outer;

            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.mainActivity);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);

            PreferenceHost dialog = PreferenceHost.newInstance(request);
            dialog.setModal(true);
            dialog.setDialogListener(this);
            dialog.setStyle(PreferenceHost.STYLE_NORMAL, 0);

            dialog.setBuilder(builder);
            this.dialog = dialog;
            dialog.show(fragment.mainActivity.getSupportFragmentManager().beginTransaction(), "AddToPlaylistStage");
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            QueueFragment activeFragment = fragment;
            if(activeFragment == null)
                return;

            if(which == DialogInterface.BUTTON_POSITIVE)
            {
                // An existing playlist chosen in the dialog takes priority; otherwise a newly
                // created one is used, and if neither exists a message is shown instead.
                PlaybackQueue q = request.getSelectedPlaylist();
                if(q == null){
                    q = request.getNewPlaylist();
                }

                if(q != null){
                    // A null list means the action was created for a single item.
                    if(items == null)
                        activeFragment.insertIntoPlaylist(item, q);
                    else
                        activeFragment.insertAllIntoPlaylist(items, q, allItems);

                }else{
                    AppManager.showMessage(StringIds.playback_service_not_available, 0);
                }
            }
        }

        @Override
        public void onDismissed(@NonNull PreferenceHost host, DialogInterface dialog)
        {
            QueueFragment activeFragment = fragment;
            // Only the dialog this action showed counts, so a stale host from an earlier fragment
            // instance cannot clear the current stage; the links to fragment and dialog are then
            // dropped.
            if(activeFragment != null && this.dialog == host){
                activeFragment.onStageDismissed(this);
                this.dialog = null;
                fragment = null;
            }
        }
    }

    /**
     * Dialog stage that edits the title and URI of one stream item. On OK the edited values are
     * written back into the player's playlist snapshot.
     */
    private static class EditUrlAction implements DialogInterface.OnClickListener , PreferenceHost.DialogListener, PendingStage {

        private final TextSettings urlEditor;
        private final MediaItem stream;
        private String prefix = null;
        private QueueFragment fragment;
        private PreferenceHost dialog;

        public EditUrlAction(MediaItem item){
            stream = item;
            urlEditor = new TextSettings();
            String title = item.getTitle();
            // For source type -1 the title is split at its first comma; the part before it is kept
            // aside and rejoined on save. For example, "A,B,C" is shown as "B,C" with prefix "A".
            // Without a comma the title is shown whole and prefix stays null.
            if(item.getSourceType() == -1)
            {
                String[] st = title.split(",", 2);
                if(st.length == 2)
                {
                    prefix = st[0];
                    title = st[1];
                }
            }

            urlEditor.setTitle(title);
            urlEditor.setSubtitle(item.getUri().toString());
        }

        @Override
        public void attach(@NonNull Object context) {

            showDialog((QueueFragment)context);
        }

        public void showDialog(QueueFragment outer){
            fragment = outer;

            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.mainActivity);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);

            PreferenceHost dialog = PreferenceHost.newInstance(urlEditor);
            dialog.setModal(true);
            dialog.setDialogListener(this);
            dialog.setStyle(PreferenceHost.STYLE_NORMAL, 0);

            dialog.setBuilder(builder);
            this.dialog = dialog;

            // Detach a dialog left over from a previous instance before showing the new one
            FragmentManager mgr = fragment.mainActivity.getSupportFragmentManager();
            FragmentTransaction transaction = mgr.beginTransaction();
            PreferenceHost prevDialog = (PreferenceHost) mgr.findFragmentByTag("EditURLStage");
            if(prevDialog != null)
            {
                // With its listener cleared, the leftover dialog no longer reports clicks or
                // dismissal to its old action while it is removed in the same transaction.
                prevDialog.setDialogListener(null);
                transaction.remove(prevDialog);
            }
            dialog.show(transaction, "EditURLStage");
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            QueueFragment activeFragment = fragment;
            if(activeFragment == null)
                return;

            if(which != DialogInterface.BUTTON_POSITIVE)
                return;

            // Reattaches the hidden prefix, so an edited title "D" with prefix "A" is saved as
            // "A,D".
            String newName = urlEditor.getTitle();
            if(prefix != null)
                newName = prefix + ","+newName;

            // The edited subtitle is parsed as the new URI. Success redraws the whole list, and
            // failure shows an error message with nothing else changed.
            Uri uri = Uri.parse(urlEditor.getSubtitle());
            if(activeFragment.playbackService.getPlaylistSnapshotA().updateEntry(stream, uri, newName, true))
            {
                activeFragment.adapter.notifyDataSetChanged();
            }
            else
            {
                AppManager.showMessage(StringIds.error_editing_media_item, -1);
            }
        }

        @Override
        public void onDismissed(@NonNull PreferenceHost host, DialogInterface dialog)
        {
            QueueFragment activeFragment = fragment;
            if(activeFragment != null && this.dialog == host){
                activeFragment.onStageDismissed(this);
                this.dialog = null;
                fragment = null;
            }
        }
    }

    /**
     * Read-only details dialog with only an OK button. Its content comes from the session
     * controller's createItemSource for the item.
     */
    private static class DetailsAction implements DialogInterface.OnClickListener, PreferenceHost.DialogListener, PendingStage {

        public final MediaSource item;
        private QueueFragment fragment;
        private PreferenceHost dialog;

        public DetailsAction(MediaSource item){
            this.item = item;
        }

        @Override
        public void attach(@NonNull Object context) {

            showDialog((QueueFragment) context);
        }

        public void showDialog(QueueFragment outer){
            this.fragment = outer;

            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.mainActivity);
            builder.setPositiveButton(android.R.string.ok, this);


            PreferenceHost dialog = PreferenceHost.newInstance(fragment.mainActivity.getSessionController().createItemSource(item));
            dialog.setModal(true);
            dialog.setDialogListener(this);
            dialog.setStyle(PreferenceHost.STYLE_NORMAL, 0);

            dialog.setBuilder(builder);
            this.dialog = dialog;
            dialog.show(fragment.mainActivity.getSupportFragmentManager().beginTransaction(), "MediaDetailsStage");
        }

        /**
         * OK simply closes the dialog; cleanup happens in onDismissed.
         */
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        }

        @Override
        public void onDismissed(@NonNull PreferenceHost host, DialogInterface dialog)
        {
            QueueFragment activeFragment = fragment;
            if(activeFragment != null && this.dialog == host){
                activeFragment.onStageDismissed(this);
                this.dialog = null;
                fragment = null;
            }
        }
    }

    /**
     * Row callbacks from QueueAdapter; itemCallbacks implements them and is handed to every
     * adapter created in refreshQueue.
     */
    public interface ItemActionListener
    {
        void startDrag(RecyclerView.ViewHolder holder, MediaSource item);
        void onItemSelected(MediaSource info);
        boolean onItemLongPress(MediaSource info);
        void openItemMenu(MediaSource info);
    }

    private final ItemActionListener itemCallbacks = new ItemActionListener()
    {
        @Override
        public void startDrag(RecyclerView.ViewHolder holder, MediaSource info)
        {
            // Needed because isLongPressDragEnabled returns false, so a drag starts only when the
            // adapter calls this.
            itemTouchHelper.startDrag(holder);
        }

        @Override
        public void onItemSelected(MediaSource info)
        {
            // While selection mode is active, taps toggle selection instead of playing the item.
            if(actionMode != null)
                toggleItemSelection(info);
            else
                QueueFragment.this.onItemClick(info);
        }

        @Override
        public boolean onItemLongPress(MediaSource info)
        {
            // A long press always consumes the event; it starts selection mode if none is active
            // and then selects the pressed item.
            if(actionMode != null)
            {
                toggleItemSelection(info);
                return true;
            }

            // actionMode is assigned before toggling so toggleItemSelection can set the mode's
            // title to the new count.
            actionMode = mainActivity.startSupportActionMode(actionModeCallback);
            toggleItemSelection(info);
            return true;
        }

        @Override
        public void openItemMenu(MediaSource info)
        {
            // Opening an item's popup ends selection mode, so a popup target and a multi-selection
            // never coexist.
            if(actionMode != null)
                actionMode.finish();
            showItemMenu(info);
        }
    };

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(MenuResIds.queue_selection_menu, menu);
            // The navigation drawer stays locked closed while selecting; onDestroyActionMode
            // unlocks it.
            mainActivity.getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title is the number of selected items; returning false reports that the menu
            // itself was not changed.
            mode.setTitle(String.valueOf(QueueFragment.this.viewModel.selectedSet.size()));
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            if(item.getItemId() == ViewIds.action_select_all){
                toggleSelectAll();
            }
            else if(item.getItemId() == ViewIds.action_selection){
                // The selection submenu's entries are enabled or shown according to the current
                // selection each time it is opened.
                updateSelectionMenu(mode.getMenu());
            }
            else if(item.getGroupId() == ViewIds.group_selected){
                // Collected in queue order by getSelectedItems; every action below ends the mode
                // after running.
                List selectedItems = getSelectedItems();
                if(item.getItemId() == ViewIds.action_add_selected_to_playlist){
                    showAddToPlaylist(selectedItems);
                    mode.finish();
                    return true;
                }
                else if(item.getItemId() == ViewIds.action_enqueue_selected){
                    // Adds the selected items to the player queue through the session controller.
                    clearStageIfActive(selectedItems);
                    mode.finish();
                    return true;
                }
                else if(item.getItemId() == ViewIds.action_star_all){
                    setStarredAll(selectedItems, true);
                    mode.finish();
                    return true;
                }
                else if(item.getItemId() == ViewIds.action_unstar_all){
                    setStarredAll(selectedItems, false);
                    mode.finish();
                    return true;
                }
                else if(item.getItemId() == ViewIds.action_remove_selected){
                    removeItems(selectedItems);
                    mode.finish();
                    return true;
                }

            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The selection is cleared only while interactive. When the mode ends because the view
            // is stopped or recreated, the view model keeps the selection so selection mode can be
            // restored with it.
            if(viewModel.appState == Interactive)
                clearSelection();
            actionMode = null;
            // Full refresh so every row redraws without its selection mark.
            recyclerView.getAdapter().notifyDataSetChanged();
            mainActivity.getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    };
    /**
     * Non-null exactly while selection mode runs; taps, swipes and menus check it to change
     * behavior.
     */
    ActionMode actionMode;

    /**
     * Vertical drags reorder the queue; the swipe directions given here are replaced in
     * onCreateView according to the swipe preference.
     */
    private final ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,  ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT){

        @Override
        public boolean isLongPressDragEnabled()
        {
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target)
        {
            // A holder being removed or rebound reports a negative position; such moves are
            // rejected.
            int fromPos = viewHolder.getBindingAdapterPosition();
            int toPos = target.getBindingAdapterPosition();
            if(fromPos < 0 || toPos < 0)
                return false;

            // The adapter decides whether the move happened; the title is updated without
            // scrolling so the list stays where the user is dragging.
            boolean moved = adapter.moveItem(fromPos, toPos);
            if(moved)
                updateTitle(false);
            return moved;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
        {
            int pos = viewHolder.getBindingAdapterPosition();
            if(pos < 0)
                return;

            // The swiped row is removed through the adapter, the title count is updated and any
            // selection mode is ended.
            adapter.removeItem(pos);
            updateTitle(false);
            if(actionMode != null)
                actionMode.finish();
        }
    };

    public static QueueFragment newInstance(){

        return new QueueFragment();
    }

    /**
     * Returns null when no holder is bound at that layout position, for example when the row is
     * scrolled off screen.
     */
    public View findItemViewAt(int index)
    {
        QueueAdapter.ItemHolder holder = findViewHolderAt(index);
        if(holder == null)
            return  null;

        return holder.rootView;
    }

    public QueueAdapter.ItemHolder findViewHolderAt(int index)
    {
        return (QueueAdapter.ItemHolder) recyclerView.findViewHolderForLayoutPosition(index);
    }

    /**
     * Walks the playlist and keeps items in the selected set, so the result follows queue order
     * rather than tap order. Selected items no longer in the playlist are left out.
     */
    public List getSelectedItems()
    {
        ArrayList items = new ArrayList<>();
        items.ensureCapacity(viewModel.selectedSet.size());
        for(Object info : (Iterable<MediaSource>) viewModel.playlist)
        {
            if(viewModel.selectedSet.contains(info))
                items.add((MediaSource)info);
        }
        return items;
    }

    /**
     * Opens the add-to-playlist dialog for one item through startStage, so it survives recreation.
     */
    protected void showAddToPlaylist(MediaSource item){

        TrackSettings settings = new TrackSettings(mainActivity.getSessionController(), getString(StringIds.add_to_playlist_menu_title) , item);
        startStage(new AddToPlaylistAction(settings, item));
    }

    /**
     * List variant; allItems is false here, unlike the whole-queue save in addToPlaylist.
     */
    protected void showAddToPlaylist(List items){
        TrackSettings settings = new TrackSettings(mainActivity.getSessionController(), getString(StringIds.add_to_playlist_menu_title) , items);
        startStage(new AddToPlaylistAction(settings, items, false));
    }

    /**
     * For a shuffled target with a pending intent, the user must first confirm through that
     * intent. On RESULT_OK the item is added through the screen controller looked up again from
     * AppManager, and if none exists nothing is added. Otherwise the item is added at once.
     */
    protected void insertIntoPlaylist(MediaSource media, PlaybackQueue targetQueue){

        if(targetQueue.isShuffled())
        {
            PendingIntent pendingIntent = targetQueue.getPendingIntent();
            if(pendingIntent == null) {
                mainActivity.getSessionController().runItemAction(media, targetQueue);
                return;
            }

            mainActivity.launchIntentSender(pendingIntent, (activityResult) -> {

                int resultCode = activityResult.getResultCode();
                if (resultCode == Activity.RESULT_OK)
                {
                    MainScreenController controller = AppManager.getScreenController();
                    if(controller != null)
                        controller.runItemAction(media, targetQueue);
                }
            });
        }
        else
            mainActivity.getSessionController().runItemAction(media, targetQueue);
    }

    /**
     * Same confirmation flow as insertIntoPlaylist for a list; addAfterPos is passed through
     * unchanged in every path.
     */
    protected void insertAllIntoPlaylist(List mediaList, PlaybackQueue targetQueue, boolean addAfterPos){

        if(targetQueue.isShuffled())
        {
            PendingIntent pendingIntent = targetQueue.getPendingIntent();
            if(pendingIntent == null) {
                mainActivity.getSessionController().runBatchAction(mediaList, targetQueue, addAfterPos);
                return;
            }

            mainActivity.launchIntentSender(pendingIntent, (activityResult) -> {

                int resultCode = activityResult.getResultCode();
                if (resultCode == Activity.RESULT_OK)
                {
                    MainScreenController controller = AppManager.getScreenController();
                    if(controller != null)
                        controller.runBatchAction(mediaList, targetQueue, addAfterPos);
                }
            });
        }
        else
            mainActivity.getSessionController().runBatchAction(mediaList, targetQueue, addAfterPos);
    }

    protected void playUri(Uri uri)
    {
        // Does nothing when the fragment is detached.
        if(mainActivity == null)
            return;

        mainActivity.openUri(uri);
    }

    public boolean isSelected(MediaSource media)
    {
        // True for items in the multi-selection and for the popup's target item.
        return  viewModel.selectedSet.contains(media) || selectedItem == media;
    }

    protected void onItemClick(MediaSource item)
    {
        playItem(item);
    }

    /**
     * Both branches jump the player to the item's index; only when the player is not streaming now
     * does it also call playAfterFocus to start playback.
     */
    protected void playItem(MediaSource item)
    {
        int index = viewModel.playlist.indexOf(item);
        if(playbackService.isStreamingNow())
        {
            playbackService.setCurrentIndex(index);
        }
        else
        {
            playbackService.setCurrentIndex(index);
            playbackService.playAfterFocus();
        }
    }

    protected void removeItem(MediaSource item)
    {
        // Removes by index and notifies just that row, so the adapter animates a single removal.
        int index = viewModel.playlist.indexOf(item);
        viewModel.playlist.remove(index);
        adapter.notifyItemRemoved(index);

        updateTitle(false);
    }

    protected void removeItems(List selectedItems)
    {
        // Removes every selected item from the playlist and redraws the whole list, since the
        // removed rows need not be contiguous.
        viewModel.playlist.removeAll(selectedItems);
        adapter.notifyDataSetChanged();

        updateTitle(false);
    }

    protected void clearQueue(){

        viewModel.playlist.clear();
        adapter.notifyDataSetChanged();
        updateTitle(false);
    }

    /**
     * Resets the set and its positive-position count together so the two always agree.
     */
    protected void clearSelection(){

        viewModel.selectedSet.clear();
        viewModel.selectedCount = 0;
    }

    protected void onMenuDismissed()
    {
        // Popup state is reset even when the row is no longer bound; the highlight is cleared only
        // if its view is still found.
        if(selectedItem != null)
        {
            View holder = findItemViewAt(selectedPosition);

            selectedItem = null;
            selectedPosition = -1;
            if(holder == null)
                return;
            holder.setSelected(false);
            holder.invalidate();
        }
    }

    protected void showItemMenu(MediaSource item)
    {
        // The popup opens only for an item that is in the playlist and has a bound row to anchor
        // to; otherwise nothing happens.
        int index = viewModel.playlist.indexOf(item);
        if(index == -1)
            return;

        QueueAdapter.ItemHolder holder = findViewHolderAt(index);
        if(holder == null)
            return;

        // Recorded before the popup shows so menuItemListener and isSelected know the target.
        selectedItem = item;
        selectedPosition = index;

        recyclerView.scrollToPosition(index);

        PopupMenu popupMenu = new PopupMenu(mainActivity, holder.actionButton);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();

        menuInflater.inflate(MenuResIds.queue_item_menu, menu);

        PlaybackActions actions = mainActivity.getSessionController().getStorageSource();
        long position = selectedItem.getPosition();

        // Star or unstar is offered only for items with a positive position and an available
        // storage source; the result of seekTo decides which one shows. Otherwise both are hidden.
        if(position > 0 && actions != null)
        {
            boolean isStarred = (actions.seekTo(selectedItem.getPosition()));

            MenuItem starItem = menu.findItem(ViewIds.action_star);
            starItem.setVisible(!isStarred);

            starItem = menu.findItem(ViewIds.action_unstar);
            starItem.setVisible(isStarred);

        }
        else
        {
            MenuItem starItem = menu.findItem(ViewIds.action_star);
            starItem.setVisible(false);

            starItem = menu.findItem(ViewIds.action_unstar);
            starItem.setVisible(false);

        }
        // URL editing is offered only for streams that MediaInfoManager reports as editable, which
        // also makes the MediaItem cast in editUrl hold.
        menu.findItem(ViewIds.action_edit_url)
                .setVisible(MediaInfoManager.isEditableStream(item));

        MenuItem subMenuItem = menu.findItem(ViewIds.action_sources);
        popupSources = mainActivity.getSessionController().findItemSources(item);
        // Without sources the submenu is hidden. Otherwise each source is added with id and order
        // equal to its index, for example 0 and 1 for two sources, and its first element as the
        // label.
        if(popupSources == null)
            subMenuItem.setVisible(false);
        else
        {
            int index1 = 0;
            Menu subMenu = subMenuItem.getSubMenu();

            for(Pair<String, Uri> x : (List<Pair<String, Uri>>)popupSources) {
                subMenu.add(ViewIds.group_add_to_playlist, index1, index1, x.first);
                index1++;
            }
        }


        popupMenu.setOnMenuItemClickListener(menuItemListener);
        popupMenu.setOnDismissListener(menuDismissListener);

        // Highlights the row until the popup is dismissed.
        holder.rootView.setSelected(true);
        holder.rootView.invalidate();
        popupMenu.show();
    }

    public boolean isShuffleEnabled()
    {
        // Returns the flag cached by the last refreshQueue, not a fresh query of the player.
        return viewModel.isShuffleOn;
    }

    protected void toggleShuffle()
    {
        // Acts only in shuffle mode: the player reshuffles and the list and title are refreshed.
        if(viewModel.isShuffleOn)
        {
            playbackService.reshuffle();
            adapter.notifyDataSetChanged();
            updateTitle(true);
        }
    }

    private void onImageLoaded(String artUri, Bitmap image)
    {
        // Callbacks that arrive before the first refreshQueue has created an adapter are dropped.
        if(adapter == null)
            return;

        adapter.onImageLoaded(artUri, image);
    }

    private void onInfoReady(TrackInfo info)
    {
        if(adapter == null)
            return;

        adapter.updateTrack(info);
    }

    /**
     * Must run after the recycler view exists. The shuffle flag is read before the snapshot
     * because it selects which ordering getList returns. A new adapter replaces the old one each
     * time. folderName is the title prefix used by updateTitle.
     */
    public void refreshQueue(){

        if(prevItem != null && nextItem != null)
            updateNavTitles();

        viewModel.isShuffleOn = playbackService.isShuffleEnabled();
        viewModel.playlist = playbackService.getPlaylistSnapshotA().getList(this.viewModel.isShuffleOn);
        viewModel.folderName = mainActivity.getResources().getString(StringIds.rename_playlist_title);
        if(shuffleItem != null)
            shuffleItem.setVisible(viewModel.isShuffleOn);

        adapter = new QueueAdapter(viewModel.playlist, itemCallbacks, this);
        recyclerView.setAdapter(adapter);
    }

    protected void addToPlaylist()
    {
        // An empty queue shows a message instead of opening the dialog.
        if(viewModel.playlist.isEmpty())
        {
            AppManager.showMessage(StringIds.please_select_one_or_more_tracks, -1);
            return;
        }

        TrackSettings settings = new TrackSettings(mainActivity.getSessionController(), getString(StringIds.save_queue_as_playlist_title) , viewModel.playlist);
        // Saves the whole queue with allItems true.
        startStage(new AddToPlaylistAction(settings, viewModel.playlist, true));
    }

    protected void editUrl(MediaSource item)
    {
        startStage(new EditUrlAction((MediaItem) item));
    }

    protected void toggleSelectAll()
    {
        // If the selected count equals the queue length everything is deselected. Otherwise the
        // selection is rebuilt from scratch: with 5 items, 3 of which have a positive position,
        // the set holds 5 and selectedCount becomes 3.
        if(viewModel.selectedSet.size() == viewModel.playlist.size())
            clearSelection();
        else
        {
            clearSelection();
            for(MediaSource m : (Iterable<MediaSource>)viewModel.playlist)
            {
                viewModel.selectedCount += m.getPosition() > 0 ? 1 : 0;
                viewModel.selectedSet.add(m);
            }
        }
        adapter.notifyDataSetChanged();
        if(actionMode != null)
            actionMode.setTitle(String.valueOf(viewModel.selectedSet.size()));
    }

    private void onStageDismissed(PendingStage stage)
    {
        // The stage is forgotten only if it is still current and the fragment is interactive. A
        // dialog torn down during stop or recreation stays pending so resumePendingStage can show
        // it again.
        if(viewModel.pendingStage == stage && viewModel.appState == Interactive)
            viewModel.pendingStage = null;
    }

    private void resumePendingStage()
    {
        // Reattaches the stage kept in the view model; if attaching throws, the stage is printed
        // and discarded.
        if(viewModel.pendingStage != null)
        {
            try {
                viewModel.pendingStage.attach(this);
            }
            catch (Exception e1){
                e1.printStackTrace();
                viewModel.pendingStage = null;
            }
        }
    }

    /**
     * Does nothing without a storage source. If the source is active, the change needs
     * confirmation through its pending intent and is applied by the screen controller's storage
     * source after RESULT_OK. A null intent cancels it, and an inactive source applies the change
     * at once.
     */
    protected void setStarred(MediaSource item, boolean star){

        PlaybackActions actions = (mainActivity.getSessionController().getStorageSource());
        if(actions == null)
            return;

        if(actions.isActive())
        {
            PendingIntent pendingIntent = actions.buildPlayIntent(item, star);
            if(pendingIntent == null)
                return;

            mainActivity.launchIntentSender(pendingIntent, (activityResult) -> {

                int resultCode = activityResult.getResultCode();
                if (resultCode == Activity.RESULT_OK)
                {
                    MainScreenController controller = AppManager.getScreenController();
                    if(controller != null)
                    {
                        PlaybackActions actions1 = controller.getStorageSource();
                        if(actions1 != null)
                            actions1.canPlay(item,star);
                    }
                }
            });
        }
        else
            actions.canPlay(item,star);

    }

    /**
     * List version of setStarred, with the same confirmation flow through buildQueueIntent and
     * enqueueAll.
     */
    protected void setStarredAll(List items, boolean star){

        PlaybackActions actions = mainActivity.getSessionController().getStorageSource();
        if(actions == null)
            return;

        if(actions.isActive())
        {
            PendingIntent pendingIntent = actions.buildQueueIntent(items, star);
            if(pendingIntent == null)
                return;

            mainActivity.launchIntentSender(pendingIntent, (activityResult) -> {

                int resultCode = activityResult.getResultCode();
                if (resultCode == Activity.RESULT_OK)
                {
                    MainScreenController controller = AppManager.getScreenController();
                    if(controller != null)
                    {
                        PlaybackActions actions1 = controller.getStorageSource();
                        if(actions1 != null)
                            actions1.enqueueAll(items,star);
                    }
                }
            });
        }
        else
            actions.enqueueAll(items, star);

    }

    private void startStage(PendingStage task){
        // The activity is notified first. The stage is then stored before attach, so a failing
        // attach can clear it and a successful one leaves it ready to be reattached after
        // recreation.
        mainActivity.notifyPlaybackStopped();
        viewModel.pendingStage = task;
        try {
            viewModel.pendingStage.attach(this);
        }
        catch (Exception e1) {
            e1.printStackTrace();
            viewModel.pendingStage = null;
        }

    }

    protected void enqueueItem(MediaSource item){

        // Adds one item to the player queue through the session controller.
        MainScreenController controller = mainActivity.getSessionController();
        controller.enqueue(item);

    }

    protected void clearStageIfActive(List items){

        // Adds all given items to the player queue; no stage is examined or cleared here.
        MainScreenController controller = mainActivity.getSessionController();
        controller.enqueueAll(items);

    }

    protected void showDetails(MediaSource item){

        // Shows the details dialog as a pending stage so it reappears after recreation.
        startStage(new DetailsAction(item));
    }

    private  void toggleItemSelection(MediaSource info)
    {
        // selectedCount tracks how many selected items have a positive position
        if(viewModel.selectedSet.contains(info))
        {
            viewModel.selectedSet.remove(info);
            viewModel.selectedCount -= info.getPosition() > 0 ? 1 : 0;
            // Deselecting the last item ends selection mode.
            if(actionMode != null && viewModel.selectedSet.isEmpty())
                actionMode.finish();
        }
        else
        {
            viewModel.selectedSet.add(info);
            viewModel.selectedCount += info.getPosition() > 0 ? 1 : 0;
        }
        if(actionMode != null)
            actionMode.setTitle(String.valueOf(viewModel.selectedSet.size()));
    }

    protected void updateSelectionMenu(Menu menu)
    {
        // Starring is offered only up to this many selected items
        int selectionSetCountLimit = Build.VERSION.SDK_INT >= 30 ? 4096 : 128;

        int selectCount = viewModel.selectedSet.size();
        // Starring needs at least one selected item, every selected item with a positive position,
        // and a count within the limit. For example, 200 such items on SDK 29 exceed 128 and hide
        // both star actions.
        boolean favoritesEnabled = selectCount >  0
                && viewModel.selectedCount == selectCount && viewModel.selectedCount <= selectionSetCountLimit;

        // Adding to a playlist is disabled, and enqueue and remove are hidden, when nothing is
        // selected.
        menu.findItem(ViewIds.action_add_selected_to_playlist).setEnabled(selectCount > 0);
        menu.findItem(ViewIds.action_enqueue_selected).setVisible(selectCount > 0);
        menu.findItem(ViewIds.action_star_all).setVisible(favoritesEnabled);
        menu.findItem(ViewIds.action_unstar_all).setVisible(favoritesEnabled);
        menu.findItem(ViewIds.action_remove_selected).setVisible(selectCount > 0);

    }

    /**
     * Needs the menu items captured in onCreateMenu. Counts of 3 and 5 give titles "<3" and "5>",
     * and a count of zero disables that direction.
     */
    protected void updateNavTitles()
    {

        int prevCount = playbackService.getPreviousCount();
        int nextCount = playbackService.getNextCount();
        prevItem.setTitleCondensed(String.format("<%1$s", prevCount));
        prevItem.setEnabled(prevCount > 0);

        nextItem.setTitleCondensed(String.format("%1$s>", nextCount));
        nextItem.setEnabled(nextCount > 0);
    }

    /**
     * Needs an adapter, so it must follow refreshQueue. With folder name X, index 4 and 10 items
     * the title is "X: 5/10". In shuffle mode with the index shown and play-order index 1 it is
     * "X: 5(2)/10". With no current item it is "X: 10", or just "X" for an empty queue.
     */
    public void updateTitle(boolean scrollToCurrent)
    {
        // Marks the player's current item in the adapter before the title is built.
        adapter.setSelectedItem(playbackService.getCurrentItem());
        int queueIndex = playbackService.getCurrentIndex();
        int count = this.playbackService.getQueueSize();
        String title=null;
        if(queueIndex >= 0)
        {
            if(viewModel.isShuffleOn && AppManager.INSTANCE.getPreferences().isShuffleIndexShown())
            {
                int historyIndex = playbackService.getPlaybackOrderIndex(false);
                title = String.format("%1$s: %2$s(%3$s)/%4$s", viewModel.folderName, (queueIndex+1), (historyIndex+1), count);
            }
            else
                title = String.format("%1$s: %2$s/%3$s", viewModel.folderName, (queueIndex+1), count);
            // Scrolls only when asked and only when there is a current item.
            if(scrollToCurrent)
                recyclerView.scrollToPosition(queueIndex);
        }
        else
        {
            if(count > 0)
                title = String.format("%1$s: %2$s", viewModel.folderName, count);
            else
                title = viewModel.folderName;
        }

        mainActivity.setTitle(title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity can host this fragment; any other context throws at attach time.
        if(context instanceof MainActivity)
            mainActivity = (MainActivity) context;
        else
            throw new RuntimeException(context + " must be instance of MainActivity");
    }

    @Override
    public void onCreate(@Nullable Bundle state)
    {

        super.onCreate(state);
        playbackService = AppManager.INSTANCE.getPlayerService();
        // The view model is scoped to this fragment, so an existing playlist means the fragment is
        // being recreated rather than started fresh.
        viewModel = new ViewModelProvider(this).get(QueueViewModel.class);
        if(viewModel.playlist == null)
            firstStart = true;
        else
            viewModel.appState = Reinitializing;

        // Cover-art listeners are registered on this object in onStart.
        mediaLibrary = mainActivity.getSessionController().getAppState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Overrides the state from onCreate: a saved bundle means reinitializing, no bundle means
        // a fresh start.
        viewModel.appState = savedInstanceState == null ? Initializing : Reinitializing;
        View view = inflater.inflate(LayoutIds.fragment_queue_view, container, false);
        Context context = view.getContext();
        recyclerView = view.findViewById(ViewIds.queue_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Swipe removal follows the swipe preference; 0 turns swiping off while drag reordering
        // stays available.
        int dragDirs = AppManager.INSTANCE.getPreferences().isSwipeEnabled() ? (ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) : 0;

        swipeCallback.setDefaultSwipeDirs(dragDirs);
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Builds the first adapter now that the recycler view is set up.
        refreshQueue();

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // onStop has already set the state to Idle, so ending the mode here keeps the selection in
        // the view model for restoration.
        if(actionMode != null)
            actionMode.finish();

        onMenuDismissed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Set first so that from now on dismissed dialogs and ended selection modes clear their
        // state.
        viewModel.appState = Interactive;

        // Each registration here is paired with a removal in onStop.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.STARTED);
        playbackService.addTrackListener(playbackListener);
        playbackService.addQueueListener(queueListener);
        playbackService.addVolumeListener(trackChangeListener);
        mediaLibrary.addListener(coverArtListener);
        MediaInfoManager.getInstance().addListener(metadataListener);

        // Only the very first start scrolls to the current track.
        updateTitle(firstStart);
        firstStart = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Remembers whether selection mode was open so onViewStateRestored can reopen it.
        viewModel.restorePending = actionMode != null;
        viewModel.appState = Idle;

        requireActivity().removeMenuProvider(menuProvider);
        mediaLibrary.removeListener(coverArtListener);
        playbackService.removeTrackListener(playbackListener);
        playbackService.removeQueueListener(queueListener);
        playbackService.removeVolumeListener(trackChangeListener);
        MediaInfoManager.getInstance().removeListener(metadataListener);
        // The playlist is saved each time the fragment stops.
        playbackService.savePlaylist();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        // Any selection mode still open is ended first. Since the state is not Interactive at this
        // point, the selection itself is kept.
        if(actionMode != null)
            actionMode.finish();

        // Restoring only happens with saved state and an attached activity: selection mode is
        // reopened if it was open, then any pending dialog is shown again.
        if(savedInstanceState != null && mainActivity != null)
        {
            // Reopen the selection mode that was active before the view was recreated
            if(viewModel.restorePending)
            {
                viewModel.restorePending = false;
                actionMode = mainActivity.startSupportActionMode(actionModeCallback);
            }

            resumePendingStage();
        }
    }


    /**
     * Holds the state that must survive view and fragment recreation. The selection set holds
     * MediaSource objects, and selectedCount counts only selected items with a positive position.
     */
    public static class QueueViewModel extends ViewModel {

        /**
         * Initializing or Reinitializing while the view is being built, Interactive between
         * onStart and onStop, and Idle after onStop.
         */
        private MediaHelper.AppState appState = Initializing;
        private Playlist playlist = null;
        /**
         * The dialog stage currently open, kept so it can be reattached after recreation.
         */
        private PendingStage pendingStage = null;
        private boolean isShuffleOn;
        private String folderName;
        private final HashSet selectedSet = new HashSet();
        private int selectedCount = 0;
        /**
         * Set in onStop when selection mode was active, and consumed by onViewStateRestored.
         */
        private boolean restorePending;

        @Override
        protected void onCleared()
        {
            super.onCleared();
        }
    }
}
