/*
 * Tracks ad consent through the User Messaging Platform and keeps the user's choices in the given
 * preferences. requestConsentInfo refreshes consent information, records whether ads are allowed
 * and then loads a consent form. submit saves the user's country, time and personalized choice,
 * then either shows that form or confirms at once. showConsent wipes consent state for a logged
 * reason and can request it again. The fields updatePending, consentForm, formShowing,
 * needsConsentUi and adsResetReason carry state between these calls. Steps that need the main
 * activity only update needsConsentUi when there is none.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.ui.MainActivity;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class AdManager2 {
    private final Context context;
    private final SharedPreferences prefs;
    private final ConsentInformation consentInfo;
    private final ConsentChangeListener changeListener;
    /**
     * Passed to every consent request; null means no debug settings.
     */
    private ConsentDebugSettings debugSettings=null;
    private ConsentForm consentForm;
    /**
     * True after a successful consent update. requestConsentInfo then only loads the form instead
     * of asking again.
     */
    private boolean updatePending=false;
    /**
     * True while a consent form opened by submit is on screen. It blocks a second show, and
     * isRequired reports false meanwhile.
     */
    private boolean formShowing;
    /**
     * The reason for the consent reset in progress. None means no reset is pending.
     * onConsentConfirmed sets it back to None.
     */
    private AdSource adsResetReason=AdSource.None;
    /**
     * Set only when a consent update fails. canShowPersonalizedAds reads it when no consent status
     * is known at all.
     */
    private boolean adsPolicyFlag=false;
    /**
     * Records that a consent form would be needed but could not be loaded or requested, for
     * example because no main activity existed.
     */
    private boolean needsConsentUi=false;
    private AdListener2 confirmListener;

    public AdManager2(Context context, SharedPreferences prefs, ConsentChangeListener changeListener){
        this.context =context;
        this.prefs=prefs;
        this.changeListener =changeListener;
        // The named preference file is deleted before consent information is read, so it no longer
        // exists once the constructor returns.
        deleteLegacyPrefs();
        consentInfo= UserMessagingPlatform.getConsentInformation(context);
    }

    // Checks the stored IAB TCF strings for the purposes and vendor consents the ads need.
    private boolean isTcfConsentMissing(){
        // The IABTCF_ keys are read from the app preferences, not from the prefs passed to the
        // constructor.
        SharedPreferences preferences=MediaHelper.getAppPreferences(context);
        try {
            String tcString = preferences.getString("IABTCF_TCString", "");
            String purposesString=preferences.getString("IABTCF_PurposeConsents", "");
            String liString=preferences.getString("IABTCF_PurposeLegitimateInterests", "");
            String vcString=preferences.getString("IABTCF_VendorConsents", "");
            String vLiString=preferences.getString("IABTCF_VendorLegitimateInterests", "");
            String udssString=preferences.getString("IABTCF_AddtlConsent", "");
            // Only the segment after the first "~" is kept. "a~b.c" gives udFlags "b.c". A value
            // without "~" splits into one element, leaves udFlags empty and so fails the final
            // check.
            String[] udStrings=udssString.split("~");
            String udFlags="";
            if(udStrings.length>1) udFlags=udStrings[1];
            // Positions are 1-based through hasConsentCharAt. An empty TC string or any checked
            // flag that is not '1' counts as missing. The last test is a substring search in
            // udFlags.
            return TextUtils.isEmpty(tcString)
                    ||!hasConsentCharAt(purposesString, 1)
                    ||!hasConsentCharAt(purposesString, 3)
                    ||!hasConsentCharAt(purposesString, 4)
                    ||!hasConsentCharAt(liString, 2)
                    ||!hasConsentCharAt(liString, 7)
                    ||!hasConsentCharAt(liString, 9)
                    ||!hasConsentCharAt(liString, 10)
                    ||!hasConsentCharAt(vcString, 755)
                    ||!hasConsentCharAt(vLiString, 755)
                    ||!udFlags.contains("1301");
        } catch (Exception ex){
            ex.printStackTrace();
            // Any failure while reading or parsing counts as missing consent, which lets
            // checkAndResetNoAdConfig go on to reset.
            return true;
        }
    }

    private void deleteLegacyPrefs(){
        // The path is built from the parent of the files directory plus shared_prefs.
        File prefsFile=new File(context.getFilesDir().getParent()+"/shared_prefs/mobileads_consent.xml");
        if(prefsFile.exists()){
            prefsFile.delete();
        }
    }

    private void setAdsAllowed(boolean adsAllowed){
        // Read back by isInterstitialAllowed, which gates both loadConsentForm and isRequired.
        prefs.edit().putBoolean("ConsentAllowed",adsAllowed).apply();
    }

    private void saveConsentTime(long time){
        // Milliseconds since the epoch. It is 0 after a reset, and isConsentExpired measures from
        // it.
        prefs.edit().putLong("ConsentCT",time).apply();
    }

    private void saveConsentCountry(String country){
        prefs.edit().putString("ConsentCC",country).apply();
    }

    private void savePersonalizedPref(boolean allow){
        prefs.edit().putBoolean("PreferPersonalizedAds",allow).apply();
    }

    private void saveConsentStatus(){
        int status=consentInfo.getConsentStatus();
        // UNKNOWN is never stored, so the last real status survives consentInfo.reset().
        // canShowPersonalizedAds falls back to it.
        if(status!=ConsentInformation.ConsentStatus.UNKNOWN){
            prefs.edit().putInt("LastConsentStatus",status).apply();
        }
    }

    private void loadConsentForm(){
        // Without the ConsentAllowed flag no form is loaded at all.
        if(!isInterstitialAllowed()) return;
        if(consentInfo.isConsentFormAvailable()){
            if(consentForm!=null){
                // A form that is already loaded is kept; only the main activity is refreshed.
                refreshMainActivity();
            } else{
                MainActivity act= AppManager.getMainActivity();
                if(act==null){
                    needsConsentUi=isConsentFormNeeded();
                    return;
                }
                UserMessagingPlatform.loadConsentForm(act, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm form) {
                        consentForm=form;
                        needsConsentUi=false;
                        refreshMainActivity();
                    }
                }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // consentForm stays null, so the next call tries to load it again.
                        needsConsentUi=isConsentFormNeeded();
                        Bundle bundle=new Bundle();
                        // NPA is "Yes" when personalized ads may not be shown.
                        bundle.putString("NPA",canShowPersonalizedAds()?"No":"Yes");
                        bundle.putString("Required",!needsConsentUi?"No":"Yes");
                        bundle.putString("ErrorMessage",MediaHelper.maskDigits(formError.getMessage()));
                        AppManager.INSTANCE.getAnalytics().logEvent("AdCI_FormLoadFailure", bundle);
                    }
                });
            }
        }
    }

    private void refreshMainActivity(){
        MainActivity mainActivity=AppManager.getMainActivity();
        if(mainActivity==null) return;
        mainActivity.maybeShowSupportPrompt();
    }

    // Marks GDPR as not applying and the stored consent status as not required.
    private void clearGdprPrefs(){
        try {
            SharedPreferences pref=MediaHelper.getAppPreferences(context);
            pref.edit().putInt("IABTCF_gdprApplies",0).apply();
            App.getInstance().getSharedPreferences("__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__",Context.MODE_PRIVATE).edit().putInt("consent_status",1).apply();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private boolean isConsentFormNeeded(){
        int status=consentInfo.getConsentStatus();
        // A form is needed only while the status is unknown or required, the user prefers
        // personalized ads and the app store reports ads enabled.
        return (status==ConsentInformation.ConsentStatus.UNKNOWN || status==ConsentInformation.ConsentStatus.REQUIRED)
                &&isPersonalized() &&AppManager.INSTANCE.getAppStore().isAdsEnabled();
    }

    private static boolean hasConsentCharAt(String s, int pos){
        // pos is 1-based, and a string shorter than pos gives false. For "1011": pos 3 reads
        // charAt(2)='1', so true; pos 2 gives false; pos 5 gives false because of the length.
        return s.length()>=pos && s.charAt(pos-1)=='1';
    }

    public boolean isNativeAdsEnabled(){
        // True only when the privacy options requirement status is REQUIRED.
        return consentInfo.getPrivacyOptionsRequirementStatus()==ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    protected int getLastConsentStatus(){
        return prefs.getInt("LastConsentStatus", ConsentInformation.ConsentStatus.UNKNOWN);
    }
    public boolean isUiNeeded(){
        return needsConsentUi;
    }
    protected void onConsentConfirmed(){
        // Clearing the reason lets the next showConsent log and reset again instead of only
        // swapping the reason.
        adsResetReason=AdSource.None;
        saveConsentStatus();
        // The change listener runs before the optional confirm listener, and both run before the
        // analytics event and the player refresh.
        changeListener.onConsentChanged();
        if(confirmListener!=null){
            confirmListener.onChanged();
        }

        Bundle bundle=new Bundle();
        bundle.putString("NPA",isPersonalized()?"No":"Yes");
        bundle.putString("Country",getConsentCountry());
        AppManager.INSTANCE.getAnalytics().logEvent("AdCI_Confirmed", bundle);

        MainActivity mainActivity=AppManager.getMainActivity();
        if(mainActivity!=null){
            mainActivity.refreshPlayer();
        }
    }

    public boolean isPersonalized(){
        return prefs.getBoolean("PreferPersonalizedAds",true);
    }

    public void showConsent(AdSource reason, boolean backOffRequestConsent){
        // None is ignored, so it cannot start a reset.
        if(reason==AdSource.None){
            return;
        }
        // While a reset is pending, a new reason only replaces the old one. Consent is not reset
        // or logged a second time.
        if(adsResetReason!=AdSource.None){
            adsResetReason=reason;
            return;
        }
        Bundle bundle=new Bundle();
        bundle.putString("NPA",isPersonalized()?"No":"Yes");
        bundle.putString("Country",getConsentCountry());
        bundle.putString("Reason",reason.toString());
        AppManager.INSTANCE.getAnalytics().logEvent("AdCI_Reset", bundle);

        adsResetReason=reason;
        // Clearing updatePending makes the next requestConsentInfo do a full network update.
        updatePending=false;
        consentInfo.reset();
        // Resets the stored choices to their defaults: personalized true, empty country and time
        // 0.
        savePersonalizedPref(true);
        saveConsentCountry("");
        saveConsentTime(0);
        changeListener.onConsentChanged();
        if(backOffRequestConsent) {
            requestConsentInfo();
        }
    }

    public void setListener(AdListener2 callback){
        this.confirmListener=callback;
    }

    public void openAdSettings(){
        MainActivity act=AppManager.getMainActivity();
        if(act!=null){
            UserMessagingPlatform.showPrivacyOptionsForm(act, new ConsentForm.OnConsentFormDismissedListener() {
                @Override
                public void onConsentFormDismissed(FormError formError) {
                }
            });
        }
    }

    public interface AdListener2{
        public void onChanged();
    }

    public interface ConsentChangeListener{
        void onConsentChanged();
    }

    /**
     * Each code matches the constant's ordinal, from 0 for None to 6 for Expired.
     */
    public enum AdSource{None(0), ByUser(1), NoAdConfig(2), CountryChanged(3), WrongConfig(4), WrongConsentInfo(5), Expired(6);

        public final int code;
        AdSource(int code){
            this.code=code;
        }
    }

    public boolean canShowPersonalizedAds(){
        int status=consentInfo.getConsentStatus();
        // After a reset the live status is UNKNOWN. In that case the last saved status decides;
        // for example, saved OBTAINED with the personalized preference still true gives true.
        if(status==ConsentInformation.ConsentStatus.UNKNOWN) status=getLastConsentStatus();
        return status==ConsentInformation.ConsentStatus.NOT_REQUIRED
                ||(status==ConsentInformation.ConsentStatus.OBTAINED &&isPersonalized())
                ||(status==ConsentInformation.ConsentStatus.UNKNOWN &&adsPolicyFlag);
    }

    public void requestConsentInfo(){
        // After a successful update, later calls skip the network and only try to load the form.
        // This lasts until showConsent or a non-personalized choice clears updatePending.
        if(updatePending){
            loadConsentForm();
            return;
        }
        MainActivity activity=AppManager.getMainActivity();
        if(activity==null){
            // Without an activity no request is made; only the need for a form is recorded.
            needsConsentUi=isConsentFormNeeded();
            return;
        }
        ConsentRequestParameters params=new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(!isPersonalized())
                .setConsentDebugSettings(debugSettings)
                .build();

        consentInfo.requestConsentInfoUpdate(activity, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
            @Override
            public void onConsentInfoUpdateSuccess() {
                int ci = consentInfo.getConsentStatus();
                AppManager app=AppManager.INSTANCE;
                AdManager dCache = app.getDataCache();
                // The extra checks run only when getCountryIndex() is -1. With REQUIRED and
                // getCf() of at least 1, the GDPR values are overwritten and the status is read
                // again. With OBTAINED and getCf() of at least 2, consent is reset and requested
                // again, skipping the rest.
                if (dCache.getCountryIndex() == -1){
                    if(ci==ConsentInformation.ConsentStatus.REQUIRED && dCache.getCf()>=1){
                        clearGdprPrefs();
                        ci=consentInfo.getConsentStatus();
                    } else if(ci==ConsentInformation.ConsentStatus.OBTAINED && dCache.getCf()>=2){
                        showConsent(AdSource.WrongConsentInfo,true);
                        return;
                    }
                }
                // From now on, requestConsentInfo goes straight to loadConsentForm until something
                // clears this flag.
                updatePending =true;
                needsConsentUi=false;
                saveConsentStatus();
                // Ads are allowed only if the app store enables them and the status is REQUIRED or
                // OBTAINED. NOT_REQUIRED or UNKNOWN give false, which makes the following
                // loadConsentForm return at once.
                setAdsAllowed(app.getAppStore().isAdsEnabled() && (ci == ConsentInformation.ConsentStatus.REQUIRED || ci == ConsentInformation.ConsentStatus.OBTAINED));
                changeListener.onConsentChanged();
                loadConsentForm();
            }
        }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
            @Override
            public void onConsentInfoUpdateFailure(FormError formError) {
                int ci = consentInfo.getConsentStatus();
                AppManager app=AppManager.INSTANCE;
                AdManager dCache = app.getDataCache();
                if (dCache.getCountryIndex() == -1){
                    // This is the only place adsPolicyFlag is set.
                    adsPolicyFlag = dCache.isCu();
                    // An unknown status, or REQUIRED with getCf() of at least 1, overwrites the
                    // GDPR values as on success.
                    if(ci==ConsentInformation.ConsentStatus.UNKNOWN || (ci==ConsentInformation.ConsentStatus.REQUIRED && dCache.getCf()>=1)) clearGdprPrefs();
                }
                needsConsentUi=isConsentFormNeeded();
                changeListener.onConsentChanged();

                Bundle bundle=new Bundle();
                bundle.putString("NPA",canShowPersonalizedAds()?"No":"Yes");
                bundle.putString("Required",!needsConsentUi?"No":"Yes");
                bundle.putString("ErrorMessage",MediaHelper.maskDigits(formError.getMessage()));
                app.getAnalytics().logEvent("AdCI_UpdateFailure", bundle);
            }
        });
    }

    public boolean checkAndResetNoAdConfig(){
        // The check is skipped while the reason is already NoAdConfig, so repeated calls start one
        // reset, not many. It returns whether a reset was started.
        boolean wrongConfig= adsResetReason!=AdSource.NoAdConfig && consentInfo.getConsentStatus()==ConsentInformation.ConsentStatus.OBTAINED && isPersonalized() && isTcfConsentMissing();
        if(wrongConfig) showConsent(AdSource.NoAdConfig,true);
        return wrongConfig;
    }

    public void submit(Activity activity, String countryCode, boolean allowPersonalizedAds){
        // The country, time and preference are saved before any form is shown, so they are stored
        // even if the form is dismissed without consent.
        saveConsentCountry(countryCode);
        saveConsentTime(System.currentTimeMillis());
        savePersonalizedPref(allowPersonalizedAds);
        if(allowPersonalizedAds){
            // Requires a loaded form, which isRequired reports. formShowing blocks a second
            // show while one form is open.
            if(activity!=null && !formShowing) {
                formShowing = true;
                consentForm.show(activity, new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError formError) {
                        formShowing = false;
                        // Confirmation happens only if the form left the status OBTAINED.
                        if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                            onConsentConfirmed();
                        }
                        // Dropping the form makes loadConsentForm load a new one instead of only
                        // refreshing the activity.
                        consentForm = null;
                        loadConsentForm();
                    }
                });
            }
        } else {
            // Declining personalized ads confirms at once. A full update then follows with the
            // under-age tag now set.
            onConsentConfirmed();
            updatePending=false;
            requestConsentInfo();
        }
    }

    public boolean isInterstitialAllowed(){
        return prefs.getBoolean("ConsentAllowed",false);
    }

    public long getConsentTime(){
        return prefs.getLong("ConsentCT",0);
    }

    public String getConsentCountry(){
        return prefs.getString("ConsentCC","");
    }

    public boolean isRequired(){
        // All five conditions must hold. In particular, a form must already be loaded and none may
        // be showing.
        return isPersonalized()
                 &&isInterstitialAllowed()
                 &&consentInfo.getConsentStatus()==ConsentInformation.ConsentStatus.REQUIRED
                 &&consentForm!=null &&!formShowing;
    }

    public AdSource getAdSource(){
        return adsResetReason;
    }

    public boolean isConsentExpired(int days){
        // toDays truncates, so consent given 10.9 days ago counts as 10 and isConsentExpired(10)
        // is false. A time of 0 after a reset only counts while the status is OBTAINED.
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - getConsentTime()) > days
               && consentInfo.getConsentStatus()==ConsentInformation.ConsentStatus.OBTAINED;
    }

    public boolean isConsentObtained(){
        return consentInfo.getConsentStatus()==ConsentInformation.ConsentStatus.OBTAINED;
    }
}
