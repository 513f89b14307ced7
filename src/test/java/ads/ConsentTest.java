/*
 * Sets the fake user-messaging flag so that consent is required, starts MainActivity, and checks
 * the consent state after start. It then submits a declined choice and opens the settings page,
 * where a click on the personalization row asks again. The row helper finds a row by its title
 * text. The static flag is set back to false at the end.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.colorpicker.PreferenceHost;
import app.res.StringIds;
import app.res.ViewIds;

import com.google.android.ump.UserMessagingPlatform;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.Launch;
import com.seltenex.spectrolizer.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ad consent where it applies: asked at start, stored, and changed from the settings page. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * Takes the browser fragment's child that is a PreferenceHost, the last one when there are
     * several. It lays out the host's list at 480×40000 px, so that far more rows than a screen's
     * worth are created. It returns the row whose title equals the given string, or throws
     * AssertionError if none matches.
     */
    private static View row(MainActivity activity, int title) {
        PreferenceHost host = null;
        for (Fragment f : activity.getBrowserFragment().getChildFragmentManager().getFragments())
            if (f instanceof PreferenceHost) host = (PreferenceHost) f;
        RecyclerView list = (RecyclerView) host.getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 40000);
        String text = activity.getString(title);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(ViewIds.item_title);
            // contentEquals compares against any CharSequence, so styled title text still matches.
            if (t != null && text.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void consentIsAskedStoredAndChangedFromSettings() {
        UserMessagingPlatform.consentRequired = true;
        MainActivity activity = Launch.mainActivity();
        AdManager2 consent = AppManager.INSTANCE.getDataCache().getConsent();
        // Asked: the update says consent is required and its form is loaded.
        assertTrue(consent.isRequired());
        // Interstitials stay allowed even while consent is required.
        assertTrue(consent.isInterstitialAllowed());

        // Stored: the app's consent dialog declined.
        consent.submit(activity, "DE", false);
        assertFalse(consent.isPersonalized());
        assertEquals("DE", consent.getConsentCountry());
        // The declined choice marks native ad requests as non-personalized.
        assertTrue(AppManager.INSTANCE.getDataCache().loadNativeRequest().nonPersonalized);
        Launch.idle(500);

        // Changed from settings: the ad personalization row shows the choice and asks again.
        activity.openUri(Uri.parse("browser://Settings"));
        Launch.idle(500);
        View row = row(activity, StringIds.ad_personalization);
        TextView summary = row.findViewById(ViewIds.item_secondary_subtitle);
        // startsWith, since the summary may carry more text after the stored choice.
        assertTrue(summary.getText().toString().startsWith(activity.getString(StringIds.ads_not_personalized)));
        row.performClick();
        Launch.idle(500);
        assertEquals(AdManager2.AdSource.ByUser, consent.getAdSource());
        assertTrue(consent.isPersonalized());
        // Asking again clears the stored consent country to an empty string.
        assertEquals("", consent.getConsentCountry());
        assertTrue(consent.isRequired());
        // Restores the flag so that later tests run with consent not required.
        UserMessagingPlatform.consentRequired = false;
    }
}
