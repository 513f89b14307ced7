package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppSettings;
import com.seltenex.spectrolizer.Launch;
import com.seltenex.spectrolizer.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.colorpicker.PreferenceHost;
import app.res.StringIds;
import app.res.ViewIds;

/** Settings pages shown the way the app shows them: by their page-factory key, embedded. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest
{
	private MainActivity activity;

	/** Opens a page the way the drawer (browser://…) or the player's menu (player://…) does. */
	private RecyclerView show(String uri)
	{
		activity = Launch.mainActivity();
		activity.openUri(Uri.parse(uri));
		Launch.idle(500);
		Fragment parent = uri.startsWith("player") ? activity.getPlayerFragment() : activity.getBrowserFragment();
		PreferenceHost host = null;
		for (Fragment f : parent.getChildFragmentManager().getFragments())
			if (f instanceof PreferenceHost) host = (PreferenceHost) f;
		RecyclerView list = (RecyclerView) host.getView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 40000);
		return list;
	}

	private View row(RecyclerView list, int title)
	{
		String text = activity.getString(title);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(ViewIds.item_title);
			if (t != null && text.contentEquals(t.getText())) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void mainSettingsSwitchWritesAppSettings()
	{
		AppSettings settings = AppManager.INSTANCE.getPreferences();
		boolean before = settings.isAutoPlay();
		RecyclerView list = show("browser://Settings");
		row(list, StringIds.auto_play).performClick();
		assertEquals(!before, settings.isAutoPlay());
	}

	@Test
	public void sleepTimerRowSetsAndStopsThePlayersTimer()
	{
		RecyclerView list = show("player://AVSyncSettings");
		row(list, StringIds.b8).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		long left = AppManager.INSTANCE.getPlayerService().getDelay();
		assertTrue(left > 55000 && left <= 60000);

		row(list, StringIds.b8).performClick();
		assertEquals(0, AppManager.INSTANCE.getPlayerService().getDelay());
	}

	@Test
	public void shareCardIsWrittenUnderImagesAndSharedThroughTheFileProvider()
	{
		activity = Launch.mainActivity();
		android.graphics.Bitmap background = android.graphics.Bitmap.createBitmap(200, 300, android.graphics.Bitmap.Config.ARGB_8888);
		android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(50, 50, android.graphics.Bitmap.Config.ARGB_8888);
		ShareCardSettings card = new ShareCardSettings(background, image, image);
		assertTrue(card.share(activity));
		java.io.File file = new java.io.File(activity.getFilesDir(), "Images/Spectrolizer_Presentation_Card.jpg");
		assertTrue(file.length() > 0);
		assertEquals("content", androidx.core.content.FileProvider.getUriForFile(activity,
				activity.getPackageName() + ".fileprovider", file).getScheme());
	}
}
