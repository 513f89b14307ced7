/*
 * Turns a list of MediaSource items into RecyclerView rows, picking a progress, track or station
 * row for each item and optionally wrapping the row with a native ad slot. getItemViewType picks
 * the row type and asks the current PrefetchPolicy whether that position gets an entry from the
 * shared ad store. A negative type makes onCreateViewHolder inflate the row inside an ad wrapper,
 * and bindHolder then hands the stored entry to the row's AdContainerHolder, which builds a
 * MyTarget, AppLovin or AdMob holder to render it. Shared listeners read the holder back from the
 * view tag and forward row and action-button events to the fragment's ItemActionListener. Track
 * and station holders register themselves in one list, so status, highlight and image-load
 * broadcasts reach them all; setData supplies the items, queue and policy the rows read.
 */
package com.seltenex.spectrolizer.ui;

import app.res.LayoutIds;
import app.res.ViewIds;

import ads.AdHolder;
import ads.InterstitialAd2;
import ads.NativeAdPool;

import app.imagecache.ImageCache;
import app.imagecache.MediaSource;
import app.imagecache.Playlist;
import app.imagecache.SongDetails;
import app.imagecache.TrackInfo;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.service.MediaPlayerManager;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.my.target.common.models.Disclaimer;
import com.my.target.common.models.ImageData;
import com.my.target.nativeads.NativeAdViewBinder;
import com.my.target.nativeads.banners.NativePromoBanner;
import com.my.target.nativeads.views.IconAdView;
import com.my.target.nativeads.views.MediaAdView;
import com.my.target.nativeads.views.NativeAdContainer;
import com.my.target.nativeads.views.PromoCardRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Raw RecyclerView.Adapter whose holders are cast back to ItemViewHolder in onBindViewHolder and
 * onViewRecycled, so onCreateViewHolder must only ever return ItemViewHolder subclasses.
 */
public class MediaItemListAdapter extends RecyclerView.Adapter {
    /**
     * Every TrackViewHolder and StationViewHolder adds itself here in its constructor;
     * ProgressViewHolder does not. The broadcast methods walk this list, and holders that are
     * currently unbound skip the call through their own item null checks.
     */
    private final ArrayList holders = new ArrayList();
    /**
     * Raw list of MediaSource objects; each element is cast on use, and moveItem also needs the
     * list itself to be a Playlist.
     */
    private List items = new ArrayList();
    /**
     * Supplies fallback image keys to track and station rows, so setData must set it before rows
     * that need a fallback are bound.
     */
    private SongDetails queue = null;
    /**
     * Null means no ad rows; otherwise it decides per position whether a row carries an ad and
     * holds the position-to-entry map that bindHolder reads.
     */
    private PrefetchPolicy prefetchPolicy;
    private boolean showStatus = false;
    /**
     * URI string of the row drawn as activated; rows compare it with their item's URI on bind.
     */
    private String highlightText = "";
    /**
     * Position that triggers fragment.onLoadMore the first time it is bound; -1 means none
     * pending.
     */
    private int pendingScrollPosition = -1;
    /**
     * Position that triggers fragment.onReload the first time it is bound; -1 means none pending.
     */
    private int pendingFocusPosition = -1;
    private final MediaItemListFragment.ItemActionListener listener;
    private final MediaItemListFragment fragment;
    /**
     * One UnderlineSpan instance shared by every row for marking the search match in titles.
     */
    private final Object underlineSpan;

