/*
 * Shows a preference page with an HSV colour, an RGB colour and a two-stop gradient in a themed
 * activity, then drives each editor by clicking rows and dialog buttons. The HSV and RGB items
 * share the color field and the gradient item reads and writes stops, so the assertions check
 * those fields directly. Dialogs are found as fragments by tag. Before each lookup the main looper
 * is idled and the list is measured and laid out, since rows exist only after layout. Editors
 * nest: the HSV editor opens the RGB one, and the gradient editor opens the HSV one for a stop.
 */
package app.colorpicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.res.ViewIds;

/**
 * The three colour editors. Waits in src/test/waiting until MediaHelper (and with it RoundedDrawable,
 * SliderPreference and the editors) is in the default build; it passed there with those included.
 */
@RunWith(RobolectricTestRunner.class)
public class ColourEditorsTest
{
	private AppCompatActivity activity;
	/**
	 * Opaque black until an editor saves; shared by the HSV and RGB items.
	 */
	private Integer color = 0xFF000000;
	/**
	 * Red then blue; the gradient test expects only the first stop to change.
	 */
	private int[] stops = {0xFFFF0000, 0xFF0000FF};

	private final PreferenceItem<Integer> colorItem = new PreferenceItem<Integer>()
	{
		public Preference createPreference(Resources res)
		{
			HsvPreference pref = new HsvPreference("Colour");
			pref.setValueSource(this);
			return pref;
		}
		public Integer getValue() { return color; }
		public void setValue(Integer value) { color = value; }
	};

	private final PreferenceItem<Integer> rgbItem = new PreferenceItem<Integer>()
	{
		public Preference createPreference(Resources res)
		{
			ColorPickerPreference pref = new ColorPickerPreference("RGB");
			pref.setStore(this);
			return pref;
		}
		public Integer getValue() { return color; }
		public void setValue(Integer value) { color = value; }
	};

	private final PreferenceItem<int[]> gradientItem = new PreferenceItem<int[]>()
	{
		public Preference createPreference(Resources res)
		{
			GradientPreference pref = new GradientPreference("Gradient");
			pref.setValueSource(this);
			return pref;
		}
		public int[] getValue() { return stops; }
		public void setValue(int[] value) { stops = value; }
	};

	/**
	 * Page rows in order: HSV at 0, RGB at 1, gradient at 2.
	 */
	private final PreferenceProvider page = new PreferenceProvider()
	{
		public DialogContent createContent(PreferenceHost host)
		{
			Resources res = host.getContext().getResources();
			List items = new ArrayList();
			items.add(colorItem.createPreference(res));
			items.add(rgbItem.createPreference(res));
			items.add(gradientItem.createPreference(res));
			return new DialogContent("Colours", items);
		}
		public void release(PreferenceHost host) {}
	};

	@Before
	public void showPage()
	{
		activity = Robolectric.setupActivity(PreferenceHostTest.ThemedActivity.class);
		// commitNow adds the page before the test's first lookup.
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, PreferenceHost.newInstance(page), "page").commitNow();
	}

	private RecyclerView rows(String tag)
	{
		// Idles first, so dialogs opened by the last click are attached.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
		// 480 by 2000 pixels, tall enough that every row is laid out and reachable through
		// getChildAt.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private void press(String tag, int button)
	{
		PreferenceHost host = (PreferenceHost) activity.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) host.getDialog()).getButton(button).performClick();
		// Idles so the dialog's dismissal and any value it saves go through before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types a colour into the hex field of the open RGB editor and confirms it. */
	private void typeInRgbEditor(String hex)
	{
		RecyclerView rgb = rows("RGBColorDialog");
		// The hex row is the last child of the RGB list; its text field is the first child of the
		// secondary accessory.
		View hexRow = rgb.getChildAt(rgb.getChildCount() - 1);
		((EditText) ((ViewGroup) hexRow.findViewById(ViewIds.item_secondary_accessory)).getChildAt(0)).setText(hex);
		press("RGBColorDialog", DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void hsvEditorSavesAColourTypedInItsRgbEditor()
	{
		rows("page").getChildAt(0).performClick();
		RecyclerView hsv = rows("HSVColorDialog");
		// Five rows; the fifth, at index 4, opens the RGB editor.
		assertEquals(5, hsv.getChildCount());
		hsv.getChildAt(4).performClick();
		typeInRgbEditor("#FF00FF00");
		press("HSVColorDialog", DialogInterface.BUTTON_POSITIVE);
		// color becomes green once both the RGB and HSV dialogs are confirmed.
		assertEquals(Integer.valueOf(0xFF00FF00), color);
	}

	@Test
	public void rgbEditorSavesItsHexValue()
	{
		rows("page").getChildAt(1).performClick();
		typeInRgbEditor("#80102030");
		// The alpha of 0x80 survives the round trip through the hex field.
		assertEquals(Integer.valueOf(0x80102030), color);
	}

	@Test
	public void gradientEditorSavesOnOkAndCancelLeavesTheStopsAlone()
	{
		rows("page").getChildAt(2).performClick();
		// Row 2 of the gradient editor opens the HSV editor for the first stop.
		rows("ColorGradient").getChildAt(2).performClick();
		rows("HSVColorDialog").getChildAt(4).performClick();
		typeInRgbEditor("#FF00FF00");
		press("HSVColorDialog", DialogInterface.BUTTON_POSITIVE);
		// Cancelling the gradient editor drops the new stop even though both inner editors were
		// confirmed.
		press("ColorGradient", DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(new int[] {0xFFFF0000, 0xFF0000FF}, stops);

		rows("page").getChildAt(2).performClick();
		rows("ColorGradient").getChildAt(2).performClick();
		rows("HSVColorDialog").getChildAt(4).performClick();
		typeInRgbEditor("#FF00FF00");
		press("HSVColorDialog", DialogInterface.BUTTON_POSITIVE);
		// Confirming replaces only the first stop with green; blue stays.
		press("ColorGradient", DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new int[] {0xFF00FF00, 0xFF0000FF}, stops);
	}
}
