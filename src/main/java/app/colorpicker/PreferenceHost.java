/*
 * Shows a Preference list in a RecyclerView, either inside an AlertDialog or embedded in an
 * activity, as getShowsDialog decides. The PreferenceProvider comes directly from newInstance or
 * setItemSource, or from a key that onCreate passes to the static SourceProvider. Only the key is
 * stored in the arguments, so only that form can be rebuilt after the fragment is recreated.
 * onCreateView sets up the list and calls refresh, which asks the provider for a DialogContent and
 * wraps its items in an ItemAdapter; onDestroyView detaches those items and releases the provider.
 * When embedded, the content's listener also receives the activity's menu callbacks.
 */
package app.colorpicker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutIds;

import androidx.core.view.MenuProvider;

import java.util.List;

@SuppressLint("SyntheticAccessor, UnknownNullness")
public class PreferenceHost
extends DialogFragment {
    /**
     * Static, so one provider serves every instance. It must be set before a key-based instance
     * reaches onCreate, or that instance gets no source.
     */
    private static SourceProvider sourceProvider;
    /**
     * Set by setModal; when true, onDestroy dismisses even an instance that has a key.
     */
    private boolean dismissOnDestroy;
    
    /**
     * Built by refresh and replaced on every call. It is null until the first refresh, which is
     * why the menu callbacks check it.
     */
    private DialogContent content;
    private View headerView;
    private Context context;
    
    private PreferenceProvider itemSource;
    private DialogInterface.OnCancelListener cancelListener;
    
    private String sourceKey;
    private RecyclerView recyclerView;
    private AlertDialog.Builder dialogBuilder;
    private DialogListener dismissListener;
    /**
     * Forwards menu callbacks to the content's listener and is registered only in embedded mode,
     * in onStart. With no content or no listener the menu is left unchanged and selections are
     * reported as unhandled.
     */
    private final MenuProvider menuProvider = new MenuProvider(){

        @Override
        public void onMenuClosed(Menu menu) {
            MenuProvider.super.onMenuClosed(menu);
        }

        @Override
        public void onPrepareMenu(Menu menu) {
            if (PreferenceHost.this.content != null && PreferenceHost.this.content.getListener() != null) {
                PreferenceHost.this.content.getListener().onPrepareMenu(menu);
            }
        }

        @Override
        public boolean onMenuItemSelected(MenuItem menuItem) {
            if (PreferenceHost.this.content != null && PreferenceHost.this.content.getListener() != null) {
                return PreferenceHost.this.content.getListener().onMenuItemSelected(menuItem);
            }
            return false;
        }

        @Override
        public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
            if (PreferenceHost.this.content != null && PreferenceHost.this.content.getListener() != null) {
                PreferenceHost.this.content.getListener().onCreateMenu(menu, menuInflater);
            }
        }
    };

    public static void setSourceProvider(SourceProvider provider) {
        sourceProvider = provider;
    }

    public static PreferenceHost newInstance(PreferenceProvider source) {
        PreferenceHost host = new PreferenceHost();
        host.setItemSource(source);
        return host;
    }

    public static PreferenceHost createFragment(String key) {
        PreferenceHost host = new PreferenceHost();
        Bundle bundle = new Bundle();
        // onCreate reads the key back under the same string, so both places must use
        // "SourceObjectKey".
        bundle.putString("SourceObjectKey", key);
        host.setArguments(bundle);
        return host;
    }

    /**
     * Rebuilds content from the current source and installs a fresh adapter, so the earlier
     * adapter and its item state are dropped. recyclerView must already exist; refreshIfAdded
     * checks this before calling. The title goes to the dialog in dialog mode, otherwise to the
     * activity when it is an AppCompatActivity. With no source, the title is cleared and the list
     * emptied.
     */
    public void refresh(Bundle bundle) {
        if (itemSource != null) {
            this.content = itemSource.createContent(this);
            this.recyclerView.setBackground(this.content.getIcon());
            if (this.getShowsDialog()) {
                this.getDialog().setTitle(this.content.title);
            } else if (this.context instanceof AppCompatActivity) {
                ((AppCompatActivity)this.context).setTitle(this.content.title);
            }
            this.recyclerView.setAdapter(new ItemAdapter(this.content.items, this));
        } else {
            if (this.getShowsDialog()) {
                this.getDialog().setTitle((CharSequence)null);
            } else if (this.context instanceof AppCompatActivity) {
                ((AppCompatActivity)this.context).setTitle((CharSequence)null);
            }
            this.recyclerView.setAdapter(null);
        }
    }

    public void refreshIfAdded() {
        // recyclerView is null before onCreateView and after onDestroyView, so a source set at
        // those times is shown by the refresh in the next onCreateView instead.
        if (this.isAdded() && this.recyclerView != null) {
            this.refresh(null);
        }
    }

    public void setBuilder(AlertDialog.Builder builder) {
        this.dialogBuilder = builder;
    }

    public void setHeaderView(View view) {
        this.headerView = view;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public void onCancel(DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }
        super.onCancel(dialogInterface);
    }

    public void onCreate(Bundle bundle) {
        // A key in the arguments wins: a source found through the provider replaces any source set
        // by newInstance.
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            this.sourceKey = arguments.getString("SourceObjectKey");
            if (sourceProvider != null) {
                this.setItemSource(sourceProvider.provideSource(this.sourceKey));
            }
        }
        // Nothing can be shown here, for example when the system recreates a fragment made by
        // newInstance and its source field is empty. The listener is cleared first so the
        // dismissal is silent.
        if (this.sourceKey == null && this.itemSource == null) {
            this.dismissListener = null;
            this.dismissAllowingStateLoss();
        }
        super.onCreate(bundle);
    }

    public Dialog onCreateDialog(Bundle bundle) {
    	AlertDialog.Builder builder = this.dialogBuilder;
        // A builder from setBuilder takes precedence over the default.
        if (builder == null) {
            builder = new AlertDialog.Builder(this.getActivity());
            // Even with a null listener, pressing OK closes the dialog, because AlertDialog
            // buttons dismiss it by default.
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
       AlertDialog dialog;
       View recycler;
        // In dialog mode onCreateDialog has already run, so getDialog returns the AlertDialog to
        // fill.
        if (this.getShowsDialog()) {
        	 recycler = layoutInflater.inflate(LayoutIds.item_list, viewGroup, false);
             dialog = (AlertDialog)this.getDialog();
            if (this.headerView != null) {
                // A view can have only one parent, so the header is taken out of any parent it
                // still has, such as a dialog from an earlier view creation, before it becomes the
                // custom title.
                ViewParent viewParent = this.headerView.getParent();
                if (viewParent instanceof ViewGroup) {
                    ((ViewGroup)viewParent).removeView(this.headerView);
                }
                dialog.setCustomTitle(this.headerView);
            }
            // The list becomes the dialog's content view and is also returned as the fragment's
            // view.
            dialog.setView(recycler);
            // item_list must have a RecyclerView as its root; otherwise view creation fails with a
            // RuntimeException.
            if (recycler instanceof RecyclerView) {
                this.recyclerView = (RecyclerView)recycler;
                this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
                // 1 is the vertical orientation, matching the vertical LinearLayoutManager.
                this.recyclerView.addItemDecoration(new DividerItemDecoration(this.context, 1));
                this.refresh(bundle);
                return recycler;
            }
            throw new RuntimeException("Could not create RecyclerView");
        }
        recycler = layoutInflater.inflate(LayoutIds.item_list, viewGroup, false);
        if (recycler instanceof RecyclerView) {
            this.recyclerView = (RecyclerView)recycler;
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
            this.recyclerView.addItemDecoration(new DividerItemDecoration(this.context, 1));
            this.refresh(bundle);
            return recycler;
        }
        throw new RuntimeException("Could not create RecyclerView");
    }

    public void onDestroy() {
        // Instances without a key cannot be restored, so they are dismissed silently, as are those
        // asked to via setModal.
        if (this.sourceKey == null || this.dismissOnDestroy) {
            this.dismissListener = null;
            this.dismissAllowingStateLoss();
        }
        super.onDestroy();
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that refreshIfAdded will not touch a destroyed view.
        this.recyclerView = null;
        if (this.content != null) {
            for (Preference preference : (List<Preference>) this.content.items) {
                // Each item lets go of the holder it was given in bind, since those views are
                // being destroyed.
                preference.detach();
            }
        }
        if (this.itemSource != null) {
            // Pairs with createContent in refresh; setItemSource also releases a source when it is
            // replaced.
            this.itemSource.release(this);
        }
    }

    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // onCreate and onDestroy set this to null before dismissing, so their dismissals skip this
        // call.
        if (this.dismissListener != null) {
            this.dismissListener.onDismissed(this, dialogInterface);
        }
    }

    public void onStart() {
        super.onStart();
        if (this.getShowsDialog()) {
           AlertDialog dialog = (AlertDialog)this.getDialog();
            DialogStyler.styleIcon(dialog);
            DialogStyler.applyButtonBackground(dialog);
            dialog.getWindow().clearFlags(0x20008);
        } else {
            // Tied to the view's lifecycle at STARTED, so the menu entries appear only while the
            // view is started; onStop also removes the provider explicitly.
            this.requireActivity().addMenuProvider(this.menuProvider, this.getViewLifecycleOwner(), Lifecycle.State.STARTED);
        }
    }

    public void onStop() {
        super.onStop();
        if (!this.getShowsDialog()) {
            this.requireActivity().removeMenuProvider(this.menuProvider);
        }
    }

    
    public void setDialogListener(DialogListener dialogListener) {
        this.dismissListener = dialogListener;
    }

    public void setItemSource(PreferenceProvider source) {
        // Setting the same source again does nothing; a replaced source is released before the new
        // one is shown.
        if (this.itemSource != source) {
            if (this.itemSource != null) {
                this.itemSource.release(this);
            }
            this.itemSource = source;
            this.refreshIfAdded();
        }
    }

    public void setModal(boolean dismissOnDestroy) {
        this.dismissOnDestroy = dismissOnDestroy;
    }

    /**
     * Receives the dismissal, unless the host cleared the listener to dismiss silently.
     */
    public static interface DialogListener {
        void onDismissed(PreferenceHost host, DialogInterface dialog);
    }
    
    /**
     * Maps the key from the fragment arguments to a source; a null result leaves the list empty.
     */
    public static interface SourceProvider {
    	
        PreferenceProvider provideSource(String key);
    }

}
