package app.settings;

import app.res.StringIds;

import android.content.res.Resources;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.service.MediaPlayerManager;

import app.colorpicker.DialogContent;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.SeekBarPreference;

import java.util.ArrayList;

/**
 * A/V sync page: the value the player screen's A/V slider edits, read from and written straight to
 * the player service, so detach has nothing to release.
 */
public class AvSyncSettingsPage implements PreferenceProvider {
    /**
     * There is one instance per page, so syncMode keeps the mode of the latest row built until the
     * next build.
     */
    private final PreferenceItem syncPref = new PreferenceItem() {
        // As on the player screen's slider, the sync mode read when the row is built picks the
        // value: 1 the output latency, 2 the input latency, otherwise the A/V offset.
        private int syncMode;

        @Override
        public Preference createPreference(Resources resources) {
            // The mode is read once per row. If the service's mode changes while the page is open,
            // setValue still writes the field this slider was built for.
            syncMode = AppManager.INSTANCE.getPlayerService().getSyncMode();
            boolean latency = syncMode == 1 || syncMode == 2;
            SeekBarPreference item = new SeekBarPreference(resources.getString(latency ? StringIds.label_latency : StringIds.label_av_offset));
            // Steps of 10 ms: latency 0..100 shows 0..1000 ms, the offset -10..10 shows -100..100 ms.
            item.setRange(latency ? 0 : -10, latency ? 100 : 10);
            item.setScale(0.1f);
            item.setSummary("%1$s\u202fms");
            item.setStore(this);
            return item;
        }

        @Override
        public void setValue(Object o) {
            MediaPlayerManager service = AppManager.INSTANCE.getPlayerService();
            // The cast expects the Integer the slider stores; any other boxed type throws
            // ClassCastException.
            if (syncMode == 1) service.setOutputLatency((Integer) o);
            else if (syncMode == 2) service.setInputLatency((Integer) o);
            else service.setAvOffset((Integer) o);
        }

        @Override
        public Integer getValue() {
            // The service is read on every call, so the row shows the live value rather than a
            // copy taken at build time.
            MediaPlayerManager service = AppManager.INSTANCE.getPlayerService();
            if (syncMode == 1) return service.getOutputLatency();
            if (syncMode == 2) return service.getInputLatency();
            return service.getAvOffset();
        }
    };

    @Override
    public DialogContent createContent(PreferenceHost fragment) {
        Resources resources = fragment.getContext().getResources();
        ArrayList<Preference> items = new ArrayList<>();

        // The row is rebuilt each time content is created, so reopening the page rereads the sync
        // mode and label.
        items.add(syncPref.createPreference(resources));

        return new DialogContent(resources.getString(StringIds.av_sync_title), items);
    }

    @Override
    public void release(PreferenceHost fragment) {
        // no-op
    }
}
