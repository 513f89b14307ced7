/*
 * Color preference that shows the stored ARGB integer as hex text and, while bound, as a filled
 * rounded preview. A click builds an RgbColorDialogHelper from the stored color. The helper splits
 * the color into channel fields and opens a fragment dialog with red, green and blue sliders, an
 * optional alpha slider and a text field, all reading and writing those shared fields. OK copies
 * the packed channels back to the store and the preview, then refreshes; Cancel or dismissal drops
 * the helper.
 */
package app.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.res.ColorRes;
import app.res.StringIds;

public class ColorPickerPreference extends FormattedItem 
{
	private RoundedDrawable colorPreview;
	/**
	 * Set from a click until the dialog is cancelled or dismissed; onPositiveClick saves only
	 * while it is set.
	 */
	private RgbColorDialogHelper dialogHelper;
	protected ItemSource store;
	private boolean alphaEnabled = true;
	private boolean previewEnabled = true;

	/**
	 * Holds the editing state of one dialog. The four channel fields are the working color, and
	 * each slider item and the hex field read and write them directly, so the store changes only
	 * on OK.
	 */
	private class RgbColorDialogHelper implements DialogInterface.OnClickListener, PreferenceHost.DialogListener, PreferenceProvider 
	{
		private int alpha;
		private PreferenceHost dialog;
		private int red;
		private int green;
		private int blue;
		private PreviewView colorView;
		/**
		 * Each slider item is its own store. The SeekBarPreference it creates reads getValue and
		 * writes setValue, which updates the channel and the preview; e.g. dragging to 128 sets
		 * alpha to 128.
		 */
		private final PreferenceItem alphaSlider = new PreferenceItem()
		{

			@Override
			public Preference createPreference(Resources res)
			{

				final SeekBarPreference p = new SeekBarPreference(res.getString(StringIds.alpha));
				p.setMinValue(0);
				p.setMaxValue(255);
				p.setStore(this);
				return p;
			}

			@Override
			public void setValue(Object obj)
			{
				apply((Integer)obj);
			}

			@Override
			public Integer getValue()
			{
				return alpha;
			}

			public void apply(Integer o)
			{
				// Comparing an int with the Integer unboxes it, so equal values skip the preview
				// update.
				if(alpha != o)
				{
					alpha = o;
					updateColor();
				}
			}
		};
		
		private final PreferenceItem redSlider = new PreferenceItem()
		{

			@Override
			public Preference createPreference(Resources res)
			{
				final SeekBarPreference p = new SeekBarPreference(res.getString(StringIds.red));
				p.setMinValue(0);
				p.setMaxValue(255);
				p.setStore(this);
				return p;
			}

			@Override
			public void setValue(Object obj)
			{
				apply((Integer)obj);
			}

			@Override
			public Integer getValue()
			{
				return red;
			}

			public void apply(Integer o)
			{
				if(red != o)
				{
					red = o;
					updateColor();
				}
			}
		};
			private final PreferenceItem greenSlider = new PreferenceItem()
		{

			@Override
			public Preference createPreference(Resources res)
			{
				final SeekBarPreference p = new SeekBarPreference(res.getString(StringIds.green));
				p.setMinValue(0);
				p.setMaxValue(255);
				p.setStore(this);
				return p;
			}

			@Override
			public void setValue(Object obj)
			{
				apply((Integer)obj);
			}

			@Override
			public Integer getValue()
			{
				return green;
			}

			public void apply(Integer o)
			{
				if(green != o)
				{
					green = o;
					updateColor();
				}
			}
		};
			private final PreferenceItem blueSlider = new PreferenceItem()
		{

			@Override
			public Preference createPreference(Resources res)
			{
				final SeekBarPreference p = new SeekBarPreference(res.getString(StringIds.blue));
				p.setMinValue(0);
				p.setMaxValue(255);
				p.setStore(this);
				return p;
			}

			@Override
			public void setValue(Object obj)
			{
				apply((Integer)obj);
			}

			@Override
			public Integer getValue()
			{
				return blue;
			}

			public void apply(Integer o)
			{
				if(blue != o)
				{
					blue = o;
					updateColor();
				}
			}
		};
		/**
		 * The text field's store is the packed color itself: reading packs the channels, and
		 * writing splits a whole color back into them.
		 */
		private final PreferenceItem hexField = new PreferenceItem()
		{

			@Override
			public Preference createPreference(Resources res)
			{
				final TextPreference p = new TextPreference(res.getString(StringIds.color_value));
				p.setStore(this);
				return p;
			}

			@Override
			public void setValue(Object obj)
			{
				apply((Integer)obj);
			}

			@Override
			public Integer getValue()
			{
				return getColor3();
			}

			public void apply(Integer o)
			{
				setColor(o);
			}
		};

		public RgbColorDialogHelper(int color)
		{
			// Reads the holder's context, so the row must be attached. The channels are loaded and
			// the dialog shown only when that context is an AppCompatActivity, which supplies the
			// fragment manager.
			Context cur = listener.getContext();
            if (cur instanceof AppCompatActivity)
			{
				setColor(color);
				showDialog((AppCompatActivity)cur);
			}
		}

		@Override
		public void onDismissed(PreferenceHost host, DialogInterface dialog)
		{
			// Releases the outer helper only when the dismissed host is the one this helper
			// opened, then forgets that host.
			if(this.dialog == host)
			{
				releaseHelper();
				this.dialog = null;
			}
		}

		@Override
		public void release(PreferenceHost host)
		{}

