/*
 * Robolectric tests for PreferenceHost, a fragment that shows a PreferenceProvider's rows either
 * embedded in an activity or as a dialog. Page supplies three rows (switch, seek bar, colour text)
 * backed by its own fields. It also counts release and menu-creation calls, so the tests can check
 * that clicks write into the fields, that removing the host releases the page once and that the
 * options menu reaches the page. Other tests cover the dialog's buttons and dismissal, finding a
 * page by key through the static SourceProvider, and a colour field that saves only complete
 * colours.
 */
package app.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHostTest
{
	private AppCompatActivity activity;
	/**
	 * JUnit makes a new test instance for each test, so each test gets a fresh page with its
	 * counters at zero.
	 */
	private final Page page = new Page();

	/** A page of real rows over plain fields. */
	static class Page implements PreferenceProvider, MenuCallback
	{
		/**
		 * Plain fields that the rows read and write through the items below; the tests assert on
		 * them directly.
		 */
		boolean enabled = false;
		Integer level = 30;
		Integer color = 0xFF000000;
		/**
		 * Incremented by release and onCreateMenu; the tests expect each to reach exactly 1.
		 */
		int released;
		int menusCreated;

		/**
		 * Each item is both the value source and the factory for its row; the summary's %1$s takes
		 * the current value, giving "Now false" and, after a click, "Now true".
		 */
		final PreferenceItem<Boolean> enabledItem = new PreferenceItem<Boolean>()
		{
			public Preference createPreference(Resources res)
			{
				SwitchPreference pref = new SwitchPreference("Enabled");
				pref.setValueSource(this);
				pref.setSummary("Now %1$s");
				return pref;
			}
			public Boolean getValue() { return enabled; }
			public void setValue(Boolean value) { enabled = value; }
		};

		/**
		 * Seek bar over 0..100 with default 50; level starts at 30, so a reset to 50 is visible.
		 */
		final PreferenceItem<Integer> levelItem = new PreferenceItem<Integer>()
		{
			public Preference createPreference(Resources res)
			{
				SeekBarPreference pref = new SeekBarPreference("Level");
				pref.setRange(0, 100);
				pref.setDefaultValue(50);
				pref.setStore(this);
				return pref;
			}
			public Integer getValue() { return level; }
			public void setValue(Integer value) { level = value; }
		};

		/**
		 * Text row storing an ARGB int, shown as "#FF000000" for the initial opaque black.
		 */
		final PreferenceItem<Integer> colorItem = new PreferenceItem<Integer>()
		{
			public Preference createPreference(Resources res)
			{
				TextPreference pref = new TextPreference("Color");
				pref.setStore(this);
				return pref;
			}
			public Integer getValue() { return color; }
			public void setValue(Integer value) { color = value; }
		};

		/**
		 * The host calls this to build its content. The list order is the child order the tests
		 * index into: 0 switch, 1 seek bar, 2 colour. Setting the page as listener is how the menu
		 * callbacks reach it.
		 */
		public DialogContent createContent(PreferenceHost host)
		{
			Resources res = host.getContext().getResources();
			List items = new ArrayList();
			items.add(enabledItem.createPreference(res));
			items.add(levelItem.createPreference(res));
			items.add(colorItem.createPreference(res));
			DialogContent content = new DialogContent("Page", items);
			content.setListener(this);
			return content;
		}

		public void release(PreferenceHost host) { released++; }

		public void onCreateMenu(Menu menu, MenuInflater inflater) { menusCreated++; }
		public void onPrepareMenu(Menu menu) {}
		public boolean onMenuItemSelected(MenuItem item) { return false; }
	}

	@Before
	public void startActivity()
	{
		// setupActivity takes the activity through create, start and resume, so fragments can be
		// added with commitNow straight away.
		activity = Robolectric.setupActivity(ThemedActivity.class);
	}

	/**
	 * Sets the app theme before super.onCreate, because AppCompat widgets need an AppCompat theme
	 * in place when the activity is created.
	 */
	public static class ThemedActivity extends AppCompatActivity
	{
		@Override
		protected void onCreate(android.os.Bundle state)
		{
			setTheme(com.seltenex.spectrolizer.R.style.AppTheme);
			super.onCreate(state);
		}
	}

	/**
	 * A RecyclerView creates its child views only during layout; an exact 480x1600 measure and
	 * layout leaves room for all three rows, so getChildAt can find them.
	 */
	private static RecyclerView laidOut(RecyclerView list)
	{
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}

	@Test
	public void embeddedPageShowsItsRowsAndMenuAndARowChangesItsSource()
	{
		PreferenceHost host = PreferenceHost.newInstance(page);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
		RecyclerView list = laidOut((RecyclerView) host.getView());

		// The host takes the activity title from the content's title.
		assertEquals("Page", activity.getTitle().toString());
		assertEquals(3, list.getChildCount());
		View switchRow = list.getChildAt(0);
		assertEquals("Enabled", ((TextView) switchRow.findViewById(ViewIds.item_title)).getText().toString());
		assertEquals("Now false", ((TextView) switchRow.findViewById(ViewIds.item_subtitle)).getText().toString());

		// The click toggles the value through setValue and refreshes the summary in place.
		switchRow.performClick();
		assertTrue(page.enabled);
		assertEquals("Now true", ((TextView) switchRow.findViewById(ViewIds.item_subtitle)).getText().toString());

		// The seek bar row is a two-line row with the bar on its second line; a click resets it.
		View levelRow = list.getChildAt(1);
		assertNotNull(levelRow.findViewById(ViewIds.item_secondary_accessory));
		levelRow.performClick();
		assertEquals(Integer.valueOf(50), page.level);

		// Calling onCreatePanelMenu directly drives the fragment menu callbacks without a toolbar.
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, new MenuBuilder(activity));
		assertEquals(1, page.menusCreated);

		// Removing the host and idling runs its teardown, which must call release once.
		activity.getSupportFragmentManager().beginTransaction().remove(host).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, page.released);
	}

	@Test
	public void dialogPageShowsItsButtonsAndReportsItsDismissal()
	{
		// One-element arrays let the anonymous listeners pass results back to the test.
		final int[] clicked = {0};
		final PreferenceHost[] dismissed = {null};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { clicked[0] = which; }
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		PreferenceHost host = PreferenceHost.newInstance(page);
		// The host shows its dialog with the given builder, so both buttons come from it; the
		// listener is told of the dismissal.
		host.setBuilder(builder);
		host.setDialogListener(new PreferenceHost.DialogListener()
		{
			public void onDismissed(PreferenceHost h, DialogInterface dialog) { dismissed[0] = h; }
		});
		host.show(activity.getSupportFragmentManager(), "page");
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) host.getDialog();
		assertTrue(dialog.isShowing());
		assertEquals(3, ((RecyclerView) host.getView()).getAdapter().getItemCount());
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// OK runs the builder's listener with which set to BUTTON_POSITIVE and dismisses the
		// dialog, and the dismissal reports this host.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
		assertFalse(dialog.isShowing());
		assertEquals(host, dismissed[0]);
	}

	@Test
	public void pageCreatedByKeyIsFoundThroughTheSourceProvider()
	{
		// The static provider maps the key "Page" to page and any other key to null.
		PreferenceHost.setSourceProvider(new PreferenceHost.SourceProvider()
		{
			public PreferenceProvider provideSource(String key) { return "Page".equals(key) ? page : null; }
		});
		PreferenceHost host = PreferenceHost.createFragment("Page");
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
		assertEquals(3, ((RecyclerView) host.getView()).getAdapter().getItemCount());

		// For an unknown key the fragment still creates its list, but without an adapter.
		PreferenceHost unknown = PreferenceHost.createFragment("Other");
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, unknown).commitNow();
		assertEquals(null, ((RecyclerView) unknown.getView()).getAdapter());
	}

	@Test
	public void colourTextRowSavesOnlyWholeColours()
	{
		PreferenceHost host = PreferenceHost.newInstance(page);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
		RecyclerView list = laidOut((RecyclerView) host.getView());
		EditText field = (EditText) ((android.view.ViewGroup) list.getChildAt(2)
				.findViewById(ViewIds.item_secondary_accessory)).getChildAt(0);
		assertEquals("#FF000000", field.getText().toString());

		// "#FF10" is not a complete colour, so color stays 0xFF000000; the full eight-digit
		// "#80102030" is stored as 0x80102030.
		field.setText("#FF10");
		assertEquals(Integer.valueOf(0xFF000000), page.color);
		field.setText("#80102030");
		assertEquals(Integer.valueOf(0x80102030), page.color);
	}
}
