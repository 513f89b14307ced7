/*
 * Shows one browsable media list in a RecyclerView. It turns taps, long presses, popup picks,
 * toolbar menu picks, swipes and drags into calls on the PlaybackService repository kept in
 * MediaListViewModel. The ViewModel outlives the fragment across re-creation and holds the
 * repository, the loaded items, both queries, the selection set with its four flag counters, the
 * id of the last expanded menu item and any pending dialog stage. A lifecycle state field
 * (Initializing, Reinitializing, Interactive, Idle) is checked by many callbacks, so only a
 * started fragment changes queries or selection. The repository reports back through
 * onQueueChanged, onReady and onProgress, which feed the adapter and the NowPlaying header.
 * Dialogs run as PendingStage objects stored in the ViewModel, and actions that need a system
 * grant launch a PendingIntent whose result arrives in a ViewModel callback.
 */
package com.seltenex.spectrolizer.ui;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.MenuProvider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.MediaItem;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.MainScreenController;
import com.seltenex.spectrolizer.service.MediaPlayerManager;
import app.colorpicker.DialogStyler;
import app.colorpicker.PreferenceHost;
import app.imagecache.ImageCache;
import app.imagecache.MediaInfoManager;
import app.imagecache.MediaLibrary;
import app.imagecache.MediaSource;
import app.imagecache.PlaybackActions;
import app.imagecache.PlaybackQueue;
import app.imagecache.PlaybackService;
import app.imagecache.PlayerSession;
import app.imagecache.SongDetails;
import app.imagecache.TrackInfo;
import app.settings.TrackSettings;
import app.res.LayoutIds;
import app.res.MenuResIds;
import app.res.StringIds;
import app.res.ViewIds;
import stage.PendingStage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Fragment for one media list. It must be attached to a MainActivity, and onAttach throws for any
 * other host. Instances come from newInstance; onCreate reads its "uri" and "cc" arguments only
 * when the ViewModel has no repository yet.
 */
@SuppressLint("SyntheticAccessor, UnknownNullness")
public class MediaItemListFragment extends Fragment implements PlaybackService.Callback {
    /**
     * Open-with entries for the popup that is open now, as Pairs of label (first) and Uri
     * (second). A submenu item's order is its index in this list.
     */
    private List menuEntries;
    /**
     * Action view of the filter menu item, rebuilt on each onCreateMenu. queryWatcher is attached
     * to it only while that item is expanded.
     */
    private AppCompatEditText searchInput;
    /**
     * Set when the search item expands while a saved query exists. The next onQueryTextChange is
     * then consumed and the saved query written back into the SearchView instead of being
     * replaced.
     */
    boolean queryPending;
    private SearchView searchView;
    /**
     * Contextual selection mode, or null. It is finished before popups, after swipes and on view
     * teardown; onDestroyActionMode sets it back to null.
     */
    ActionMode actionMode;
    /**
     * Holds all state that must survive re-creation of this fragment. It is read and written only
     * through MediaListViewModel's static accessors.
     */
    private MediaListViewModel viewModel;
    private MediaPlayerManager playerService;
    private MainActivity activity;
    private RecyclerView recyclerView;
    private MediaItemListAdapter adapter;
    private ItemTouchHelper touchHelper;
    private ImageCache mediaCache;
    /**
     * Search or filter item whose action view is expanded now, or null. saveState stores its id so
     * the menu can expand it again, and updateHeader hides the track header while it is set.
     */
    private MenuItem expandedItem;
    /**
     * Reset entry of the sort submenu. It is kept only when the details report isEditable and is
     * null otherwise, so every use checks for null.
     */
    private MenuItem resetSortItem;
    private MenuItem searchItem;
    private MenuItem filterItem;
    private MenuItem primaryDialogItem;
    private MenuItem secondaryDialogItem;
    private MenuItem infoItem;
    private MenuItem applyFilterItem;
    private MenuItem sortItem;
    private MenuItem iconItem;
    /**
     * Drawable id for the OSD menu item, where 0 hides the item. It is stored here so that
     * onCreateMenu can apply a value set before the menu exists.
     */
    private int iconResId = 0;

