/*
 * Builds the about dialog as a list of preference items wrapped in a DialogContent. An ad-config
 * notice is added first only when the ad manager reports no config. It is followed by an info text
 * item and a support item. release has nothing to undo, because createContent keeps no reference
 * to the host.
 */
package app.settings;

import app.res.IconRes;
import app.res.StringIds;

import android.content.Context;
import android.content.res.Resources;

import app.colorpicker.DialogContent;
import app.colorpicker.InfoDialogItem;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.TextActionItem;
import app.colorpicker.Preference;

import ads.AdManager2;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;

import java.util.ArrayList;

/**
 * About section: an optional notice when no ad config is present,
 * a text read from a raw resource and a link item.
 */
public class AboutSection implements PreferenceProvider {

    @Override
    public DialogContent createContent(PreferenceHost fragment) {
        Context context = fragment.getContext();
        Resources r = context.getResources();
        ArrayList<Preference> items = new ArrayList<>();

        AppManager app = AppManager.INSTANCE;
        // The ad source comes from the app-wide AppManager singleton, and the notice appears only
        // for the NoAdConfig source.
        if (app.getDataCache( ).getAdManager().getAdSource() == AdManager2.AdSource.NoAdConfig ) {
            TextActionItem na = new TextActionItem(r.getString(StringIds.no_ad_config_title));
            na.setText2(r.getString(StringIds.no_ad_config_message));
            items.add(na);
        }





        TextActionItem disclaimer = new TextActionItem(r.getString(StringIds.about_info_title));
        // The body text is read from a raw resource through MediaHelper rather than from a string
        // resource.
        disclaimer.setText2(MediaHelper.readRawResource(context, IconRes.about_info));
        items.add( disclaimer);

        InfoDialogItem tip = new InfoDialogItem(r.getString(StringIds.support_title));
        // The two CRLF pairs leave one blank line between the support message and the shared
        // footer.
        tip.setTitle( r.getString(StringIds.support_message)+"\r\n"+"\r\n"+ r.getString(StringIds.info_footer));
        tip.setUrl("https://app.vendor.example/adv.php");
        items.add(tip);
        return(new DialogContent(r.getString(StringIds.dialog_title), items));
    }

    @Override
    public void release(PreferenceHost fragment) {

    }
}
