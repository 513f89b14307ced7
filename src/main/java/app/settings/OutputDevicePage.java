/*
 * Builds a settings dialog page whose layout depends on the premium flag and the store's timer
 * state. createContent attaches the host and then builds one of two layouts. The first is a single
 * notice row. The second is a promotion layout: it copies the store's prompts into options and
 * entries behind a reserved slot 0, then adds a choice row, an optional switch row and a level
 * row. Each row's anonymous PreferenceItem reads and writes the page's own selection, enabled and
 * level fields through the static accessors, so getSelectedOption, isEnabled and getLevel report
 * what the user picked. release detaches the host and clears the store's mode listener.
 */
package app.settings;

import app.res.ArrayIds;
import app.res.StringIds;

import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppStore;

import app.colorpicker.ChoicePreference;
import app.colorpicker.DialogContent;
import app.colorpicker.DialogStyler;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.SwitchItem;
import app.colorpicker.TextActionItem;

import java.util.ArrayList;

public class OutputDevicePage implements PreferenceProvider {
    /**
     * When true, createContent takes the notice branch whatever the store's timer state is.
     */
    public final boolean premium;
    private final AppStore store;
    private PreferenceHost host;

    /**
     * Display labels kept parallel to options. Index 0 holds a label with no matching option. Both
     * arrays stay null until the prompt branch of createContent runs.
     */
    private CharSequence[] entries;
    private AppStore.PromptItem[] options;
    /**
     * Index into options and entries. It is not reset between builds, so a value from an earlier
     * build can carry over.
     */
    private int selection = 0;
    /**
     * Set when the choice row is created, so onEnabledChanged can push a changed selection back
     * into it. It stays null until then.
     */
    private ChoicePreference optionPref;
    /**
     * Backs the choice row. Its entries come from entries, so it can only be created after
     * createContent has filled that array.
     */
    private final PreferenceItem selectionPref = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ChoicePreference item = new ChoicePreference(resources.getString(StringIds.C0));
            item.setEntries(getEntries(OutputDevicePage.this));
            item.setStore(this);
            setOptionPref(OutputDevicePage.this, item);
            return item;
        }

        @Override
        public void setValue(Object o) {
            onSelectionChanged((Integer) o);
        }

        @Override
        public Integer getValue() {
            return getSelection(OutputDevicePage.this);
        }

        public void onSelectionChanged(Integer value) {
            setSelection(OutputDevicePage.this, value);
        }
    };

    /**
     * Like selection, this keeps its value across builds and is only changed by start option 2 or
     * by the switch row.
     */
    private boolean enabled = false;
    private final PreferenceItem enabledPref = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SwitchItem item = new SwitchItem(resources.getString(StringIds.P3));
            item.setSummary(resources.getString(StringIds.Q3));
            item.setSource(this);
            return item;
        }

        @Override
        public void setValue(Object o) {
            onEnabledChanged((Boolean) o);
        }

        @Override
        public Boolean getValue() {
            return isEnabled(OutputDevicePage.this);
        }

        public void onEnabledChanged(Boolean value) {
            setEnabled(OutputDevicePage.this, value);
            // Turning the switch on while the reserved entry 0 is chosen moves the selection to 1,
            // the first real option, and redraws the choice row. Turning it off leaves the
            // selection alone. The null check covers a switch row used before any choice row
            // exists.
            if (isEnabled(OutputDevicePage.this) && getSelection(OutputDevicePage.this) == 0 && getOptionPref(OutputDevicePage.this) != null) {
                setSelection(OutputDevicePage.this, 1);
                getOptionPref(OutputDevicePage.this).notifyChanged(true);
            }
        }
    };

    /**
     * Stored zero-based, while the level row shows and accepts it one-based.
     */
    private int level;
    private final PreferenceItem levelPref = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ChoicePreference item = new ChoicePreference(resources.getString(StringIds.k2));
            item.setEntries(resources.getTextArray(ArrayIds.x));
            item.setStore(this);
            return item;
        }

        @Override
        public void setValue(Object o) {
            onLevelChanged((Integer) o);
        }

        @Override
        public Integer getValue() {
            // Shifts by one: a stored level of 0 shows as entry 1, and a stored -1 shows as entry
            // 0.
            return getLevel(OutputDevicePage.this) + 1;
        }

        public void onLevelChanged(Integer value) {
            // Picking entry 0 stores -1. Any value of 0 or less also opens the warning dialog
            // after the level is stored.
            setLevel(OutputDevicePage.this, value - 1);
            if (value <= 0)
                OutputDevicePage.this.showWarningDialog();
        }
    };

    public OutputDevicePage(boolean premium) {
        this.premium = premium;
        // The store is taken once from the AppManager singleton and kept for the page's lifetime.
        this.store = AppManager.INSTANCE.getAppStore();
    }

    static CharSequence[] getEntries(OutputDevicePage page) {
        return page.entries;
    }

    static PreferenceHost getFragment(OutputDevicePage page) {
        return page.host;
    }

    static boolean isEnabled(OutputDevicePage page) {
        return page.enabled;
    }

    static int getLevel(OutputDevicePage page) {
        return page.level;
    }

    static ChoicePreference getOptionPref(OutputDevicePage page) {
        return page.optionPref;
    }

    static int getSelection(OutputDevicePage page) {
        return page.selection;
    }

    static void setEnabled(OutputDevicePage page, boolean enabled) {
        page.enabled = enabled;
    }

    static void setLevel(OutputDevicePage page, int level) {
        page.level = level;
    }

    static void setOptionPref(OutputDevicePage page, ChoicePreference optionPref) {
        page.optionPref = optionPref;
    }

    static void setSelection(OutputDevicePage page, int selection) {
        page.selection = selection;
    }

    /**
     * Acts only when the host changes, so repeated calls with the same host do not reinstall the
     * listener. A non-null host installs a mode listener that refreshes the host attached at event
     * time. Null removes the listener.
     */
    private void attachFragment(PreferenceHost fragment) {
        if (host != fragment){
            host = fragment;
            if (fragment != null) {
                store.setModeListener(new AppStore.ModeListener() {
                    @Override
                    public void onModeChanged() {
                        // The null check guards events that arrive while no host is attached.
                        if (getFragment(OutputDevicePage.this) != null)
                            getFragment(OutputDevicePage.this).refresh(null);
                    }
                });
            } else
                store.setModeListener(null);
        }
    }

    @Override
    public DialogContent createContent(PreferenceHost fragment) {
        // Attaching first also makes host available to showWarningDialog, which a level change can
        // trigger.
        attachFragment(fragment);
        Resources res = fragment.getResources();

        ArrayList<Preference> items = new ArrayList<>();
        String title;

        if (premium || !store.isTimerActive()){
            store.setModeListener(new AppStore.ModeListener() {
                @Override
                public void onModeChanged() {
                    if (getFragment(OutputDevicePage.this) != null)
                        getFragment(OutputDevicePage.this).refresh(null);
                }
            });

            title = res.getString(StringIds.w6);

            TextActionItem warn =  new TextActionItem(res.getString(StringIds.u4));
            warn.setText2(res.getString(StringIds.w0));
            items.add(warn);

        } else {
            title = res.getString(StringIds.m6);
            // extra is only formatted into text, while limit bounds how many prompts buildPrompts
            // returns.
            int extra = store.getGiftPromoCount();
            int limit = store.getTotalPromoCount();
            AppStore.PromptItem [] newOptions = store.buildPrompts(res, limit);
            // Slot 0 is reserved: with three prompts, both arrays get length 4, options[0] stays
            // null, and the prompts fill indexes 1 to 3.
            options = new AppStore.PromptItem[1+newOptions.length];
            entries = new CharSequence[options.length];

            for (int i=0; i < newOptions.length; i++) {
                options[i+1] = newOptions[i];
                entries[i+1] = newOptions[i].title;
            }

            // Slot 0's label is set after the loop, because the loop never writes index 0.
            entries[0] = res.getString(StringIds.i2);
            String template = String.format(res.getString(StringIds.l2), extra);
            items.add(new TextActionItem(template));

            if (newOptions.length > 0){
                // A negative start value skips the choice, confirm and switch rows but still adds
                // the level row. Value 1 preselects the first option, and 2 also turns the switch
                // on. Any other value leaves selection and enabled as they were.
                int option = store.getPromoStart();
                if (option >= 0){
                    if (option == 1)
                        selection = 1;
                    else if (option == 2){
                        selection = 1;
                        enabled = true;
                    }

                    items.add(selectionPref.createPreference(res));
                    TextActionItem confirm = new TextActionItem(res.getString(StringIds.s3));

                    // The bullets are joined with CRLF, and the middle bullet appears only when
                    // shouldAskVideoQuestion is true.
                    String txt = "\u2022 " + res.getString(StringIds.t0);
                    if (store.shouldAskVideoQuestion())
                        txt += "\r\n\u2022 " + res.getString(StringIds.v0);
                    txt += "\r\n\u2022 " + String.format(res.getString(StringIds.u0), extra);
                    confirm.setText2(txt);
                    items.add(confirm);

                    // Without this row, enabled can still be true from start option 2.
                    if (store.shouldPromptVideoAd())
                        items.add(enabledPref.createPreference(res));
                }

                items.add(levelPref.createPreference(res));
            }  else {
                TextActionItem confirm = new TextActionItem(res.getString(StringIds.s3));
                String txt = res.getString(StringIds.E0);
                confirm.setText2(txt);
                items.add(confirm);
            }
        }

        return new DialogContent(title, items);
    }

    @Override
    public void release(PreferenceHost fragment) {
        // The argument is ignored; release always detaches whatever host is attached.
        attachFragment(null);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Returns null before the prompt branch has run, for the reserved selection 0, and for a
     * selection left over from an earlier build with more options.
     */
    public AppStore.PromptItem getSelectedOption() {
        if (options != null && selection < options.length)
            return options[selection];
        return null;
    }

    /**
     * Sets the zero-based level directly, without the warning that the level row triggers.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Needs an attached host, and returns without showing anything when that host has no activity.
     */
    public void showWarningDialog() {
        FragmentActivity activity = host.getActivity();
        if(activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(StringIds.w6);
        builder.setMessage(StringIds.j2);
        // A null listener means the button only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.show();

        // Styling runs after show(), once the dialog's views exist. Any exception it throws is
        // swallowed, so the dialog still appears, unstyled.
        try {
            DialogStyler.styleIcon(dialog);
            DialogStyler.applyButtonBackground(dialog);
            DialogStyler.styleMessage(dialog);
        } catch (Exception e) {
            // no-op
        }
    }

}