    /**
     * Builds the toolbar menu from the repository's SongDetails and routes its picks. onStart adds
     * it tied to the view lifecycle, and onStop removes it.
     */
    private final MenuProvider menuProvider = new MenuProvider() {
        // Item to expand on the next onPrepareMenu, which runs after onCreateMenu has given it an
        // action view and an expand listener. The field is then cleared, so the expansion happens
        // once.
        private MenuItem pendingExpandItem = null;

        @Override
        public void onMenuClosed(final Menu menu) {
        }

        @Override
        public void onPrepareMenu(final Menu menu) {
            // Expanding here makes the item's expand listener run, which hides the other items and
            // restores the saved query.
            if (pendingExpandItem != null) {
                pendingExpandItem.expandActionView();
                pendingExpandItem = null;
            }
        }

        @Override
        public boolean onMenuItemSelected(final MenuItem menuItem) {
            // A checkable entry is marked checked before it is acted on, so the sort submenu shows
            // the new choice the next time it opens.
            if (menuItem.isCheckable()) {
                menuItem.setChecked(true);
            }
            // A sort pick is mapped to a key string, and an unknown id gives an empty key that is
            // ignored but still consumed. The reset entry is enabled when the new key differs from
            // the details' composer value, and the key is then passed on through applySortKey.
            if (menuItem.getGroupId() == ViewIds.sort_group) {
                final String sortKey = getSortKey(menuItem.getItemId());
                if (!TextUtils.isEmpty(sortKey)) {
                    if (resetSortItem != null) {
                        resetSortItem.setEnabled(TextUtils.isEmpty(sortKey)
                                || !MediaListViewModel.getRepository(viewModel).getSongDetails()
                                        .getComposer().equals(sortKey));
                    }
                    applySortKey(sortKey);
                }
                return true;
            }
            // The dialog, filter, info, OSD and reset entries each call one method and consume the
            // pick.
            if (menuItem.getItemId() == ViewIds.action_secondary_dialog) {
                showSecondaryDialog();
                return true;
            }
            if (menuItem.getItemId() == ViewIds.action_primary_dialog) {
                showPrimaryDialog();
                return true;
            }
            if (menuItem.getItemId() == ViewIds.action_apply_filter) {
                applyFilter();
                return true;
            }
            if (menuItem.getItemId() == ViewIds.action_info) {
                showInfo();
                return true;
            }
            if (menuItem.getItemId() == ViewIds.action_osd) {
                openOsd();
                return true;
            }
            if (menuItem.getItemId() == ViewIds.sort_reset) {
                resetSort();
                return true;
            }
            // Returning false leaves unhandled ids to the activity's other menu handling.
            return false;
        }

        @Override
        public void onCreateMenu(final Menu menu, final MenuInflater inflater) {
            // Clears the menu and the old reset reference first, so nothing from an earlier
            // inflation is reused. With no playback URI the menu stays empty.
            menu.clear();
            resetSortItem = null;
            if (MediaListViewModel.getRepository(viewModel).getPlaybackUri() != null) {
                inflater.inflate(MenuResIds.media_list_options, menu);
                final SongDetails details = MediaListViewModel.getRepository(viewModel).getSongDetails();
                // The search item appears only when the details report hasVideo. It then gets a
                // fresh SearchView and the search expand listener.
                searchItem = menu.findItem(ViewIds.action_search);
                if (details.hasVideo()) {
                    searchItem.setVisible(true);
                    searchItem.setOnActionExpandListener(searchExpandListener);
                    searchView = new SearchView(getContext());
                    // The hint is set only when the details report hasArt. That is also the case
                    // in which onQueryTextSubmit passes the query to setSessionId.
                    searchView.setQueryHint(
                            MediaListViewModel.getRepository(viewModel).getSongDetails().hasArt()
                                    ? "\u23ce" : null);
                    searchView.setIconifiedByDefault(true);
                    // A large maximum width, so the expanded view can take the toolbar's width.
                    searchView.setMaxWidth(10000);
                    searchItem.setActionView(searchView);
                    // The saved id comes from saveState. When it matches, the item is queued to
                    // expand in onPrepareMenu.
                    if (searchItem.getItemId() == MediaListViewModel.getLastRequestId(viewModel)) {
                        pendingExpandItem = searchItem;
                    }
                } else {
                    searchItem.setVisible(false);
                }
                // The filter item appears only when the details report isLiked. It gets a new
                // single-line edit field as its action view.
                filterItem = menu.findItem(ViewIds.action_filter);
                if (details.isLiked()) {
                    filterItem.setVisible(true);
                    filterItem.setOnActionExpandListener(filterExpandListener);
                    searchInput = new AppCompatEditText(getContext());
                    searchInput.setMaxWidth(10000);
                    searchInput.setSingleLine(true);
                    filterItem.setActionView(searchInput);
                    if (filterItem.getItemId() == MediaListViewModel.getLastRequestId(viewModel)) {
                        pendingExpandItem = filterItem;
                    }
                } else {
                    filterItem.setVisible(false);
                }
                // Each remaining entry's visibility follows one details flag. The apply-filter
                // entry starts hidden; the filter expand listener shows it.
                primaryDialogItem = menu.findItem(ViewIds.action_primary_dialog);
                primaryDialogItem.setVisible(details.hasLyrics());
                secondaryDialogItem = menu.findItem(ViewIds.action_secondary_dialog);
                secondaryDialogItem.setVisible(details.isCompilation());
                infoItem = menu.findItem(ViewIds.action_info);
                infoItem.setVisible(details.isPlayable());
                applyFilterItem = menu.findItem(ViewIds.action_apply_filter);
                applyFilterItem.setVisible(false);
                iconItem = menu.findItem(ViewIds.action_osd);
                // Shown only after setOsdIcon has given a non-zero drawable id.
                iconItem.setVisible(iconResId != 0);
                iconItem.setIcon(iconResId);
                sortItem = menu.findItem(ViewIds.action_sort);
                // Sort entries exist only for keys listed in the details' genres list. With a null
                // or empty list, the whole sort item is hidden and the rest of the setup is
                // skipped.
                final List sortKeys = details.getGenres();
                if (sortKeys == null || sortKeys.isEmpty()) {
                    sortItem.setVisible(false);
                    return;
                }
                sortItem.setVisible(true);
                final Menu subMenu = sortItem.getSubMenu();
                final int size = subMenu.size();
                // The repository's current session id decides which sort entry is checked.
                final String selectedKey = MediaListViewModel.getRepository(viewModel).getCurrentSessionId();
                for (int i = 0; i < size; i++) {
                    final MenuItem item = subMenu.getItem(i);
                    // Only members of the sort group are mapped to keys. Each one is shown only if
                    // its key appears in the genres list.
                    if (item.getGroupId() == ViewIds.sort_group) {
                        final String entryKey = getSortKey(item.getItemId());
                        item.setVisible(sortKeys.contains(entryKey));
                        if (entryKey.equals(selectedKey)) {
                            item.setChecked(true);
                        }
                    }
                }
                // findItem may return null, so the reset entry is handled only when the inflated
                // menu contains it.
                final MenuItem resetItem = subMenu.findItem(ViewIds.sort_reset);
                if (resetItem != null) {
                    // Reset is shown only for editable details. It is enabled only when the
                    // checked key is empty or differs from the composer value: with composer
                    // "title" and key "title" it stays disabled, and with key "year" it is
                    // enabled.
                    final boolean resetAvailable = details.isEditable();
                    resetItem.setVisible(resetAvailable);
                    if (resetAvailable) {
                        resetSortItem = resetItem;
                        resetSortItem.setEnabled(TextUtils.isEmpty(selectedKey)
                                || !details.getComposer().equals(selectedKey));
                    }
                }
            }
        }
    };
    /**
     * The three listeners below are added in onStart and removed in onStop, so they fire only
     * while the fragment is started.
     */
    private final MediaInfoManager.MetadataListener mediaInfoListener =
            new MediaInfoManager.MetadataListener() {
                @Override
                public void onInfoReady(final MediaInfoManager.MediaInfo mediaInfo) {
                    // Forwards the info to the adapter through updateHeaderInfo. Nothing happens
                    // before onCreateView has created the adapter.
                    updateHeaderInfo(mediaInfo);
                }
            };
    private final ImageCache.ImageListener artworkListener =
            new ImageCache.ImageListener() {
                @Override
                public void onImageLoaded(final String uri, final Bitmap bitmap) {
                    // Hands the loaded bitmap to the adapter for the row showing that path, once
                    // an adapter exists.
                    onArtworkLoaded(uri, bitmap);
                }
            };
    private final MediaPlayerManager.TrackListener playerListener =
            new MediaPlayerManager.TrackListener() {

                @Override
                public void onVolumeChanged(final int volume) {
                    // A volume change refreshes the adapter's now-playing highlight from the
                    // player's current id.
                    onNowPlayingChanged(playerService.getCurrentId());
                }

                @Override
                public void onTrackChanged(final MediaItem mediaItem, final int index) {
                    // The new item and index are not used. The adapter reads the current id from
                    // the player, and nothing is done while no adapter exists.
                    if (adapter != null) {
                        adapter.setHighlightText(playerService.getCurrentId());
                    }
                }
            };
    /**
     * Click action for the header's FAB, set in updateHeader.
     */
    private final View.OnClickListener osdClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            openOsd();
        }
    };
    /**
     * Receives row events from MediaItemListAdapter. While an action mode is open, clicks toggle
     * selection; reorder mode blocks opening rows, popups and long-press selection.
     */
    private final ItemActionListener itemActionListener = new ItemActionListener() {

        @Override
        public void onDragStart(final RecyclerView.ViewHolder viewHolder, final MediaSource source) {
            // Drags start only in reorder mode while an ItemTouchHelper is attached.
            if (touchHelper != null && isReorderMode()) {
                touchHelper.startDrag(viewHolder);
            }
        }

        @Override
        public void onItemClick(final MediaSource source) {
            if (actionMode != null) {
                toggleSelection(source);
            } else if (!isReorderMode()) {
                openItem(source);
            }
        }

        @Override
        public boolean onItemLongClick(final MediaSource source) {
            // Multi-select is allowed only when the details report isCached and the list is not
            // being reordered. Returning false leaves the long press unconsumed.
            if (!MediaListViewModel.getRepository(viewModel).getSongDetails().isCached()
                    || isReorderMode()) {
                return false;
            }
            if (actionMode == null) {
                // The first long press opens the action mode; later ones only toggle rows.
                actionMode = activity.startSupportActionMode(actionModeCallback);
            }
            toggleSelection(source);
            return true;
        }

        @Override
        public void onItemMenu(final MediaSource source) {
            // A popup request first ends any selection. It then opens the popup for available
            // rows, or goes straight to delete confirmation for unavailable rows that are
            // downloaded.
            if (actionMode != null) {
                actionMode.finish();
            }
            if (!isReorderMode()) {
                if (source.isAvailable()) {
                    showItemMenu(source);
                } else if (source.isDownloaded()) {
                    deleteItem(source);
                }
            }
        }

        @Override
        public void onItemExpand(final MediaSource source, final View anchor) {
            // Row expansion ignores the item and the anchor and only marks the browser fragment
            // expanded.
            activity.getBrowserFragment().setExpanded(true);
        }
    };
    /**
     * Row whose popup menu is open. isSelected uses it, and popupDismissListener clears it.
     */
    private int pressedPosition = -1;
    /**
     * Item whose popup is open. isSelected compares it by identity, so that row stays highlighted
     * until clearPressedItem runs.
     */
    private MediaSource pressedItem = null;
    /**
     * Handles popup picks for pressedItem. Open-with entries are checked first, because they carry
     * their own Uri in menuEntries, found by the item's order.
     */
    private final PopupMenu.OnMenuItemClickListener popupItemClickListener =
            new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            if (item.getGroupId() == ViewIds.open_with_group) {
                // With three open-with entries, the orders are 0, 1 and 2, so picking order 1
                // opens the Uri in menuEntries.get(1).second.
                openUri((Uri) ((Pair) menuEntries.get(item.getOrder())).second);
                return true;
            }
            // With no pressed item, the other actions do nothing and the pick is reported as
            // unhandled.
            if (pressedItem == null) {
                return false;
            }
            final int itemId = item.getItemId();
            if (itemId == ViewIds.popup_play) {
                playItem(pressedItem);
            } else if (itemId == ViewIds.popup_enqueue) {
                enqueueItem(pressedItem, false);
            } else if (itemId == ViewIds.popup_enqueue_next) {
                enqueueItem(pressedItem, true);
            } else if (itemId == ViewIds.popup_bookmark) {
                bookmarkItem(pressedItem);
            } else if (itemId == ViewIds.popup_add_to_playlist) {
                addToPlaylist(pressedItem);
            } else if (itemId == ViewIds.popup_favorite_add) {
                setFavorite(pressedItem, true);
            } else if (itemId == ViewIds.popup_favorite_remove) {
                setFavorite(pressedItem, false);
            } else if (itemId == ViewIds.popup_delete) {
                deleteItem(pressedItem);
            } else if (itemId == ViewIds.popup_remove) {
                removeItem(pressedItem);
            } else if (itemId == ViewIds.popup_share) {
                shareItem(pressedItem);
            } else if (itemId == ViewIds.popup_details) {
                showDetails(pressedItem);
            } else {
                return false;
            }
            return true;
        }
    };
    /**
     * Clears the pressed state and the row highlight whenever the popup closes, whether or not an
     * entry was picked.
     */
    private final PopupMenu.OnDismissListener popupDismissListener = new PopupMenu.OnDismissListener() {

        @Override
        public void onDismiss(final PopupMenu menu) {
            clearPressedItem();
        }
    };
    /**
     * Attached to the filter field only while the filter item is expanded.
     */
    private final TextWatcher queryWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(final Editable editable) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                      final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                                  final int count) {
            // Ignores changes unless the fragment is Interactive, so only edits in a started
            // fragment update the stored filter query.
            if (MediaListViewModel.getState(viewModel) != MediaHelper.AppState.Interactive) {
                return;
            }
            MediaListViewModel.setFilterQuery(viewModel, s.toString());
        }
    };
    /**
     * Expand and collapse handling for the filter item. Expanding hides the other toolbar items
     * and shows the apply entry; collapsing restores visibility from the current details and has
     * the menu rebuilt.
     */
    private final MenuItem.OnActionExpandListener filterExpandListener =
            new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionCollapse(final MenuItem item) {
                    // With no activity (after onDetach), the collapse is still allowed but nothing
                    // is updated.
                    if (activity == null) {
                        return true;
                    }
                    expandedItem = null;
                    final SongDetails details =
                            MediaListViewModel.getRepository(viewModel).getSongDetails();
                    final List sortKeys = details.getGenres();
                    sortItem.setVisible(sortKeys != null && !sortKeys.isEmpty());
                    searchItem.setVisible(details.hasVideo());
                    secondaryDialogItem.setVisible(details.isCompilation());
                    primaryDialogItem.setVisible(details.hasLyrics());
                    infoItem.setVisible(details.isPlayable());
                    applyFilterItem.setVisible(false);
                    // Asks for the options menu to be rebuilt, which runs onCreateMenu again from
                    // the details.
                    activity.invalidateOptionsMenu();
                    // The watcher is removed before the query is reset, so later text changes in
                    // the field no longer reach the ViewModel.
                    searchInput.removeTextChangedListener(queryWatcher);
                    // Only an interactive fragment resets the filter query and calls
                    // playCompleted. In any other state the stored filter query stays in place.
                    if (MediaListViewModel.getState(viewModel) == MediaHelper.AppState.Interactive) {
                        MediaListViewModel.setFilterQuery(viewModel, null);
                        MediaListViewModel.getRepository(viewModel).playCompleted();
                    }
                    refreshHeader();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(final MenuItem item) {
                    // Returning false refuses the expansion when the fragment is detached.
                    if (activity == null) {
                        return false;
                    }
                    // Clears the header track; updateHeader keeps it cleared while expandedItem is
                    // set.
                    activity.getBrowserFragment().setTrack(null);
                    expandedItem = item;
                    sortItem.setVisible(false);
                    searchItem.setVisible(false);
                    secondaryDialogItem.setVisible(false);
                    primaryDialogItem.setVisible(false);
                    infoItem.setVisible(false);
                    applyFilterItem.setVisible(true);
                    // An empty filter query is seeded from the metadata's description. The text is
                    // set before the watcher is added, so setting it does not call setFilterQuery
                    // again.
                    if (TextUtils.isEmpty(MediaListViewModel.getFilterQuery(viewModel))) {
                        final TrackInfo info =
                                MediaListViewModel.getRepository(viewModel).getSongDetails().getMetadata();
                        if (info != null) {
                            MediaListViewModel.setFilterQuery(viewModel, info.getDescription().toString());
                        }
                    }
                    searchInput.setText(MediaListViewModel.getFilterQuery(viewModel));
                    searchInput.addTextChangedListener(queryWatcher);
                    searchInput.setCursorVisible(true);
                    searchInput.requestFocus();
                    // In reorder mode (isRepeatEnabled) the expansion ends here. Otherwise the
                    // repository's skipToNext is called as well.
                    if (MediaListViewModel.getRepository(viewModel).isRepeatEnabled()) {
                        return true;
                    }
                    MediaListViewModel.getRepository(viewModel).skipToNext();
                    return true;
                }
            };
    /**
     * Set on the SearchView only while the search item is expanded.
     */
    private final SearchView.OnQueryTextListener searchQueryListener =
            new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(final String query) {
                    // This is the first change after an expansion that found a saved query. The
                    // change is consumed and the saved query put back without submitting.
                    if (queryPending) {
                        queryPending = false;
                        if (!TextUtils.isEmpty(MediaListViewModel.getSearchQuery(viewModel))) {
                            searchView.setQuery(MediaListViewModel.getSearchQuery(viewModel), false);
                        }
                        return true;
                    }
                    // Outside Interactive, the change is reported unhandled and the stored query
                    // is kept.
                    if (MediaListViewModel.getState(viewModel) != MediaHelper.AppState.Interactive) {
                        return false;
                    }
                    // setSearchQuery runs a search only when the text differs from the stored
                    // query.
                    setSearchQuery(query);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(final String query) {
                    // For details with art, submit sends the stored query to setSessionId. For
                    // other details, performSearch already does that on each change, so submit
                    // only consumes the event.
                    if (MediaListViewModel.getRepository(viewModel).getSongDetails().hasArt()) {
                        MediaListViewModel.getRepository(viewModel)
                                .setSessionId(MediaListViewModel.getSearchQuery(viewModel));
                    }
                    return true;
                }
            };
    /**
     * Expand and collapse handling for the search item. The activity gets the SearchView while the
     * item is expanded and null afterwards.
     */
    private final MenuItem.OnActionExpandListener searchExpandListener =
            new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionCollapse(final MenuItem item) {
                    if (activity == null) {
                        return true;
                    }
                    expandedItem = null;
                    // The activity's reference to the SearchView is dropped before the menu is
                    // rebuilt.
                    activity.setSearchView(null);
                    final SongDetails details =
                            MediaListViewModel.getRepository(viewModel).getSongDetails();
                    final List sortKeys = details.getGenres();
                    sortItem.setVisible(sortKeys != null && !sortKeys.isEmpty());
                    secondaryDialogItem.setVisible(details.isCompilation());
                    filterItem.setVisible(details.isLiked());
                    primaryDialogItem.setVisible(details.hasLyrics());
                    infoItem.setVisible(details.isPlayable());
                    applyFilterItem.setVisible(false);
                    activity.invalidateOptionsMenu();
                    // The query listener is detached first, so text cleared by the collapse does
                    // not reach searchQueryListener; the explicit setSearchQuery(null) below is
                    // the only search.
                    searchView.setOnQueryTextListener(null);
                    // Runs only when Interactive, as in the filter collapse. Since setSearchQuery
                    // compares values, nothing is searched if no query was stored.
                    if (MediaListViewModel.getState(viewModel) == MediaHelper.AppState.Interactive) {
                        setSearchQuery(null);
                    }
                    refreshHeader();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(final MenuItem item) {
                    if (activity == null) {
                        return false;
                    }
                    expandedItem = item;
                    activity.getBrowserFragment().setTrack(null);
                    activity.setSearchView(searchView);
                    sortItem.setVisible(false);
                    secondaryDialogItem.setVisible(false);
                    filterItem.setVisible(false);
                    primaryDialogItem.setVisible(false);
                    infoItem.setVisible(false);
                    applyFilterItem.setVisible(false);
                    // A non-empty saved query arms queryPending before the listener is attached.
                    if (!TextUtils.isEmpty(MediaListViewModel.getSearchQuery(viewModel))) {
                        queryPending = true;
                    }
                    searchView.setOnQueryTextListener(searchQueryListener);
                    return true;
                }
            };

    /**
     * Contextual mode for multi-select. The drawer lock mode is set to 1 while it is open and back
     * to 0 when it ends; the selection is cleared on exit unless saveState flagged it to be kept.
     */
    private final ActionMode.Callback actionModeCallback =
            new ActionMode.Callback() {

                @Override
                public void onDestroyActionMode(final ActionMode mode) {
                    // saveState sets searchActive when the fragment stops with the mode open. In
                    // that case the selection is kept, so onViewStateRestored can reopen the mode
                    // over it.
                    if (!MediaListViewModel.isSearchActive(viewModel)) {
                        if (MediaListViewModel.getState(viewModel)
                                == MediaHelper.AppState.Interactive) {
                            clearSelection();
                        }
                        // Rebinds every row, so highlights match the cleared set.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    activity.getDrawer().setDrawerLockMode(0);
                    actionMode = null;
                }

                @Override
                public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                    mode.getMenuInflater().inflate(MenuResIds.media_list_selection, menu);
                    activity.getDrawer().setDrawerLockMode(1);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                    // Select-all toggles between all selectable rows and none. The actions entry
                    // recomputes the visible and enabled selection entries from the counters.
                    if (item.getItemId() == ViewIds.selection_select_all) {
                        toggleSelectAll();
                    } else if (item.getItemId() == ViewIds.selection_actions) {
                        updateActionMenu(mode.getMenu());
                    } else if (item.getGroupId() == ViewIds.selection_group) {
                        // Selection actions get the rows in list order from getSelection and end
                        // the mode after running. An id in the group that matches none of them
                        // returns false and keeps the mode open.
                        final List selected = getSelection();
                        final int itemId = item.getItemId();
                        if (itemId == ViewIds.selection_play) {
                            playItems(selected);
                        } else if (itemId == ViewIds.selection_enqueue) {
                            enqueueItems(selected, false);
                        } else if (itemId == ViewIds.selection_enqueue_next) {
                            enqueueItems(selected, true);
                        } else if (itemId == ViewIds.selection_bookmark) {
                            bookmarkItems(selected);
                        } else if (itemId == ViewIds.selection_add_to_playlist) {
                            addItemsToPlaylist(selected);
                        } else if (itemId == ViewIds.selection_share) {
                            shareItems(selected);
                        } else if (itemId == ViewIds.selection_favorite_add) {
                            setFavorites(selected, true);
                        } else if (itemId == ViewIds.selection_favorite_remove) {
                            setFavorites(selected, false);
                        } else if (itemId == ViewIds.selection_delete) {
                            deleteItems(selected);
                        } else if (itemId == ViewIds.selection_remove) {
                            removeItems(selected);
                        } else {
                            return false;
                        }
                        mode.finish();
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                    // Shows the selected count as the title. Returning false reports the menu as
                    // unchanged.
                    mode.setTitle(String.valueOf(MediaListViewModel.getSelectedItems(viewModel).size()));
                    return false;
                }
            };
    // Drag up/down to reorder, swipe left/right to remove.
    private final ItemTouchHelper.SimpleCallback swipeCallback =
            new ItemTouchHelper.SimpleCallback(3, 12) {

                // The drag flags 3 are UP|DOWN (1|2) and the swipe flags 12 are LEFT|RIGHT (4|8).
                // A negative position means the holder is no longer bound, and it is ignored.
                @Override
                public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
                    final int pos = viewHolder.getBindingAdapterPosition();
                    if (pos < 0) {
                        return;
                    }
                    // The adapter drops the row, and any open action mode ends.
                    adapter.removeItem(pos);
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                }

                @Override
                public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                      final RecyclerView.ViewHolder target) {
                    // The helper gets the adapter's result. Holders with no bound position refuse
                    // the move.
                    final int from = viewHolder.getBindingAdapterPosition();
                    final int to = target.getBindingAdapterPosition();
                    if (from < 0 || to < 0) {
                        return false;
                    }
                    return adapter.moveItem(from, to);
                }
            };

    /**
     * Shows again, on this fragment, a stage kept in the ViewModel after re-creation. If attaching
     * fails, the error is printed and the stage dropped, so it is not retried.
     */
    private void connectPendingService() {
        if (MediaListViewModel.getPendingAction(viewModel) != null) {
            try {
                MediaListViewModel.getPendingAction(viewModel).attach(this);
            } catch (Exception e1) {
                e1.printStackTrace();
                MediaListViewModel.setPendingAction(viewModel, null);
            }
        }
    }

    /**
     * Notifies the activity, then stores the stage before attaching it. Until finishPendingAction
     * clears it, a re-created fragment can show it again through connectPendingService.
     */
    private void showStage(final PendingStage stage) {
        activity.notifyPlaybackStopped();
        MediaListViewModel.setPendingAction(viewModel, stage);
        try {
            MediaListViewModel.getPendingAction(viewModel).attach(this);
        } catch (Exception e1) {
            e1.printStackTrace();
            MediaListViewModel.setPendingAction(viewModel, null);
        }
    }

    /**
     * Called from onStop. It records whether an action mode is open and which search or filter
     * item is expanded (0 for none); onViewStateRestored, onDestroyActionMode and onCreateMenu
     * read these back.
     */
    private void saveState() {
        MediaListViewModel.setSearchActive(viewModel, actionMode != null);
        MediaListViewModel.setLastRequestId(viewModel,
                expandedItem != null ? expandedItem.getItemId() : 0);
    }

    /**
     * Only seekable, available rows can be selected. Each toggle moves four counters by the row's
     * flags: selectedCount for a positive position, the favorite counter for isExplicit, the
     * locked counter for isDownloaded and the total counter for isFavorite. updateActionMenu
     * compares these counters with the set's size.
     */
    private void toggleSelection(final MediaSource source) {
        if (source.isSeekable() && source.isAvailable()) {
            if (MediaListViewModel.getSelectedItems(viewModel).contains(source)) {
                MediaListViewModel.getSelectedItems(viewModel).remove(source);
                // A downloaded, explicit row at position 12 lowers selectedCount, the favorite
                // counter and the locked counter by 1 each. It changes the total counter only if
                // it is also isFavorite.
                MediaListViewModel.setSelectedCount(viewModel,
                        MediaListViewModel.getSelectedCount(viewModel)
                                - ((source.isAvailable() && source.getPosition() > 0L) ? 1 : 0));
                MediaListViewModel.setSelectedFavoriteCount(viewModel,
                        MediaListViewModel.getSelectedFavoriteCount(viewModel)
                                - (source.isExplicit() ? 1 : 0));
                MediaListViewModel.setSelectedLockedCount(viewModel,
                        MediaListViewModel.getSelectedLockedCount(viewModel)
                                - (source.isDownloaded() ? 1 : 0));
                MediaListViewModel.setSelectedTotalCount(viewModel,
                        MediaListViewModel.getSelectedTotalCount(viewModel)
                                - (source.isFavorite() ? 1 : 0));
                // Removing the last selected row ends the action mode.
                if (actionMode != null && MediaListViewModel.getSelectedItems(viewModel).isEmpty()) {
                    actionMode.finish();
                }
            } else {
                MediaListViewModel.getSelectedItems(viewModel).add(source);
                MediaListViewModel.setSelectedCount(viewModel,
                        MediaListViewModel.getSelectedCount(viewModel)
                                + ((source.isAvailable() && source.getPosition() > 0L) ? 1 : 0));
                MediaListViewModel.setSelectedFavoriteCount(viewModel,
                        MediaListViewModel.getSelectedFavoriteCount(viewModel)
                                + (source.isExplicit() ? 1 : 0));
                MediaListViewModel.setSelectedLockedCount(viewModel,
                        MediaListViewModel.getSelectedLockedCount(viewModel)
                                + (source.isDownloaded() ? 1 : 0));
                MediaListViewModel.setSelectedTotalCount(viewModel,
                        MediaListViewModel.getSelectedTotalCount(viewModel)
                                + (source.isFavorite() ? 1 : 0));
            }
            // The title always shows the set's size after the change.
            if (actionMode != null) {
                actionMode.setTitle(String.valueOf(MediaListViewModel.getSelectedItems(viewModel).size()));
            }
        }
    }

    /**
     * Does nothing before onCreateView creates the adapter. The same guard appears in the other
     * listener targets below.
     */
    private void updateHeaderInfo(final TrackInfo info) {
        if (adapter == null) {
            return;
        }
        adapter.updateStatus(info);
    }

    /**
     * Stores the URI as a string under "uri" and the column count under "cc".
     */
    public static MediaItemListFragment newInstance(final Uri uri, final int columnCount) {
        final MediaItemListFragment fragment = new MediaItemListFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("uri", uri.toString());
        bundle.putInt("cc", columnCount);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void onNowPlayingChanged(final String currentId) {
        if (adapter == null) {
            return;
        }
        adapter.refreshHighlight(currentId);
    }

    private void onArtworkLoaded(final String path, final Bitmap artwork) {
        if (adapter == null) {
            return;
        }
        adapter.onImageLoaded(path, artwork);
    }

    /**
     * Returns the repository's isShuffleEnabled flag (a search or filter is active). Callers use it to turn prefetch off.
     */
    private boolean isPlayerReady() {
        return MediaListViewModel.getRepository(viewModel).isShuffleEnabled();
    }

    /**
     * Called by a stage when its dialog closes. The stage is dropped only if it is still the
     * current one and the fragment is Interactive; a dismissal in any other state leaves it stored
     * so it can be shown again.
     */
    private void finishPendingAction(final PendingStage stage) {
        if (MediaListViewModel.getPendingAction(viewModel) == stage
                && MediaListViewModel.getState(viewModel) == MediaHelper.AppState.Interactive) {
            MediaListViewModel.setPendingAction(viewModel, null);
        }
    }

    /**
     * Both ignore the position and only forward to the repository: clearQueue here, switchTrack in
     * onReload.
     */
    public void onLoadMore(final int position) {
        MediaListViewModel.getRepository(viewModel).clearQueue();
    }

    public void onReload(final int position) {
        MediaListViewModel.getRepository(viewModel).switchTrack();
    }

    /**
     * Explicit rows navigate; other available rows go to startItem. For podcast details, the
     * prefetch policy's entries are cleared before navigating.
     */
    protected void openItem(final MediaSource item) {
        if (item.isExplicit()) {
            if ((MediaListViewModel.getAdapterState(viewModel) != null)
                    && MediaListViewModel.getRepository(viewModel).getSongDetails().isPodcast()) {
                MediaListViewModel.getAdapterState(viewModel).clearEntries();
            }
            Uri uri = item.getUri();
            // A URI without a scheme takes the scheme and the authority of the list's playback URI
            // and keeps its own path, so it resolves against the same source.
            if (uri.getScheme() == null) {
                final Uri.Builder uriBuilder = uri.buildUpon();
                final Uri sourceUri = MediaListViewModel.getRepository(viewModel).getPlaybackUri();
                uriBuilder.scheme(sourceUri.getScheme());
                uriBuilder.authority(sourceUri.getAuthority());
                uri = uriBuilder.build();
                activity.navigateTo(uri);
            } else {
                activity.navigateTo(uri);
            }
        } else if (item.isAvailable()) {
            startItem(item);
        }
    }

    /**
     * Rows that are available but not seekable act as group headers. The action then applies to
     * the playable rows after them (getFollowingItems), and nothing happens if there are none. The
     * enqueue, delete, favorite, share, playlist, bookmark and remove methods use the same split.
     */
    protected void playItem(final MediaSource item) {
        if (!item.isSeekable() && item.isAvailable()) {
            final List sources = getFollowingItems(item);
            if ((sources != null) && !sources.isEmpty()) {
                playItems(sources);
            }
            return;
        }
        // A single playable row is passed to selectItem.
        MediaListViewModel.getRepository(viewModel).selectItem(item);
    }

    protected void playItems(final List sources) {
        MediaListViewModel.getRepository(viewModel).removeFromQueue(sources);
    }

    /**
     * Same header split as playItem, but a single row goes to the repository's removeItem.
     */
    protected void startItem(final MediaSource item) {
        if (!item.isSeekable() && item.isAvailable()) {
            final List sources = getFollowingItems(item);
            if ((sources != null) && !sources.isEmpty()) {
                playItems(sources);
            }
            return;
        }
        MediaListViewModel.getRepository(viewModel).removeItem(item);
    }

    /**
     * next is true for the enqueue-next entries and false for plain enqueue. It is passed through
     * unchanged.
     */
    protected void enqueueItem(final MediaSource item, final boolean next) {
        if (!item.isSeekable() && item.isAvailable()) {
            final List sources = getFollowingItems(item);
            if ((sources != null) && !sources.isEmpty()) {
                enqueueItems(sources, next);
            }
            return;
        }
        MediaListViewModel.getRepository(viewModel).setItemState(item, next);
    }

    protected void enqueueItems(final List sources, final boolean next) {
        MediaListViewModel.getRepository(viewModel).updateQueue(sources, next);
    }

    /**
     * Calls stop and then skipToPrevious on the repository, and does nothing before onCreate.
     * SaveQueueDialog calls it after a supported button.
     */
    public void reload() {
        if (viewModel == null) {
            return;
        }
        MediaListViewModel.getRepository(viewModel).stop();
        MediaListViewModel.getRepository(viewModel).skipToPrevious();
    }

    /**
     * Deletion always goes through a confirmation stage, and performDelete runs on OK.
     */
    protected void deleteItem(final MediaSource item) {
        if (!item.isSeekable() && item.isAvailable()) {
            final List sources = getFollowingItems(item);
            if ((sources != null) && !sources.isEmpty()) {
                deleteItems(sources);
            }
            return;
        }
        showStage(new DeleteConfirmDialog(item));
    }

    protected void deleteItems(final List sources) {
        showStage(new DeleteConfirmDialog(sources));
    }

    /**
     * When the repository isConnected, it may provide a grant PendingIntent. That intent is
     * launched, and removeCallback calls addItem and refreshes the parent on RESULT_OK.
     */
    protected void performDelete(final MediaSource item) {
        if (MediaListViewModel.getRepository(viewModel).isConnected()) {
            final PendingIntent intent =
                    MediaListViewModel.getRepository(viewModel).buildResumeIntent(item);
            if (intent != null) {
                activity.launchIntentSender(intent, viewModel.removeCallback(item));
            } else {
                // With no intent, or when not connected, the item goes to addItem at once and the
                // parent list is refreshed without popping.
                MediaListViewModel.getRepository(viewModel).addItem(item);
                refreshParent(false);
            }
        } else {
            MediaListViewModel.getRepository(viewModel).addItem(item);
            refreshParent(false);
        }
    }

    /**
     * Same flow as performDelete for a list: createQueueIntent, with removeItemsCallback on
     * success, or setQueue directly.
     */
    protected void performDeleteItems(final List sources) {
        if (MediaListViewModel.getRepository(viewModel).isConnected()) {
            final PendingIntent intent =
                    MediaListViewModel.getRepository(viewModel).createQueueIntent(sources);
            if (intent != null) {
                activity.launchIntentSender(intent, viewModel.removeItemsCallback(sources));
            } else {
                MediaListViewModel.getRepository(viewModel).setQueue(sources);
                refreshParent(false);
            }
        } else {
            MediaListViewModel.getRepository(viewModel).setQueue(sources);
            refreshParent(false);
        }
    }

    /**
     * The row view is looked up before the fields are cleared, because getItemView needs
     * pressedPosition. A row scrolled out of view has no holder, so only the fields are cleared.
     */
    protected void clearPressedItem() {
        if (pressedItem != null) {
            final View view = getItemView(pressedPosition);
            pressedItem = null;
            pressedPosition = -1;
            if (view == null) {
                return;
            }
            view.setSelected(false);
            view.invalidate();
        }
    }

    /**
     * Applies the text of the filter field; requireNonNull throws if the field has no Editable.
     */
    protected void applyFilter() {
        final String query = Objects.requireNonNull(searchInput.getText()).toString();
        // When hasNext is true, a grant intent may run first. queryCallback then repeats indexOf
        // on RESULT_OK and calls onFilterApplied.
        if (MediaListViewModel.getRepository(viewModel).hasNext()) {
            final PendingIntent intent = MediaListViewModel.getRepository(viewModel).buildActionIntent();
            if (intent != null) {
                activity.launchIntentSender(intent, viewModel.queryCallback(query));
                return;
            }
        }
        onFilterApplied(MediaListViewModel.getRepository(viewModel).indexOf(query));
    }

    /**
     * Collapses the filter item, then refreshes the parent for a positive result. A result of 2
     * also pops this fragment, 1 only refreshes, and 0 or less does neither.
     */
    protected void onFilterApplied(final int result) {
        if (expandedItem != null) {
            expandedItem.collapseActionView();
        }
        if (result > 0) {
            refreshParent(result == 2);
        }
    }

    /**
     * When every item is already in the set, the call only clears it. Otherwise it clears first,
     * so the counters are rebuilt from zero and not added twice.
     */
    protected void toggleSelectAll() {
        if (MediaListViewModel.getSelectedItems(viewModel).size()
                == MediaListViewModel.getItems(viewModel).size()) {
            clearSelection();
        } else {
            clearSelection();
            for (final MediaSource source : (List<MediaSource>) MediaListViewModel.getItems(viewModel)) {
                if (source.isSeekable() && source.isAvailable()) {
                    MediaListViewModel.getSelectedItems(viewModel).add(source);
                    MediaListViewModel.setSelectedCount(viewModel,
                            MediaListViewModel.getSelectedCount(viewModel)
                                    + ((source.isAvailable() && source.getPosition() > 0L)
                                    ? 1
                                    : 0));

                    MediaListViewModel.setSelectedFavoriteCount(viewModel,
                            MediaListViewModel.getSelectedFavoriteCount(viewModel)
                                    + (source.isExplicit() ? 1 : 0));

                    MediaListViewModel.setSelectedLockedCount(viewModel,
                            MediaListViewModel.getSelectedLockedCount(viewModel)
                                    + (source.isDownloaded() ? 1 : 0));

                    MediaListViewModel.setSelectedTotalCount(viewModel,
                            MediaListViewModel.getSelectedTotalCount(viewModel)
                                    + (source.isFavorite() ? 1 : 0));
                }
            }
        }
        // Rebinds all rows so the highlights follow the new set.
        adapter.notifyDataSetChanged();
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(MediaListViewModel.getSelectedItems(viewModel).size()));
        }
    }

    /**
     * Changes the favorite state of one item through the session's storage source; without a
     * source nothing happens. An inactive source applies canPlay directly.
     */
    protected void setFavorite(final MediaSource item, final boolean add) {
        if (!item.isSeekable() && item.isAvailable()) {
            final List sources = getFollowingItems(item);
            if ((sources != null) && !sources.isEmpty()) {
                setFavorites(sources, add);
            }
            return;
        }
        final PlaybackActions source =
                activity.getSessionController().getStorageSource();
        if (source == null) {
            return;
        }
        if (source.isActive()) {
            // An active source may need a grant. A null intent ends the call; on RESULT_OK, the
            // storage source is looked up again from the current screen before canPlay, so the
            // callback does not use this fragment.
            final PendingIntent intent = source.buildPlayIntent(item, add);
            if (intent == null) {
                return;
            }
            activity.launchIntentSender(intent, new ActivityResultCallback() {

                @Override
                public void onActivityResult(final Object result) {
                    handleResult((ActivityResult) result);
                }

                public void handleResult(final ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        final MainScreenController ui = AppManager.getCurrentScreen();
                        if (ui != null) {
                            final PlaybackActions source1 = ui.getStorageSource();
                            if (source1 != null) {
                                source1.canPlay(item, add);
                            }
                        }
                    }
                }
            });
        } else {
            source.canPlay(item, add);
        }
    }

    /**
     * List version of setFavorite: buildQueueIntent when active, and enqueueAll either after
     * RESULT_OK or directly.
     */
    protected void setFavorites(final List sources, final boolean add) {
        final PlaybackActions source =
                activity.getSessionController().getStorageSource();
        if (source == null) {
            return;
        }
        if (source.isActive()) {
            final PendingIntent intent = source.buildQueueIntent(sources, add);
            if (intent == null) {
                return;
            }
            activity.launchIntentSender(intent, new ActivityResultCallback() {

                @Override
                public void onActivityResult(final Object result) {
                    handleResult((ActivityResult) result);
                }

                public void handleResult(final ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        final MainScreenController ui = AppManager.getCurrentScreen();
                        if (ui != null) {
                            final PlaybackActions source1 = ui.getStorageSource();
                            if (source1 != null) {
                                source1.enqueueAll(sources, add);
                            }
                        }
                    }
                }
            });
        } else {
            source.enqueueAll(sources, add);
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a repeated clear does not search again. ""
     * and null differ, so clearing "" to null does search.
     */
    public void setSearchQuery(final String query) {
        if (!TextUtils.equals(MediaListViewModel.getSearchQuery(viewModel), query)) {
            MediaListViewModel.setSearchQuery(viewModel, query);
            performSearch();
        }
    }

    /**
     * Any expanded search or filter view is collapsed before the dialog, which restores the
     * toolbar items.
     */
    protected void showPrimaryDialog() {
        if (expandedItem != null) {
            expandedItem.collapseActionView();
        }
        showStage(new SaveQueueDialog(MediaListViewModel.getRepository(viewModel).getSessionHolder()));
    }

    /**
     * A single row goes to the repository's playItem; a header row goes through shareItems to
     * shuffleQueue.
     */
    protected void shareItem(final MediaSource album) {
        if (!album.isSeekable() && album.isAvailable()) {
            final List sources = getFollowingItems(album);
            if ((sources != null) && !sources.isEmpty()) {
                shareItems(sources);
            }
            return;
        }
        MediaListViewModel.getRepository(viewModel).playItem(album);
    }

    protected void addToPlaylist(final MediaSource item) {
        if (!item.isSeekable() && item.isAvailable()) {
            final List sources = getFollowingItems(item);
            if ((sources != null) && !sources.isEmpty()) {
                addItemsToPlaylist(sources);
            }
            return;
        }
        // TrackSettings gets the session controller, the title text and the item. The dialog reads
        // the chosen playlist back from it.
        final TrackSettings model = new TrackSettings(activity.getSessionController(),
                getString(StringIds.add_to_playlist), item);
        showStage(new AddToPlaylistDialog(model, item));
    }

    protected void shareItems(final List albums) {
        MediaListViewModel.getRepository(viewModel).shuffleQueue(albums);
    }

    protected void addItemsToPlaylist(final List items) {
        final TrackSettings model = new TrackSettings(activity.getSessionController(),
                getString(StringIds.add_to_playlist), items);
        showStage(new AddToPlaylistDialog(model, items));
    }

    /**
     * An isShuffled queue may need a grant. Its PendingIntent then runs, and playlistCallback
     * calls prepareItem on RESULT_OK; otherwise prepareItem runs at once.
     */
    protected void performAddToPlaylist(final MediaSource item, final PlaybackQueue queue) {
        if (queue.isShuffled()) {
            final PendingIntent intent = queue.getPendingIntent();
            if (intent != null) {
                activity.launchIntentSender(intent, viewModel.playlistCallback(item, queue));
                return;
            }
        }
        MediaListViewModel.getRepository(viewModel).prepareItem(item, queue);
    }

    /**
     * Opens the row popup only when the item is in the list and its holder is laid out. Otherwise
     * it returns before setting any pressed state.
     */
    public void showItemMenu(final MediaSource item) {
        if ((item == null) || (MediaListViewModel.getItems(viewModel) == null)) {
            return;
        }
        final int position = MediaListViewModel.getItems(viewModel).indexOf(item);
        if (position == -1) {
            return;
        }
        final MediaItemListAdapter.ItemViewHolder holder = getViewHolder(position);
        if (holder == null) {
            return;
        }
        // pressedItem and pressedPosition are set before the popup shows, so isSelected and
        // clearPressedItem can find the row.
        pressedItem = item;
        pressedPosition = position;
        recyclerView.scrollToPosition(position);
        final PopupMenu menu = new PopupMenu(activity, holder.getActionView());
        final MenuInflater inflater = menu.getMenuInflater();
        final Menu itemMenu = menu.getMenu();
        inflater.inflate(MenuResIds.media_item_popup, itemMenu);
        int index = 0;
        if (pressedItem.isAvailable()) {
            // The favorite entries need hidden-type details and a storage source. source.seekTo on
            // the item's position decides whether add or remove is shown, and a position of 0 or
            // less hides both.
            final PlaybackActions source =
                    MediaListViewModel.getRepository(viewModel).getSongDetails().isHidden()
                            ? activity.getSessionController().getStorageSource()
                            : null;
            if ((source == null) || (pressedItem.getPosition() <= 0L)) {
                itemMenu.findItem(ViewIds.popup_favorite_add).setVisible(false);
                itemMenu.findItem(ViewIds.popup_favorite_remove).setVisible(false);
            } else {
                final boolean hasFavorite = source.seekTo(pressedItem.getPosition());
                itemMenu.findItem(ViewIds.popup_favorite_add).setVisible(!hasFavorite);
                itemMenu.findItem(ViewIds.popup_favorite_remove).setVisible(hasFavorite);
            }
        } else {
            // Unavailable rows keep only delete, remove and open-with, where these apply.
            itemMenu.findItem(ViewIds.popup_play).setVisible(false);
            itemMenu.findItem(ViewIds.popup_enqueue).setVisible(false);
            itemMenu.findItem(ViewIds.popup_enqueue_next).setVisible(false);
            itemMenu.findItem(ViewIds.popup_bookmark).setVisible(false);
            itemMenu.findItem(ViewIds.popup_add_to_playlist).setVisible(false);
            itemMenu.findItem(ViewIds.popup_share).setVisible(false);
            itemMenu.findItem(ViewIds.popup_favorite_add).setVisible(false);
            itemMenu.findItem(ViewIds.popup_favorite_remove).setVisible(false);
        }
        // Delete follows isDownloaded, remove follows isFavorite, and details need an available,
        // non-explicit row.
        itemMenu.findItem(ViewIds.popup_delete).setVisible(pressedItem.isDownloaded());
        itemMenu.findItem(ViewIds.popup_remove).setVisible(pressedItem.isFavorite());
        itemMenu.findItem(ViewIds.popup_details).setVisible(pressedItem.isAvailable() && !pressedItem.isExplicit());
        final MenuItem openWith = itemMenu.findItem(ViewIds.popup_open_with);
        // Open-with entries come from the session controller; null hides the submenu. Each entry
        // is added with its item id and its order equal to its index, which popupItemClickListener
        // relies on.
        menuEntries = activity.getSessionController()
                .collectItemSources(pressedItem, MediaListViewModel.getRepository(viewModel).getPlaybackUri());
        if (menuEntries == null) {
            openWith.setVisible(false);
        } else {
            final Menu nestedMenu = openWith.getSubMenu();
            for (final Pair entry : (List<Pair>) menuEntries) {
                nestedMenu.add(ViewIds.open_with_group, index, index, (CharSequence) entry.first);
                index++;
            }
        }
        menu.setOnMenuItemClickListener(popupItemClickListener);
        menu.setOnDismissListener(popupDismissListener);
        // Highlights the row while the popup is open; popupDismissListener removes the highlight.
        holder.contentView.setSelected(true);
        holder.contentView.invalidate();
        menu.show();
    }

    /**
     * List version of performAddToPlaylist, with playlistsCallback and loadQueue.
     */
    protected void performAddItemsToPlaylist(final List sources, final PlaybackQueue queue) {
        if (queue.isShuffled()) {
            final PendingIntent intent = queue.getPendingIntent();
            if (intent != null) {
                activity.launchIntentSender(intent, viewModel.playlistsCallback(sources, queue));
                return;
            }
        }
        MediaListViewModel.getRepository(viewModel).loadQueue(sources, queue);
    }

    /**
     * The repository reports it is ready. All rows are rebound, the header refreshed and the
     * browser's progress set to 0; nothing happens while detached.
     */
    @Override
    public void onReady() {
        if (activity == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        refreshHeader();
        activity.getBrowserFragment().setProgressState(0);
    }

    protected void bookmarkItem(final MediaSource item) {
        if (!item.isSeekable() && item.isAvailable()) {
            final List sources = getFollowingItems(item);
            if ((sources != null) && !sources.isEmpty()) {
                bookmarkItems(sources);
            }
            return;
        }
        // A single row goes to refreshItem; a header row goes through bookmarkItems to addToQueue.
        MediaListViewModel.getRepository(viewModel).refreshItem(item);
    }

    @Override
    public void onProgress(final int progress) {
        if (activity == null) {
            return;
        }
        // Forwards progress to the browser fragment while attached.
        activity.getBrowserFragment().setProgressState(progress);
    }

    protected void bookmarkItems(final List albums) {
        MediaListViewModel.getRepository(viewModel).addToQueue(albums);
    }

    /**
     * Asks the repository to reset, then disables the reset entry until the menu is built again.
     */
    protected void resetSort() {
        MediaListViewModel.getRepository(viewModel).clearNotifications();
        if (resetSortItem != null) {
            resetSortItem.setEnabled(false);
        }
    }

    /**
     * Receives the repository's new list. It is stored in the ViewModel and bound to the adapter,
     * and the drag helper is attached or removed to match reorder mode.
     */
    @Override
    public void onQueueChanged(final List sources) {
        if (activity == null) {
            return;
        }
        MediaListViewModel.setItems(viewModel, sources);
        final SongDetails details = MediaListViewModel.getRepository(viewModel).getSongDetails();
        final int current = MediaListViewModel.getRepository(viewModel).getSongDetails().getTrackNumber();

        final boolean reorderMode = isReorderMode();
        final boolean preparing = isPlayerReady();
        // Prefetch needs a non-negative track number, no reorder mode and isPlayerReady false. A
        // track number of -1 disables it, while 3 with both flags false enables it.
        boolean enablePrefetch = (current >= 0) && !reorderMode;
        enablePrefetch = enablePrefetch && !preparing;
        final boolean hasPolicy = (MediaListViewModel.getAdapterState(viewModel) != null);
        // The policy is created at most once per ViewModel, never in low-memory mode, and released
        // in onCleared.
        if (!hasPolicy && enablePrefetch && !AppManager.INSTANCE.getSettings().isLowMemoryMode()) {
            MediaListViewModel.setAdapterState(viewModel,
                    MediaItemListAdapter.createPrefetchPolicy(current));
        }
        // The adapter gets the policy only when prefetch is enabled now, even if one was created
        // earlier.
        adapter.setData(details, sources,
                enablePrefetch ? MediaListViewModel.getAdapterState(viewModel) : null,
                playerService.getCurrentId(), reorderMode);

        // Animation is skipped in reorder mode and when leaving it. A plain list that had no
        // helper scrolls back to the top.
        boolean animate = true;
        if (reorderMode) {
            if (touchHelper == null) {
                touchHelper = new ItemTouchHelper(swipeCallback);
                touchHelper.attachToRecyclerView(recyclerView);
            }
            animate = false;
        } else {
            if (touchHelper == null) {
                recyclerView.scrollToPosition(0);
            } else {
                touchHelper.attachToRecyclerView(null);
                touchHelper = null;
                animate = false;
            }
        }
        updateHeader(animate);
        activity.getBrowserFragment().setProgressState(0);
    }

    /**
     * Needs an attached context, and onDestroyView detaches it. After setDataSource,
     * skipToPrevious is called on the repository.
     */
    protected void applySortKey(final String sortKey) {
        if (MediaListViewModel.getRepository(viewModel).getContext() == null) {
            return;
        }
        MediaListViewModel.getRepository(viewModel).setDataSource(sortKey);
        MediaListViewModel.getRepository(viewModel).skipToPrevious();
    }

    /**
     * Stores the id and updates the menu item if it exists. Otherwise onCreateMenu applies the id
     * later.
     */
    protected void setOsdIcon(final int iconRes) {
        iconResId = iconRes;
        if (iconItem != null) {
            iconItem.setVisible(iconRes != 0);
            iconItem.setIcon(iconResId);
        }
    }

    /**
     * Empties the set and zeroes all four counters together, so they stay consistent with it.
     */
    protected void clearSelection() {
        MediaListViewModel.getSelectedItems(viewModel).clear();
        MediaListViewModel.setSelectedCount(viewModel, 0);
        MediaListViewModel.setSelectedFavoriteCount(viewModel, 0);
        MediaListViewModel.setSelectedLockedCount(viewModel, 0);
        MediaListViewModel.setSelectedTotalCount(viewModel, 0);
    }

    protected void removeItem(final MediaSource item) {
        if (!item.isSeekable() && item.isAvailable()) {
            final List sources = getFollowingItems(item);
            if ((sources != null) && !sources.isEmpty()) {
                removeItems(sources);
            }
            return;
        }
        // Removal is confirmed with allowRemove false, so the dialog adds no neutral button and
        // passes false as deleteFiles.
        showStage(new RemoveFromPlaylistDialog(item, false));
    }

    protected void removeItems(final List sources) {
        showStage(new RemoveFromPlaylistDialog(sources, false));
    }

    protected void refreshHeader() {
        updateHeader(false);
    }

    /**
     * Same flow as performDelete, keyed on isPlaying: an intent with removeCallback, or markPlayed
     * directly, then a parent refresh.
     */
    protected void performRemove(final MediaSource item, final boolean deleteFiles) {
        if (MediaListViewModel.getRepository(viewModel).isPlaying()) {
            final PendingIntent intent =
                    MediaListViewModel.getRepository(viewModel).createActionIntent(item, deleteFiles);
            if (intent != null) {
                activity.launchIntentSender(intent, viewModel.removeCallback(item));
            } else {
                MediaListViewModel.getRepository(viewModel).markPlayed(item);
                refreshParent(false);
            }
        } else {
            MediaListViewModel.getRepository(viewModel).markPlayed(item);
            refreshParent(false);
        }
    }

    /**
     * Rebuilds the title, the OSD icon (on television only), the FAB and the track header from the
     * details. With no details, all of them are cleared.
     */
    protected void updateHeader(final boolean animate) {
        final SongDetails details = MediaListViewModel.getRepository(viewModel).getSongDetails();
        final NowPlayingFragment headerView = activity.getBrowserFragment();
        if (details == null) {
            activity.setTitle(null);
            if (AppManager.INSTANCE.isTelevision()) {
                setOsdIcon(0);
            }
            headerView.setFabAction(0, null);
            headerView.setTrack(null);
        } else {
            activity.setTitle(details.getGenre());
            if (AppManager.INSTANCE.isTelevision()) {
                setOsdIcon(details.getIconResId());
            }
            headerView.setFabAction(details.getIconResId(), osdClickListener);
            final TrackInfo info = details.getMetadata();
            // The header track is hidden in reorder mode, while a search or filter is expanded, or
            // when there is no metadata.
            if (isReorderMode() || (expandedItem != null) || (info == null)) {
                headerView.setTrack(null);
            } else {
                final NowPlayingFragment.TrackInfo headerInfo =
                        new NowPlayingFragment.TrackInfo(info.getHeading(), info.getSubtitle(),
                                info.getDescription(), info.getImageKey(), details.getArtwork(),
                                details.hasArt());
                headerView.setTrackAndRefresh(headerInfo, animate);
            }
            // For details with art, the repository's repeat-mode value is used as the row to
            // focus, and past 40 the list also scrolls to 20 rows earlier. A value of 55 focuses
            // row 55 and scrolls to 35, while 30 only focuses.
            if (details.hasArt()) {
                final int loaded = MediaListViewModel.getRepository(viewModel).getRepeatMode();
                adapter.setPendingFocusPosition(loaded);
                if (loaded > 40) {
                    adapter.setPendingScrollPosition(loaded - 20);
                }
            }
        }
    }

    /**
     * List version of performRemove: createServiceIntent with removeItemsCallback, or replaceQueue
     * directly.
     */
    protected void performRemoveItems(final List sources, final boolean deleteFiles) {
        if (MediaListViewModel.getRepository(viewModel).isPlaying()) {
            final PendingIntent intent =
                    MediaListViewModel.getRepository(viewModel).createServiceIntent(sources, deleteFiles);
            if (intent != null) {
                activity.launchIntentSender(intent, viewModel.removeItemsCallback(sources));
            } else {
                MediaListViewModel.getRepository(viewModel).replaceQueue(sources);
                refreshParent(false);
            }
        } else {
            MediaListViewModel.getRepository(viewModel).replaceQueue(sources);
            refreshParent(false);
        }
    }

    /**
     * maxSelection is 4096 (0x1000) on Android R and later, and 128 (0x80) before. Play, enqueue,
     * bookmark and playlist need only a selection, and share needs no explicit rows.
     */
    protected void updateActionMenu(final Menu menu) {
        final int maxSelection =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? 0x1000 : 0x80;
        final int totalSelected = MediaListViewModel.getSelectedItems(viewModel).size();
        final boolean hasSelection = (totalSelected > 0);
        // The favorite entries need hidden-type details, every selected row with a positive
        // position, and no more than the cap. On an older release, 200 such rows exceed 128 and
        // hide both entries.
        final boolean canFavoriteAll =
                hasSelection && MediaListViewModel.getRepository(viewModel).getSongDetails().isHidden()
                        && (MediaListViewModel.getSelectedCount(viewModel) == totalSelected)
                        && (MediaListViewModel.getSelectedCount(viewModel) <= maxSelection);

        menu.findItem(ViewIds.selection_play).setEnabled(hasSelection);
        menu.findItem(ViewIds.selection_enqueue).setEnabled(hasSelection);
        menu.findItem(ViewIds.selection_enqueue_next).setEnabled(hasSelection);
        menu.findItem(ViewIds.selection_bookmark).setEnabled(hasSelection);
        menu.findItem(ViewIds.selection_add_to_playlist).setEnabled(hasSelection);
        menu.findItem(ViewIds.selection_share).setVisible(
                hasSelection && (MediaListViewModel.getSelectedFavoriteCount(viewModel) == 0));
        menu.findItem(ViewIds.selection_favorite_add).setVisible(canFavoriteAll);
        menu.findItem(ViewIds.selection_favorite_remove).setVisible(canFavoriteAll);
        // Delete needs every selected row downloaded. Remove needs every row isFavorite, no more
        // than the cap and no explicit rows.
        menu.findItem(ViewIds.selection_delete).setVisible(
                hasSelection && (MediaListViewModel.getSelectedLockedCount(viewModel) == totalSelected));

        menu.findItem(ViewIds.selection_remove).setVisible(
                hasSelection
                        && (MediaListViewModel.getSelectedTotalCount(viewModel) == totalSelected)
                        && (MediaListViewModel.getSelectedTotalCount(viewModel) <= maxSelection)
                        && (MediaListViewModel.getSelectedFavoriteCount(viewModel) == 0));
    }

    protected void showDetails(final MediaSource item) {
        showStage(new ItemDetailsDialog(item));
    }

    /**
     * Nothing is shown when the repository has no current title.
     */
    protected void showInfo() {
        final String message =
                MediaListViewModel.getRepository(viewModel).getCurrentTitle();
        if (message == null) {
            return;
        }
        if (expandedItem != null) {
            expandedItem.collapseActionView();
        }
        showStage(new InfoDialog(message));
    }

    /**
     * Same as showPrimaryDialog, but the dialog is built on the repository's current session.
     */
    protected void showSecondaryDialog() {
        if (expandedItem != null) {
            expandedItem.collapseActionView();
        }
        showStage(new SaveQueueDialog(MediaListViewModel.getRepository(viewModel).getCurrentSession()));
    }

    /**
     * Finds the fragment one below the top of the back stack, using the entry's name as its tag;
     * with 3 entries it looks at index 1. If that is another list, it is invalidated, and up also
     * pops the stack. Any exception is swallowed.
     */
    public void refreshParent(final boolean up) {
        try {
            final FragmentManager fm = getParentFragmentManager();
            final int idx = fm.getBackStackEntryCount() - 2;
            Fragment parentList = null;
            if (idx >= 0) {
                parentList = fm.findFragmentByTag(fm.getBackStackEntryAt(idx).getName());
            }
            if (parentList instanceof MediaItemListFragment) {
                ((MediaItemListFragment) parentList).invalidate();
                if (up) {
                    fm.popBackStack();
                }
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * Called on the parent list by refreshParent. It stops this list's repository and does nothing
     * before onCreate.
     */
    public void invalidate() {
        if (viewModel == null) {
            return;
        }
        MediaListViewModel.getRepository(viewModel).stop();
    }

    // Collects the selectable playable items that directly follow the given header item.
    protected List getFollowingItems(final MediaSource item) {
        List sources = null;
        if (MediaListViewModel.getItems(viewModel) == null) {
            return null;
        }
        final int count = MediaListViewModel.getItems(viewModel).size();
        final int index = MediaListViewModel.getItems(viewModel).indexOf(item);
        // Returns null when the list is missing or the item is absent or last. Otherwise it
        // collects rows until the first unavailable or non-seekable one: for [H, a, b, H2, c] with
        // a and b playable and H2 not seekable, H gives [a, b].
        if ((index >= 0) && (index != (count - 1))) {
            sources = new ArrayList();
            for (int idx = index + 1; idx < count; idx++) {
                final MediaSource source = (MediaSource) MediaListViewModel.getItems(viewModel).get(idx);
                if (!source.isAvailable() || !source.isSeekable()) {
                    break;
                }
                sources.add(source);
            }
        }
        return sources;
    }

    /**
     * Returns null when the row has no laid-out holder.
     */
    public View getItemView(final int position) {
        final MediaItemListAdapter.ItemViewHolder holder = getViewHolder(position);
        if (holder == null) {
            return null;
        }
        return holder.contentView;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Only a MainActivity host is accepted; any other context fails at once.
        if (!(context instanceof MainActivity)) {
            throw new RuntimeException(
                    context + " must be instance of MainActivity");
        }
        activity = (MainActivity) context;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The ViewModel is scoped to this fragment and survives re-creation, so an existing
        // repository means a restore and not a first start.
        viewModel = new ViewModelProvider(this)
                .get(MediaListViewModel.class);
        MediaListViewModel.setOwner(viewModel, this);
        // On a first start, the column count and the source come from the arguments. The source's
        // service becomes the repository and is given the URI through playUri.
        if (MediaListViewModel.getRepository(viewModel) == null) {
            final Bundle args = getArguments();
            if (args != null) {
                MediaListViewModel.setColumnCount(viewModel, args.getInt("cc"));
                final Uri input = Uri.parse(args.getString("uri"));
                if (input != null) {
                    final MediaLibrary service =
                            activity.getSessionController().findSource(input);
                    MediaListViewModel.setMediaRepository(viewModel, service.getService());
                    MediaListViewModel.getRepository(viewModel).playUri(input);
                }
            }
        } else {
            // On a restore, the state is Reinitializing, so callbacks treat the fragment as
            // non-interactive until onStart.
            MediaListViewModel.setState(viewModel, MediaHelper.AppState.Reinitializing);
        }
        playerService = AppManager.INSTANCE.getPlayerService();
        // The player service and the image cache are kept for the listeners that onStart adds.
        mediaCache = activity.getSessionController().getAppState();
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        final Context ctx = getContext();
        // The context is attached here and detached in onDestroyView; applySortKey and
        // performSearch do nothing without it.
        MediaListViewModel.getRepository(viewModel).attachContext(ctx);
        final View view = inflater.inflate(LayoutIds.media_item_list, container, false);
        recyclerView = (RecyclerView) view;
        // A column count of 1 or less gives a vertical list; more gives a grid with that many
        // columns.
        if (MediaListViewModel.getColumnCount(viewModel) <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        } else {
            recyclerView.setLayoutManager(
                    new GridLayoutManager(ctx, MediaListViewModel.getColumnCount(viewModel)));
        }
        adapter = new MediaItemListAdapter(itemActionListener, this);
        recyclerView.setAdapter(adapter);
        // Hands this fragment to the repository as its callback; onDestroyView hands null back.
        MediaListViewModel.getRepository(viewModel).notifyItemChanged(this);
        // With no queue items, or on a first start, the header is drawn animated and
        // skipToPrevious is called, so onQueueChanged binds the data later. Otherwise the kept
        // items are bound now, with the same prefetch rule as onQueueChanged.
        if ((MediaListViewModel.getRepository(viewModel).getQueueItems() == null)
                || (MediaListViewModel.getState(viewModel) == MediaHelper.AppState.Initializing)) {
            updateHeader(true);
            MediaListViewModel.getRepository(viewModel).skipToPrevious();
        } else {
            final int current = MediaListViewModel.getRepository(viewModel).getSongDetails().getTrackNumber();
            boolean enablePrefetch = (current >= 0) && !isReorderMode();
            enablePrefetch = enablePrefetch && !isPlayerReady();
            adapter.setData(MediaListViewModel.getRepository(viewModel).getSongDetails(),
                    MediaListViewModel.getRepository(viewModel).getQueueItems(),
                    enablePrefetch ? MediaListViewModel.getAdapterState(viewModel) : null,
                    playerService.getCurrentId(), isReorderMode());
            updateHeader(false);
            activity.getBrowserFragment().setProgressState(0);
        }
        // In reorder mode the drag helper is attached at once, since the restored data is bound
        // here and not through onQueueChanged.
        if (isReorderMode()) {
            touchHelper = new ItemTouchHelper(swipeCallback);
            touchHelper.attachToRecyclerView(recyclerView);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the ViewModel's owner, so result callbacks that arrive after destruction skip
        // refreshParent and onFilterApplied.
        MediaListViewModel.setOwner(viewModel, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the selection and popup state before the views go, then detaches the callback, the
        // context and the adapter.
        if (actionMode != null) {
            actionMode.finish();
        }
        clearPressedItem();
        MediaListViewModel.getRepository(viewModel).notifyItemChanged(null);
        MediaListViewModel.getRepository(viewModel).attachContext(null);
        recyclerView.setAdapter(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving later find null and return early.
        activity = null;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The state is Interactive only between onStart and onStop. The menu provider is tied to
        // the view lifecycle.
        MediaListViewModel.setState(viewModel, MediaHelper.AppState.Interactive);
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.STARTED);
        playerService.addTrackListener(playerListener);
        mediaCache.addListener(artworkListener);
        MediaInfoManager.getInstance().addListener(mediaInfoListener);
        if (adapter != null) {
            // Catches up with any track change made while the fragment was stopped.
            adapter.setHighlightText(playerService.getCurrentId());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // saveState runs before the state becomes Idle, while actionMode and expandedItem still
        // describe the screen.
        saveState();
        MediaListViewModel.setState(viewModel, MediaHelper.AppState.Idle);
        requireActivity().removeMenuProvider(menuProvider);
        playerService.removeTrackListener(playerListener);
        mediaCache.removeListener(artworkListener);
        MediaInfoManager.getInstance().removeListener(mediaInfoListener);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Any action mode is ended first. On a real restore, the mode is reopened if saveState
        // recorded it, and any pending dialog stage is shown again.
        if (actionMode != null) {
            actionMode.finish();
        }
        if (savedInstanceState != null) {
            if (activity != null) {
                if (MediaListViewModel.isSearchActive(viewModel)) {
                    MediaListViewModel.setSearchActive(viewModel, false);
                    actionMode = activity.startSupportActionMode(actionModeCallback);
                }
                connectPendingService();
            }
        }
    }

    public MediaItemListAdapter.ItemViewHolder getViewHolder(final int position) {
        return (MediaItemListAdapter.ItemViewHolder) recyclerView.findViewHolderForLayoutPosition(position);
    }

    /**
     * Returns the selected items in list order, not set order, and an empty list when no list is
     * loaded.
     */
    public List getSelection() {
        final List sources = new ArrayList();
        ((ArrayList) sources).ensureCapacity(MediaListViewModel.getSelectedItems(viewModel).size());
        if (MediaListViewModel.getItems(viewModel) == null) {
            return sources;
        }
        for (final MediaSource source : (List<MediaSource>) MediaListViewModel.getItems(viewModel)) {
            if (MediaListViewModel.getSelectedItems(viewModel).contains(source)) {
                sources.add(source);
            }
        }
        return sources;
    }

    /**
     * Maps a sort menu id to its key, with upper case for the grouped variants ("ALBUM" against
     * "album"). Unknown ids give an empty string, which callers skip.
     */
    protected String getSortKey(final int resId) {
        String controller = "";
        if (resId == ViewIds.sort_title) {
            controller = "title";
        } else if (resId == ViewIds.sort_track) {
            controller = "track";
        } else if (resId == ViewIds.sort_album) {
            controller = "album";
        } else if (resId == ViewIds.sort_album_grouped) {
            controller = "ALBUM";
        } else if (resId == ViewIds.sort_artist) {
            controller = "artist";
        } else if (resId == ViewIds.sort_artist_grouped) {
            controller = "ARTIST";
        } else if (resId == ViewIds.sort_year) {
            controller = "year";
        } else if (resId == ViewIds.sort_year_grouped) {
            controller = "YEAR";
        } else if (resId == ViewIds.sort_duration) {
            controller = "duration";
        } else if (resId == ViewIds.sort_date_added) {
            controller = "date_added";
        } else if (resId == ViewIds.sort_folder) {
            controller = "folder";
        } else if (resId == ViewIds.sort_folder_grouped) {
            controller = "FOLDER";
        } else if (resId == ViewIds.sort_file_name) {
            controller = "file_name";
        } else if (resId == ViewIds.sort_file_size) {
            controller = "file_size";
        } else if (resId == ViewIds.sort_genre) {
            controller = "genre";
        } else if (resId == ViewIds.sort_playlist) {
            controller = "playlist";
        } else if (resId == ViewIds.sort_tracks_amount) {
            controller = "tracks_amount";
        } else if (resId == ViewIds.sort_albums_amount) {
            controller = "albums_amount";
        } else if (resId == ViewIds.sort_name) {
            controller = "name";
        } else if (resId == ViewIds.sort_station_count) {
            controller = "stationcount";
        } else if (resId == ViewIds.sort_click_count) {
            controller = "clickcount";
        } else if (resId == ViewIds.sort_votes) {
            controller = "votes";
        } else if (resId == ViewIds.sort_country) {
            controller = "country";
        } else if (resId == ViewIds.sort_language) {
            controller = "language";
        } else if (resId == ViewIds.sort_tag) {
            controller = "tag";
        }
        return controller;
    }

    protected void openUri(final Uri uri) {
        activity.navigateTo(uri);
    }

    /**
     * When the repository isPaused, it navigates to the player OSD URI; otherwise it only redraws
     * the header.
     */
    protected void openOsd() {
        if (activity == null) {
            return;
        }
        if (MediaListViewModel.getRepository(viewModel).isPaused()) {
            activity.navigateTo(Uri.parse("player://OSD"));
        } else {
            refreshHeader();
        }
    }

    /**
     * Reorder mode is the repository's isRepeatEnabled flag. It controls the touch helper, click
     * handling and the header.
     */
    public boolean isReorderMode() {
        return MediaListViewModel.getRepository(viewModel).isRepeatEnabled();
    }

    /**
     * True for selected rows and for the row whose popup is open, matched by identity.
     */
    public boolean isSelected(final MediaSource item) {
        return MediaListViewModel.getSelectedItems(viewModel).contains(item) || pressedItem == item;
    }

    public String getQuery() {
        return MediaListViewModel.getSearchQuery(viewModel);
    }

    /**
     * Does nothing without a context. A non-empty query goes to setSessionId for details without
     * art, or calls switchTrack for details with art; an empty or null query calls skipToPrevious.
     */
    protected void performSearch() {
        if (MediaListViewModel.getRepository(viewModel).getContext() == null) {
            return;
        }
        if (!TextUtils.isEmpty(MediaListViewModel.getSearchQuery(viewModel))) {
            if (!MediaListViewModel.getRepository(viewModel).getSongDetails().hasArt()) {
                MediaListViewModel.getRepository(viewModel).setSessionId(MediaListViewModel.getSearchQuery(viewModel));
            } else {
                MediaListViewModel.getRepository(viewModel).switchTrack();
            }
        } else {
            MediaListViewModel.getRepository(viewModel).skipToPrevious();
        }
    }

    /**
     * State kept across fragment re-creation. The fields are private and reached through static
     * accessors that take the instance.
     */
    public static class MediaListViewModel extends ViewModel {

        private PlaybackService mediaRepository;
        private String searchQuery;
        private String filterQuery;
        private boolean searchActive;
        /**
         * The current fragment, or null between onDestroy and the next onCreate. Result callbacks
         * use it.
         */
        private MediaItemListFragment owner;
        /**
         * Starts as Initializing, so the first onCreateView asks for data.
         */
        private MediaHelper.AppState state = MediaHelper.AppState.Initializing;
        /**
         * Read by onCreateView to choose between a list and a grid.
         */
        private int columnCount = 1;
        /**
         * Last list from onQueueChanged; null until the first one arrives, which several methods
         * check.
         */
        private List items = null;
        /**
         * Prefetch policy shared across re-creations. It is created in onQueueChanged and released
         * in onCleared.
         */
        private MediaItemListAdapter.PrefetchPolicy adapterState = null;
        /**
         * Selected items. Being a HashSet, it has no order, so getSelection takes the order from
         * items.
         */
        private final HashSet selectedItems = new HashSet<>();
        /**
         * These counters are kept in step with selectedItems by toggleSelection, toggleSelectAll
         * and clearSelection. They count rows with a positive position, explicit rows, downloaded
         * rows and favorite rows.
         */
        private int selectedCount = 0;
        private int selectedFavoriteCount = 0;
        private int selectedLockedCount = 0;
        private int selectedTotalCount = 0;
        /**
         * Id of the menu item to expand again, or 0 for none.
         */
        private int lastRequestId = 0;
        /**
         * Dialog stage to show again after re-creation; cleared by finishPendingAction or a failed
         * attach.
         */
        private PendingStage pendingAction = null;

        static void setSearchQuery(final MediaListViewModel obj, final String query) {
            obj.searchQuery = query;
        }

        static void setMediaRepository(
                final MediaListViewModel obj, final PlaybackService mediaRepository) {
            obj.mediaRepository = mediaRepository;
        }

        static void setSearchActive(final MediaListViewModel obj, final boolean searchActive) {
            obj.searchActive = searchActive;
        }

        static void setLastRequestId(
                final MediaListViewModel obj, final int lastRequestId) {
            obj.lastRequestId = lastRequestId;
        }

        static void setSelectedFavoriteCount(
                final MediaListViewModel obj, final int selectedFavoriteCount) {
            obj.selectedFavoriteCount = selectedFavoriteCount;
        }

        static void setSelectedCount(
                final MediaListViewModel obj, final int selectedCount) {
            obj.selectedCount = selectedCount;
        }

        static void setSelectedTotalCount(
                final MediaListViewModel obj, final int selectedTotalCount) {
            obj.selectedTotalCount = selectedTotalCount;
        }

        static void setSelectedLockedCount(
                final MediaListViewModel obj, final int selectedLockedCount) {
            obj.selectedLockedCount = selectedLockedCount;
        }

        static void setState(final MediaListViewModel obj, final MediaHelper.AppState state) {
            obj.state = state;
        }

        static MediaItemListAdapter.PrefetchPolicy getAdapterState(final MediaListViewModel obj) {
            return obj.adapterState;
        }

        static int getColumnCount(final MediaListViewModel obj) {
            return obj.columnCount;
        }

        static PendingStage getPendingAction(final MediaListViewModel obj) {
            return obj.pendingAction;
        }

        static MediaItemListFragment getOwner(final MediaListViewModel obj) {
            return obj.owner;
        }

        static List getItems(final MediaListViewModel obj) {
            return obj.items;
        }

        static String getFilterQuery(final MediaListViewModel obj) {
            return obj.filterQuery;
        }

        static String getSearchQuery(final MediaListViewModel obj) {
            return obj.searchQuery;
        }

        static PlaybackService getRepository(final MediaListViewModel obj) {
            return obj.mediaRepository;
        }

        static boolean isSearchActive(final MediaListViewModel obj) {
            return obj.searchActive;
        }

        static int getLastRequestId(final MediaListViewModel obj) {
            return obj.lastRequestId;
        }

        static HashSet getSelectedItems(final MediaListViewModel obj) {
            return obj.selectedItems;
        }

        static int getSelectedFavoriteCount(final MediaListViewModel obj) {
            return obj.selectedFavoriteCount;
        }

        static int getSelectedCount(final MediaListViewModel obj) {
            return obj.selectedCount;
        }

        static int getSelectedTotalCount(final MediaListViewModel obj) {
            return obj.selectedTotalCount;
        }

        static int getSelectedLockedCount(final MediaListViewModel obj) {
            return obj.selectedLockedCount;
        }

        static MediaHelper.AppState getState(final MediaListViewModel obj) {
            return obj.state;
        }

        static void setAdapterState(
                final MediaListViewModel obj,
                final MediaItemListAdapter.PrefetchPolicy adapterState) {
            obj.adapterState = adapterState;
        }

        static void setColumnCount(final MediaListViewModel obj, final int columnCount) {
            obj.columnCount = columnCount;
        }

        static void setPendingAction(final MediaListViewModel obj, final PendingStage pendingAction) {
            obj.pendingAction = pendingAction;
        }

        static void setOwner(
                final MediaListViewModel obj, final MediaItemListFragment owner) {
            obj.owner = owner;
        }

        static void setItems(final MediaListViewModel obj, final List items) {
            obj.items = items;
        }

        static void setFilterQuery(final MediaListViewModel obj, final String filterQuery) {
            obj.filterQuery = filterQuery;
        }

        /**
         * The result callbacks below hold only this ViewModel and reach the fragment through
         * getOwner, which may be null. They act only on RESULT_OK.
         */
        public ActivityResultCallback playlistCallback(
                final MediaSource item, final PlaybackQueue queue) {
            return new ActivityResultCallback() {

                @Override
                public void onActivityResult(final Object result) {
                    handleResult((ActivityResult) result);
                }

                public void handleResult(final ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        MediaListViewModel.getRepository(MediaListViewModel.this)
                                .prepareItem(item, queue);
                    }
                }
            };
        }

        public ActivityResultCallback playlistsCallback(
                final List sources, final PlaybackQueue queue) {
            return new ActivityResultCallback() {

                @Override
                public void onActivityResult(final Object result) {
                    handleResult((ActivityResult) result);
                }

                public void handleResult(final ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        MediaListViewModel.getRepository(MediaListViewModel.this)
                                .loadQueue(sources, queue);
                    }
                }
            };
        }

        public ActivityResultCallback removeCallback(final MediaSource item) {
            return new ActivityResultCallback() {

                @Override
                public void onActivityResult(final Object result) {
                    handleResult((ActivityResult) result);
                }

                public void handleResult(final ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        MediaListViewModel.getRepository(MediaListViewModel.this)
                                .addItem(item);
                        if (getOwner(MediaListViewModel.this) != null) {
                            getOwner(MediaListViewModel.this).refreshParent(false);
                        }
                    }
                }
            };
        }

        public ActivityResultCallback removeItemsCallback(final List sources) {
            return new ActivityResultCallback() {

                @Override
                public void onActivityResult(final Object result) {
                    handleResult((ActivityResult) result);
                }

                public void handleResult(final ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        MediaListViewModel.getRepository(MediaListViewModel.this)
                                .setQueue(sources);
                        if (getOwner(MediaListViewModel.this) != null) {
                            getOwner(MediaListViewModel.this).refreshParent(false);
                        }
                    }
                }
            };
        }

        /**
         * Repeats indexOf after the grant and passes the result to the owner, if there is one.
         */
        public ActivityResultCallback queryCallback(final String query) {
            return new ActivityResultCallback() {

                @Override
                public void onActivityResult(final Object result) {
                    handleResult((ActivityResult) result);
                }

                public void handleResult(final ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        final int res =
                                MediaListViewModel.getRepository(MediaListViewModel.this)
                                        .indexOf(query);
                        if (getOwner(MediaListViewModel.this) != null) {
                            getOwner(MediaListViewModel.this).onFilterApplied(res);
                        }
                    }
                }
            };
        }

        /**
         * Releases the repository and the prefetch policy when the ViewModel is discarded.
         */
        @Override
        protected void onCleared() {
            mediaRepository.release();
            if (adapterState != null) {
                adapterState.release();
                adapterState = null;
            }
            super.onCleared();
        }
    }

    /**
     * Row events sent by MediaItemListAdapter, implemented by itemActionListener.
     */
    public interface ItemActionListener {

        void onDragStart(RecyclerView.ViewHolder viewHolder, MediaSource item);

        void onItemClick(MediaSource item);

        boolean onItemLongClick(MediaSource item);

        void onItemMenu(MediaSource item);

        void onItemExpand(MediaSource item, View view);
    }

    /**
     * Stage that shows a PreferenceHost for the session's media session, with OK and Cancel. A
     * supported button reloads the list, and dismissal of the host it opened clears the stage.
     */
    private static class SaveQueueDialog implements DialogInterface.OnClickListener,
            PreferenceHost.DialogListener, PendingStage {

        private PreferenceHost dialog;
        private MediaItemListFragment fragment;
        public final PlayerSession dialogModel;

        public SaveQueueDialog(final PlayerSession model) {
            dialogModel = model;
        }

        @Override
        public void onDismissed(final PreferenceHost dialog, final DialogInterface iface) {
            // Only the host this stage opened can end it, so a dismissal from a stale host is
            // ignored.
            if ((fragment != null) && (this.dialog == dialog)) {
                fragment.finishPendingAction(this);
                this.dialog = null;
                fragment = null;
            }
        }

        @Override
        public void attach(final Object target) {
            show((MediaItemListFragment) target);
        }

        public void show(final MediaItemListFragment target) {
            this.fragment = target;
            final AlertDialog.Builder builder = new AlertDialog.Builder(target.activity);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            // Shown through a fragment transaction under a fixed tag.
            final PreferenceHost dialog = PreferenceHost.newInstance(dialogModel.getMediaSession());
            dialog.setModal(true);
            dialog.setDialogListener(this);
            dialog.setStyle(0, 0);
            dialog.setBuilder(builder);
            this.dialog = dialog;
            dialog.show(fragment.activity.getSupportFragmentManager().beginTransaction(), "ProvidedDialogStage");
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (fragment == null) {
                return;
            }
            // which is the DialogInterface button constant. The session model decides whether that
            // button triggers reload.
            if (dialogModel.isCommandSupported(which)) {
                fragment.reload();
            }
        }
    }

    /**
     * Plain message dialog with an OK button, whose dismissal clears the stage.
     */
    private static class InfoDialog implements DialogInterface.OnClickListener,
            DialogInterface.OnDismissListener, PendingStage {

        private MediaItemListFragment fragment;
        private final String message;

        public InfoDialog(final String message) {
            this.message = message;
        }

        private AlertDialog buildDialog() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
            builder.setTitle(fragment.getString(StringIds.info));
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, this);
            return builder.show();
        }

        @Override
        public void attach(final Object target) {
            show((MediaItemListFragment) target);
        }

        public void show(final MediaItemListFragment target) {
            this.fragment = target;
            final AlertDialog dialog = buildDialog();
            dialog.setOnDismissListener(this);
            // The scroll setup is wrapped in a try block, so a failing view lookup is only
            // printed.
            try {
                // Let long messages scroll in both directions
                final TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setHorizontallyScrolling(true);
                    textView.setHorizontalScrollBarEnabled(true);
                    textView.setVerticalScrollBarEnabled(true);
                    textView.setMovementMethod(new ScrollingMovementMethod());
                    textView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
                }
            } catch (final Exception e1) {
                e1.printStackTrace();
            }
            DialogStyler.styleIcon(dialog);
            DialogStyler.applyButtonBackground(dialog);
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            if (fragment != null) {
                fragment.finishPendingAction(this);
                fragment = null;
            }
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
        }
    }

    /**
     * Playlist picker. TrackSettings lists the playlists, and OK adds the single item or the list
     * to the chosen or new playlist.
     */
    private static class AddToPlaylistDialog implements DialogInterface.OnClickListener,
            PreferenceHost.DialogListener, PendingStage {

        private PreferenceHost dialog;
        private MediaItemListFragment fragment;
        private final TrackSettings playlistModel;
        public final MediaSource item;
        public final List items;

        public AddToPlaylistDialog(final TrackSettings model, final List items) {
            playlistModel = model;
            item = null;
            this.items = items;
        }

        @Override
        public void onDismissed(final PreferenceHost dialog, final DialogInterface iface) {
            if ((fragment != null) && (this.dialog == dialog)) {
                fragment.finishPendingAction(this);
                this.dialog = null;
                fragment = null;
            }
        }

        @Override
        public void attach(final Object target) {
            show((MediaItemListFragment) target);
        }

        public void show(final MediaItemListFragment target) {
            this.fragment = target;
            final AlertDialog.Builder builder = new AlertDialog.Builder(target.activity);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            final PreferenceHost dialog = PreferenceHost.newInstance(playlistModel);
            dialog.setModal(true);
            dialog.setDialogListener(this);
            dialog.setStyle(0, 0);
            dialog.setBuilder(builder);
            this.dialog = dialog;
            dialog.show(fragment.activity.getSupportFragmentManager().beginTransaction(), "AddToPlaylistStage");
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (fragment == null) {
                return;
            }

            // Only OK acts. A selected playlist is preferred, then a new one; with neither, a
            // toast reports that no playlist was chosen.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                PlaybackQueue queue = playlistModel.getSelectedPlaylist();
                if (queue == null) {
                    queue = playlistModel.getNewPlaylist();
                }
                if (queue != null) {
                    // A null items field marks the single-item constructor.
                    if (items == null) {
                        fragment.performAddToPlaylist(item, queue);
                    } else {
                        fragment.performAddItemsToPlaylist(items, queue);
                    }
                } else {
                    AppManager.showToastRes(StringIds.no_playlist_selected, 0);
                }
            }
        }

        public AddToPlaylistDialog(final TrackSettings model, final MediaSource item) {
            playlistModel = model;
            this.item = item;
            items = null;
        }
    }

    /**
     * Delete confirmation for one item or a list. OK calls performDelete or performDeleteItems.
     */
    private static class DeleteConfirmDialog implements DialogInterface.OnClickListener,
            DialogInterface.OnDismissListener, PendingStage {

        private MediaItemListFragment fragment;
        public final MediaSource item;
        public final List items;

        public DeleteConfirmDialog(final List items) {
            item = null;
            this.items = items;
        }

        private AlertDialog buildDialog() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
            builder.setTitle(fragment.getString(StringIds.confirm));
            MediaSource one_item = null;
            // A one-element list is worded like a single item. Three items give the repository's
            // text for 3, then lines "1) ", "2) " and "3) ", each followed by a description.
            if ((items != null) && (items.size() == 1)) {
                one_item = (MediaSource) items.get(0);
            } else {
                one_item = item;
            }
            final StringBuilder sb = new StringBuilder();
            if (one_item != null) {
                sb.append(MediaListViewModel.getRepository(fragment.viewModel)
                        .describeIndex(1));
                sb.append("\n\n");
                sb.append(one_item.getInfo().getDescription());
            } else {
                sb.append(MediaListViewModel.getRepository(fragment.viewModel)
                        .describeIndex(items.size()));
                sb.append("\n");
                int index = 0;
                for (final MediaSource item : (List<MediaSource>) items) {
                    index++;
                    sb.append(String.format("\n%1$s) ", index));
                    sb.append(item.getInfo().getDescription());
                }
                builder.setMessage(sb);
            }
            builder.setMessage(sb.toString());
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            return builder.show();
        }

        @Override
        public void attach(final Object target) {
            show((MediaItemListFragment) target);
        }

        public void show(final MediaItemListFragment target) {
            this.fragment = target;
            final AlertDialog dialog = buildDialog();
            dialog.setOnDismissListener(this);
            DialogStyler.styleIcon(dialog);
            DialogStyler.applyButtonBackground(dialog);
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (fragment == null) {
                return;
            }
            // Only OK deletes; Cancel just dismisses.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (items == null) {
                    fragment.performDelete(item);
                } else {
                    fragment.performDeleteItems(items);
                }
            }
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            // Clears the stage once, on the first dismissal, and drops the fragment reference.
            if (fragment != null) {
                fragment.finishPendingAction(this);
                fragment = null;
            }
        }

        public DeleteConfirmDialog(final MediaSource item) {
            this.item = item;
            items = null;
        }
    }

    /**
     * Works like DeleteConfirmDialog but for removal; allowRemove adds a neutral button.
     */
    private static class RemoveFromPlaylistDialog implements DialogInterface.OnClickListener,
            DialogInterface.OnDismissListener, PendingStage {

        private MediaItemListFragment fragment;
        public final MediaSource item;
        public final List items;
        public final boolean allowRemove;

        public RemoveFromPlaylistDialog(final List items, final boolean allowRemove) {
            item = null;
            this.items = items;
            this.allowRemove = allowRemove;
        }

        private AlertDialog buildDialog() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
            builder.setTitle(fragment.getString(StringIds.confirm));
            MediaSource one_item = null;
            if ((items != null) && (items.size() == 1)) {
                one_item = (MediaSource) items.get(0);
            } else {
                one_item = item;
            }
            final StringBuilder sb = new StringBuilder();
            if (one_item != null) {
                sb.append(MediaListViewModel.getRepository(fragment.viewModel)
                        .getLabel(1));
                sb.append("\n\n");
                sb.append(one_item.getInfo().getDescription());
            } else {
                sb.append(MediaListViewModel.getRepository(fragment.viewModel)
                        .getLabel(items.size()));
                sb.append("\n");
                int index = 0;
                for (final MediaSource item : (List<MediaSource>) items) {
                    index++;
                    sb.append(String.format("\n%1$s) ", index));
                    sb.append(item.getInfo().getDescription());
                }
                builder.setMessage(sb);
            }
            builder.setMessage(sb.toString());
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            if (allowRemove) {
                builder.setNeutralButton(StringIds.remove_only, this);
            }
            return builder.show();
        }

        @Override
        public void attach(final Object target) {
            show((MediaItemListFragment) target);
        }

        public void show(final MediaItemListFragment target) {
            this.fragment = target;
            final AlertDialog dialog = buildDialog();
            dialog.setOnDismissListener(this);
            DialogStyler.styleIcon(dialog);
            DialogStyler.applyButtonBackground(dialog);
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (fragment == null) {
                return;
            }
            // OK passes allowRemove as deleteFiles, while the neutral button always passes false.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (items == null) {
                    fragment.performRemove(item, allowRemove);
                } else {
                    fragment.performRemoveItems(items, allowRemove);
                }
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                if (items == null) {
                    fragment.performRemove(item, false);
                } else {
                    fragment.performRemoveItems(items, false);
                }
            }
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            if (fragment != null) {
                fragment.finishPendingAction(this);
                fragment = null;
            }
        }

        public RemoveFromPlaylistDialog(final MediaSource item, final boolean allowRemove) {
            this.item = item;
            items = null;
            this.allowRemove = allowRemove;
        }
    }

    /**
     * Read-only details, shown through a PreferenceHost built from the item's source, with an OK
     * button only.
     */
    private static class ItemDetailsDialog implements DialogInterface.OnClickListener,
            PreferenceHost.DialogListener, PendingStage {

        private PreferenceHost dialog;
        private MediaItemListFragment fragment;
        public final MediaSource item;

        public ItemDetailsDialog(final MediaSource item) {
            this.item = item;
        }

        @Override
        public void onDismissed(final PreferenceHost host, final DialogInterface dialog) {
            if ((fragment != null) && (this.dialog == host)) {
                fragment.finishPendingAction(this);
                this.dialog = null;
                fragment = null;
            }
        }

        @Override
        public void attach(final Object target) {
            show((MediaItemListFragment) target);
        }

        public void show(final MediaItemListFragment target) {
            this.fragment = target;
            final AlertDialog.Builder builder = new AlertDialog.Builder(target.activity);
            builder.setPositiveButton(android.R.string.ok, this);
            final PreferenceHost dialog = PreferenceHost.newInstance(
                    fragment.activity.getSessionController().createItemSource(item));
            dialog.setModal(true);
            dialog.setDialogListener(this);
            dialog.setStyle(0, 0);
            dialog.setBuilder(builder);
            this.dialog = dialog;
            dialog.show(fragment.activity.getSupportFragmentManager().beginTransaction(), "MediaDetailsStage");
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
        }
    }
}
