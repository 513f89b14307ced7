/*
 * Holds a title and a subtitle that are edited through two text fields in a dialog. Each field
 * reads and writes its string through the public getters and setters, so values set from outside
 * show up the next time the dialog is built. Nothing here is drawn or validated.
 */
package app.settings;

import app.res.StringIds;

import android.content.res.Resources;
import android.text.TextUtils;

import app.colorpicker.DialogContent;
import app.colorpicker.EditTextPreference;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;

import java.util.ArrayList;
import java.util.List;

public class TextSettings implements PreferenceProvider {

    private String title = "";
    private String subtitle = "";

    /**
     * Text field bound to title through getTitle and setTitle; the incoming value must be a String
     * or the cast throws.
     */
    private final PreferenceItem titleItem = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            EditTextPreference pref = new EditTextPreference(res.getString(StringIds.c8));
            pref.setStore(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            onValueChanged((String) value);
        }

        @Override
        public String getValue() {
            return getTitle();
        }

        public void onValueChanged(String value) {
            setTitle(value);
        }

    };

    /**
     * Same binding for subtitle, through getSubtitle and setSubtitle.
     */
    private final PreferenceItem subtitleItem = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            EditTextPreference pref = new EditTextPreference(res.getString(StringIds.p8));
            pref.setStore(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            onValueChanged((String) value);
        }

        @Override
        public String getValue() {
            return getSubtitle();
        }

        public void onValueChanged(String value) {
            setSubtitle(value);
        }

    };

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public DialogContent createContent(PreferenceHost host) {
        Resources res = host.getContext().getResources();
        List<Preference> prefList = new ArrayList<>();
        prefList.add(titleItem.createPreference(res));
        prefList.add(subtitleItem.createPreference(res));
        // The heading is chosen when the dialog is built: one string resource while the subtitle
        // is empty or null, which TextUtils.isEmpty treats alike, and another once it has text.
        String title = res.getString(TextUtils.isEmpty(subtitle) ? StringIds.s7 : StringIds.B6);
        return new DialogContent(title, prefList);
    }

    @Override
    public void release(PreferenceHost host) {
    }

    public void setTitle(String value) {
        title = value;
    }

    public void setSubtitle(String value) {
        subtitle = value;
    }

}
