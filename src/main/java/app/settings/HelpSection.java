/*
 * Builds the help dialog from three items: a tips item, a guide item and an about item. The tips
 * item takes its text from an anonymous PreferenceItem that reads the resources field. Because of
 * that, createContent must run and set the field before the item's value is read. createContent
 * also stores the host, and release clears it.
 */
package app.settings;

import app.res.IconRes;
import app.res.StringIds;

import android.content.Context;
import android.content.res.Resources;

import app.colorpicker.DialogContent;
import app.colorpicker.InfoDialogItem;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.ValueActionItem;

import java.util.ArrayList;

public class HelpSection implements PreferenceProvider {

    /**
     * Assigned in createContent and set back to null in release.
     */
    private PreferenceHost fragment;
    /**
     * Set by createContent and read later by the tips provider's getValue. If the value is read
     * before createContent has run, this is null and the call fails.
     */
    private Resources resources;

    /** Shows two bullet lines built from string resources. */
    private final PreferenceItem infoItemProvider = new PreferenceItem()
    {




        @Override
        public Preference createPreference(Resources r) {
            ValueActionItem item = new ValueActionItem(
                    r.getString(StringIds.help_tips_title));
            // Setting the provider as value source makes the item show whatever getValue returns.
            item.setValueSource(this);
            return(item) ;
        }

        @Override
        public String getValue() {
            // Builds two bullet lines, each starting with U+2022, joined by CRLF. This happens
            // again on every call, so the text follows the current resources.
            return(   "\u2022 " + resources.getString(StringIds.help_tip_first) +
                    "\r\n" + "\u2022 " + resources.getString(StringIds.help_tip_second));
        }

        @Override
        public void setValue(Object v) {
           // The incoming value is cast to String, so any other type throws ClassCastException.
           // The handler it calls does nothing.
           onValueChanged((String )v);
        }

        public void onValueChanged(String level)
        {

        }


    };

    @Override
    public DialogContent createContent(PreferenceHost fragment) {
        this.fragment = fragment;
        Context context = fragment.getContext();
        // A single assignment sets both the local r and the field, so the anonymous provider can
        // use the same Resources.
        Resources r = resources = context.getResources();
        ArrayList<Preference> items = new ArrayList<>();
        // The tips item is added first, so it appears at the top of the dialog.
        items.add(infoItemProvider.createPreference(r));
        InfoDialogItem info = new InfoDialogItem(r.getString(StringIds.help_guide_title));

        // The guide preview shows two bullet lines, an ellipsis after the second one, and the
        // footer on its own line.
        info.setTitle("\u2022 " + resources.getString(StringIds.help_guide_first) +
                "\r\n" + "\u2022 " + resources.getString(StringIds.help_guide_second) + "  ..." +
                "\r\n"  + resources.getString(StringIds.info_footer));
        info.setMessageRes(IconRes.help_guide );
        items.add( info);
        InfoDialogItem about = new InfoDialogItem(r.getString(StringIds.help_about_title));
        about.setTitle(r.getString(StringIds.info_footer));
        // Only the about item calls setPlainText with false; the guide item leaves it unset.
        about.setPlainText(false);
        about.setMessageRes(IconRes.help_about);
        items.add( about);
        return(new DialogContent(r.getString(StringIds.help_dialog_title), items));
    }

    @Override
    public void release(PreferenceHost fragment) {
        this.fragment = null;
    }
}
