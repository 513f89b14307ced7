/*
 * Builds the store status dialog, choosing its items from AppStore state each time createContent
 * runs. With an active timer it shows the timer text and a button that asks before clearing the
 * timer. Otherwise, when an offer may be shown, it lists the prompts the store builds, a video ad
 * status item with an action button and, when conditions hold, a question switch and a fail count
 * picker. When the store returns no prompts, it shows an item that opens the store listing
 * instead. attachFragment registers an ad status observer and a lifecycle listener while a host is
 * attached and removes them on release. Those listeners redraw single items or refresh the whole
 * dialog, and the click handlers rely on the context and resources set during attach.
 */
package app.settings;

import app.res.ArrayIds;
import app.res.DrawableIds;
import app.res.IconRes;
import app.res.StringIds;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.colorpicker.ActionItem;
import app.colorpicker.ChoicePreference;
import app.colorpicker.ClickAction;
import app.colorpicker.DialogContent;
import app.colorpicker.DialogStyler;
import app.colorpicker.InfoDialogItem;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.SwitchItem;
import app.colorpicker.TextActionItem;
import app.colorpicker.ValueFormatter;

import ads.InterstitialController;

import androidx.core.content.res.ResourcesCompat;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppStore;
import com.seltenex.spectrolizer.MediaHelper;

import java.util.ArrayList;

/**
 * Store status section.
 *
 * Two display modes depending on state:
 *   A) Active timer:
 *      [timer info message + button that asks to clear the timer state]
 *   B) Offer available:
 *      [prompt selector] [video ad status + action button]
 *      [optional video question switch] [optional fail count picker]
 * Both modes end with an info item.
 */
public class StoreStatusSection implements PreferenceProvider{
    /**
     * Taken once from the AppManager singleton in the constructor and used for every state query.
     */
    private final AppStore store;
    /**
     * fragment, context and resources are set by attachFragment and set back to null on release.
     * The observers and click handlers read them while the dialog is open.
     */
    private PreferenceHost fragment;
    private Context context;
    private Resources resources;

    /**
     * Snapshot of hasActiveTimer taken at the last createContent. storeListener compares against
     * it to detect a change of mode.
     */
    private boolean loaded;

    /**
     * Filled by createContent in offer mode and indexed by the selector, the formatter and
     * getSelectedEntry. It stays null until the first offer build.
     */
    private AppStore.PromptItem[] entries;
    /**
     * Built only by the first updateTexts call, while it is still null, and reused after that.
     * subtitle and status are replaced on every call.
     */
    private String summary;
    private String subtitle;
    private String status;

    private ActionItem pagesItem;
    private ActionItem actionItem;

    private final AppStore.LifecycleListener storeListener = new AppStore.LifecycleListener()
    {
        @Override
        public void onStarted() {

            // The dialog is refreshed only when timer presence differs from what was rendered. For
            // example, if loaded is false and a timer has since started, hasActiveTimer returns
            // true and refresh(null) rebuilds the dialog in timer mode.
            if( loaded != store.hasActiveTimer() ) {
                if(fragment != null )
                    fragment.refresh(null);

            }
        }


        // Notifying the timer item makes it call getValue again, so the remaining time it shows is
        // recomputed.
        @Override public void onStopped() {
            if( actionItem != null )
                actionItem.notifyChanged(true);}
    };

    // ── State ────────────────────────────────────────────────────────────
    private int selectedIndex = 0;

    // ── Preference Providers ─────────────────────────────────────────────

