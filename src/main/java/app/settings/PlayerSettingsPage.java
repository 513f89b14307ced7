/*
 * Builds a settings dialog page whose rows depend on whether the store has an offer timer. With a
 * timer it shows an info row and a volume choice. Without one it shows a level choice, a tier
 * choice and, below effective level 4, a mode link. attachFragment must run first, because it sets
 * the resources, context and levelNames that every row factory reads and registers the store
 * listeners; release unregisters them. Every choice row gets the summary row as a child, and its
 * formatter appends status bullets computed from the store's edition and effective level.
 */
package app.settings;

import androidx.core.content.res.ResourcesCompat;
import app.res.ArrayIds;
import app.res.DrawableIds;
import app.res.StringIds;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppStore;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.ui.MainActivity;

import app.colorpicker.ActionItem;
import app.colorpicker.ChoicePreference;
import app.colorpicker.ClickAction;
import app.colorpicker.DialogContent;
import app.colorpicker.EmptyPreference;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.ValueActionItem;
import app.colorpicker.ValueFormatter;

import java.util.ArrayList;

public class PlayerSettingsPage implements PreferenceProvider {
    private final AppStore store;
    private PreferenceHost fragment;
    private Resources resources;
    private Context context;
    /**
     * The most recently created summary row, which storeListener redraws on every store refresh.
     */
    private ValueActionItem toggle;
    /**
     * A format string built in infoPref.createPreference and filled with the remaining timer
     * duration on each read.
     */
    private String summaryText;
    /**
     * The info row, redrawn by storeCallback on stop while the offer-timer layout is showing.
     */
    private ActionItem detailPref;
    /**
     * Offer-timer state sampled when createContent runs. storeListener compares it with the live
     * state to decide when the whole layout must be rebuilt.
     */
    private boolean enabled;
    /**
     * Loaded in attachFragment and not cleared on release. Used as the level row's entries and
     * indexed by unlock level in modePref.
     */
    private String [] levelNames;

    private final AppStore.RefreshListener storeListener = new AppStore.RefreshListener() {
        @Override
        public void onRefresh() {
            if (getToggle(PlayerSettingsPage.this) != null) {
                getToggle(PlayerSettingsPage.this).notifyChanged(true);
            }
            // If the timer state differs from the snapshot the layout was built with, refreshing
            // the host makes createContent rebuild with the other set of rows.
            if (isEnabled(PlayerSettingsPage.this) != getStore(PlayerSettingsPage.this).hasOfferTimer()
                && getFragment(PlayerSettingsPage.this) != null) {
                getFragment(PlayerSettingsPage.this).refresh(null);
            }
        }
    };

