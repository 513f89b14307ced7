/*
 * Binds a Playlist to RecyclerView rows showing title, subtitle, footer, icon, an optional number
 * and artwork, and passes row gestures to a QueueFragment.ItemActionListener. Every ItemHolder
 * adds itself to items when created. updateTrack, updateItem, setSelectedItem and onImageLoaded
 * then go to all holders, and each acts only when its bound entry or image key matches. The entry
 * equal to selectedItem shows the player service's bitmap; other rows use only cached ImageCache
 * bitmaps, falling back to a placeholder key. The shared listeners find their holder through the
 * view tag, and onViewRecycled clears the entry so broadcasts skip recycled rows.
 */
package com.seltenex.spectrolizer.ui;

import androidx.core.content.res.ResourcesCompat;

import app.res.LayoutIds;
import app.res.ViewIds;

import app.audio.MediaItem;

import app.imagecache.ImageCache;
import app.imagecache.MediaSource;
import app.imagecache.Playlist;
import app.imagecache.TrackInfo;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.service.MediaPlayerManager;

import java.util.ArrayList;

public class QueueAdapter extends RecyclerView.Adapter {
    /**
     * Backing playlist; its size is the item count, and moves and removals are applied to it
     * before the adapter is notified.
     */
    private final Playlist queue;
    /**
     * Raw list of every ItemHolder created; holders are added in their constructor, never removed,
     * and cast back to ItemHolder when iterated.
     */
    private final ArrayList items = new ArrayList();
    /**
     * Entry drawn as activated with the service's artwork; it changes only through
     * setSelectedItem.
     */
    private MediaItem selectedItem = null;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                ItemHolder holder = (ItemHolder) view.getTag();
                listener.onItemSelected(holder.entry);
                // Refreshes after the listener so the row's selected state matches
                // fragment.isSelected once the listener has changed it.
                holder.refreshSelection();
            }
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (listener != null) {
                ItemHolder holder = (ItemHolder) view.getTag();
                boolean handled = listener.onItemLongPress(holder.entry);
                // Only a consumed long press refreshes the selection; returning false reports it
                // as not handled.
                if (handled) {
                    holder.refreshSelection();
                }
                return handled;
            }
            return false;
        }
    };

    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                ItemHolder holder = (ItemHolder) view.getTag();
                listener.openItemMenu(holder.entry);
            }
        }
    };
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // A drag starts when the action button's touch is cancelled; returning false never
            // consumes the event, so the button's click still fires.
            if (listener != null && event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                ItemHolder holder = (ItemHolder) view.getTag();
                listener.startDrag(holder, holder.entry);
            }
            return false;
        }
    };
    private final LayoutInflater inflater;
    private final MediaPlayerManager service;
    private final QueueFragment.ItemActionListener listener;
    private final QueueFragment fragment;
    private final ImageCache imageCache;
    /**
     * Read once from fragment.isShuffleEnabled in the constructor and final, so it stays fixed for
     * this adapter.
     */
    private final boolean showNumbers;

    public class ItemHolder extends RecyclerView.ViewHolder {
        public final View container;
        public final ImageView artworkView;
        public final TextView titleView;
        public final TextView subtitleView;
        public final TextView footerView;
        public final ImageButton actionButton;
        public final View rootView;
        public final ImageView iconView;
        /**
         * Bound queue entry, or null after clear; the broadcast handlers compare it by reference.
         */
        public MediaSource entry;
        public final TextView numberView;
        /**
         * Cache key of the artwork expected for this row; onImageLoaded ignores bitmaps delivered
         * for any other key.
         */
        public String imageKey;

        public ItemHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.container = itemView.findViewById(ViewIds.queue_item_container);
            artworkView = (ImageView) itemView.findViewById(ViewIds.queue_item_artwork);
            titleView = (TextView) itemView.findViewById(ViewIds.queue_item_title);
            subtitleView = (TextView) itemView.findViewById(ViewIds.queue_item_subtitle);
            footerView = (TextView) itemView.findViewById(ViewIds.queue_item_footer);
            actionButton = (ImageButton) itemView.findViewById(ViewIds.queue_item_action);
            iconView = (ImageView) itemView.findViewById(ViewIds.queue_item_icon);
            numberView = (TextView) itemView.findViewById(ViewIds.queue_item_number);

            // The tags let the shared listeners map the view back to this holder.
            container.setTag(this);
            container.setOnClickListener(clickListener);
            container.setOnLongClickListener(longClickListener);

            actionButton.setTag(this);
            actionButton.setOnClickListener(actionClickListener);
            actionButton.setOnTouchListener(touchListener);

            // Registration makes the holder reachable by the adapter-wide broadcasts for its whole
            // life.
            QueueAdapter.this.items.add(this);
        }

        private String placeholderKey() {
            // Needs a bound entry; source type -1 selects the station placeholder key, and any
            // other type the track one.
            return entry.getSourceType() == -1 ? "#StationImage" : "#TrackImage";
        }

        protected void onTrackChanged(TrackInfo track) {
            // Matches by reference to the TrackInfo; rebinding also reloads the artwork.
            if (entry != null && entry.getInfo() == track) {
                bind(entry);
                loadArtwork();
            }
        }

        protected void onEntryChanged(MediaSource item) {
            if (entry == item) {
                bind(entry);
                loadArtwork();
            }
        }

        protected void onImageLoaded(String key, Bitmap bitmap) {
            if (entry == null || !key.equals(imageKey)) {
                return;
            }

            Bitmap displayBitmap = bitmap;
            // For the selected entry, the delivered bitmap is replaced by the service's bitmap, or
            // by its active station image when that is null, the same rule loadArtwork uses.
            if (entry == selectedItem) {
                displayBitmap = service.getBitmap();
                if (displayBitmap == null) {
                    displayBitmap = service.getActiveStationImage();
                }
            }
            artworkView.setImageBitmap(displayBitmap);
        }

        public void bind(MediaSource item) {
            entry = item;
            // Selected reflects the fragment's selection state, and activated marks the entry
            // equal to selectedItem; both are set on every bind because holders are reused.
            rootView.setSelected(fragment.isSelected(entry));

            TrackInfo track = item.getInfo();
            boolean isActivated = (entry == selectedItem);

            rootView.setActivated(isActivated);
            titleView.setSelected(isActivated);
            subtitleView.setSelected(isActivated);
            footerView.setSelected(isActivated);

            if (track != null) {
                titleView.setText(track.getHeading());

                CharSequence albumText = track.getSubtitle();
                subtitleView.setText(albumText);
                // A null or empty subtitle or description hides its view, so rows without one
                // shrink.
                subtitleView.setVisibility((albumText == null || albumText.length() == 0) ? View.GONE : View.VISIBLE);

                CharSequence titleText = track.getDescription();
                footerView.setText(titleText);
                footerView.setVisibility((titleText == null || titleText.length() == 0) ? View.GONE : View.VISIBLE);

                // A resource id of 0 means no icon, and the view is cleared and hidden so a reused
                // row shows none.
                if (track.getIconResId() != 0) {
                    iconView.setImageDrawable(ResourcesCompat.getDrawable(fragment.getResources(), track.getIconResId(), null));
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setImageDrawable(null);
                    iconView.setVisibility(View.GONE);
                }

                // The cast requires every entry to be a MediaItem whenever numbers are shown.
                if (showNumbers) {
                    // Shown numbers are one-based: the position in the unshuffled queue plus one.
                    numberView.setText(String.format("%1$d", ((MediaItem) entry).getQueueIndex() + 1));
                    numberView.setVisibility(View.VISIBLE);
                } else {
                    numberView.setText(null);
                    numberView.setVisibility(View.GONE);
                }

                imageKey = track.getImageKey();
            } else {
                // Without track info, the row shows a fixed title and the track placeholder key.
                // The activated row asks the cache through getBitmap, while others take only what
                // is already cached; loadArtwork below then sets the image actually shown.
                titleView.setText("An item");

                imageKey = "#TrackImage";

                Bitmap placeholder = isActivated ? imageCache.getBitmap(placeholderKey()) : imageCache.getCachedBitmap(placeholderKey());
                artworkView.setImageBitmap(placeholder);
            }

            // Every bind ends here, so the artwork follows the final imageKey and selection state.
            loadArtwork();
        }

        public void clear() {
            // Leaves the views unchanged and drops only the entry, so the broadcast handlers stop
            // matching this holder.
            entry = null;
        }

        public void refreshSelection() {
            rootView.setSelected(fragment.isSelected(entry));
            // Invalidating redraws the row with its new selected state.
            rootView.invalidate();
        }

        public void loadArtwork() {
            Bitmap bitmap = null;

            // The selected entry uses the service's image. Other rows take only cached bitmaps,
            // first for imageKey and then the placeholder, and a null result clears the artwork
            // until onImageLoaded delivers that key.
            if (entry == selectedItem) {
                bitmap = service.getBitmap();
                if (bitmap == null) {
                    bitmap = service.getActiveStationImage();
                }
            } else {
                bitmap = imageCache.getCachedBitmap(imageKey);
                if (bitmap == null) {
                    bitmap = imageCache.getCachedBitmap(placeholderKey());
                }
            }
            artworkView.setImageBitmap(bitmap);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }

    public QueueAdapter(Playlist playlist, QueueFragment.ItemActionListener listener, QueueFragment fragment) {
        this.service = AppManager.INSTANCE.getPlayerService();
        this.imageCache = ImageCache.getInstance();
        this.queue = playlist;

        this.listener = listener;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getContext());
        showNumbers = fragment.isShuffleEnabled();
    }

    @Override
    public int getItemCount() {
        return queue.size();
    }

    public void setSelectedItem(MediaItem item) {
        // Rebinds both the previous and the new selected entry; updateItem ignores null, so
        // selecting from or to nothing refreshes only one row.
        if (selectedItem != item) {
            MediaItem prev = selectedItem;
            selectedItem = item;
            updateItem(prev);
            updateItem(selectedItem);
        }
    }

    public void updateTrack(TrackInfo track) {
        // Checks every registered holder; only holders bound to this exact TrackInfo rebind.
        for (ItemHolder entry : (ArrayList<ItemHolder>) items) {
            entry.onTrackChanged(track);
        }
    }

    public void updateItem(MediaSource item) {
        if (item == null) {
            return;
        }
        for (ItemHolder holder : (ArrayList<ItemHolder>) items) {
            holder.onEntryChanged(item);
        }
    }

    /**
     * Delivers a bitmap for a cache key; each holder applies it only when the key equals its
     * imageKey.
     */
    public void onImageLoaded(String key, Bitmap bitmap) {
        for (ItemHolder holder : (ArrayList<ItemHolder>) items) {
            holder.onImageLoaded(key, bitmap);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clearing the entry on recycle keeps broadcasts from rebinding a row that shows another
        // item.
        unbindHolder((ItemHolder) holder);
    }

    public void bindItem(ItemHolder holder, int position) {
        // A position past the end leaves the holder with its previous binding.
        if (position >= queue.size()) {
            return;
        }
        MediaSource entry = queue.get(position);
        holder.bind(entry);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = inflater.inflate(LayoutIds.queue_item, parent, false);
        ItemHolder holder = new ItemHolder(view);
        return holder;
    }

    public boolean moveItem(int from, int to) {
        // The playlist changes first; if it throws, nothing is notified and false is returned.
        try {
            queue.moveItem(from, to);
            notifyItemMoved(from, to);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void removeItem(int index) {
        // The adapter is notified only after the playlist removal succeeds.
        try {
            queue.remove(index);
            notifyItemRemoved(index);
        } catch (Exception e) {
        }
    }

    public void unbindHolder(ItemHolder holder) {
        holder.clear();
    }
}
