/*
 * Robolectric tests that drive preference rows through their dialogs and check what each row
 * writes to a Box store. Each test attaches a row to a holder and clicks it. It then idles the
 * main looper so the dialog is showing, and presses buttons or taps list items. The asserts fix
 * when each kind of row saves: number pickers and single choices on OK, plain lists and drawable
 * choices on tap, multi-choice only on OK, and edit text as it is typed. The last test checks that
 * a plain-text info dialog shows its raw resource text in a scrolling TextView.
 */
package app.colorpicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Dialog rows, on the player screen that AppContext hands them. */
@RunWith(RobolectricTestRunner.class)
public class DialogRowsTest
{
	/**
	 * Set in start before each test; the holder's getContext reads it at call time, so rows
	 * attached later get the current activity.
	 */
	private AppCompatActivity activity;
	/**
	 * Minimal holder handed to each row by attach; updateSubtitle does nothing, so subtitles are
	 * checked through getSubtitle rather than a view.
	 */
	private final ItemHolder holder = new ItemHolder()
	{
		public android.content.Context getContext() { return activity; }
		public void updateSubtitle() {}
	};

	/**
	 * In-memory store that rows read from and write to; the tests assert on value directly.
	 */
	static class Box<T> implements ItemSource<T>
	{
		T value;
		Box(T value) { this.value = value; }
		public T getValue() { return value; }
		public void setValue(T value) { this.value = value; }
	}

	@Before
	public void start()
	{
		// Rows build their dialogs on AppContext, which is AppManager.getMainActivity().
		activity = com.seltenex.spectrolizer.Launch.mainActivity();
	}

	/**
	 * Idling the main looper runs posted work, so the dialog is showing before getLatestDialog
	 * returns it; the cast expects the row to have opened an AlertDialog.
	 */
	private AlertDialog open(Preference row)
	{
		row.attach(holder);
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idling after the click lets the button's listener and the dismissal run before the caller
	 * asserts.
	 */
	private static void press(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void numberPickerOkWithoutMovingKeepsTheStoredValue()
	{
		// The stored 5 lies inside the range 1..9, so pressing OK without touching the picker must
		// store 5 unchanged.
		Box<Integer> box = new Box<>(5);
		NumberPickerDialogPreference row = new NumberPickerDialogPreference("Queues");
		row.setRange(1, 9);
		row.setStore(box);
		press(open(row), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Integer.valueOf(5), box.value);
	}

	@Test
	public void choiceSavesOnOkAndListSavesOnTap()
	{
		Box<Integer> box = new Box<>(0);
		ChoicePreference choice = new ChoicePreference("Mode");
		choice.setEntries(new CharSequence[] {"A", "B", "C"});
		choice.setStore(box);
		AlertDialog dialog = open(choice);
		ListView list = dialog.getListView();
		// Tapping position 2 ("C") only moves the selection, so the box still holds 0 until OK
		// stores 2.
		list.performItemClick(list, 2, 2);
		assertEquals(Integer.valueOf(0), box.value);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Integer.valueOf(2), box.value);
		assertEquals("C", choice.getSubtitle().toString());

		// The same box is reused and holds 2 from the choice above; one tap on position 1 writes 1
		// at once, with no button pressed.
		ListDialogPreference listRow = new ListDialogPreference("Sort");
		listRow.setEntries(new CharSequence[] {"A", "B"});
		listRow.setStore(box);
		dialog = open(listRow);
		dialog.getListView().performItemClick(dialog.getListView(), 1, 1);
		assertEquals(Integer.valueOf(1), box.value);
	}

	@Test
	public void multiChoiceCancelLeavesTheStoredStates()
	{
		// Starts with Podcasts checked. Toggling Music and cancelling must leave {false, true},
		// while the same toggle followed by OK stores {true, true}; the subtitle joins the checked
		// entries with ", ".
		Box<boolean[]> box = new Box<>(new boolean[] {false, true});
		MultiChoiceDialogPreference row = new MultiChoiceDialogPreference("Folders");
		row.setEntries(new CharSequence[] {"Music", "Podcasts"});
		row.setStore(box);
		AlertDialog dialog = open(row);
		dialog.getListView().performItemClick(dialog.getListView(), 0, 0);
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(new boolean[] {false, true}, box.value);
		dialog = open(row);
		dialog.getListView().performItemClick(dialog.getListView(), 0, 0);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new boolean[] {true, true}, box.value);
		assertEquals("Music, Podcasts", row.getSubtitle().toString());
	}

	@Test
	public void editTextSavesAsTypedAndDrawableChoiceSavesOnTap()
	{
		Box<String> text = new Box<>("Old");
		EditTextPreference edit = new EditTextPreference("Name");
		edit.setStore(text);
		edit.attach(holder);
		// No dialog here: the accessory view is the text field itself, filled from the store on
		// attach and writing back on each text change.
		TextView field = (TextView) edit.getAccessoryView();
		assertEquals("Old", field.getText().toString());
		field.setText("New");
		assertEquals("New", text.value);

		Box<Integer> index = new Box<>(0);
		Drawable[] icons = {new ColorDrawable(Color.RED), new ColorDrawable(Color.BLUE)};
		DrawableChoicePreference choice = new DrawableChoicePreference("Icon");
		choice.setDrawables(icons);
		// The selector store holds the chosen index; tapping row 1 stores 1 and makes the same
		// icons[1] object the row's accessory icon.
		choice.setSelector(index);
		AlertDialog dialog = open(choice);
		dialog.getListView().performItemClick(dialog.getListView(), 1, 1);
		assertEquals(Integer.valueOf(1), index.value);
		assertSame(icons[1], choice.getAccessoryIcon());
	}

	@Test
	public void plainTextInfoDialogShowsItsRawTextInATextView()
	{
		InfoDialogItem info = new InfoDialogItem("About");
		info.setMessageRes(app.res.IconRes.about_info);
		info.setPlainText(true);
		AlertDialog dialog = open(info);
		// The message TextView is looked for by its shape in the dialog's view tree, since no id
		// for it is used here.
		ScrollView scroll = findScroll(dialog.getWindow().getDecorView());
		assertEquals(info.readRawResource(app.res.IconRes.about_info), ((TextView) scroll.getChildAt(0)).getText().toString());
	}

	/**
	 * Depth-first search for the first ScrollView whose first child is a TextView; returns null
	 * when there is none.
	 */
	private static ScrollView findScroll(android.view.View view)
	{
		if (view instanceof ScrollView && ((ScrollView) view).getChildAt(0) instanceof TextView) return (ScrollView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
			{
				ScrollView found = findScroll(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}
}
