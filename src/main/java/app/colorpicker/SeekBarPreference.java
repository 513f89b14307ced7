/*
 * Integer preference whose accessory is a seek bar, created on first attach and mapped onto
 * minValue..maxValue, by default -100..100. User drags save at once and refresh the subtitle
 * without touching the bar. notifyChanged resyncs the bar's range and position from the store. The
 * subtitle argument may be divided by a scale.
 */
package app.colorpicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class SeekBarPreference extends FormattedItem 
{
	private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
	{
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Skipping programmatic changes stops setProgress in notifyChanged from saving the
			// value back.
			if(fromUser)
			{
				// Progress counts from zero, so with the default range progress 0 is -100 and 200
				// is 100.
				updateValue(progress + minValue);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar)
		{}

		public void onStopTrackingTouch(SeekBar seekBar)
		{}

	};
	private int defaultValue = 0;
	private boolean enabled = true;
	private int maxValue = 100;
	private int minValue = -100;
	protected View seekBarView;
	protected ItemSource store;
	/**
	 * Zero means no scaling in getFormatArgument.
	 */
	private float scale = 0;

	public SeekBarPreference(CharSequence title)
	{
		super(title);
	}

	protected View createSeekBar()
	{
		Context ctx = listener.getContext();
		AppCompatSeekBar view = new AppCompatSeekBar(ctx);
		view.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
		// The bar's max is the span of the range, e.g. 200 for -100..100, and its progress is the
		// value minus minValue.
		view.setMax(maxValue - minValue);
		view.setProgress(getStoredValue() - minValue);
		view.setOnSeekBarChangeListener(seekBarListener);
		return view;
	}

	public int getDefaultValue()
	{
		return defaultValue;
	}

	protected int getStoredValue()
	{
		return ((Integer)store.getValue()).intValue();
	}

	protected void updateValue(int value)
	{
		saveValue(value);
		notifyChanged(false);
	}

	public void setDefaultValue(int defaultValue)
	{
		if(this.defaultValue != defaultValue)
		{
			this.defaultValue = defaultValue;
		}
	}

	public void setMaxValue(int maxValue)
	{
		if(this.maxValue != maxValue)
		{
			this.maxValue = maxValue;
		}
	}

	public void setMinValue(int minValue)
	{
		if(this.minValue != minValue)
		{
			this.minValue = minValue;
		}
	}

	public void setRange(int min, int max)
	{
		setMinValue(min);
		setMaxValue(max);
	}

	public void detach()
	{
		super.detach();
		seekBarView = null;
	}

	public boolean isAccessoryViewPrimary()
	{
		return false;
	}

	public boolean isSubtitlePrimary()
	{
		return enabled;
	}

	public void notifyChanged(boolean time)
	{
		if(seekBarView != null)
		{
			// The range is reapplied as well as the position, so a range set after the bar was
			// built takes effect here.
			final AppCompatSeekBar v = (AppCompatSeekBar)seekBarView;
			v.setMax(maxValue - minValue);
			v.setProgress(getStoredValue() - minValue);
		}
		super.notifyChanged(time);
	}

	public View getAccessoryView()
	{
		return seekBarView;
	}

	/**
	 * A click resets the store to the default value, replacing whatever it held.
	 */
	public void performClick()
	{
		saveValue(getDefaultValue());
		notifyChanged(true);
		super.performClick();
	}

	public void attach(ItemHolder listener)
	{
		super.attach(listener);
		if(seekBarView == null)
		{
			seekBarView = createSeekBar();
		}
	}

	protected String getFormatArgument()
	{
		// Above 1 the value is divided and shown as a float, e.g. 150 with scale 100 shows 1.5.
		// Any other non-zero scale gives a truncated integer, e.g. 3 with 0.5 shows 6.
		if(scale > 1f)
		{
			return Float.toString(((float)((Integer)store.getValue()).intValue()) / scale);
		}
		else if(scale != 0f)
		{
			return Integer.toString((int)(((float)((Integer)store.getValue()).intValue()) / scale));
		}
		else
		{
			return ((Integer)store.getValue()).toString();
		}
	}

	public void setScale(float scale)
	{
		if(this.scale != scale)
		{
			this.scale = scale;
		}
	}

	public void setStore(ItemSource store)
	{
		this.store = store;
	}

	protected void saveValue(int value)
	{
		store.setValue(value);
		notifyChildren();
	}

}
