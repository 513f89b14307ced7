/*
 * Adapts a list of Preference objects for a RecyclerView, choosing a one-line or two-line row
 * layout for each item from isSingleLine. Each row's holder is stored as the tag of its root view,
 * so two shared click listeners can pass taps to whatever Preference the holder is bound to at
 * that moment. Binding sets the holder's item, passes the holder to the item through attach, then
 * fills the icon, title, subtitle and accessory views. Each fill step also clears whatever a
 * recycled holder still shows from its previous item. DualItemHolder adds a second subtitle view
 * and a second accessory container, and the item's primary flags decide which of each pair is
 * used.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutIds;
import app.res.ViewIds;

import java.util.List;

public class ItemAdapter
extends RecyclerView.Adapter {
    /**
     * Raw list: every element is cast to Preference when read, so it must hold only Preference
     * objects.
     */
    private final List items;
    private RecyclerView recyclerView;
    /**
     * Supplies the Context that holders return from getContext.
     */
    private final PreferenceHost host;
    
    /**
     * One listener instance serves every row. It finds the holder through the root view's tag, so
     * it reaches the item currently bound, even after the holder has been recycled.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			((ItemViewHolder) view.getTag()).item.performClick();
		}
	};
	
	/**
	 * Returns the item's answer, so the long press counts as handled only when the Preference says
	 * so.
	 */
	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			return ((ItemViewHolder) view.getTag()).item.performLongClick();
		}
	};
    
    
   
    public ItemAdapter(List items, PreferenceHost host) {
        this.items = items;
        this.host = host;
    }
    
    public void bindItem(ItemViewHolder holder, int position) {
       // The element is cast on each bind; a non-Preference element fails here with a
       // ClassCastException.
       Preference item = (Preference) items.get(position);
        holder.bind(item);
       
    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder itemHolder;
        // View type 0 comes from getItemViewType for single-line items; any other value gets the
        // two-line layout and a DualItemHolder.
        if (viewType == 0) {
            // Inflating with attachToRoot false uses the parent only for layout parameters,
            // because the RecyclerView adds the row itself.
            itemHolder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_single, parent, false));
        } else {
            itemHolder = new DualItemHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_dual, parent, false));
        }
        return itemHolder;
    }

   @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
       Preference item = (Preference) items.get(position);
        // The value returned here is the viewType that onCreateViewHolder receives, so the two
        // methods must agree on 0 and 1.
        return item.isSingleLine() ? 0 : 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates ItemViewHolder or its
        // DualItemHolder subclass.
        this.bindItem((ItemViewHolder)viewHolder, position);
    }
    
    /**
     * Holds the row views for one item. The views are looked up once in the constructor and reused
     * each time the holder is bound to another item.
     */
    public class ItemViewHolder
    extends RecyclerView.ViewHolder
    implements ItemHolder {
        /**
         * Null until the first bind. The click listeners and every fill method read it, so none of
         * them may run before bind.
         */
        public Preference item;
        
        public final FrameLayout accessoryContainer;
        public final FrameLayout iconContainer;
        public final View rootView;
        public final TextView subtitleView;
        public final TextView titleView;
        
    
        public ItemViewHolder(View itemView) {
            super(itemView);
            
            // Both row layouts must contain all of these ids, and the icon and accessory views
            // must be FrameLayouts, or the casts below fail.
            rootView = itemView.findViewById(ViewIds.item_root);
            rootView.setOnClickListener(clickListener);
            rootView.setOnLongClickListener(longClickListener);
            // The tag is how the shared listeners get from the clicked view back to this holder.
            rootView.setTag(this);
           
            iconContainer = (FrameLayout) itemView.findViewById(ViewIds.item_icon);
            titleView = (TextView) itemView.findViewById(ViewIds.item_title);
            subtitleView = (TextView) itemView.findViewById(ViewIds.item_subtitle);
            accessoryContainer = (FrameLayout) itemView.findViewById(ViewIds.item_accessory);
           
            
        }

        /**
         * Refreshes only the subtitle, without rebinding the title or accessories. Null or empty
         * text hides the view with GONE so it takes no space; other text is set as a plain String,
         * which drops any styling spans.
         */
        @Override
        public void updateSubtitle() {
            CharSequence subtitle = item.getSubtitle();
            if (subtitle == null || subtitle.length() <= 0) {
                subtitleView.setText(null);
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setText(subtitle.toString());
                subtitleView.setVisibility(View.VISIBLE);
            }
        }
        
        /**
         * Moves an item's accessory view into container. A view can have only one parent, so any
         * view already in container is removed, and the accessory view is taken out of its old
         * parent, for example the container of a holder that showed this item earlier. That old
         * parent must be a FrameLayout for the cast to hold. If the view already sits in
         * container, nothing changes.
         */
        protected void attachToContainer(FrameLayout container, View view) {
            ViewParent parent = view.getParent();
            if (parent != container) {
                if (container.getChildCount() > 0) {
                	container.removeAllViews();
                }
                if (parent != null) {
                   FrameLayout parentLayout = (FrameLayout) parent;
                    parentLayout.removeAllViews();
                }
                container.addView(view);
            }
        }
        
        /**
         * The item is set before attach and before the views are filled, so calls coming
         * back to this holder see the new item.
         */
        public void bind(Preference preference) {
        	item = preference;
        	item.attach(this);
        	CharSequence title;
            Drawable icon = preference.getIcon();
            // The icon is shown as the container's background; a null icon clears the previous one
            // and hides the container.
            iconContainer.setBackground(icon);
            iconContainer.setVisibility(preference.getIcon() != null ? View.VISIBLE : View.GONE);
            title = preference.getTitle();
            titleView.setText(title);
            // A null or empty title hides the title view with GONE, in the same way as the icon.
            titleView.setVisibility(title != null && title.length() > 0 ? View.VISIBLE : View.GONE);
            bindViews();
            
        }

	@Override
	public Context getContext() {
		return host.getContext();
	}
	
	/**
	 * Fills the subtitle and accessory views from the current item; DualItemHolder replaces this
	 * to spread them over two views each.
	 */
	protected void bindViews() {
            CharSequence subtitle = item.getSubtitle();
            if (subtitle == null || subtitle.length() <= 0) {
                subtitleView.setText(null);
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setText(subtitle.toString());
                subtitleView.setVisibility(View.VISIBLE);
            }
            Drawable accessoryIcon = item.getAccessoryIcon();
            if (accessoryIcon != null) {
                accessoryContainer.setBackground(accessoryIcon);
            } else {
                // Clearing here keeps a recycled holder from showing the previous item's accessory
                // icon.
                accessoryContainer.setBackground(null);
            }
            View accessoryView = item.getAccessoryView();
            if (accessoryView != null) {
                attachToContainer(accessoryContainer, accessoryView);
            } else {
                // Removes any accessory view left from the previous item when this item has none.
                clearContainer(accessoryContainer);
            }
        }
        
        protected void clearContainer(FrameLayout container) {
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }
        }
	
	
	
        @Override
        public String toString() {
            // Adds the shown title to the holder's description so holders can be told apart in
            // logs.
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }

    /**
     * Row holder for the two-line layout. The subtitle, the accessory icon and the accessory view
     * each go to the primary or the secondary slot according to the item's flags, and the unused
     * slot is emptied.
     */
    public class DualItemHolder
    extends ItemViewHolder {
        public final FrameLayout secondaryContainer;
        public final TextView secondaryTitleView;
        
        public DualItemHolder(View itemView) {
            super(itemView);
            // item_dual must contain these two ids as well as all those the base constructor looks
            // up.
            this.secondaryTitleView = (TextView)itemView.findViewById(ViewIds.item_secondary_subtitle);
            this.secondaryContainer = (FrameLayout)itemView.findViewById(ViewIds.item_secondary_accessory);
        }
        
        /**
         * Follows the same rule as bindViews below. For non-empty text exactly one of the two
         * subtitle views is shown: the primary one when isSubtitlePrimary is true, otherwise the
         * secondary one. Null or empty text hides both.
         */
        @Override
        public void updateSubtitle() {
           CharSequence subtitle = item.getSubtitle();
            if (subtitle == null || subtitle.length() <= 0) {
                this.secondaryTitleView.setText(null);
                this.secondaryTitleView.setVisibility(View.GONE);
                this.subtitleView.setText(null);
                this.subtitleView.setVisibility(View.GONE);
            } else if (item.isSubtitlePrimary()) {
                this.subtitleView.setText(subtitle.toString());
                this.subtitleView.setVisibility(View.VISIBLE);
                this.secondaryTitleView.setText(null);
                this.secondaryTitleView.setVisibility(View.GONE);
            } else {
            	this.secondaryTitleView.setText(subtitle.toString());
                this.secondaryTitleView.setVisibility(View.VISIBLE);
                this.subtitleView.setText(null);
                this.subtitleView.setVisibility(View.GONE);
            }
        }
        
        @Override
        protected void bindViews() {
            CharSequence subtitle = item.getSubtitle();
            if (subtitle == null || subtitle.length() <= 0) {
                this.secondaryTitleView.setText(null);
                this.secondaryTitleView.setVisibility(View.GONE);
                this.subtitleView.setText(null);
                this.subtitleView.setVisibility(View.GONE);
            } else if (item.isSubtitlePrimary()) {
                this.subtitleView.setText(subtitle.toString());
                this.subtitleView.setVisibility(View.VISIBLE);
                this.secondaryTitleView.setText(null);
                this.secondaryTitleView.setVisibility(View.GONE);
            } else {
            	this.secondaryTitleView.setText(subtitle.toString());
                this.secondaryTitleView.setVisibility(View.VISIBLE);
                this.subtitleView.setText(null);
                this.subtitleView.setVisibility(View.GONE);
            }
            Drawable accessoryIcon = item.getAccessoryIcon();
            if (accessoryIcon != null) {
                // Icon and view placement are decided separately, so an item can put its icon in
                // one container and its view in the other.
                if (item.isAccessoryPrimary()) {
                    this.accessoryContainer.setBackground(accessoryIcon);
                    this.secondaryContainer.setBackground(null);
                } else {
                	this.secondaryContainer.setBackground(accessoryIcon);
                    this.accessoryContainer.setBackground(null);
                }
            } else {
                this.accessoryContainer.setBackground(null);
                this.secondaryContainer.setBackground(null);
            }
            View accessoryView = item.getAccessoryView();
            if (accessoryView != null) {
                // The view is attached to the chosen container, and the other container is cleared
                // of anything left from an earlier item.
                if (item.isAccessoryViewPrimary()) {
                    attachToContainer(this.accessoryContainer, accessoryView);
                    clearContainer(this.secondaryContainer);
                } else {
                    attachToContainer(this.secondaryContainer, accessoryView);
                    clearContainer(this.accessoryContainer);
                }
            } else {
                clearContainer(this.accessoryContainer);
                clearContainer(this.secondaryContainer);
            }
        }

        
    }

}