		@Override
		public DialogContent createContent(PreferenceHost host)
		{
			Context ctx = host.getContext();
			Resources res = ctx.getResources();
			List items = new ArrayList();
			{
				// All rows share the same channel fields, so each slider lists the hex row as a
				// child and the hex row lists every slider. A change in one can then notify the
				// others through notifyChildren.
				final Preference rSlider = this.redSlider.createPreference(res);
				final Preference gSlider = this.greenSlider.createPreference(res);
				final Preference bSlider = this.blueSlider.createPreference(res);
				final Preference hex = this.hexField.createPreference(res);
				rSlider.getChildren().add(hex);
				gSlider.getChildren().add(hex);
				bSlider.getChildren().add(hex);
				hex.getChildren().add(rSlider);
				hex.getChildren().add(gSlider);
				hex.getChildren().add(bSlider);
				items.add(rSlider);
				items.add(gSlider);
				items.add(bSlider);
				// The alpha slider is linked to the hex row the same way and placed before it.
				if(alphaEnabled)
				{
					final Preference aSlider = this.alphaSlider.createPreference(res);
					aSlider.getChildren().add(hex);
					hex.getChildren().add(aSlider);
					items.add(aSlider);
				}
				items.add(hex);
			}
			return new DialogContent(getTitle(), items);
		}

		// Packs the channels into an ARGB color
		public int getColor3()
		{
			int alpha = this.alpha;
			// Example: alpha 255, red 0x12, green 0x34 and blue 0x56 give 0xFF123456. Alpha 255
			// shifted by 24 sets the sign bit, so opaque colors are negative ints.
			int res = alpha << 24;
			res |= red << 16;
			res |= green << 8;
			res |= blue;
			return res;
		}

		protected void updateColor()
		{
			if(colorView != null)
			{
				colorView.setRightColor(getColor3());
			}
		}

		public void setColor(int color)
		{
			if(alphaEnabled)
			{
				// The shift keeps the sign, so the mask is needed: 0xFF123456 >> 24 is -1, and &
				// 0xFF turns it into 255.
				alpha = color >> 24 & 0xFF;
			}
			else
			{
				alpha = 255;
			}
			red = color >> 16 & 0xFF;
			green = color >> 8 & 0xFF;
			blue = color & 0xFF;
			updateColor();
		}

		public void showDialog(AppCompatActivity ctx)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

			// The preview header starts with the stored color on both sides; only the right side
			// follows edits through updateColor.
			colorView = new PreviewView(builder.getContext());
			colorView.setBackgroundColor(ctx.getResources().getColor(ColorRes.preview_background));
			colorView.setLeftColor(getColor3());
			colorView.setRightColor(getColor3());
			colorView.setText((String)getTitle());
			builder.setPositiveButton(android.R.string.ok, this);
			builder.setNegativeButton(android.R.string.cancel, this);
			final PreferenceHost host = PreferenceHost.newInstance(this);
			host.setCancelable(true);
			host.setHeaderView(colorView);
			host.setStyle(0, 0);
			host.setBuilder(builder);
			host.setDialogListener(this);
			this.dialog = host;
			host.show(ctx.getSupportFragmentManager().beginTransaction(), "RGBColorDialog");
		}


		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// OK saves through the outer onPositiveClick; any other button drops the helper at
			// once.
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				onPositiveClick();
			}
			else
			{
				releaseHelper();
			}
		}




	}

	public ColorPickerPreference(CharSequence title)
	{
		super(title);
	}

	protected int getColor2()
	{
		return dialogHelper.getColor3();
	}

	protected int getStoredColor()
	{
		return ((Integer)store.getValue()).intValue();
	}

	protected void onPositiveClick()
	{
		// Without a helper nothing is saved, but the row is still refreshed from the store.
		if(dialogHelper != null)
		{
			saveColor(getColor2());
		}
		notifyChanged(true);
	}

	protected void saveColor(int value)
	{
		store.setValue(value);
		if(colorPreview != null)
		{
			colorPreview.setFillColor(value);
		}
		notifyChildren();
	}

	protected void releaseHelper()
	{
		dialogHelper = null;
	}

	protected void createHelper()
	{
		dialogHelper = new RgbColorDialogHelper(getStoredColor());
	}

	public void detach()
	{
		super.detach();
		colorPreview = null;
	}

	public boolean isAccessoryPrimary()
	{
		return true;
	}

	public void notifyChanged(boolean changed)
	{
		super.notifyChanged(changed);
		if(colorPreview != null)
		{
			// Repaints the preview from the store, so store changes show once any notify reaches
			// this row.
			colorPreview.setFillColor(getStoredColor());
		}
	}

	public Drawable getAccessoryIcon()
	{
		return colorPreview;
	}

	/**
	 * Each click builds a new helper from the stored color, which also opens the dialog.
	 */
	public void performClick()
	{
		createHelper();
	}

	public void attach(ItemHolder listener)
	{
		super.attach(listener);
		if(previewEnabled)
		{
			if(colorPreview == null)
			{
				Context ctx = listener.getContext();
				colorPreview = new RoundedDrawable(ctx);
				colorPreview.setFillColor(getStoredColor());
			}
		}
	}

	protected String getFormatArgument()
	{
		// Formats the stored Integer as eight uppercase hex digits, e.g. 0xFF123456 becomes
		// #FF123456.
		return String.format("#%08X", store.getValue());
	}

	public void setPreviewEnabled(boolean enabled)
	{
		previewEnabled = enabled;
	}

	public void setStore(ItemSource store)
	{
		this.store = store;
	}


}
