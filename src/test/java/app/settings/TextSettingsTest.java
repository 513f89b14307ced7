/*
 * Shows a TextSettings page in a PreferenceHost dialog on a themed test activity, lays its
 * RecyclerView out at a fixed 480x1600 size so its rows exist as children, and edits the text
 * fields in rows 0 and 1 to check that the page's title and subtitle follow them, while the
 * dialog's own title stays the B6 resource string.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceHostTest;
import app.res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class TextSettingsTest
{
	private static EditText field(RecyclerView list, int row)
	{
		// The row's EditText is the first child of its item_secondary_accessory container.
		return (EditText) ((ViewGroup) list.getChildAt(row).findViewById(ViewIds.item_secondary_accessory)).getChildAt(0);
	}

	/** The stream URL dialog: its two rows edit the title and the URL, and its title follows the URL. */
	@Test
	public void urlDialogRowsEditTitleAndUrl()
	{
		AppCompatActivity activity = Robolectric.setupActivity(PreferenceHostTest.ThemedActivity.class);
		TextSettings page = new TextSettings();
		// A subtitle set before the host is built is what the URL field shows when the dialog
		// opens.
		page.setSubtitle("http://radio.example/old");
		PreferenceHost host = PreferenceHost.newInstance(page);
		host.show(activity.getSupportFragmentManager(), "url");
		// Draining the main looper commits the dialog fragment, so host.getView() exists.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) host.getView();
		// Without measure and layout the RecyclerView has no children for field() to find.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);

		assertEquals("http://radio.example/old", field(list, 1).getText().toString());
		field(list, 0).setText("Radio");
		field(list, 1).setText("http://radio.example/live");
		assertEquals("Radio", page.getTitle());
		assertEquals("http://radio.example/live", page.getSubtitle());
		// Even after the title field was changed to Radio, the content title is the B6 resource
		// string.
		assertEquals(activity.getString(app.res.StringIds.B6), page.createContent(host).title);
	}
}