    /**
     * Fires on both focus gain and loss; hasFocus is not passed on, the listener just receives the
     * row's item and view.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (listener != null) {
                ItemViewHolder selHolder = (ItemViewHolder) v.getTag();
                listener.onItemExpand(selHolder.item, v);
            }
        }
    };
    /**
     * Forwards the row's item to the listener, then refreshes the row so its selected state
     * reflects whatever the listener changed.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                ItemViewHolder selHolder = (ItemViewHolder) v.getTag();
                listener.onItemClick(selHolder.item);
                selHolder.refreshSelection();
            }
        }
    };
    /**
     * The listener's answer decides both whether the row is redrawn and whether the long click is
     * consumed; returning true also stops Android from delivering a plain click afterwards.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                ItemViewHolder selHolder = (ItemViewHolder) v.getTag();
                boolean selected = listener.onItemLongClick(selHolder.item);
                if (selected) {
                    selHolder.refreshSelection();
                }
                return selected;
            }
            return false;
        }
    };
    /**
     * Attached to the action button of track and station rows; opens the item menu for the tagged
     * holder's item.
     */
    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                ItemViewHolder selHolder = (ItemViewHolder) v.getTag();
                listener.onItemMenu(selHolder.item);
            }
        }
    };
    /**
     * Only ACTION_CANCEL starts a drag, i.e. a gesture on the action button that Android cancels
     * rather than finishes. It always returns false so the button's own click handling still sees
     * the events.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (listener != null) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_CANCEL:
                        ItemViewHolder selHolder = (ItemViewHolder) v.getTag();
                        listener.onDragStart(selHolder, selHolder.item);
                        break;
                }
            }
            return false;
        }
    };
    /**
     * Source of now-playing artwork used in place of cached images for the activated row.
     */
    private final MediaPlayerManager playerService = AppManager.INSTANCE.getPlayerService();
    private final ImageCache imageCache = ImageCache.getInstance();
    private final LayoutInflater inflater;

    /**
     * The inflater is built from the fragment's context here, so the fragment must already have a
     * context when the adapter is created.
     */
    public MediaItemListAdapter(MediaItemListFragment.ItemActionListener listener, MediaItemListFragment fragment) {
        this.listener = listener;
        this.fragment = fragment;
        this.underlineSpan = new UnderlineSpan();
        this.inflater = LayoutInflater.from(fragment.getContext());
    }

    /**
     * Maps a mode number to a policy: below 0 gives null (no ads), 0 gives FirstItemPolicy, 1
     * gives CurrentItemPolicy, and any larger value becomes the window size of a WindowPolicy. For
     * example, mode 4 allows at most one new ad row per four positions reached while scrolling
     * forward.
     */
    public static PrefetchPolicy createPrefetchPolicy(int mode) {
        if (mode < 0) {
            return null;
        } else if (mode == 0) {
            return new FirstItemPolicy();
        } else if (mode == 1) {
            return new CurrentItemPolicy();
        } else {
            return new WindowPolicy(mode);
        }
    }

    /**
     * Always true; bindAd reads it to decide whether an existing ad holder is torn down before
     * binding.
     */
    private boolean canDrag() {
        return true;
    }

    /**
     * Decides which positions get an ad row. accepts is stateful: the first acceptance of a
     * position pulls an entry from the shared store and records it in entries, which bindHolder
     * later reads by position.
     */
    public static abstract class PrefetchPolicy {
        protected final InterstitialAd2 store;
        protected final HashMap<Integer, InterstitialAd2.Entry> entries;
        /**
         * Last entry obtained from the store.
         */
        protected InterstitialAd2.Entry fetched;
        /**
         * Position of the most recently accepted row, or -1 before any entry has been obtained.
         */
        protected int index = -1;

        public PrefetchPolicy() {
            this.entries = new HashMap<Integer, InterstitialAd2.Entry>();
            store = AppManager.INSTANCE.getDataCache().getAdStore();
        }

        /**
         * Releases the shared store itself, not just this policy's entries.
         */
        public void release() {
            store.release();
        }

        /**
         * Hands every held entry back to the store for reuse and forgets all position mappings, so
         * later accepts calls start fetching again only where each subclass allows it.
         */
        public void clearEntries() {
            for (InterstitialAd2.Entry entry : entries.values()) {
                store.recycle(entry);
            }
            entries.clear();
        }

        /**
         * Called from getItemViewType, possibly many times for the same position, so
         * implementations must give a stable answer once they have obtained an entry.
         */
        public abstract boolean accepts(int position);
    }

    /**
     * Only position 0 can ever carry an ad. The first call for position 0 with an available store
     * obtains the entry; from then on position 0 is always accepted. If the store is unavailable
     * or returns null, false is returned and the next call for position 0 tries again.
     */
    public static class FirstItemPolicy extends PrefetchPolicy {
        @Override
        public boolean accepts(int position) {
            if (position == 0) {
                if (index < 0) {
                    if (store.isAvailable()) {
                        fetched = store.obtain(false);
                        if (fetched == null) {
                            return false;
                        }
                        entries.put(position, fetched);
                        index = position;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * The first position queried while the store can supply an entry becomes the single ad row;
     * after that only that exact position is accepted. Example: if the store is empty while rows 0
     * to 2 are queried and becomes available when row 3 is queried, row 3 is the ad row for good.
     */
    public static class CurrentItemPolicy extends PrefetchPolicy {
        @Override
        public boolean accepts(int position) {
            if (index < 0) {
                if (store.isAvailable()) {
                    fetched = store.obtain(false);
                    if (fetched == null) {
                        return false;
                    }
                    entries.put(position, fetched);
                    index = position;
                    return true;
                } else {
                    return false;
                }
            } else {
                return index == position;
            }
        }
    }

    /**
     * Places ad rows at least windowSize positions apart, only while scrolling forward past the
     * furthest position seen so far. Revisited positions are accepted only if they already hold an
     * entry.
     */
    public static class WindowPolicy extends PrefetchPolicy {
        protected final int windowSize;
        /**
         * Furthest position queried so far; raised before the fetch is tried, so a failed fetch is
         * not retried for that same position.
         */
        protected int maxPosition = -1;

        public WindowPolicy(int windowSize) {
            this.windowSize = windowSize;
        }

        @Override
        public boolean accepts(int position) {
            // Trace with windowSize 5: position 0 fetches (index 0); 1 to 4 are refused since they
            // are below 0+5; 5 fetches (index 5); going back to 3 checks entries and is refused,
            // back to 0 is accepted. If the fetch at 5 returns null, maxPosition is still 5 and
            // index still 0, so position 6 tries again.
            if (position > maxPosition) {
                maxPosition = position;
                if (index < 0 || position >= index + windowSize) {
                    fetched = store.obtain(true);
                    if (fetched == null) {
                        return false;
                    }
                    entries.put(position, fetched);
                    index = position;
                    return true;
                } else {
                    return false;
                }
            } else {
                return entries.containsKey(position);
            }
        }
    }

    /**
     * Negative view types mean an ad row: a wrapper is inflated first and the normal row layout is
     * inflated into it, then the holder is built with ads allowed so it can find the content and
     * ad areas inside that wrapper. Types 3 and -3 give track rows, 2 and -2 station rows, and
     * anything else, including remote items (1) and failures (0), a progress row.
     */
    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemViewHolder holder;
        if (viewType < 0) {
            ViewGroup adContainer = (ViewGroup) inflater.inflate(LayoutIds.u, parent, false);
            switch (viewType) {
                case -3: {
                    inflater.inflate(LayoutIds.x, adContainer, true);
                    holder = new TrackViewHolder(adContainer, true);
                    break;
                }
                case -2: {
                    inflater.inflate(LayoutIds.v, adContainer, true);
                    holder = new StationViewHolder(adContainer, true);
                    break;
                }
                case -1:
                default: {
                    inflater.inflate(LayoutIds.y, adContainer, true);
                    holder = new ProgressViewHolder(adContainer, true);
                    break;
                }
            }
        } else {
            switch (viewType) {
                case 3: {
                    holder = new TrackViewHolder(inflater.inflate(LayoutIds.x, parent, false), false);
                    break;
                }
                case 2: {
                    holder = new StationViewHolder(inflater.inflate(LayoutIds.v, parent, false), false);
                    break;
                }
                case 0:
                case 1:
                default: {
                    holder = new ProgressViewHolder(inflater.inflate(LayoutIds.y, parent, false), false);
                    break;
                }
            }
        }
        return holder;
    }

    /**
     * Only works when items is a Playlist; a wrong list type or bad index lands in the catch and
     * returns false without notifying, so the caller can undo a drag.
     */
    public boolean moveItem(int fromPosition, int toPosition) {
        try {
            ((Playlist) items).moveItem(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any failure, such as a stale position or an unmodifiable list, is swallowed and no removal
     * is notified.
     */
    public void removeItem(int position) {
        try {
            items.remove(position);
            notifyItemRemoved(position);
        } catch (Exception e) {
        }
    }

    /**
     * Clears the row's item and detaches any bound ad, but keeps the ad holder and its views so
     * the next bind can reuse the container.
     */
    public void recycleHolder(ItemViewHolder holder) {
        holder.unbind();
        if (holder.adContainer != null) {
            holder.adContainer.unbindAd();
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Remote items map to 1 (progress row), seekable items to 3 (track row) and others to 2
     * (station row). The sign flips when the prefetch policy accepts the position, so an accepted
     * seekable item at position 0 yields -3. Because accepts may fetch an ad entry, this call has
     * side effects.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            MediaSource source = (MediaSource) items.get(position);
            int viewType;
            if (source.isRemote()) {
                viewType = 1;
            } else if (source.isSeekable()) {
                viewType = 3;
            } else {
                viewType = 2;
            }
            // Negative view types mark rows that carry an ad slot
            if (prefetchPolicy != null && prefetchPolicy.accepts(position)) {
                viewType = -viewType;
            }
            return viewType;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((ItemViewHolder) holder, position);
    }

    /**
     * Every recycled row releases its item and ad binding through recycleHolder.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        recycleHolder((ItemViewHolder) holder);
    }

    /**
     * Replaces everything at once and redraws all rows; the new policy starts empty, so ad rows
     * are chosen afresh as positions are queried.
     */
    public void setData(SongDetails queue, List items, PrefetchPolicy prefetchPolicy,
                        String highlightText, boolean showStatus) {
        this.queue = queue;
        this.items = items;
        this.prefetchPolicy = prefetchPolicy;
        this.highlightText = highlightText;
        this.showStatus = showStatus;
        notifyDataSetChanged();
    }

    /**
     * Both the old and new URI are broadcast so the row that lost the highlight drops its
     * activated state and the new one gains it. text must not be null.
     */
    public void setHighlightText(String text) {
        if (!text.equals(highlightText)) {
            String oldHighlight = highlightText;
            highlightText = text;
            refreshHighlight(oldHighlight);
            refreshHighlight(highlightText);
        }
    }

    public void setPendingFocusPosition(int position) {
        pendingFocusPosition = position;
    }

    public void setPendingScrollPosition(int position) {
        pendingScrollPosition = position;
    }

    /**
     * Each track row rebinds only if its item's TrackInfo is this very object; station and
     * progress rows ignore it.
     */
    public void updateStatus(TrackInfo info) {
        for (Object holder : holders) {
            ((ItemViewHolder) holder).applyDownload(info);
        }
    }

    /**
     * Empty or null URIs are skipped, which also covers the initial empty highlightText.
     */
    public void refreshHighlight(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        for (Object holder : holders) {
            ((ItemViewHolder) holder).onUriChanged(uri);
        }
    }

    /**
     * Lets each registered row swap in a freshly loaded bitmap if the key matches the one it is
     * showing.
     */
    public void onImageLoaded(String imageKey, Bitmap thumb) {
        for (Object holder : holders) {
            ((ItemViewHolder) holder).onImageReady(imageKey, thumb);
        }
    }

    /**
     * Positions past the end are ignored, since items can be replaced while a bind is queued.
     */
    public void bindHolder(ItemViewHolder holder, int position) {
        if (position >= items.size()) {
            return;
        }
        MediaSource track = (MediaSource) items.get(position);
        holder.bindItem(track, position);
        // An ad row keeps its ad-capable layout even if binding fails; the failed entry is dropped
        // from the policy and discarded from the store, and bindAd has already hidden the
        // container.
        if (prefetchPolicy != null && holder.adContainer != null) {
            InterstitialAd2.Entry entry = prefetchPolicy.entries.get(position);
            if (entry != null && !holder.adContainer.bindAd(entry)) {
                prefetchPolicy.entries.remove(position);
                prefetchPolicy.store.discard(entry);
            }
        }
        // Each pending position fires its fragment callback only once, when that row is first
        // bound, and is then reset to -1.
        if (pendingFocusPosition > -1 && position == pendingFocusPosition) {
            fragment.onReload(pendingFocusPosition);
            pendingFocusPosition = -1;
        }
        if (pendingScrollPosition > -1 && position == pendingScrollPosition) {
            fragment.onLoadMore(pendingScrollPosition);
            pendingScrollPosition = -1;
        }
    }

    /**
     * Base row holder. With ads allowed, the root view is the ad wrapper and contentView is the
     * real row found inside it; otherwise both fields point at the same view and adContainer is
     * null.
     */
    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final View contentView;
        protected final AdContainerHolder adContainer;
        public MediaSource item;
        /**
         * -1 while unbound; notifications use item being null to skip unbound rows.
         */
        public int position = -1;

        /**
         * The ad container lookup happens once here, so the AdContainerHolder lives as long as
         * this holder and is reused across binds.
         */
        public ItemViewHolder(View view, boolean allowAds) {
            super(view);
            if (allowAds) {
                this.view = view;
                this.contentView = view.findViewById(ViewIds.D1);
                this.adContainer = new AdContainerHolder((ViewGroup) view.findViewById(ViewIds.T0));
            } else {
                this.contentView = view;
                this.view = view;
                this.adContainer = null;
            }
        }

        public void bindItem(MediaSource item, int position) {
            this.item = item;
            this.position = position;
        }

        public void unbind() {
            this.item = null;
            this.position = -1;
        }

        protected abstract void applyDownload(TrackInfo info);

        protected abstract void onUriChanged(String uri);

        protected abstract void onImageReady(String imageKey, Bitmap bitmap);

        public abstract View getActionView();

        public abstract void refreshSelection();
    }

    /**
     * Row for remote and unrecognised items: shows the item's title as a message, or a spinner
     * when the title is empty. It ignores every broadcast and has no action view.
     */
    private class ProgressViewHolder extends ItemViewHolder {
        public ProgressViewHolder(View itemView, boolean allowAds) {
            super(itemView, allowAds);
        }

        @Override
        protected void applyDownload(TrackInfo info) {
        }

        @Override
        protected void onUriChanged(String uri) {
        }

        @Override
        protected void onImageReady(String imageKey, Bitmap bitmap) {
        }

        @Override
        public void bindItem(MediaSource item, int position) {
            super.bindItem(item, position);
            String initMessage = item.getTitle();
            ProgressBar pbView = contentView.findViewById(ViewIds.Q2);
            TextView msgView = contentView.findViewById(ViewIds.C3);
            msgView.setText(initMessage);
            // Exactly one of the message and the spinner is visible, chosen by whether the title
            // is empty.
            if (TextUtils.isEmpty(initMessage)) {
                msgView.setVisibility(View.GONE);
                pbView.setVisibility(View.VISIBLE);
            } else {
                msgView.setVisibility(View.VISIBLE);
                pbView.setVisibility(View.GONE);
            }
        }

        @Override
        public View getActionView() {
            return null;
        }

        @Override
        public void refreshSelection() {
        }
    }

    /**
     * Row for seekable items, with a thumbnail, an optional badge, up to three text lines and an
     * action button. Its image follows the player's artwork while the row is activated.
     */
    private class TrackViewHolder extends ItemViewHolder {
        private final View row;
        private final ImageView imageView;
        private final ImageView badgeView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView detailView;
        private final ImageButton actionButton;
        /**
         * Key of the image this row wants; onImageReady compares incoming keys against it.
         */
        private String imageKey;

        /**
         * The row and the action button are both tagged with this holder so the shared listeners
         * can find the holder and its item from the clicked view.
         */
        public TrackViewHolder(View view, boolean allowAds) {
            super(view, allowAds);
            row = view.findViewById(ViewIds.G1);
            row.setTag(this);
            row.setOnFocusChangeListener(focusListener);
            row.setOnClickListener(clickListener);
            row.setOnLongClickListener(longClickListener);
            badgeView = view.findViewById(ViewIds.a1);
            imageView = view.findViewById(ViewIds.C1);
            titleView = view.findViewById(ViewIds.C3);
            subtitleView = view.findViewById(ViewIds.z3);
            detailView = view.findViewById(ViewIds.r1);
            actionButton = view.findViewById(ViewIds.X1);
            actionButton.setTag(this);
            actionButton.setOnClickListener(actionClickListener);
            actionButton.setOnTouchListener(touchListener);
            holders.add(this);
        }

        /**
         * Explicit items use the queue's album name as the key; others use a fixed placeholder
         * key. Needs queue to have been set through setData when the item is explicit.
         */
        private String resolveImageKey() {
            if (item.isExplicit()) {
                return queue.getAlbumName();
            } else {
                return placeholderImageKey();
            }
        }

        /**
         * Items with source type -1 get the station placeholder key, all others the track
         * placeholder key.
         */
        private String placeholderImageKey() {
            return item.getSourceType() == -1 ? "#StationImage" : "#TrackImage";
        }

        /**
         * Identity comparison: only a row whose item holds this same TrackInfo object is rebound
         * and reloaded.
         */
        @Override
        protected void applyDownload(TrackInfo info) {
            if (item != null && item.getInfo() == info) {
                bindItem(item, position);
                loadBitmap();
            }
        }

        /**
         * Rebinding recomputes the activated flag against highlightText, so a matching row gains
         * or loses the highlight.
         */
        @Override
        protected void onUriChanged(String uri) {
            if (item != null && uri.equals(item.getUri().toString())) {
                bindItem(item, position);
                loadBitmap();
            }
        }

        /**
         * When the row is activated, the delivered bitmap is replaced by the player's current
         * bitmap or active station image, matching loadBitmap.
         */
        @Override
        protected void onImageReady(String imageKey, Bitmap bitmap) {
            if (item != null && imageKey.equals(this.imageKey)) {
                if (contentView.isActivated()) {
                    bitmap = playerService.getBitmap();
                    if (bitmap == null) {
                        bitmap = playerService.getActiveStationImage();
                    }
                }
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * Rebuilds the whole row from the item: selection and activated state, title with search
         * underline, optional lines, badge, action button, then the thumbnail.
         */
        @Override
        public void bindItem(MediaSource item, int position) {
            super.bindItem(item, position);
            contentView.setSelected(fragment.isSelected(this.item));
            TrackInfo info = item.getInfo();
            SpannableString line1;

            // Activated means the item is available, not explicit, and its URI string equals
            // highlightText.
            boolean isActivated = this.item.isAvailable() && !this.item.isExplicit() && item.getUri().toString().equals(highlightText);
            contentView.setActivated(isActivated);

            // Case-insensitive search: the first match of the query in the heading is underlined.
            // Example: heading "Blue Moon" and query "moon" give index 5, so the span covers 5 to
            // 9.
            String query = fragment.getQuery();
            if (query != null) {
                if (query.length() > 0) {
                    CharSequence text = info.getHeading();
                    String lowText = text.toString().toLowerCase();
                    String lowQuery = query.toLowerCase();
                    int index = lowText.indexOf(lowQuery);
                    if (index >= 0) {
                        // Lowercasing can change a string's length for some characters, so the
                        // span computed from the lowercase index may fall outside the original
                        // text; any failure falls back to the plain heading.
                        try {
                            line1 = new SpannableString(text);
                            line1.setSpan(underlineSpan, index, index + query.length(), 0);
                            titleView.setText(line1);
                        } catch (Exception e) {
                            titleView.setText(text);
                        }
                    } else {
                        titleView.setText(text);
                    }
                } else {
                    titleView.setText(info.getHeading());
                }
            } else {
                titleView.setText(info.getHeading());
            }
            CharSequence text = info.getSubtitle();
            subtitleView.setText(text);
            subtitleView.setVisibility(text == null || text == "" ? View.GONE : View.VISIBLE);
            text = info.getDescription();
            detailView.setText(text);
            detailView.setVisibility(text == null || text == "" ? View.GONE : View.VISIBLE);
            if (badgeView != null) {
                int iconResId = info.getIconResId();
                Drawable badge;
                if (iconResId != 0) {
                    // An icon id of 0 hides the badge.
                    badge = ResourcesCompat.getDrawable(fragment.getResources(), info.getIconResId(), null);
                    badgeView.setImageDrawable(badge);
                    badgeView.setVisibility(View.VISIBLE);
                } else {
                    badgeView.setImageDrawable(null);
                    badgeView.setVisibility(View.GONE);
                }
            }
            // Picks the action button's drawable level: 1 whenever showStatus is set, otherwise 0
            // for available items, 2 for unavailable favorites, and -1 (button hidden) for
            // anything else.
            int showAction = showStatus ? 1 : (this.item.isAvailable() ? 0 : (this.item.isFavorite() ? 2 : -1));
            if (showAction >= 0) {
                actionButton.setImageLevel(showAction);
                actionButton.setVisibility(View.VISIBLE);
            } else {
                actionButton.setImageLevel(0);
                actionButton.setVisibility(View.GONE);
            }

            // The info's image key is used when present; otherwise the key comes from
            // resolveImageKey.
            imageKey = info.getImageKey();
            if (TextUtils.isEmpty(imageKey)) {
                imageKey = resolveImageKey();
            }
            loadBitmap();
        }

        @Override
        public View getActionView() {
            return actionButton;
        }

        /**
         * Re-reads selection from the fragment and forces a redraw, used after click and
         * long-click handling.
         */
        @Override
        public void refreshSelection() {
            contentView.setSelected(fragment.isSelected(this.item));
            contentView.invalidate();
        }

        /**
         * Activated rows show the player's current bitmap, falling back to the active station
         * image. Other rows take the cached bitmap for imageKey, then the cached bitmap for
         * resolveImageKey. A miss leaves a null bitmap until onImageReady delivers one.
         */
        public void loadBitmap() {
            Bitmap thumb;
            if (contentView.isActivated()) {
                thumb = playerService.getBitmap();
                if (thumb == null) {
                    thumb = playerService.getActiveStationImage();
                }
            } else {
                thumb = imageCache.getCachedBitmap(imageKey);
                if (thumb == null) {
                    thumb = imageCache.getCachedBitmap(resolveImageKey());
                }

            }
            imageView.setImageBitmap(thumb);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }

    /**
     * Row for items that are neither remote nor seekable. Unlike the track row it has no badge,
     * ignores download and highlight broadcasts, and takes its fallback image key from the queue.
     */
    private class StationViewHolder extends ItemViewHolder {
        private final View row;
        private final ImageView imageView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView detailView;
        private final ImageButton actionButton;
        private String imageKey;

        /**
         * Only the action button gets listeners here; the row is tagged but has no click,
         * long-click or focus handlers.
         */
        public StationViewHolder(View view, boolean allowAds) {
            super(view, allowAds);
            row = view.findViewById(ViewIds.G1);
            row.setTag(this);
            imageView = view.findViewById(ViewIds.C1);
            titleView = view.findViewById(ViewIds.C3);
            subtitleView = view.findViewById(ViewIds.z3);
            detailView = view.findViewById(ViewIds.r1);
            actionButton = view.findViewById(ViewIds.X1);
            actionButton.setTag(this);
            actionButton.setOnClickListener(actionClickListener);
            actionButton.setOnTouchListener(touchListener);
            holders.add(this);
        }

        /**
         * Fallback image key taken from queue.getLyrics(); queue must be set.
         */
        private String stationImageKey() {
            return queue.getLyrics();
        }

        @Override
        protected void applyDownload(TrackInfo info) {

        }

        @Override
        protected void onUriChanged(String uri) {

        }

        /**
         * Unlike the track row, the delivered bitmap is always used as is, with no player
         * override.
         */
        @Override
        protected void onImageReady(String imageKey, Bitmap bitmap) {
            if (item != null && imageKey.equals(this.imageKey)) {
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * Mirrors the track row's bind without the badge; the activated state is computed the same
         * way, but this row's image never uses player artwork.
         */
        @Override
        public void bindItem(MediaSource item, int position) {
            super.bindItem(item, position);
            contentView.setSelected(fragment.isSelected(this.item));
            TrackInfo info = item.getInfo();
            SpannableString line1;

            boolean isActivated = this.item.isAvailable() && !this.item.isExplicit() && item.getUri().toString().equals(highlightText);
            contentView.setActivated(isActivated);

            String query = fragment.getQuery();
            if (query != null) {
                if (query.length() > 0) {
                    CharSequence text = info.getHeading();
                    String lowText = text.toString().toLowerCase();
                    String lowQuery = query.toLowerCase();
                    int index = lowText.indexOf(lowQuery);
                    if (index >= 0) {
                        try {
                            line1 = new SpannableString(text);
                            line1.setSpan(underlineSpan, index, index + query.length(), 0);
                            titleView.setText(line1);
                        } catch (Exception e) {
                            titleView.setText(text);
                        }
                    } else {
                        titleView.setText(text);
                    }
                } else {
                    titleView.setText(info.getHeading());
                }
            } else {
                titleView.setText(info.getHeading());
            }
            CharSequence text = info.getSubtitle();
            subtitleView.setText(text);
            subtitleView.setVisibility(text == null || text == "" ? View.GONE : View.VISIBLE);
            text = info.getDescription();
            detailView.setText(text);
            detailView.setVisibility(text == null || text == "" ? View.GONE : View.VISIBLE);
            // Same level rule as the track row: 1 with showStatus, else 0 available, 2 favorite,
            // otherwise hidden.
            int showAction = showStatus ? 1 : (this.item.isAvailable() ? 0 : (this.item.isFavorite() ? 2 : -1));
            if (showAction >= 0) {
                actionButton.setImageLevel(showAction);
                actionButton.setVisibility(View.VISIBLE);
            } else {
                actionButton.setImageLevel(0);
                actionButton.setVisibility(View.GONE);
            }
            imageKey = info.getImageKey();
            if (TextUtils.isEmpty(imageKey)) {
                imageKey = stationImageKey();
            }
            // The image view is hidden only when neither the info nor stationImageKey gives a
            // key.
            imageView.setVisibility(imageKey == null ? View.GONE : View.VISIBLE);
            loadBitmap();
        }

        @Override
        public View getActionView() {
            return actionButton;
        }

        @Override
        public void refreshSelection() {
            contentView.setSelected(fragment.isSelected(this.item));
            contentView.invalidate();
        }

        /**
         * Tries the row's own key, then the queue's fallback key; a cache miss leaves the image
         * empty until onImageReady supplies it.
         */
        public void loadBitmap() {
            Bitmap thumb = imageCache.getCachedBitmap(imageKey);
            if (thumb == null) {
                thumb = imageCache.getCachedBitmap(stationImageKey());
            }
            imageView.setImageBitmap(thumb);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }

    /**
     * Owns the ad area of one row. It keeps the current provider holder and replaces the
     * placeholder view in the container with the provider's own view when a holder is created.
     */
    protected class AdContainerHolder {
        private final ViewGroup container;
        /**
         * Always points at the view currently occupying the ad slot in the container; each
         * provider holder's constructor reads it to find the slot index and layout params, then
         * swaps in its own view and stores that here.
         */
        private ViewGroup adRoot;
        /**
         * Current provider holder, or null before the first successful bind.
         */
        private AdHolder adHolder;

        public AdContainerHolder(ViewGroup container) {
            this.container = container;
            this.adRoot = container.findViewById(ViewIds.A);
        }

        /**
         * Chooses by the ad object's class; MyTarget and AppLovin ads get their own holders, and
         * any other ad falls through to the AdMob holder.
         */
        protected AdHolder createAdHolder(Object ad) {
            if (ad instanceof NativeAdPool.MyTargetAd) {
                return new MyTargetAdHolder();
            } else if (ad instanceof NativeAdPool.AppLovinAd) {
                return new AppLovinAdHolder();
            } else {
                return new AdMobAdHolder();
            }
        }

        /**
         * Shows the container and renders the entry's ad, returning false on a missing ad or any
         * exception so that bindHolder can drop the entry. The order matters: create or unbind the
         * holder, bind the ad data into the views, then attach to the provider SDK.
         */
        public boolean bindAd(InterstitialAd2.Entry entry) {
            NativeAdPool.AdHandle ad = entry.getAd();
            if (ad == null) {
                container.setVisibility(View.GONE);
                return false;
            }
            container.setVisibility(View.VISIBLE);
            try {
                // With canDrag returning true, an existing holder is destroyed and a new one built
                // on each bind, so each entry gets freshly built provider views that replace the
                // previous ones in the container.
                if (adHolder != null && (canDrag() || !adHolder.matches(ad))) {
                    adHolder.destroy();
                    adHolder = null;
                }
                if (adHolder == null) {
                    adHolder = createAdHolder(ad);
                } else {
                    adHolder.unbind();
                }
                adHolder.bind(ad);
                adHolder.attach();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                container.setVisibility(View.GONE);
                return false;
            }
        }

        /**
         * Keeps the holder and its views for reuse; only the ad reference is released.
         */
        public void unbindAd() {
            if (adHolder != null) {
                adHolder.unbind();
            }
        }

        /**
         * Renders a MyTarget native banner into an inflated NativeAdContainer, mapping asset roles
         * through the binder and registering the clickable views on attach.
         */
        private class MyTargetAdHolder implements AdHolder {
            // Views.
            private final NativeAdContainer adContainerView;
            private final TextView advertisingView;
            private final MediaAdView mediaView;
            private final IconAdView iconView;
            private final TextView titleView;
            private final TextView descriptionView;
            private final TextView disclaimerView;
            private final TextView ageView;
            private final Button ctaButton;
            private final TextView starsView;
            private final TextView votesView;
            /**
             * Views that become clickable for the ad once registerView is called in attach.
             */
            private final List clickableViews;
            private final FrameLayout mediaContainer;
            private final ViewGroup mediaWrapper;
            private final LinearLayout adChoicesContainer;
            private final LinearLayout storeContainer;
            private final LinearLayout starsContainer;
            private final TextView starsBackground;
            private final TextView starsFill;
            /**
             * Tells the SDK which view plays each asset role; the domain or category role and the
             * votes role share votesView, and no promo card list is used.
             */
            private final NativeAdViewBinder binder = new NativeAdViewBinder() {
                @Override
                public View getAgeRestrictionView() {
                    return ageView;
                }

                @Override
                public View getDomainOrCategoryView() {
                    return votesView;
                }

                @Override
                public View getVotesView() {
                    return votesView;
                }

                @Override
                public View getStarsRatingView() {
                    return starsView;
                }

                @Override
                public View getDescriptionView() {
                    return descriptionView;
                }

                @Override
                public View getDisclaimerView() {
                    return disclaimerView;
                }

                @Override
                public View getAdChoicesView() {
                    return adChoicesContainer;
                }

                @Override
                public View getCtaView() {
                    return ctaButton;
                }

                @Override
                public View getAdvertisingView() {
                    return advertisingView;
                }

                @Override
                public PromoCardRecyclerView getPromoCardRecyclerView() {
                    return null;
                }

                @Override
                public MediaAdView getMediaAdView() {
                    return mediaView;
                }

                @Override
                public IconAdView getIconView() {
                    return iconView;
                }

                @Override
                public View getTitleView() {
                    return titleView;
                }

                @NonNull
                @Override
                public ViewGroup getRootAdView() {
                    return adContainerView;
                }
            };
            /**
             * Forwards taps on the ad-choices area to the bound ad; taps while unbound are ignored
             * and SDK errors are only printed.
             */
            private final View.OnClickListener adChoicesListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (boundAd == null) {
                        return;
                    }
                    try {
                        boundAd.getNativeAd().handleAdChoicesClick(fragment.getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            private NativeAdPool.MyTargetAd boundAd;

            /**
             * Captures the placeholder's position and layout params before replacing it, so the
             * new container sits in the same slot with the same size rules.
             */
            MyTargetAdHolder() {
                // Inflate the ad container view that takes the place of adRoot
                ViewGroup layout = AdContainerHolder.this.adRoot;
                ViewGroup.LayoutParams layoutParams = AdContainerHolder.this.adRoot.getLayoutParams();
                int index = container.indexOfChild(layout);
                // adRoot is switched to the inflated container before the lookups below, so all
                // views are found inside the new ad layout.
                adContainerView = (NativeAdContainer) inflater.inflate(LayoutIds.m, container, false);
                AdContainerHolder.this.adRoot = adContainerView;
                // Load all the views we need to bind and clicks
                adChoicesContainer = adRoot.findViewById(ViewIds.i);
                advertisingView = AdContainerHolder.this.adRoot.findViewById(ViewIds.p);
                mediaContainer = AdContainerHolder.this.adRoot.findViewById(ViewIds.w);
                mediaView = mediaContainer.findViewById(ViewIds.v);
                iconView = AdContainerHolder.this.adRoot.findViewById(ViewIds.n);
                mediaWrapper = adContainerView.findViewById(ViewIds.y);
                ageView = AdContainerHolder.this.adRoot.findViewById(ViewIds.c);
                titleView = AdContainerHolder.this.adRoot.findViewById(ViewIds.z);
                descriptionView = AdContainerHolder.this.adRoot.findViewById(ViewIds.h);
                disclaimerView = AdContainerHolder.this.adRoot.findViewById(ViewIds.l);
                starsContainer = adContainerView.findViewById(ViewIds.o);
                storeContainer = adContainerView.findViewById(ViewIds.d);
                starsView = AdContainerHolder.this.adRoot.findViewById(ViewIds.e);
                starsBackground = AdContainerHolder.this.adRoot.findViewById(ViewIds.g);
                starsFill = AdContainerHolder.this.adRoot.findViewById(ViewIds.f);
                votesView = AdContainerHolder.this.adRoot.findViewById(ViewIds.m);
                ctaButton = AdContainerHolder.this.adRoot.findViewById(ViewIds.b);
                clickableViews = Arrays.asList(new View[]{mediaView, iconView, ageView, titleView, descriptionView, starsView, votesView, ctaButton, disclaimerView});
                adChoicesContainer.setOnClickListener(adChoicesListener);
                // Replace our adRoot view in our container with our AdContainerView
                container.removeView(layout);
                // Inserting at the captured index keeps sibling order in the container unchanged.
                container.addView(AdContainerHolder.this.adRoot, index, layoutParams);
            }

            /**
             * Width over height of the banner image, or 0 when there is no image data; a 1200x628
             * image gives about 1.91.
             */
            private float aspectRatioOf(NativePromoBanner promoBanner) {
                ImageData imageData = promoBanner.getImage();
                if (imageData == null) {
                    return 0.0f;
                }
                return ((float) imageData.getWidth()) / imageData.getHeight();
            }

            /**
             * Fills every asset view from the banner. Store-type banners get an icon layout with
             * rating and vote count; others get a media layout sized from the image's aspect
             * ratio, with the domain shown in votesView.
             */
            private void bindBanner(final NativePromoBanner promoBanner) {
                Disclaimer disclaimerData = promoBanner.getDisclaimerInfo();
                String advertising = promoBanner.getAdvertisingLabel();
                String age = promoBanner.getAgeRestrictions();
                String title = promoBanner.getTitle();
                String description = promoBanner.getDescription();
                String disclaimer = (disclaimerData != null) ? disclaimerData.text : null;
                String cta = promoBanner.getCtaText();
                String votes = promoBanner.getDomain();
                float rating = promoBanner.getRating();
                int votesInt = promoBanner.getVotes();
                votesView.setId(0);
                // An empty advertising label is replaced by "Ad", so the label is always shown.
                if (TextUtils.isEmpty(advertising)) {
                    advertising = "Ad";
                }
                advertisingView.setVisibility(View.VISIBLE);
                advertisingView.setText(advertising);
                // The age label is hidden when absent or when the title already starts with it in
                // brackets; age "18+" with title "[18+] Game" hides it.
                ageView.setVisibility((age == null || (title != null && title.startsWith(String.format("[%1$s]", age)))) ? View.GONE : View.VISIBLE);
                ageView.setText(age);
                // Null title and description keep their space (INVISIBLE) so the layout does not
                // shift, while a missing CTA or disclaimer is removed (GONE).
                titleView.setVisibility((title == null) ? View.INVISIBLE : View.VISIBLE);
                titleView.setText(title);
                descriptionView.setVisibility((description == null) ? View.INVISIBLE : View.VISIBLE);
                descriptionView.setText(description);
                ctaButton.setVisibility((cta == null) ? View.GONE : View.VISIBLE);
                ctaButton.setText(cta);
                disclaimerView.setVisibility((disclaimer == null) ? View.GONE : View.VISIBLE);
                disclaimerView.setText(disclaimer);
                if (promoBanner.getNavigationType().equals("store")) {
                    storeContainer.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.VISIBLE);
                    mediaView.setVisibility(View.GONE);
                    mediaContainer.setVisibility(View.GONE);
                    // Store layout keeps the stars block as the second child of the media wrapper;
                    // it is moved only when it is somewhere else, so repeated binds do not reorder
                    // views.
                    if (mediaWrapper.getChildAt(1) != starsContainer) {
                        mediaWrapper.removeView(starsContainer);
                        mediaWrapper.addView(starsContainer, 1);
                    }
                    if (rating > 0) {
                        starsBackground.setVisibility(View.VISIBLE);
                        // Before layout the measured width is 0, so the background is measured
                        // with unspecified specs to get its natural width. The fill is scaled to
                        // the rating out of 5: a width of 100 px and rating 4.5 give a 90 px fill.
                        int w = starsBackground.getMeasuredWidth();
                        if (w == 0) {
                            starsBackground.measure(0, 0);
                            w = starsBackground.getMeasuredWidth();
                        }
                        starsFill.setVisibility(View.VISIBLE);
                        starsFill.setWidth((int) (w / 5.0 * rating));
                        starsView.setVisibility(View.VISIBLE);
                        // Rating shown with one decimal in the default locale, e.g. "4.5".
                        starsView.setText(String.format(Locale.getDefault(), "%1$.1f", rating));
                    } else {
                        starsView.setVisibility(View.GONE);
                        starsBackground.setVisibility(View.GONE);
                        starsFill.setVisibility(View.GONE);
                    }
                    if (votesInt > 0) {
                        votesView.setVisibility(View.VISIBLE);
                        votesView.setText(String.valueOf(votesInt));
                    } else {
                        votesView.setVisibility(View.GONE);
                        votesView.setText(null);
                    }
                } else {
                    storeContainer.setVisibility((View.GONE));
                    // Non-store layout moves the stars block to the end of the wrapper, undoing
                    // the store arrangement of an earlier bind.
                    if (mediaWrapper.getChildAt(1) == starsContainer) {
                        mediaWrapper.removeView(starsContainer);
                        mediaWrapper.addView(starsContainer);
                    }
                    if (votes != null) {
                        votesView.setVisibility(View.VISIBLE);
                        votesView.setText(votes);
                    } else {
                        votesView.setVisibility(View.INVISIBLE);
                        votesView.setText(null);
                    }
                    ImageData image = promoBanner.getImage();
                    // The media layout is used only for still images with a loaded bitmap; video
                    // or missing images take the fallback branch.
                    if (!promoBanner.hasVideo() && image != null && image.getBitmap() != null) {
                        mediaContainer.setVisibility(View.VISIBLE);
                        mediaView.setVisibility(View.VISIBLE);
                        iconView.setVisibility(View.GONE);
                        float ratio = aspectRatioOf(promoBanner);
                        float mediaRatio;
                        // The frame ratio is clamped to between 1 and 16/9 while mediaRatio keeps
                        // the image's own shape, and an unknown ratio of 0 becomes 16/9 for both.
                        if (ratio == 0) {
                            ratio = 16.0f / 9.0f;
                            mediaRatio = 16.0f / 9.0f;
                        } else if (ratio < 1) {
                            mediaRatio = ratio;
                            ratio = 1;
                        } else if (ratio > 16.0f / 9.0f) {
                            mediaRatio = ratio;
                            ratio = 16.0f / 9.0f;
                        } else {
                            mediaRatio = ratio;
                        }
                        // Frame width is derived from its layout height. Example for a 1200x628
                        // image and a 90 px height: the frame becomes 160 px wide, and since 1.91
                        // exceeds 16/9 the media view is 171 px wide and 96 px high, overflowing
                        // the frame horizontally. A portrait ratio of 0.75 gives a square frame
                        // and a 16:9 media view of frame height.
                        ViewGroup.LayoutParams params = mediaContainer.getLayoutParams();
                        params.width = (int) (params.height * ratio);
                        mediaContainer.setLayoutParams(params);
                        ViewGroup.LayoutParams mediaParams = mediaView.getLayoutParams();
                        if (mediaRatio > 16 / 9.0f) {
                            mediaParams.width = (int) (params.height * mediaRatio);
                            mediaParams.height = (int) (mediaParams.width * (9 / 16.0f));
                        } else {
                            mediaParams.height = params.height;
                            mediaParams.width = (int) (mediaParams.height * (16.0f / 9.0f));
                        }
                        mediaView.setLayoutParams(mediaParams);
                    } else {
                        // Debug builds show a toast and keep icon and media visible; release
                        // builds fall back to the icon alone.
                        if (App.isDebug()) {
                            AppManager.showToast("ImageData is NULL or Video", 0);
                            iconView.setVisibility(View.VISIBLE);
                            mediaView.setVisibility(View.VISIBLE);
                            mediaContainer.setVisibility(View.VISIBLE);
                        } else {
                            iconView.setVisibility(View.VISIBLE);
                            mediaView.setVisibility(View.GONE);
                            mediaContainer.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public boolean matches(Object entry) {
                return entry instanceof NativeAdPool.MyTargetAd;
            }

            @Override
            public String getProviderName() {
                return "MyTarget";
            }

            @Override
            public void destroy() {
                unbind();
            }

            /**
             * Registration has to follow bind, since it uses the bound ad; with nothing bound it
             * does nothing.
             */
            @Override
            public void attach() {
                if (boundAd != null) {
                    boundAd.getNativeAd().registerView(binder, clickableViews);
                }
            }

            /**
             * Any previous ad is unregistered first, so one holder never stays registered for two
             * ads.
             */
            @Override
            public void bind(Object entry) {
                unbind();
                boundAd = (NativeAdPool.MyTargetAd) entry;
                bindBanner(boundAd.getBanner());
            }

            /**
             * Unregisters the views from the SDK and forgets the ad; safe to call repeatedly.
             */
            @Override
            public void unbind() {
                if (boundAd != null) {
                    boundAd.getNativeAd().unregisterView();
                    boundAd = null;
                }
            }
        }

        /**
         * Renders an AppLovin MAX native ad: builds a MaxNativeAdView from a view binder, fills
         * its layout by hand in bind, and hands the view to the ad loader in attach.
         */
        private class AppLovinAdHolder implements AdHolder {
            // Views.
            private final MaxNativeAdView adView;
            private final ViewGroup mediaContainer;
            private final FrameLayout mediaFrame;
            private final ViewGroup mediaWrapper;
            private final LinearLayout storeContainer;
            private final LinearLayout starsContainer;
            private final ImageView iconView;
            private final TextView starsBackground;
            private final TextView starsFill;
            private final TextView starsView;
            private NativeAdPool.AppLovinAd boundAd;

            /**
             * Same slot swap as the MyTarget holder: the MAX view takes the placeholder's index
             * and layout params.
             */
            AppLovinAdHolder() {
                // Create the MaxNativeAdView that takes the place of adRoot
                ViewGroup layout = AdContainerHolder.this.adRoot;
                ViewGroup.LayoutParams layoutParams = AdContainerHolder.this.adRoot.getLayoutParams();
                int index = container.indexOfChild(layout);
                // The binder names the layout and the child ids the SDK should fill with the
                // options, media, icon, title, body, advertiser and CTA assets.
                MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(LayoutIds.l)
                        .setOptionsContentViewGroupId(ViewIds.x)
                        .setMediaContentViewGroupId(ViewIds.v)
                        .setIconImageViewId(ViewIds.n)
                        .setTitleTextViewId(ViewIds.z)
                        .setBodyTextViewId(ViewIds.h)
                        .setAdvertiserTextViewId(ViewIds.m)
                        .setCallToActionButtonId(ViewIds.b)
                        .build();
                adView = new MaxNativeAdView(binder, fragment.getContext());
                AdContainerHolder.this.adRoot = adView;
                // Load all the views we need to bind and clicks
                mediaFrame = AdContainerHolder.this.adRoot.findViewById(ViewIds.w);
                mediaContainer = mediaFrame.findViewById(ViewIds.v);
                iconView = AdContainerHolder.this.adRoot.findViewById(ViewIds.n);
                mediaWrapper = adView.findViewById(ViewIds.y);
                starsContainer = adView.findViewById(ViewIds.o);
                storeContainer = adView.findViewById(ViewIds.d);
                starsView = AdContainerHolder.this.adRoot.findViewById(ViewIds.e);
                starsBackground = AdContainerHolder.this.adRoot.findViewById(ViewIds.g);
                starsFill = AdContainerHolder.this.adRoot.findViewById(ViewIds.f);
                // Replace our adRoot view in our container with our AdContainerView
                container.removeView(layout);
                container.addView(AdContainerHolder.this.adRoot, index, layoutParams);
            }

            /**
             * A non-null star rating selects the store layout with icon and stars; otherwise the
             * ad gets the media layout, or the icon when there is no main image.
             */
            private void bindNativeAd(MaxNativeAd nativeAd) {
                if (nativeAd.getStarRating() != null) {
                    storeContainer.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.VISIBLE);
                    mediaContainer.setVisibility(View.GONE);
                    mediaFrame.setVisibility(View.GONE);
                    if (mediaWrapper.getChildAt(1) != starsContainer) {
                        mediaWrapper.removeView(starsContainer);
                        mediaWrapper.addView(starsContainer, 1);
                    }
                    // A rating of 0 or below hides the stars; otherwise the fill width is the
                    // measured background width times rating over 5, as in the MyTarget holder.
                    Double starRating = nativeAd.getStarRating();
                    if (starRating != null && starRating > 0.0) {
                        starsBackground.setVisibility(View.VISIBLE);
                        int w = starsBackground.getMeasuredWidth();
                        if (w == 0) {
                            starsBackground.measure(0, 0);
                            w = starsBackground.getMeasuredWidth();
                        }
                        double rating = starRating;
                        starsFill.setVisibility(View.VISIBLE);
                        starsFill.setWidth((int) (w / 5.0 * rating));
                        starsView.setVisibility(View.VISIBLE);
                        starsView.setText(String.format(Locale.getDefault(), "%1$.1f", starRating));
                    } else {
                        starsView.setVisibility(View.GONE);
                        starsBackground.setVisibility(View.GONE);
                        starsFill.setVisibility(View.GONE);
                    }
                } else {
                    storeContainer.setVisibility((View.GONE));
                    // Puts the stars block back at the end of the wrapper when an earlier store
                    // bind moved it to position 1.
                    if (mediaWrapper.getChildAt(1) == starsContainer) {
                        mediaWrapper.removeView(starsContainer);
                        mediaWrapper.addView(starsContainer);
                    }
                    // Debug builds flag a missing main image with a toast and leave media visible;
                    // release builds show only the icon.
                    if (nativeAd.getMainImage() == null) {
                        if (App.isDebug()) {
                            AppManager.showToast("MaxNativeAdImage is NULL", 0);
                            iconView.setVisibility(View.VISIBLE);
                            mediaContainer.setVisibility(View.VISIBLE);
                            mediaFrame.setVisibility(View.VISIBLE);
                        } else {
                            iconView.setVisibility(View.VISIBLE);
                            mediaContainer.setVisibility(View.GONE);
                            mediaFrame.setVisibility(View.GONE);
                        }
                    } else {
                        iconView.setVisibility(View.GONE);
                        mediaContainer.setVisibility(View.VISIBLE);
                        mediaFrame.setVisibility(View.VISIBLE);
                        // Same clamping as the MyTarget holder: the frame ratio stays between 1
                        // and 16/9 and 0 means 16/9. A ratio of 1.5 gives a frame 1.5 times its
                        // height and a 16:9 media view of frame height.
                        float mediaContentAspectRatio = nativeAd.getMediaContentAspectRatio();
                        float ratio;
                        float mediaRatio;
                        if (mediaContentAspectRatio == 0) {
                            ratio = 16.0f / 9.0f;
                            mediaRatio = 16.0f / 9.0f;
                        } else if (mediaContentAspectRatio < 1) {
                            mediaRatio = mediaContentAspectRatio;
                            ratio = 1;
                        } else if (mediaContentAspectRatio > 16.0f / 9.0f) {
                            mediaRatio = mediaContentAspectRatio;
                            ratio = 16.0f / 9.0f;
                        } else {
                            ratio = mediaContentAspectRatio;
                            mediaRatio = mediaContentAspectRatio;
                        }
                        ViewGroup.LayoutParams params = mediaFrame.getLayoutParams();
                        params.width = (int) (params.height * ratio);
                        mediaFrame.setLayoutParams(params);
                        ViewGroup.LayoutParams mediaParams = mediaContainer.getLayoutParams();
                        if (mediaRatio > 16 / 9.0f) {
                            mediaParams.width = (int) (params.height * mediaRatio);
                            mediaParams.height = (int) (mediaParams.width * (9 / 16.0f));
                        } else {
                            mediaParams.height = params.height;
                            mediaParams.width = (int) (mediaParams.height * (16.0f / 9.0f));
                        }
                        mediaContainer.setLayoutParams(mediaParams);
                    }
                }
            }

            @Override
            public boolean matches(Object entry) {
                return entry instanceof NativeAdPool.AppLovinAd;
            }

            @Override
            public String getProviderName() {
                return "AppLovin";
            }

            @Override
            public void destroy() {
                unbind();
            }

            @Override
            public void attach() {
                if (boundAd != null) {
                    // Call the render method on the MaxNativeAdLoader
                    boundAd.getAdLoader().render(adView, boundAd.getMaxAd());
                }
            }

            /**
             * Clears any previous ad, stores the new one and fills the layout from its native ad;
             * attach must follow to render it.
             */
            @Override
            public void bind(Object entry) {
                unbind();
                boundAd = (NativeAdPool.AppLovinAd) entry;
                bindNativeAd(boundAd.getMaxAd().getNativeAd());

            }

            /**
             * Only drops the reference; nothing is released in the SDK here.
             */
            @Override
            public void unbind() {
                if (boundAd != null) {
                    boundAd = null;
                }
            }
        }

        /**
         * Renders an AdMob native ad inside an inflated NativeAdView whose asset views are
         * registered once in the constructor; bind fills them and attach hands the ad to the view.
         */
        private class AdMobAdHolder implements AdHolder {
            // Views.
            private final NativeAdView adView;
            private final ViewGroup mediaWrapper;
            private final LinearLayout starsContainer;
            private final TextView starsView;
            private final TextView starsBackground;
            private final TextView starsFill;
            private final LinearLayout storeContainer;
            private final TextView ctaView;
            private final TextView headlineView;
            private final TextView bodyView;
            private final FrameLayout mediaFrame;
            private final MediaView mediaView;
            private final ImageView iconView;
            private final TextView advertiserView;
            private NativeAdPool.AdMobAd boundAd;

            /**
             * As with the other holders, the NativeAdView replaces the current adRoot at the same
             * index with the same layout params.
             */
            AdMobAdHolder() {
                // Inflate the NativeAdView that takes the place of adRoot
                ViewGroup layout = AdContainerHolder.this.adRoot;
                ViewGroup.LayoutParams layoutParams = AdContainerHolder.this.adRoot.getLayoutParams();
                int index = container.indexOfChild(layout);
                adView = (NativeAdView) inflater.inflate(LayoutIds.k, container, false);
                AdContainerHolder.this.adRoot = adView;
                mediaFrame = adView.findViewById(ViewIds.w);
                mediaView = mediaFrame.findViewById(ViewIds.v);
                iconView = adView.findViewById(ViewIds.n);
                mediaWrapper = adView.findViewById(ViewIds.y);
                headlineView = adView.findViewById(ViewIds.z);
                bodyView = adView.findViewById(ViewIds.h);
                starsContainer = adView.findViewById(ViewIds.o);
                storeContainer = adView.findViewById(ViewIds.d);
                starsView = adView.findViewById(ViewIds.e);
                starsBackground = adView.findViewById(ViewIds.g);
                starsFill = adView.findViewById(ViewIds.f);
                advertiserView = adView.findViewById(ViewIds.m);
                ctaView = adView.findViewById(ViewIds.b);
                // Asset views are registered once here; only the store and advertiser
                // registrations change per bind.
                mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                adView.setMediaView(mediaView);
                adView.setIconView(iconView);
                adView.setHeadlineView(headlineView);
                adView.setBodyView(bodyView);
                // The whole store container is registered as the star rating view, so it covers
                // both stars and store text.
                adView.setStarRatingView(storeContainer);
                adView.setCallToActionView(ctaView);
                // Replace our adRoot view in our container with our AdContainerView
                container.removeView(layout);
                container.addView(AdContainerHolder.this.adRoot, index, layoutParams);
            }

            /**
             * Chooses between a store layout (icon or still media, stars and store name) and a
             * content layout (media or icon plus advertiser), then sizes the media frame when
             * media is shown.
             */
            private void bindNativeAd(NativeAd nativeAd) {
                String advertiser = nativeAd.getAdvertiser();
                String headline = nativeAd.getHeadline();
                String body = nativeAd.getBody();
                String cta = nativeAd.getCallToAction();
                String store = nativeAd.getStore();
                Double starRating = nativeAd.getStarRating();
                NativeAd.Image icon = nativeAd.getIcon();
                MediaContent mc = nativeAd.getMediaContent();
                Drawable iconDrawable = icon != null ? icon.getDrawable() : null;
                // Store and advertiser registrations are cleared first because both roles use
                // advertiserView, and each bind re-registers it for at most one of them.
                adView.setStoreView(null);
                adView.setAdvertiserView(null);
                boolean useStore = (store != null && !store.isEmpty());
                boolean useStar = (starRating != null && starRating > 0.0);
                headlineView.setVisibility((headline == null) ? View.INVISIBLE : View.VISIBLE);
                headlineView.setText(headline);
                bodyView.setVisibility((body == null) ? View.INVISIBLE : View.VISIBLE);
                bodyView.setText(body);
                ctaView.setVisibility((cta == null) ? View.GONE : View.VISIBLE);
                ctaView.setText(cta);
                // The store layout is used only with a non-empty CTA plus a store name or a
                // positive rating.
                if (!TextUtils.isEmpty(cta) && (useStore || useStar)) {
                    storeContainer.setVisibility(View.VISIBLE);
                    if (mediaWrapper.getChildAt(1) != starsContainer) {
                        mediaWrapper.removeView(starsContainer);
                        mediaWrapper.addView(starsContainer, 1);
                    }
                    // In the store layout the icon wins over media; without an icon, only
                    // non-video media content is shown.
                    if (iconDrawable != null) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageDrawable(iconDrawable);
                        mediaFrame.setVisibility(View.GONE);
                        mediaView.setVisibility(View.GONE);
                        mediaView.setMediaContent(null);
                    } else {
                        iconView.setVisibility(View.GONE);
                        iconView.setImageDrawable(null);
                        if (mc == null || mc.hasVideoContent()) {
                            mediaFrame.setVisibility(View.GONE);
                            mediaView.setVisibility(View.GONE);
                            mediaView.setMediaContent(null);
                        } else {
                            mediaFrame.setVisibility(View.VISIBLE);
                            mediaView.setVisibility(View.VISIBLE);
                            mediaView.setMediaContent(mc);
                        }
                    }
                    // Same fill rule as the other holders: measured background width times rating
                    // over 5, e.g. 100 px and 3.0 give 60 px.
                    if (useStar) {
                        starsBackground.setVisibility(View.VISIBLE);
                        int w = starsBackground.getMeasuredWidth();
                        if (w == 0) {
                            starsBackground.measure(0, 0);
                            w = starsBackground.getMeasuredWidth();
                        }
                        double rating = starRating;
                        starsFill.setVisibility(View.VISIBLE);
                        starsFill.setWidth((int) (w / 5.0 * rating));
                        starsView.setVisibility(View.VISIBLE);
                        starsView.setText(String.format(Locale.getDefault(), "%1$.1f", starRating));
                    } else {
                        starsBackground.setVisibility(View.GONE);
                        starsFill.setVisibility(View.GONE);
                        starsView.setVisibility(View.GONE);
                        starsView.setText(null);
                    }
                    // With a store name, advertiserView is registered as the store view and shows
                    // the store; otherwise it keeps its space but stays empty.
                    if (useStore) {
                        adView.setStoreView(advertiserView);
                        advertiserView.setVisibility(View.VISIBLE);
                        advertiserView.setText(store);
                    } else {
                        advertiserView.setVisibility(View.INVISIBLE);
                        advertiserView.setText(null);
                    }
                } else {
                    storeContainer.setVisibility((View.GONE));
                    if (mediaWrapper.getChildAt(1) == starsContainer) {
                        mediaWrapper.removeView(starsContainer);
                        mediaWrapper.addView(starsContainer);
                    }
                    // Missing or video media falls back to the icon, or to nothing when there is
                    // no icon either.
                    if (mc == null || mc.hasVideoContent()) {
                        mediaFrame.setVisibility(View.GONE);
                        mediaView.setVisibility(View.GONE);
                        mediaView.setMediaContent(null);
                        if (iconDrawable != null) {
                            iconView.setVisibility(View.VISIBLE);
                            iconView.setImageDrawable(iconDrawable);
                        } else {
                            iconView.setVisibility(View.GONE);
                            iconView.setImageDrawable(null);
                        }
                    } else {
                        mediaFrame.setVisibility(View.VISIBLE);
                        mediaView.setVisibility(View.VISIBLE);
                        mediaView.setMediaContent(mc);
                        iconView.setVisibility(View.GONE);
                        iconView.setImageDrawable(null);
                    }
                    // In the content layout advertiserView is registered as the advertiser view
                    // instead of the store view.
                    adView.setAdvertiserView(advertiserView);
                    advertiserView.setVisibility((cta == null) ? View.INVISIBLE : View.VISIBLE);
                    advertiserView.setText(advertiser);
                }
                // Only visible media gets sized: the frame width is its height times the aspect
                // ratio clamped to between 1 and 16/9, with 0 treated as 16/9. A height of 100 and
                // ratio 1.5 give a width of 150.
                if (mediaView.getVisibility() == View.VISIBLE && mc != null) {
                    float mediaRatio = mc.getAspectRatio();
                    float ratio;
                    if (mediaRatio != 0) {
                        if (mediaRatio < 1) {
                            ratio = 1;
                        } else if (mediaRatio > 16.0f / 9.0f) {
                            ratio = 16.0f / 9.0f;
                        } else {
                            ratio = mediaRatio;
                        }
                    } else {
                        ratio = 16.0f / 9.0f;
                    }
                    ViewGroup.LayoutParams params = mediaFrame.getLayoutParams();
                    params.width = (int) (params.height * ratio);
                    mediaFrame.setLayoutParams(params);
                }
            }

            @Override
            public boolean matches(Object entry) {
                return entry instanceof NativeAdPool.AdMobAd;
            }

            @Override
            public String getProviderName() {
                return "AdMob";
            }

            /**
             * Besides dropping the ad, destroys the NativeAdView itself, so this holder must not
             * be reused afterwards.
             */
            @Override
            public void destroy() {
                unbind();
                adView.destroy();
            }

            /**
             * Must run after bind, which fills the asset views and stores the ad; with nothing
             * bound it does nothing.
             */
            @Override
            public void attach() {
                // Bind dynamic ad.
                if (boundAd != null) {
                    adView.setNativeAd(boundAd.getNativeAd());
                }
            }

            /**
             * Drops any previous ad, then fills the asset views from the new ad's content.
             */
            @Override
            public void bind(Object entry) {
                unbind();
                boundAd = (NativeAdPool.AdMobAd) entry;
                bindNativeAd(boundAd.getNativeAd());
            }

            /**
             * Only clears the reference; the NativeAdView is destroyed in destroy.
             */
            @Override
            public void unbind() {
                if (boundAd != null) {
                    boundAd = null;
                }
            }
        }
    }
}