    /**
     * Read-only: onValueChanged ignores its input, and getValue rebuilds the bullet text from the
     * store on each read. Every createPreference call replaces toggle, so only the latest summary
     * row gets refresh redraws.
     */
    public final PreferenceItem summaryPref = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            setToggle(PlayerSettingsPage.this, new ValueActionItem(resources.getString(StringIds.h1)));
            getToggle(PlayerSettingsPage.this).setValueSource(this);
            return getToggle(PlayerSettingsPage.this);
        }

        @Override
        public void setValue(Object o) {
            onValueChanged((String) o);
        }

        @Override
        public String getValue() {
            return buildSummary();
        }

        public void onValueChanged(String summary) {
        }
    };

    public final PreferenceItem levelPref = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ChoicePreference item = new ChoicePreference(resources.getString(StringIds.c0));
            item.setEntries(getLevelNames(PlayerSettingsPage.this));
            item.setFormatter(getLevelSummaries(PlayerSettingsPage.this));
            item.setStore(this);
            return item;
        }

        @Override
        public void setValue(Object o) {
            onValueChanged((Integer) o);
        }

        @Override
        public Integer getValue() {
            // The banner count is used directly as the choice index.
            return getStore(PlayerSettingsPage.this).getBannerCount();
        }

        public void onValueChanged(Integer value) {
            // value is unboxed, so this compares numbers. setBannerCount returns the value the
            // store kept. A mismatch shows a message naming this row's caption, and nothing is
            // shown when there is no main activity.
            if (value != getStore(PlayerSettingsPage.this).setBannerCount(value, true)) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null){
                    String formatStr = activity.getString(StringIds.o3);
                    String caption = activity.getString(StringIds.c0);
                    activity.showMessageDialog(String.format(formatStr, caption));
                }
            }
        }
    };

    private final ValueFormatter levelSummaries = new ValueFormatter() {
        @Override
        public String format(Object value, String summary, Resources resources) {
            return formatLevel((Integer) value, summary, resources);
        }

        // Takes the first matching range: 0, then up to the edition, then up to the effective
        // level, then exactly one above it (split on hasAdFree), else beyond. Example with edition
        // 1 and effective level 2: values 0, 1, 2, 3 and 4 get y4, B4, D4, C4 or A4, and z4.
        public String formatLevel(Integer value, String summaryTemplate, Resources resources) {
            // Without resources the template comes back unchanged, with no status bullet.
            if (resources == null)
                return summaryTemplate;

            AppStore appStore = getStore(PlayerSettingsPage.this);
            final int edition = appStore.getEdition();
            final int offerMax = appStore.getEffectiveLevel();

            String status;
            if (value == 0)
                status = resources.getString(StringIds.y4);
            else if (value <= edition)
                status = resources.getString(StringIds.B4);
            else if (value <= offerMax)
                status = resources.getString(StringIds.D4);
            else if (value <= offerMax + 1){
                if (getStore(PlayerSettingsPage.this).hasAdFree())
                    status = resources.getString(StringIds.C4);
                else
                    status = resources.getString(StringIds.A4);
            } else
                status = resources.getString(StringIds.z4);
            // Positional specifiers put the template first, then a blank line, then the status
            // bullet, matching the CRLF layout of the other summaries.
            return String.format("%1$s\r\n\r\n\u2022 %2$s", summaryTemplate, status);
        }
    };

    public final PreferenceItem tierPref = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ChoicePreference item = new ChoicePreference(resources.getString(StringIds.E4));
            item.setEntries(resources.getTextArray(ArrayIds.D));
            item.setFormatter(getTierSummaries(PlayerSettingsPage.this));
            item.setStore(this);
            return item;
        }

        @Override
        public void setValue(Object o) {
            onValueChanged((Integer) o);
        }

        @Override
        public Integer getValue() {
            // Maps the percent to an index in steps of 10 from 60: 60 gives 0, 100 gives 4, and
            // 150 gives 9. Integer division drops the remainder between steps, so 75 gives 1.
            return (AppManager.INSTANCE.getAppStore().getRewardPercent() - 60) / 10;
        }

        public void onValueChanged(Integer value) {
            // Inverse of getValue: index 4 gives 100 and index 0 gives 60.
            int percent = value * 10 + 60;
            // setRewardPercent returns the percent the store kept, and a mismatch triggers the
            // same message as the level row.
            if (percent != getStore(PlayerSettingsPage.this).setRewardPercent(percent, true)) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null){
                    String formatStr = activity.getString(StringIds.o3);
                    String caption = activity.getString(StringIds.E4);
                    activity.showMessageDialog(String.format(formatStr, caption));
                }
            }
        }
    };
    private final ValueFormatter tierSummaries = new ValueFormatter() {
        @Override
        public String format(Object value, String summary, Resources resources) {
            return formatTier((Integer) value, summary, resources);
        }

        // Converts the index back to a percent and compares it with caps of (level + 1) * 100.
        // Example with edition 1 and effective level 2: the caps are 200 and 300, so up to 100
        // gets y4, 110 to 200 gets B4, 210 to 300 gets D4, and above that gets z4. Every result
        // also appends an m5 bullet.
        public String formatTier(Integer value, String summaryTemplate, Resources resources) {
            if (resources == null)
                return summaryTemplate;

            AppStore appStore = getStore(PlayerSettingsPage.this);
            int percent = 60 + value * 10;
            final int editionMax = (appStore.getEdition() + 1) * 100;
            final int offerMax = (appStore.getEffectiveLevel() + 1) * 100;

            String status;
            if (percent <= 100)
                status = resources.getString(StringIds.y4);
            else if (percent <= editionMax)
                status = resources.getString(StringIds.B4);
            else if (percent <= offerMax)
                status = resources.getString(StringIds.D4);
            else
                status = resources.getString(StringIds.z4);
            return String.format("%1$s\r\n\r\n\u2022 %2$s\r\n\u2022 %3$s",summaryTemplate, status, resources.getString(StringIds.m5));
        }
    };


    /**
     * Link row: its value is the name for the store's unlock level, so getValue needs levelNames
     * loaded and an unlock level within that array.
     */
    private final PreferenceItem modePref = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ActionItem item = new ActionItem(resources.getString(StringIds.r0)
                + "\r\n\r\n"
                + resources.getString(StringIds.c0));
            item.setValueSource(this);
            item.setText(resources.getString(StringIds.l0));
            item.setClickListener(getLinkClick(PlayerSettingsPage.this));
            return item;
        }

        @Override
        public void setValue(Object o) {
            onValueChanged((String) o);
        }

        @Override
        public String getValue() {
            return getLevelNames(PlayerSettingsPage.this)[getStore(PlayerSettingsPage.this).getUnlockLevel()]
                + "\r\n";
        }

        public void onValueChanged(String summary) {
        }
    };

    private final ClickAction linkClick = new ClickAction() {
        @Override
        public void onClick(Preference source) {
            MainActivity activity = AppManager.getMainActivity();
            if(activity != null) {
                // The deep link is parsed on each click and handed to the main activity, and
                // clicks are dropped when no main activity exists.
                Uri link = Uri.parse("player://BonusPrograms");
                activity.navigateTo(link);
            }
        }
    };

    private final AppStore.LifecycleListener storeCallback = new AppStore.LifecycleListener() {
        @Override
        public void onStopped() {
            // Redraws the info row so its remaining-time text is read again. This happens only
            // while the offer-timer layout is active and the row has been created.
            if (isEnabled(PlayerSettingsPage.this) && getDetailPref(PlayerSettingsPage.this) != null)
                getDetailPref(PlayerSettingsPage.this).notifyChanged(true);
        }

        @Override
        public void onStarted() {
        }
    };

    private final PreferenceItem infoPref = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            String [] levelNames = resources.getStringArray(ArrayIds.C);
            // The offer level indexes the freshly loaded array, so it must lie within that array's
            // bounds.
            setSummaryText(PlayerSettingsPage.this, levelNames[getStore(PlayerSettingsPage.this).getOfferLevel()]);

            // The result is a format string: getValue passes the remaining duration as its single
            // argument, so only a placeholder in these strings shows the time.
            setSummaryText(PlayerSettingsPage.this, getSummaryText(PlayerSettingsPage.this)
                + "\r\n\r\n\u2022 " + resources.getString(StringIds.I0)
                + "\r\n\u2022 " + resources.getString(StringIds.B0));

            setDetailPref(PlayerSettingsPage.this,new ActionItem(resources.getString(StringIds.c0)));
            getDetailPref(PlayerSettingsPage.this).setText(resources.getString(StringIds.A6));
            getDetailPref(PlayerSettingsPage.this).setValueSource(this);
            getDetailPref(PlayerSettingsPage.this).setClickListener(getInfoClick(PlayerSettingsPage.this));
            return getDetailPref(PlayerSettingsPage.this);
        }

        @Override
        public void setValue(Object o) {
            onValueChanged((String) o);
        }

        @Override
        public String getValue() {
            // Recomputed on each read, so a redraw from storeCallback picks up the current
            // remaining time.
            return String.format(getSummaryText(PlayerSettingsPage.this), MediaHelper.formatDurationSec(getStore(PlayerSettingsPage.this).getActiveTimerRemaining()));
        }

        public void onValueChanged(String summary) {
        }
    };

    private final ClickAction infoClick = new ClickAction() {
        @Override
        public void onClick(Preference source) {
            // The dialog's positive button clears the store's active timer state.
            showConfirmDialog();
        }
    };

    /**
     * Same entries and percent mapping as tierPref, but backed by the store's offer value.
     */
    private final PreferenceItem volumePref = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ChoicePreference item = new ChoicePreference(resources.getString(StringIds.E4));
            item.setEntries(resources.getTextArray(ArrayIds.D));
            item.setFormatter(getVolumeSummaries(PlayerSettingsPage.this));
            item.setStore(this);
            return item;
        }

        @Override
        public void setValue(Object o) {
            onValueChanged((Integer) o);
        }

        @Override
        public Integer getValue() {
            return (getStore(PlayerSettingsPage.this).getOfferValue() - 60) / 10;
        }

        public void onValueChanged(Integer value) {
            int percent = value * 10 + 60;
            // clampOfferValue returns the percent it kept. A mismatch means the request was
            // limited, and the user sees the caption message.
            if (percent != getStore(PlayerSettingsPage.this).clampOfferValue(percent)) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null){
                    String formatStr = activity.getString(StringIds.o3);
                    String caption = activity.getString(StringIds.E4);
                    activity.showMessageDialog(String.format(formatStr, caption));
                }
            }
        }
    };
    private final ValueFormatter volumeSummaries = new ValueFormatter() {
        @Override
        public String format(Object value, String summary, Resources resources) {
            return formatVolume((Integer) value, summary, resources);
        }

        // Same bands as formatTier plus one more: above the effective-level cap but within
        // getOfferMax gives I0. Example with effective level 2 and offer max 400: 310 to 400 gets
        // I0, and above 400 gets z4. The local offerMax is the level cap, not getOfferMax.
        public String formatVolume(Integer value, String summaryTemplate, Resources resources) {
            if (resources == null)
                return summaryTemplate;

            AppStore appStore = getStore(PlayerSettingsPage.this);
            int percent = 60 + value * 10;
            final int editionMax = (appStore.getEdition() + 1) * 100;
            final int offerMax = (appStore.getEffectiveLevel() + 1) * 100;

            String status;
            if (percent <= 100)
                status = resources.getString(StringIds.y4);
            else if (percent <= editionMax)
                status = resources.getString(StringIds.B4);
            else if (percent <= offerMax)
                status = resources.getString(StringIds.D4);
            else if (percent <= appStore.getOfferMax())
                status = resources.getString(StringIds.I0);
            else
                status = resources.getString(StringIds.z4);
            return String.format("%1$s\r\n\r\n\u2022 %2$s\r\n\u2022 %3$s",
                    summaryTemplate, status, resources.getString(StringIds.m5));
        }
    };

    /**
     * These static accessors let the anonymous members above reach the page's fields, and they add
     * no logic.
     */
    static AppStore getStore(PlayerSettingsPage page) {
        return page.store;
    }

    static PreferenceHost getFragment(PlayerSettingsPage page) {
        return page.fragment;
    }

    static String[] getLevelNames(PlayerSettingsPage page) {
        return page.levelNames;
    }

    static ClickAction getInfoClick(PlayerSettingsPage page) {
        return page.infoClick;
    }

    static ActionItem getDetailPref(PlayerSettingsPage page) {
        return page.detailPref;
    }

    static String getSummaryText(PlayerSettingsPage page) {
        return page.summaryText;
    }

    static ValueFormatter getVolumeSummaries(PlayerSettingsPage page) {
        return page.volumeSummaries;
    }

    static boolean isEnabled(PlayerSettingsPage page) {
        return page.enabled;
    }

    static ClickAction getLinkClick(PlayerSettingsPage page) {
        return page.linkClick;
    }

    static ValueActionItem getToggle(PlayerSettingsPage page) {
        return page.toggle;
    }

    static ValueFormatter getLevelSummaries(PlayerSettingsPage page) {
        return page.levelSummaries;
    }

    static ValueFormatter getTierSummaries(PlayerSettingsPage page) {
        return page.tierSummaries;
    }

    static void setDetailPref(PlayerSettingsPage page, ActionItem detailPref) {
        page.detailPref = detailPref;
    }

    static void setSummaryText(PlayerSettingsPage page, String summaryText) {
        page.summaryText = summaryText;
    }

    static void setToggle(PlayerSettingsPage page, ValueActionItem toggle) {
        page.toggle = toggle;
    }

    @Override
    public DialogContent createContent(PreferenceHost fragment) {
        // Must come first, because attachFragment supplies the resources that every
        // createPreference call below reads.
        attachFragment(fragment);
        ArrayList<Preference> items = new ArrayList<>();

        // Snapshot compared by storeListener to detect a change that needs a rebuild.
        enabled = store.hasOfferTimer();
        // This single summary instance is also added as a child of each choice row built below.
        Preference summary = summaryPref.createPreference(resources);
        items.add(summary);
        items.add(new EmptyPreference(resources.getString(StringIds.w4)));

        if (enabled) {
            items.add(infoPref.createPreference(resources));
            Preference volume = volumePref.createPreference(resources);
            volume.getChildren().add(summary);
            items.add(volume);
        } else {
            Preference level = levelPref.createPreference(resources);
            level.getChildren().add(summary);
            items.add(level);
            Preference tier = tierPref.createPreference(resources);
            tier.getChildren().add(summary);
            items.add(tier);
            // At effective level 4 or more, both the x0 heading and the mode link are left out.
            if (store.getEffectiveLevel() < 4) {
                items.add(new EmptyPreference(resources.getString(StringIds.x0)));
                items.add(modePref.createPreference(resources));
            }
        }

        DialogContent content = new DialogContent(resources.getString(StringIds.c6), items);
        content.setIcon(ResourcesCompat.getDrawable( resources, DrawableIds.N, null));
        return content;
    }

    @Override
    public void release(PreferenceHost fragment) {
        attachFragment(null);
    }

    /**
     * Acts only on a change of host. Attaching caches context and resources, registers both store
     * listeners and reloads levelNames. Detaching unregisters the listeners and nulls resources
     * and context, which buildSummary and showConfirmDialog read.
     */
    private void attachFragment(PreferenceHost fragment) {
        if (this.fragment != fragment) {
            this.fragment = fragment;
            if (fragment != null) {
                this.context = fragment.getContext();
                this.resources = context.getResources();
                store.addRefreshListener(storeListener);
                store.addLifecycleListener(storeCallback);
                levelNames = resources.getStringArray(ArrayIds.C);
            } else {
                store.removeRefreshListener(storeListener);
                store.removeLifecycleListener(storeCallback);
                this.resources = null;
                this.context = null;
            }
        }
    }

    public PlayerSettingsPage() {
        // The store is taken once from the AppManager singleton and kept for the page's lifetime.
        this.store = AppManager.INSTANCE.getAppStore();
    }

    /**
     * The first bullet always formats the banner size into the i template. When isLimitReached is
     * true, a second bullet joins h4 and i4 with a space. Lines are separated by CRLF like the
     * other summaries.
     */
    public String buildSummary() {
        String summary = "\u2022 ";
        summary += String.format(resources.getString(StringIds.i), store.getBannerSize());
        if (store.isLimitReached()) {
            summary += "\r\n\u2022 ";
            summary += resources.getString(StringIds.h4);
            summary += " ";
            summary += resources.getString(StringIds.i4);
        }
        return summary;
    }

    public void showConfirmDialog() {
        // Built on the cached context, so it needs an attached host. The negative button only
        // dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(resources.getString(StringIds.w6));
        builder.setMessage(resources.getString(StringIds.j0));

        builder.setPositiveButton(StringIds.S8, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getStore(PlayerSettingsPage.this).clearActiveTimerState();
            }
        });
        builder.setNegativeButton(StringIds.q7, null);

        builder.show();

    }
}
