/*
 * Shows a list of presets in a RecyclerView, one row per entry, and marks the one entry held as
 * selected. Each row's select area and delete button carry the row's view holder as a tag, so
 * three shared listeners can find the bound entry and pass taps, long presses and delete taps to a
 * PresetActionListener. A selection change redraws only the rows of the old and new entry. The
 * owning fragment supplies the shared dimmed and accent thumbnails.
 */
package com.seltenex.spectrolizer.ui;

import app.res.LayoutIds;
import app.res.ViewIds;
import app.settings2.PersistentEntry;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PresetListAdapter extends RecyclerView.Adapter {

    /**
     * May be null; each listener below then returns early, or returns false for a long press.
     */
    private final PresetListFragment.PresetActionListener listener;
    /**
     * Compared by reference in bind; null means no row is marked.
     */
    private PersistentEntry selectedItem = null;
    /**
     * Raw list shared with the caller; elements are cast to PersistentEntry only when bound.
     */
    private final List items;
    private final PresetListFragment fragment;

    // Tap on item selects it as the active preset
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null) return;
            // The tag is set to the holder in its constructor, so this recovers whichever entry
            // that row currently shows.
            PresetViewHolder holder = (PresetViewHolder) v.getTag();
            listener.onItemSelect(holder.item);
        }
    };

    // Long-press on item selects it (same as tap)
    private final View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (listener == null) return false;
            PresetViewHolder holder = (PresetViewHolder) v.getTag();
            // The result tells the view whether the long press was consumed.
            return listener.onItemLongClick(holder.item);
        }
    };

    // Tap on the delete button requests deletion of the item
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null) return;
            PresetViewHolder holder = (PresetViewHolder) v.getTag();
            listener.onItemDelete(holder.item);
        }
    };


    /**
     * Inner, not static, so bind can read selectedItem and the fragment, and one set of the
     * adapter's listeners serves every holder.
     */
    public class PresetViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final View selectArea;
        public final ImageView thumbnail;
        public final TextView title;
        public final TextView subtitle;
        public final TextView detail;
        public final ImageButton deleteButton;

        /**
         * Replaced on each bind as RecyclerView reuses the holder for other positions.
         */
        public PersistentEntry item;

        public PresetViewHolder(View view) {
            super(view);

            root = view;
            selectArea = view.findViewById(ViewIds.G1);
            thumbnail = (ImageView) view.findViewById(ViewIds.C1);
            title = (TextView) view.findViewById(ViewIds.C3);
            subtitle = (TextView) view.findViewById(ViewIds.z3);
            detail = (TextView) view.findViewById(ViewIds.r1);
            deleteButton = (ImageButton) view.findViewById(ViewIds.p1);

            // select area: tap and long-press to select
            selectArea.setTag(this);
            selectArea.setOnClickListener(itemClickListener);
            selectArea.setOnLongClickListener(itemLongClickListener);

            // delete button: tap to delete
            deleteButton.setTag(this);
            deleteButton.setOnClickListener(deleteClickListener);
        }

        public void bind(PersistentEntry item) {
            this.item = item;

            // Reference comparison: an equal but distinct entry object is not shown as selected.
            boolean isSelected = (item == selectedItem);

            root.setActivated(isSelected);
            title.setSelected(isSelected);
            subtitle.setSelected(isSelected);
            detail.setSelected(isSelected);

            // Show delete button only for presets with a positive priority.
            deleteButton.setVisibility(item.getPriority() > 0 ? View.VISIBLE : View.GONE);

            // primary line
            title.setText(item.getLabel());

            // secondary subtitle - hidden
            subtitle.setText(null);
            subtitle.setVisibility(View.GONE);

            // detail line - hidden
            detail.setText(null);
            detail.setVisibility(View.GONE);

            // thumbnail: the item's own when selected, dimmed otherwise; accent as fallback
            Bitmap thumb = isSelected ? item.getThumbnail() : fragment.getDimmedBitmap();
            // The accent bitmap also covers a selected entry without its own thumbnail, and a null
            // dimmed bitmap.
            if (thumb != null) {
                thumbnail.setImageBitmap(thumb);
            }
            else {
                thumbnail.setImageBitmap(fragment.getAccentBitmap());
            }
        }
    }

    public PresetListAdapter(List dataSet, PresetListFragment.PresetActionListener listener, PresetListFragment f) {
        this.items = dataSet;
        this.listener = listener;
        this.fragment = f;
    }

    /**
     * Skips -1, which indexOf returns for an entry not in the list; a null payload makes
     * RecyclerView rebind the whole row.
     */
    private void refreshPosition(int pos) {
        if (pos == -1) return;
        notifyItemChanged(pos, null);
    }

    private void refreshItem(PersistentEntry item) {
        if (item == null) return;
        refreshPosition(items.indexOf(item));
    }

    /**
     * Redraws the previously selected row, then the new one, so at most two rows rebind; passing
     * the current selection again does nothing.
     */
    public void setSelectedItem(PersistentEntry item) {
        if (selectedItem != item) {
            refreshItem(selectedItem);
            selectedItem = item;
            if (selectedItem != null) refreshItem(selectedItem);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindItem(PresetViewHolder holder, int position) {
        // The raw list element is cast here, so every element must be a PersistentEntry.
        holder.bind((PersistentEntry) items.get(position));
    }

    @Override
    public PresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row gets its layout params.
        View v = LayoutInflater.from(parent.getContext())
            .inflate(LayoutIds.B, parent, false);
        return new PresetViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PresetViewHolder) holder, position);
    }
}
