/*
 * Lists either colour presets or layout presets, chosen by a ColorMode argument, and lets the user
 * select, delete or edit them. Taps flow from PresetListAdapter through PresetActionListener into
 * selectItem or confirmDelete. These change the PresetManager's index or list, then call
 * updateSelection to mark, scroll to and title the list. State that must outlive a recreated
 * fragment (mode, title, item list, lifecycle state and any pending delete dialog) lives in
 * PresetListViewModel. A pending dialog is attached by runPending, reattached on restore by
 * resumePending, and dropped by clearPending only when it is dismissed while Interactive.
 */
package com.seltenex.spectrolizer.ui;

import app.colorpicker.DialogStyler;
import stage.PendingStage;
import app.res.DimenIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuResIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.settings2.ColorPreset;
import app.settings2.PersistentEntry;
import app.settings2.PresetManager;
import app.settings2.SpectrumPreset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;

import java.util.List;

@SuppressLint("SyntheticAccessor, UnknownNullness")
public class PresetListFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private MainActivity activity;
    private PresetManager presets = null;
    private RecyclerView recyclerView;
    private PresetListAdapter adapter;
    private PresetListViewModel viewModel;

    public PresetListFragment() {
        super();
    }

    /**
     * Stores the entry's position in the shared list as the colour or layout index; an entry not
     * in viewModel.items passes -1 from indexOf.
     */
    protected void selectItem(PersistentEntry item) {
        if (viewModel.colorMode) {
            presets.setColorIndex(viewModel.items.indexOf(item));
        } else {
            presets.setLayoutIndex(viewModel.items.indexOf(item));
        }
        updateSelection();
    }

    // Opens the ColorPresetEditor or LayoutPresetEditor.
    protected void openPresetEditor() {
        // This is the child manager of the activity's current fragment, not this fragment's own.
        FragmentManager fm = activity.getCurrentFragment().getChildFragmentManager();
        if (viewModel.colorMode) {
            // Presets are saved before leaving; if saving fails the user stays here and gets a
            // toast instead of the editor.
            if (presets.saveColorPresets()) {
                if (fm != null) fm.popBackStack();
                activity.navigateTo(Uri.parse("player://ColorPresetEditor"));
            } else {
                AppManager.showToastRes(StringIds.p3, Toast.LENGTH_SHORT);
            }
        } else {
            if (presets.saveLayoutPresets()) {
                if (fm != null) fm.popBackStack();
                activity.navigateTo(Uri.parse("player://LayoutPresetEditor"));
            } else {
                AppManager.showToastRes(StringIds.p3, Toast.LENGTH_SHORT);
            }
        }
    }

    // Confirms and deletes the tapped preset.
    protected void confirmDelete(PersistentEntry item) {
        // Only presets with a positive priority can be deleted
        if (item.getPriority() <= 0) return;
        // Goes through runPending so the dialog is kept in the view model and can be shown again
        // after recreation.
        runPending(new DeleteConfirmDialog(item));
    }

    /**
     * Static, so it holds no implicit fragment reference; its fragment field is set on each show
     * and cleared on dismiss, letting one instance move to a recreated fragment.
     */
    private static class DeleteConfirmDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {
        private PresetListFragment fragment;
        public final PersistentEntry item;

        public DeleteConfirmDialog(PersistentEntry item) {
            super();
            this.item = item;
        }

        private AlertDialog buildDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
            builder.setTitle(fragment.getString(StringIds.c1));
            builder.setMessage(fragment.getString(StringIds.P2) + "\n\n" + item.getLabel());
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            // Builder.show() both creates and displays the dialog, so the dismiss listener and
            // styling in show() are applied to an already visible dialog.
            return builder.show();
        }

        public void show(PresetListFragment fragment) {
            this.fragment = fragment;
            AlertDialog dialog = buildDialog();
            dialog.setOnDismissListener(this);
            DialogStyler.styleIcon(dialog);
            DialogStyler.applyButtonBackground(dialog);
        }

        @Override
        public void attach(Object fragment) {
            // The cast fails for anything other than this fragment; runPending and resumePending
            // catch that and drop the action.
            show((PresetListFragment)fragment);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Guards against a click arriving after onDismiss has cleared the fragment.
            if (fragment == null) return;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                fragment.removeItem(item);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The fragment is told to forget this action before the reference is dropped; a second
            // dismiss then does nothing.
            if (fragment != null) {
                fragment.clearPending(this);
                fragment = null;
            }
        }
    }

    protected void removeItem(PersistentEntry item) {
        // The position must be read before PresetManager removes the entry.
        int pos = viewModel.items.indexOf(item);
        if (viewModel.colorMode) {
            presets.onColorPresetRemoved(pos);
        } else {
            presets.onLayoutPresetRemoved(pos);
        }
        // A full refresh, because the adapter reads the same List object as viewModel.items;
        // updateSelection then marks whatever PresetManager now reports as selected.
        adapter.notifyDataSetChanged();
        updateSelection();
    }

    protected void onAddMenuItem() {
    }

    private final MenuProvider menuProvider = new MenuProvider() {
        @Override
        public boolean onMenuItemSelected(MenuItem menuItem) {
            int itemID = menuItem.getItemId();
            if (itemID == ViewIds.v1) {
                onAddMenuItem();
                return true;
            }
            else if (itemID == ViewIds.t1) {
                openPresetEditor();
                return true;
            }
            // Other ids return false and are left to other menu handlers.
            return false;
        }

        @Override
        public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
            // Cleared first so repeated calls do not stack duplicate items.
            menu.clear();
            menuInflater.inflate(MenuResIds.g, menu);
        }
    };

    private Bitmap createGradientBitmap(Drawable src, int size, int topColor, int bottomColor) {
        Paint fadePaint = new Paint();
        // Vertical gradient from topColor at y=0 to bottomColor at y=size, mirrored beyond.
        // MULTIPLY multiplies both colour and alpha of what it is drawn onto.
        fadePaint.setShader(new LinearGradient(0, 0, 0, size, new int[] {topColor, bottomColor}, null, Shader.TileMode.MIRROR));
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        return MediaHelper.drawSquareBitmap(src, size, fadePaint);
    }

    private Bitmap dimmedBitmap = null;
    public Bitmap getDimmedBitmap() { return dimmedBitmap; }
    private Bitmap accentBitmap = null;
    public Bitmap getAccentBitmap() { return accentBitmap; }

    private void createBitmaps() {
        Resources res = getResources();
        // mutate() gives this drawable its own state, so drawing it does not alter other users of
        // the same resource; the icon differs by colorMode.
        Drawable src = ResourcesCompat.getDrawable(res, (viewModel.colorMode) ? DrawableIds.z : DrawableIds.M, null).mutate();

        int thumbSize = res.getDimensionPixelSize(DimenIds.b);
        int border = MediaHelper.getAccentColor(activity);
        // Opaque white at the top leaves the icon unchanged; bottom alpha 0x8f (143 of 255, about
        // 56%) fades the lower part.
        dimmedBitmap = createGradientBitmap(src, thumbSize, 0xffffffff, 0x8fffffff);
        // Same fade, but toward the accent colour, tinting the lower part.
        accentBitmap = createGradientBitmap(src, thumbSize, 0xffffffff, border);
    }

    private final PresetActionListener actionListener = new PresetActionListener() {
        @Override
        public boolean onItemLongClick(PersistentEntry item) {
            selectItem(item);
            // Returning true marks the long press consumed, so Android does not also deliver a
            // tap.
            return true;
        }

        @Override
        public void onItemSelect(PersistentEntry item) {
            // tap to select/apply the item as active preset
            handleItemTap(item);
        }

        @Override
        public void onItemDelete(PersistentEntry item) {
            confirmDelete(item);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time because navigation, title and playback calls here need a
        // MainActivity.
        if (!(context instanceof MainActivity)) {
            throw new RuntimeException(context + " must be instance of MainActivity");
        }
        activity = (MainActivity) context;
    }

    private void clearPending(PendingStage pendingStage) {
        // Clears only its own action and only while Interactive; a dismiss after onStop set Idle
        // keeps the action, so resumePending can show it again.
        if (viewModel.pendingAction == pendingStage && viewModel.state == MediaHelper.AppState.Interactive) {
            viewModel.pendingAction = null;
        }
    }

    private void resumePending() {
        if (viewModel.pendingAction != null) {
            try {
                // Reattaches a stored action to this fragment instance; an exception drops it so
                // it is not retried.
                viewModel.pendingAction.attach(this);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                viewModel.pendingAction = null;
            }
        }
    }

    private void runPending(PendingStage action) {
        activity.notifyPlaybackStopped();
        // Stored before attach, so it is already in the view model if the fragment is recreated
        // while the dialog is open.
        viewModel.pendingAction = action;
        try {
            viewModel.pendingAction.attach(this);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            viewModel.pendingAction = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presets = AppManager.INSTANCE.getUiProxies();
        viewModel = new ViewModelProvider(this).get(PresetListViewModel.class);

        // Null items means a new view model; otherwise it survived recreation and keeps its mode,
        // title and list.
        if (viewModel.items == null) {
            Bundle args = getArguments();
            if (args != null) {
                // Without arguments colorMode stays false, giving the layout list.
                viewModel.colorMode = args.getBoolean("ColorMode");
            }

            if (viewModel.colorMode) {
                viewModel.title = activity.getResources().getString(StringIds.J6);
                viewModel.items = presets.getColorPresets().getItems();
            } else {
                viewModel.title = activity.getResources().getString(StringIds.h7);
                viewModel.items = presets.getLayoutPresets().getItems();
            }
        } else {
            viewModel.state = MediaHelper.AppState.Reinitializing;
        }
        // The bitmaps live in fragment fields, so they are rebuilt on every onCreate, including
        // after recreation.
        createBitmaps();
    }

    public static PresetListFragment newInstance(boolean colorMode) {
        PresetListFragment fragment = new PresetListFragment();
        Bundle args = new Bundle();
        // Kept as an argument so the mode survives when the system rebuilds the fragment through
        // the empty constructor.
        args.putBoolean("ColorMode", colorMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        viewModel.state = (savedInstanceState == null) ? MediaHelper.AppState.Initializing : MediaHelper.AppState.Reinitializing;
        View view = inflater.inflate(LayoutIds.C, container, false);

        recyclerView = view.findViewById(ViewIds.E1);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter wraps the same list reference as the view model.
        adapter = new PresetListAdapter(viewModel.items, actionListener, this);
        recyclerView.setAdapter(adapter);

        // Needs both adapter and recyclerView, so it must run after they are set.
        updateSelection();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        viewModel.state = MediaHelper.AppState.Interactive;
        // Bound to the view lifecycle at STARTED, so the menu shows only while this fragment is
        // started.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.STARTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Idle here makes clearPending keep a dialog that is dismissed during stop.
        viewModel.state = MediaHelper.AppState.Idle;
        requireActivity().removeMenuProvider(menuProvider);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only a restored fragment can inherit a pending dialog from a previous instance.
        if (savedInstanceState != null && activity != null) {
            resumePending();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on any code that uses activity would hit null.
        activity = null;
    }

    protected void handleItemTap(PersistentEntry entry) {
        // Protected, so a subclass can change tap handling while long press still calls selectItem
        // directly.
        selectItem(entry);
    }

    /**
     * The adapter calls into this; onItemLongClick returns whether the press was consumed.
     */
    public interface PresetActionListener {
        boolean onItemLongClick(PersistentEntry item);
        void onItemSelect(PersistentEntry item);
        void onItemDelete(PersistentEntry item);
    }

    /**
     * ViewModelProvider keeps this across configuration changes, so its fields outlive a recreated
     * fragment; the outer class reads the private fields directly.
     */
    public static class PresetListViewModel extends ViewModel {
        private String title = null;
        private MediaHelper.AppState state = MediaHelper.AppState.Initializing;
        private PendingStage pendingAction = null;
        private boolean colorMode = false;
        private List items = null;

        @SuppressWarnings("RedundantOverride")
        @Override
        protected void onCleared() {
            super.onCleared();
        }
    }

    /**
     * Asks PresetManager for the current selection, marks it in the adapter, scrolls to it and
     * resets the activity title.
     */
    public void updateSelection() {
        List items;
        int selectedPosition = -1;
        if (viewModel.colorMode) {
            ColorPreset selected = presets.getColorPresetForDisplay();
            int itemCount = presets.getColorPresetCount();
            items = viewModel.items;
            adapter.setSelectedItem(selected);
            int index = items.indexOf(selected);
            // Scrolls only for 0 ≤ index < itemCount: with 5 presets index 3 scrolls and 7 does
            // not; -1 from indexOf passes this check but is rejected below.
            if (index < itemCount) selectedPosition = index;
        }
        else {
            SpectrumPreset selected = presets.getSelectedLayoutPreset();
            int itemCount = presets.getLayoutPresetCount();
            items = viewModel.items;
            adapter.setSelectedItem(selected);
            int index = items.indexOf(selected);
            if (index < itemCount) selectedPosition = index;
        }
        if (selectedPosition >= 0) recyclerView.scrollToPosition(selectedPosition);
        activity.setTitle(viewModel.title);
    }

}
