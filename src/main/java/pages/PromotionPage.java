package pages;

import java.util.ArrayList;

import app.colorpicker.DialogContent;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.TextActionItem;
import app.res.StringIds;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppStore;

/**
 * The promotion dialog's page: one row per offer of the store; a tap selects it. The player
 * screen shows it with its own buttons and reads the choice back.
 */
public class PromotionPage implements PreferenceProvider {

    public final boolean forced;
    private AppStore.Offer[] offers = new AppStore.Offer[0];
    private boolean renewal;
    private int option = -1;

    public PromotionPage(boolean forced) {
        this.forced = forced;
    }

    public void setOffers(AppStore.Offer[] offers) {
        // A null array becomes an empty one, so the other methods need no null check.
        this.offers = offers == null ? new AppStore.Offer[0] : offers;
        // The renewal flag is read each time offers are set, not when the page is shown.
        renewal = AppManager.instance.getStore().shouldOfferRenewal();
        // The selection is cleared so an old index cannot point into the new offers.
        option = -1;
    }

    public AppStore.Offer getSelectedOffer() {
        // Null both before any tap and for an index outside the current offers.
        return option >= 0 && option < offers.length ? offers[option] : null;
    }

    public boolean isRenewal() {
        return renewal;
    }

    /** The index of the selected offer, or -1. */
    public int getOption() {
        return option;
    }

    @Override
    public DialogContent createContent(PreferenceHost host) {
        ArrayList<Preference> items = new ArrayList<>();
        for (int i = 0; i < offers.length; i++) {
            // The lambda needs a final copy of the loop index.
            final int index = i;
            TextActionItem item = new TextActionItem(offers[i].description);
            // A tap only records the index; the player screen reads it back later.
            item.setClickListener(preference -> option = index);
            items.add(item);
        }
        return new DialogContent(host.getString(StringIds.action_promotion), items);
    }

    @Override
    public void release(PreferenceHost host) {
    }
}