    private final PreferenceItem pageSelector = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources r) {

            // Assumes at least one entry; createContent calls this only when entries is non-empty.
            int pages = entries.length;
            ChoicePreference np;


            // With several prompts the user picks one from a choice list. With exactly one, a
            // plain text item shows that prompt's title and message, and selectedIndex is left as
            // it is.
            if(pages > 1) {
               np = new ChoicePreference(r.getString(StringIds.offer_select_title));

               AppStore store = AppManager.INSTANCE.getAppStore();
               int totalPages =  entries.length;
               CharSequence[] c = new CharSequence[totalPages];
               for(int i=0; i < totalPages; i++) {
                   c[i] = entries[i].title;
               }

               np.setEntries (c);
               // The formatter appends the chosen entry's message below its label.
               np.setFormatter(pageLabelFormatter);

            } else{

                TextActionItem np2 = new TextActionItem(resources.getString(StringIds.offer_single_title));
                String txt1 = entries[0].title;
                String txt2 = entries[0].message;
                np2.setText2(txt1 +"\r\n"+txt2 );
                return(np2);
            }
            // Only the choice branch gets this provider as its store, because the single-entry
            // branch has already returned.
            np.setStore(this);
            return( np);
        }



        public void setIndex (Integer v)
        {
            // No bounds check is done here. getSelectedEntry relies on the value being a valid
            // choice index, and a null Integer would throw on unboxing.
            selectedIndex = v;
        }

        @Override
        public void setValue(Object v)
        {
            setIndex((Integer) v);
        }


        @Override
        public Integer getValue() {

            return(selectedIndex  ) ;

        }

    };



    private final ValueFormatter pageLabelFormatter = new ValueFormatter ()
    {
        @Override
        public String format(Object v, String oldText, Resources r)
        {
            return formatValue((Integer)v, oldText,  r);
        }

        public String formatValue(Integer v, String levelText, Resources r)
        {
            // Without resources, the label is returned unchanged.
            if( r == null) return levelText;
            String f = "%1$s%2$s";
            // For a label "A" and v equal to 1, the result is "A" followed by CRLF and the message
            // of entries[1].
            return String.format( f , levelText, "\r\n"+entries[v.intValue()].message);
        }

    };


    private final PreferenceItem pagesItemProvider = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources r) {

            // Runs first so that summary, subtitle and status match the current ad state before
            // the item reads them.
            updateTexts(r, store.getVideoAdStatus());
            pagesItem = new ActionItem(r.getString(StringIds.offer_status_title));
            pagesItem.setValueSource(this);
            // The button shows the action text from status. The item value shows summary followed
            // by subtitle.
            pagesItem.setText(status);
            // A click runs the video ad flow in clearAction.
            pagesItem.setClickListener(clearAction);
            return(pagesItem) ;
        }

        @Override
        public void setValue(Object pageCount)
        {
            onValueChanged((String )pageCount);
        }

        @Override
        public String getValue() {
            // Example: the bullet lines, a blank line and the status label with a colon, followed
            // by the loaded, loading or failed text.
            return( summary+subtitle) ;
        }



        public void onValueChanged(String pageCount)
        {

        }



    };



    private final InterstitialController.AdStateCallback storeObserver = new InterstitialController.AdStateCallback() {
        @Override
        public void onStateChanged(InterstitialController.AdState state ){

           // context is non-null here only while attached, because attachFragment removes this
           // observer before clearing it.
           updateTexts(context.getResources(), state) ;
            // pagesItem stays null until the offer mode items have been built once.
            if(pagesItem != null) {
                pagesItem.setText(status);
                pagesItem.notifyChanged(true);
            }

        }
    };

    private final ClickAction clearAction = new ClickAction() {
        @Override
        public void onClick(Preference preference) {

           // When the loader is disabled, a toast is shown and no pending prompt is stored.
           if(!store.getOrCreateVideoAdLoader().isEnabled() ){

                AppManager.showToast(fragment.getString(StringIds.ad_unavailable_message), Toast.LENGTH_SHORT) ;

            }else {
                switch (store.getVideoAdStatus()) {

                    // A loaded ad returns early, after storing the prompt and showing the ad.
                    case Loaded:
                        store.setPendingPrompt  ( getSelectedEntry() );
                        store.showVideoAd();
                        return;
                    case Loading:
                        return;

                    // After a failure the loader is reset, then a gift unlocks the prompt or the ad
                    // is loaded again; any other status stores the prompt and loads the ad below.
                    case Failed:
                        // The loader is reset before either branch. With gifts left, the selected
                        // prompt is unlocked right away instead of loading another ad.
                        store.getOrCreateVideoAdLoader().reset();
                        if(store.getGiftPromoCount( ) > 0) {
                            store.setPendingPrompt( getSelectedEntry() );
                            store.applyUnlockGift();
                            return;
                        }
                        store.setPendingPrompt( getSelectedEntry() );
                        store.recheckVideoAd();
                        return;
                    default:break;
                }
                // Reached only for statuses other than Loaded, Loading and Failed.
                store.setPendingPrompt( getSelectedEntry() );
                store.recheckVideoAd();
            }
        }
    };


    /**
     * Used as a format string by clearCacheItem.getValue, with the remaining time as its single
     * argument. Any '%' in the title, message or note is therefore read as a format specifier.
     */
    private String summaryText="";

    /**
     * PreferenceItem that shows the active-timer info message with a
     * button that asks to clear the timer state.
     */
    private final PreferenceItem clearCacheItem=new PreferenceItem() {
        @Override
        public Preference createPreference(Resources r) {
            // The reference is kept so that storeListener.onStopped can notify this item.
            actionItem =new ActionItem(r.getString(StringIds.timer_status_title));

            actionItem.setText(r.getString(StringIds.clear_timer_button));
            actionItem.setValueSource(this);

            // The button only opens a confirmation dialog; the timer state is cleared when the
            // user confirms it.
            actionItem.setClickListener(retryAction);
            return(actionItem) ;
        }

        @Override
        public String getValue() {
            // The remaining time is formatted again on every call, so the text shows the current
            // countdown.
            return String.format(summaryText, MediaHelper.formatDurationSec(store.getActiveTimerRemaining()));
        }

        @Override
        public void setValue(Object v) {
            onValueChanged((String) v);
        }

        public void onValueChanged(String pageCount) {
        }
    };

    /**
     * ClickAction for the button in active-timer mode.
     */
    private final ClickAction retryAction = new ClickAction() {
        @Override
        public void onClick(Preference preference) {
            showClearCacheDialog();
        }
    };

    private final PreferenceItem autoRefreshToggle = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources r) {
            SwitchItem np = new SwitchItem(r.getString(StringIds.video_question_title));
            np.setSummary(r.getString(StringIds.video_question_summary));
            np.setSource(this);

            return( np);
        }

        @Override
        public Boolean getValue()
        {
            return( store.shouldAskVideoQuestion()) ;
        }

        public void setAnswer(Boolean enabled)
        {
            // Toggling the switch stores the answer through the store. getValue then reads it back
            // through shouldAskVideoQuestion.
            store.setVideoQuestionAnswer(enabled);
        }

        @Override
        public void setValue(Object v)
        {
            setAnswer( (Boolean) v);
        }
    };

    private final PreferenceItem pageCountPicker = new PreferenceItem()
    {

        @Override
        public Preference createPreference(Resources r) {
            ChoicePreference np;

            np= new ChoicePreference(r.getString(StringIds.fail_count_title ));
            // The picker's choices come from an array resource.
            np.setEntries (r.getTextArray(ArrayIds.fail_count_entries));
            np.setStore(this);

            return( np);
        }

        @Override
        public Integer getValue() {

            // The picker value is the stored fail count plus one, and onPickerChanged subtracts
            // one again. A stored 2 shows as 3; picking 0 stores -1 and opens the notice dialog.
            return( store.getInterstitialFailCount()+1 ) ;

        }

        public void onPickerChanged(Integer v)
        {
            store.setInterstitialFailCount(v-1);
            // The value is saved before the notice dialog is shown.
            if(v<=0)
                showErrorDialog();
        }

        @Override
        public void setValue(Object v)
        {
            onPickerChanged( (Integer)v);
        }

    };

    /**
     * Builds the shared summary on the first call only, then sets the subtitle and button text for
     * the given ad state.
     */
    private void updateTexts(Resources r, InterstitialController.AdState status) {

        if( summary == null) {

            summary =   "\u2022 "+ r.getString(StringIds.offer_info_first)  ;
            if( store.shouldAskVideoQuestion())
                summary +="\r\n" +"\u2022 "+ r.getString(StringIds.offer_info_video_question);
            int gp = store.getGiftPromoCount();
            // The gift count fills the format string. With a count of 2, a bullet line with that
            // number is added.
            if(gp> 0)
                summary += "\r\n"+"\u2022 "+ String.format( r.getString(StringIds.offer_info_gift_format), gp);
            // Ends with the status label, a colon and a line break, so the subtitle can be
            // appended directly after it.
            summary += "\r\n" +"\r\n"+ r.getString(StringIds.offer_status_label)+":\r\n";
        }

        switch( status){
            case Loaded:
                subtitle =  r.getString(StringIds.ad_status_loaded);
                this.status          =  r.getString(StringIds.ad_action_loaded);
                break;

            case Loading:
                subtitle =  r.getString(StringIds.ad_status_loading);
                this.status          =  r.getString(StringIds.ad_action_loading);
                break;

            case Failed:

                // On failure with gifts left, the gift texts are used. This matches clearAction,
                // which applies a gift in that same case.
                if( store.getGiftPromoCount()>0 ) {
                    subtitle =  r.getString(StringIds.ad_status_failed_gift);
                    this.status   =  r.getString(StringIds.ad_action_gift);
                }else{
                    subtitle =  r.getString(StringIds.ad_status_failed);

                    this.status   =  r.getString(StringIds.ad_action_retry);


                }
                break;

            default:
                // Any status other than the three handled cases gets the unknown text and the
                // retry action.
                subtitle     = r.getString(StringIds.ad_status_unknown);
                this.status  =  r.getString(StringIds.ad_action_retry);
                break;

        }
    }

    public StoreStatusSection( ) {
        store = AppManager.INSTANCE.getAppStore( );
    }


    /**
     * Shows a styled notice dialog after the fail count was set to zero or below.
     */
    public void showErrorDialog() {
        // Requires an attached fragment. If the activity is already gone, no dialog is shown.
        FragmentActivity activity = fragment.getActivity();
        if( activity == null)
            return;
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        // Resource ids are passed straight to the builder, which resolves them itself.
        builder.setTitle(StringIds.dialog_title);
        builder.setMessage( StringIds.fail_count_disabled_message) ;
        builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.show();
        // Styling runs after show, and any exception it throws is ignored, so the dialog stays up
        // unstyled.
        try {
            DialogStyler.styleIcon(dialog);
            DialogStyler.applyButtonBackground(dialog);
            DialogStyler.styleMessage(dialog);
        } catch (Exception ignored) {
        }
    }


    /**
     * Asks for confirmation before clearing the active timer state.
     */
    public void showClearCacheDialog() {
        // Uses the context and resources fields, so this works only while a host is attached.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        builder.setTitle(resources.getString( StringIds.dialog_title));
        String msg = resources.getString( StringIds.clear_timer_confirm_message);

        builder.setMessage( msg  );


        builder.setPositiveButton( StringIds.confirm_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button clears the timer state; the negative button just closes
                // the dialog.
                store.clearActiveTimerState();
            }
        });
        builder.setNegativeButton( StringIds.cancel_button, null);

        builder.show();
    }

    private void attachFragment(PreferenceHost fragment) {
        // Attaching the same host twice does nothing, which keeps the listeners from being
        // registered twice.
        if (this.fragment != fragment) {
            this.fragment = fragment;
            if (fragment != null) {
                context = fragment.getContext();
                resources = context.getResources();
                store.addStatusListener(storeObserver);
                store.addLifecycleListener(storeListener);
            } else {
                // Passing null removes both listeners before the context and resources are
                // cleared.
                store.removeStatusListener(storeObserver);
                store.removeLifecycleListener(storeListener);
                resources = null;
                context = null;
            }
        }
    }

    @Override
    public DialogContent createContent(PreferenceHost fragment)
    {
        attachFragment(fragment);
        ArrayList<Preference> items = new ArrayList<>();

        String warning = null;


        // Stored so that storeListener can later tell whether timer presence has changed.
        loaded = store.hasActiveTimer();
        if( loaded){
            int type = store.getActiveTimerKind();
            AppStore.PromptItem di = store.getPromptForType( type, resources );
            summaryText =  di.title;
            summaryText += "\r\n"+di.message;
            // Produces the title, CRLF, the message, a blank line and a bullet note. This string
            // later serves as the format for the remaining time.
            summaryText += "\r\n\r\n\u2022 "+resources.getString(StringIds.timer_info_note);

            items.add(clearCacheItem.createPreference(resources));

        }else {

           // With no timer and no offer allowed, the dialog holds only the info item added below.
           if( store.canShowOffer( )) {
               int totalPages = store.getTotalPromoCount( );
               entries = store.buildPrompts( resources, totalPages );
               // Resets a remembered index that no longer fits. For example, with index 2 and a
               // rebuild giving two entries, the index goes back to 0.
               if( selectedIndex >= entries.length)
                   selectedIndex = 0;
               if(totalPages >0 && entries.length > 0) {

                   items.add(pageSelector.createPreference(resources));
                   items.add(pagesItemProvider.createPreference(resources));
                   if( store.isVideoQuestionEnabled() )
                       items.add(autoRefreshToggle.createPreference(resources));

                   // Without activation a warning is appended to the info item. The fail count
                   // picker appears only when activated and not ad-free.
                   if( ! store.isActivated())
                       warning = resources.getString(StringIds.not_activated_warning);

                   else {

                       if (!store.hasAdFree())
                           items.add(pageCountPicker.createPreference(resources));

                   }
               }else {
                   TextActionItem offerItem = new TextActionItem(resources.getString(StringIds.offer_unavailable_title));
                   // The outdated text is chosen only when the promo count is zero and the store
                   // reports itself outdated.
                   if( totalPages == 0 && store.isOutdated())
                       offerItem.setText2(resources.getString(StringIds.offer_outdated_message));
                   else
                       offerItem.setText2(resources.getString(StringIds.offer_unavailable_message));
                   offerItem.setClickListener(new ClickAction(){
                       @Override
                       public void onClick(Preference preference) {
                           AppStore.openStoreListing(context);
                       }
                   });
                   items.add(offerItem);
               }
            }

        }

        // The info item is added in every mode and closes the list.
        InfoDialogItem ai= new InfoDialogItem(resources.getString(StringIds.store_info_title));
        if( warning == null)
            ai.setTitle(resources.getString(StringIds.info_footer));
        else
            ai.setTitle(resources.getString(StringIds.info_footer) + "\r\n"+"\r\n"+warning);
        ai.setPlainText(true);
        ai.setMessageRes( IconRes.store_info);
        items.add(  ai);

        DialogContent content = new DialogContent( resources.getString(StringIds.store_dialog_title),items);
        content.setIcon(  ResourcesCompat.getDrawable(resources, DrawableIds.store_icon,null));
        return( content);

    }

    @Override
    public void release(PreferenceHost fragment) {

        // On close, a failed loader is reset only when no gifts remain.
        if (store.getVideoAdStatus() == InterstitialController.AdState.Failed) {
            if (store.getGiftPromoCount() == 0) {
                store.getOrCreateVideoAdLoader().reset();
            }
        }
        // Detaching removes both listeners and clears the context and resources.
        attachFragment(null);

    }

    /**
     * selectedIndex is kept across dialog openings; createContent resets it when entries shrinks below it.
     */
    public AppStore.PromptItem getSelectedEntry() { return entries[selectedIndex];}
}
