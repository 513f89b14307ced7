package pages;

import java.util.ArrayList;

import app.colorpicker.DialogContent;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.TextActionItem;

/**
 * The bonus-period notice: the player screen sets its title and message before it shows the page
 * in a dialog with its own buttons.
 */
public class BonusInfoPage implements PreferenceProvider {

    /**
     * Both start empty, so a page shown before the setters run has an empty title and no message
     * text.
     */
    private String title = "";
    private String message = "";

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public DialogContent createContent(PreferenceHost host) {
        ArrayList<Preference> items = new ArrayList<>();
        // The only row is the message; the dialog supplies the buttons.
        items.add(new TextActionItem(message));
        return new DialogContent(title, items);
    }

    @Override
    public void release(PreferenceHost host) {
    }
}
