/*
 * Builds a two-row playback dialog page with a timer row and a switch row. Both rows read and
 * write straight through to the player service from AppManager, so the page holds no state of its
 * own and release has nothing to undo. The timer row works with an absolute deadline on
 * SystemClock.elapsedRealtime, while the player keeps the time left, so getValue and
 * onDelayChanged convert between the two.
 */
package app.settings;

import app.res.StringIds;

import android.content.res.Resources;
import android.os.SystemClock;

import com.seltenex.spectrolizer.AppManager;

import app.colorpicker.DialogContent;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.SwitchItem;
import app.colorpicker.TimerItem;

import java.util.ArrayList;

public class PlaybackOptionsPage implements PreferenceProvider {
    private final PreferenceItem delayPref = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            TimerItem item = new TimerItem(resources.getString(StringIds.b8));
            item.setSource(this);
            return item;
        }

        @Override
        public void setValue(Object o) {
            onDelayChanged((Long) o);
        }

        @Override
        public Long getValue() {
            // The timer row keeps a deadline on the elapsedRealtime clock; the player keeps the time left.
            long left = AppManager.INSTANCE.getPlayerService().getDelay();
            // Example: 30000 ms left at elapsedRealtime 1000000 gives a deadline of 1030000. Zero
            // or less left maps to 0, meaning no deadline.
            return left > 0 ? SystemClock.elapsedRealtime() + left : 0L;
        }

        public void onDelayChanged(Long delay) {
            // Inverse conversion: a deadline of 1030000 read at 1010000 stores 20000 ms left, and
            // a deadline of 0 stores 0.
            AppManager.INSTANCE.getPlayerService().setDelay(delay > 0 ? delay - SystemClock.elapsedRealtime() : 0);
        }
    };
    private final PreferenceItem switchPref = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SwitchItem item = new SwitchItem(resources.getString(StringIds.L3));
            item.setSource(this);
            return item;
        }

        @Override
        public void setValue(Object o) {
            onSwitchChanged((Boolean) o);
        }

        @Override
        public Boolean getValue() {
            return AppManager.INSTANCE.getPlayerService().isSwitchEnabled();
        }

        public void onSwitchChanged(Boolean value) {
            AppManager.INSTANCE.getPlayerService().setSwitchEnabled(value);
        }
    };

    @Override
    public DialogContent createContent(PreferenceHost fragment) {
        // Resources come from the host's context on each build, so nothing needs caching between
        // calls.
        Resources resources = fragment.getContext().getResources();
        ArrayList<Preference> items = new ArrayList<>();

        items.add(delayPref.createPreference(resources));
        items.add(switchPref.createPreference(resources));

        return new DialogContent(resources.getString(StringIds.R7), items);
    }

    @Override
    public void release(PreferenceHost fragment) {
        // no-op
    }
}
