package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppSettings;
import com.seltenex.spectrolizer.AppStore;
import com.seltenex.spectrolizer.Launch;
import com.seltenex.spectrolizer.service.MediaPlayerManager;
import com.seltenex.spectrolizer.ui.MainActivity;

import java.io.File;
import java.util.Locale;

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
	/**
	 * Made on first use by show or pick, or set directly by tests that need a fresh launch; JUnit
	 * builds a new test instance for each test, so it never carries over.
	 */
	private MainActivity activity;

	/** Opens a page the way the drawer (browser://…) or the player's menu (player://…) does. */
	private RecyclerView show(String uri)
	{
		if (activity == null) activity = Launch.mainActivity();
		activity.openUri(Uri.parse(uri));
		// Runs pending work through Launch.idle before the child fragments are read, so the newly
		// opened page is among them.
		Launch.idle(500);
		return embedded(uri.startsWith("player") ? activity.getPlayerFragment() : activity.getBrowserFragment());
	}

	/** Picks an item of the player's options menu. */
	private void pick(int item)
	{
		if (activity == null) activity = Launch.mainActivity();
		// performIdentifierAction returns false when the menu has no such item, so the assertion
		// catches a missing menu entry.
		assertTrue(((Toolbar) activity.getPlayerFragment().getView().findViewById(ViewIds.toolbar)).getMenu().performIdentifierAction(item, 0));
		Launch.idle(500);
	}

	private RecyclerView embedded(Fragment parent)
	{
		PreferenceHost host = null;
		// When several PreferenceHost children exist, the last one in list order is used; with
		// none, host stays null and layout cannot read its view.
		for (Fragment f : parent.getChildFragmentManager().getFragments())
			if (f instanceof PreferenceHost) host = (PreferenceHost) f;
		return layout(host);
	}

	private static RecyclerView layout(PreferenceHost host)
	{
		RecyclerView list = (RecyclerView) host.getView();
		// An exact 40000-pixel height leaves room for every row, so the RecyclerView binds all of
		// them as children and row() can find any by scanning getChildAt.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 40000);
		return list;
	}

	private View row(RecyclerView list, int title)
	{
		// Compares against the resolved string, so the match follows the resources of the running
		// locale.
		String text = activity.getString(title);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(ViewIds.item_title);
			if (t != null && text.contentEquals(t.getText())) return list.getChildAt(i);
		}
		// Fails the test with the missing title instead of returning null.
		throw new AssertionError("no row " + text);
	}

	/** All the text a row or a dialog shows. */
	private static String text(View view)
	{
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		// A WebView exposes no text view, so its last loaded HTML is read instead.
		if (view instanceof WebView) return shadowOf((WebView) view).getLastLoadData().data;
		// Other views are walked depth-first, joining their children's text; a view that is
		// neither a container nor text gives an empty string.
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	private static AlertDialog latestDialog()
	{
		// Drains the main looper first, so a dialog posted there by a click is shown before it is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void everyPageKeyOpensItsPage()
	{
		// Each pair is a page key and the name of the StringIds field holding the title expected
		// on that page's first row.
		String[][] pages = {{"browser://Settings", "header_appearance"}, {"browser://Store", "u4"},
				{"browser://Offers", "u4"}, {"browser://Info", "about_info_title"},
				{"player://QualitySettings", "h1"},
				{"player://BonusPrograms", "offer_unavailable_title"}};
		for (String[] page : pages) {
			RecyclerView list = show(page[0]);
			TextView first = list.getChildAt(0).findViewById(ViewIds.item_title);
			// The page key is the assertion message, naming the page that failed.
			assertEquals(page[0], activity.getString(StringIdsOf(page[1])), first.getText().toString());
		}
	}

	private static int StringIdsOf(String name)
	{
		try {
			// Reads the static int field of that name by reflection, so the table above can list
			// names instead of ids.
			return StringIds.class.getField(name).getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** An unpaid edition asks for the highest quality percentage: the store refuses and the user is told. */
	@Test
	public void qualityAboveTheEditionIsRefused()
	{
		AppStore store = AppManager.INSTANCE.getAppStore();
		RecyclerView list = show("player://QualitySettings");
		row(list, StringIds.E4).performClick();
		AlertDialog choice = latestDialog();
		// The last index of the choice list is taken as the highest quality.
		int highest = choice.getListView().getCount() - 1;
		shadowOf(choice.getListView()).performItemClick(highest);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog message = latestDialog();

		// The assertion ties the highest index to highest * 10 + 60 percent, e.g. index 4 gives
		// 100; the store's reward percentage must lie below it for the refusal to apply.
		assertTrue(store.getRewardPercent() < highest * 10 + 60);
		// The refusal arrives as a second dialog, not as the choice list again.
		assertNotSame(choice, message);
		// The message is string o3 formatted with the quality row's title E4.
		assertTrue(text(message.getWindow().getDecorView()).contains(activity.getString(StringIds.o3, activity.getString(StringIds.E4))));
	}

	/** The first start shows the help page; the drawer's About shows the about text. */
	@Test
	public void helpAndAboutTextsAreShown()
	{
		activity = Launch.mainActivity();
		// On a first start the help page sits at top level in the activity's fragment manager,
		// tagged FirstRunDialogStage, so it is laid out directly instead of through embedded().
		PreferenceHost help = (PreferenceHost) activity.getSupportFragmentManager().findFragmentByTag("FirstRunDialogStage");
		RecyclerView list = layout(help);
		assertTrue(text(row(list, StringIds.help_tips_title)).contains(activity.getString(StringIds.help_tip_first)));
		row(list, StringIds.help_about_title).performClick();
		// The about dialog is matched on a fixed English phrase, so this check expects the default
		// English resources.
		assertTrue(text(latestDialog().getWindow().getDecorView()).contains("music player with a spectrum visualizer"));

		list = show("browser://Info");
		assertTrue(text(row(list, StringIds.about_info_title)).contains("plays your music and shows its spectrum"));
	}

	/** Unpaid and unlicensed, the bonus programmes page offers none and explains them. */
	@Test
	public void bonusProgrammesOfferNoneWhenUnpaid()
	{
		RecyclerView list = show("player://BonusPrograms");
		assertTrue(text(row(list, StringIds.offer_unavailable_title)).contains(activity.getString(StringIds.offer_unavailable_message)));
		row(list, StringIds.store_info_title).performClick();
		// The store-info dialog is likewise checked by its English wording.
		assertTrue(text(latestDialog().getWindow().getDecorView()).contains("Bonus programmes unlock higher quality"));

		list = show("browser://Offers");
		assertTrue(text(row(list, StringIds.u4)).contains(activity.getString(StringIds.w0)));
	}

	/** A MediaStore whose answers wait for the test, so the import stays running while the notice is read. */
	public static class HeldMediaStore extends app.library.MediaStoreRows
	{
		/**
		 * Starts closed: every query blocks until the test counts the latch down, or for at most
		 * 10 s.
		 */
		static final java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			try {
				// An interrupt only ends the wait early; the query still runs.
				held.await(10, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			return super.query(uri, projection, selection, args, sortOrder);
		}
	}

	/** The add-to-playlist dialog: with no playlist chosen, the typed name makes a new one. */
	@Test
	public void playlistPickerCreatesANamedPlaylist() throws InterruptedException
	{
		activity = Launch.mainActivity();
		TrackSettings picker = new TrackSettings(activity.getSessionController(), "Add",
				new app.imagecache.MediaItem("file:///sdcard/Music/song.mp3"));
		PreferenceHost host = PreferenceHost.newInstance(picker);
		// Registers the held MediaStore before the picker is shown, so the playlist import blocks
		// on the latch while the notice is checked.
		org.robolectric.Robolectric.setupContentProvider(HeldMediaStore.class, android.provider.MediaStore.AUTHORITY);
		host.show(activity.getSupportFragmentManager(), "AddToPlaylistStage");
		shadowOf(Looper.getMainLooper()).idle();
		// The first time, the picker shows a notice while the playlists of an earlier version are
		// imported, then shows itself again.
		assertTrue(text(layout(host)).contains(activity.getString(StringIds.K3)));
		// Releasing the latch lets the import finish; the loop below polls every 50 ms until
		// AppSettings no longer asks for it.
		HeldMediaStore.held.countDown();
		while (AppManager.INSTANCE.getPreferences().needsPlaylistImport()) Thread.sleep(50);
		// A further pause and a looper drain let the picker show itself again after the import.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = layout(host);
		// The name field is the first child of the g3 row's accessory container.
		ViewGroup name = row(list, StringIds.g3).findViewById(ViewIds.item_secondary_accessory);
		((EditText) name.getChildAt(0)).setText("Evening");

		assertNull(picker.getSelectedPlaylist());
		assertEquals("Evening", picker.getNewPlaylist().getName());
	}

	@Test
	public void mainSettingsSwitchWritesAppSettings()
	{
		AppSettings settings = AppManager.INSTANCE.getPreferences();
		// Reads the current value first, so the test holds whichever way the setting starts.
		boolean before = settings.isAutoPlay();
		RecyclerView list = show("browser://Settings");
		row(list, StringIds.auto_play).performClick();
		assertEquals(!before, settings.isAutoPlay());
	}

	/** The player's menu opens the A/V sync page; its row shows and sets the value the OSD's A/V slider edits. */
	@Test
	public void avSyncRowSetsThePlayersLatency()
	{
		MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
		int before = player.getOutputLatency();
		pick(ViewIds.menu_audio_sync);
		View row = row(embedded(activity.getPlayerFragment()), StringIds.label_latency);
		assertEquals(activity.getString(StringIds.av_sync_title), activity.getTitle().toString());
		// The row shows the latency times 10 followed by a narrow no-break space and ms; a latency
		// of 3, for example, shows as 30 ms.
		assertTrue(text(row).contains(before * 10 + "\u202fms"));
		SeekBar bar = (SeekBar) ((ViewGroup) row.findViewById(ViewIds.item_secondary_accessory)).getChildAt(0);
		// One D-pad right step raises the latency by 5, which the row shows as 50 ms more.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(before + 5, player.getOutputLatency());
	}

	@Test
	public void sleepTimerRowSetsAndStopsThePlayersTimer()
	{
		pick(ViewIds.menu_sleep);
		// The sleep timer page is a top-level fragment tagged SleepTimerStage, not one embedded in
		// the player fragment.
		RecyclerView list = layout((PreferenceHost) activity.getSupportFragmentManager().findFragmentByTag("SleepTimerStage"));
		row(list, StringIds.b8).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getDelay is in milliseconds; the accepted range (55000, 60000] leaves up to 5 s for time
		// passed since the timer was confirmed.
		long left = AppManager.INSTANCE.getPlayerService().getDelay();
		assertTrue(left > 55000 && left <= 60000);

		// Clicking the same row again stops the timer: the delay is 0 right after the click,
		// without idling the looper.
		row(list, StringIds.b8).performClick();
		assertEquals(0, AppManager.INSTANCE.getPlayerService().getDelay());
	}

	/** The screenshot dialog's card: OK saves it to Pictures, Share sends it through the FileProvider. */
	@Test
	public void shareCardIsSavedAndSharedThroughTheFileProvider() throws InterruptedException
	{
		activity = Launch.mainActivity();
		android.graphics.Bitmap background = android.graphics.Bitmap.createBitmap(200, 300, android.graphics.Bitmap.Config.ARGB_8888);
		android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(50, 50, android.graphics.Bitmap.Config.ARGB_8888);
		ShareCardSettings card = new ShareCardSettings(background, image, image);
		// share writes the card under filesDir/Images and starts a chooser whose EXTRA_INTENT
		// holds the send intent.
		assertTrue(card.share(activity));
		assertTrue(new File(activity.getFilesDir(), "Images/Spectrolizer_Presentation_Card.jpg").length() > 0);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI's authority is the package name plus .fileprovider.
		assertEquals(activity.getPackageName() + ".fileprovider", stream.getAuthority());

		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs(); // a device has it
		card.save(activity);
		// The saved file may appear after save returns, so the folder is polled every 50 ms for up
		// to 100 tries, about 5 s.
		for (int i = 0; i < 100 && (pictures.list() == null || pictures.list().length == 0); i++) Thread.sleep(50);
		assertTrue(pictures.list()[0].startsWith("Spectrolizer_"));
	}

	@Test
	public void trackFilterKeepsLatinDigitsInAnArabicLocale()
	{
		Locale before = Locale.getDefault();
		// The media path filter must keep the Latin digits of 10000 even with Arabic as the
		// default locale.
		Locale.setDefault(new Locale("ar"));
		try {
			assertTrue(AppManager.INSTANCE.getPreferences().getMediaPathFilter().startsWith("duration >= 10000 AND"));
		} finally {
			// Restores the default locale even when the assertion fails, since Locale's default is
			// shared by every later test in the JVM.
			Locale.setDefault(before);
		}
	}
}
