/*
 * Keeps one ARGB colour in an ItemSource, shows it as a RoundedDrawable icon with the colour as an
 * #AARRGGBB label argument, and opens an editing dialog on click. The dialog helper splits the
 * colour into an hsv array of hue, saturation, value and alpha, which is shared by up to four
 * sliders and a colour picker. Each binding writes one entry and refreshes the header preview,
 * which shows the starting colour on the left and the current one on the right. OK rebuilds an int
 * from the array and saves it through commitDialog; any other button, or dismissal of the recorded
 * host, drops the helper and leaves the stored colour unchanged.
 */
package app.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.res.ColorRes;
import app.res.StringIds;

import java.util.ArrayList;

/***
 * Controller for HSVA colour picking
 *
 */
public class HsvPreference extends FormattedItem {
    /**
     * Read through isAlphaEnabled when the dialog decides whether to add the transparency slider
     * and whether to keep the colour's alpha.
     */
    private boolean alphaEnabled = true;

    /**
     * Its value must be an Integer, since getColor casts it and getFormatArgument formats it.
     */
    protected ItemSource valueSource; // wrapper for backing model and data hooks

    private RoundedDrawable swatch;
    private HsvDialogHelper dialogHelper;

    public HsvPreference(CharSequence text){
        super(text);
    }

    static boolean isAlphaEnabled(HsvPreference instance){ return instance.alphaEnabled; }

    protected void createDialogHelper(){
        // The helper opens the dialog in its constructor, starting from the colour stored at click
        // time.
        dialogHelper = new HsvDialogHelper(getColor());
    }

    @Override
    public void detach(){
        super.detach();
        swatch = null;
    }

    @Override
    public boolean isSingleLine(){ return true; }

    @Override
    public void notifyChanged(boolean runnable){
        super.notifyChanged(runnable);

        if(swatch != null){
            // Keeps the swatch in step with a model changed elsewhere.
            swatch.setFillColor(getColor());
        }
    }

    @Override
    public Drawable getIcon(){
        return swatch;
    }

    @Override
    public void performClick(){
        createDialogHelper();
    }

    @Override
    public void attach(ItemHolder attachTo){
        super.attach(attachTo);

        // Built once per attachment, from the listener's context.
        if(swatch == null){
            Context context = listener.getContext();
            swatch = new RoundedDrawable(context);
            swatch.setFillColor(getColor());
        }
    }

    @Override
    protected String getFormatArgument(){
        // %08X pads to eight hex digits and prints a negative Integer as its 32-bit pattern, so
        // opaque red formats as #FFFF0000.
        return String.format("#%08X", valueSource.getValue());
    }

    protected int getColor(){
        return (Integer) valueSource.getValue();
    }

    protected void commitDialog(){
        if(dialogHelper != null) {
            // The alpha comes from hsv[3], which setColor forces to 255 when alpha is off.
            int result = dialogHelper.getHsvColor();
            saveColor(result);
            dialogHelper = null;
        }

        // Runs even when there is no helper, refreshing the swatch from the model.
        notifyChanged(true);
    }

    protected void discardDialog(){
        dialogHelper = null;
    }

    public void setAlphaEnabled(boolean b){ alphaEnabled = b; }

    /***
     * Setup an item source as a backing model
     * @param source
     */
    public void setValueSource(ItemSource source){
        valueSource = source;
    }

    protected void saveColor(int result){
        valueSource.setValue(result);
        if(swatch != null){
            swatch.setFillColor(result);
        }
        notifyChildren();
    }

    /***
     * Allows user to build a new HSVA colour by interacting with the sliders
     * and the colour picker
     */
    private class HsvDialogHelper implements DialogInterface.OnClickListener,
            PreferenceHost.DialogListener, PreferenceProvider {

        private PreviewView preview;
        private int initialColor;
        /**
         * Entries 0 to 2 hold hue in degrees, saturation and value, as Color.colorToHSV fills
         * them; entry 3 holds alpha as a float from 0 to 255. Every slider receives this same
         * array.
         */
        private final float[] hsv = new float[4];

        private PreferenceHost dialog;

        /**
         * Each slider binding reads or writes one entry of hsv and refreshes the preview only when
         * the value actually changed.
         */
        private final PreferenceItem hueBinding = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources res){
                SliderPreference hueSlider = new SliderPreference(res.getString(StringIds.hue));
                hueSlider.setComponent(SliderPreference.ColorComponent.HueComponent);
                hueSlider.setHsvValues(hsv);
                hueSlider.setValueSource(this);
                return hueSlider;
            }

            @Override
            public void setValue(Object o){
                setHueFrom((Float) o);
            }

            @Override
            public Float getValue(){
                return hsv[0];
            }

            public void setHueFrom(Float value){
                if(hsv[0] != value){
                    hsv[0] = value;
                    notifyChanged();
                }
            }
        };

        private final PreferenceItem saturationBinding = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources res){
                SliderPreference saturationSlider = new SliderPreference(res.getString(StringIds.saturation));
                saturationSlider.setComponent(SliderPreference.ColorComponent.SaturationComponent);
                saturationSlider.setHsvValues(hsv);
                saturationSlider.setValueSource(this);
                return saturationSlider;
            }

            @Override
            public void setValue(Object o){
                setSaturationFrom((Float) o);
            }

            @Override
            public Float getValue(){
                return hsv[1];
            }

            public void setSaturationFrom(Float value){
                if(hsv[1] != value){
                    hsv[1] = value;
                    notifyChanged();
                }
            }
        };

        private final PreferenceItem valueBinding = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources res){
                SliderPreference valueSlider = new SliderPreference(res.getString(StringIds.hsv_value));
                valueSlider.setComponent(SliderPreference.ColorComponent.ValueComponent);
                valueSlider.setHsvValues(hsv);
                valueSlider.setValueSource(this);
                return valueSlider;
            }

            @Override
            public void setValue(Object o){
                setValueFrom((Float) o);
            }

            @Override
            public Float getValue(){
                return hsv[2];
            }

            public void setValueFrom(Float value){
                if(hsv[2] != value){
                    hsv[2] = value;
                    notifyChanged();
                }
            }
        };

        private final PreferenceItem alphaBinding = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources res){
                SliderPreference alphaSlider = new SliderPreference(res.getString(StringIds.transparency));
                alphaSlider.setComponent(SliderPreference.ColorComponent.TransparencyComponent);
                alphaSlider.setHsvValues(hsv);
                alphaSlider.setValueSource(this);
                return alphaSlider;
            }

            @Override
            public void setValue(Object o){
                setAlphaFrom((Float) o);
            }

            @Override
            public Float getValue(){
                return hsv[3];
            }

            public void setAlphaFrom(Float value){
                if(hsv[3] != value){
                    hsv[3] = value;
                    notifyChanged();
                }
            }
        };

        /**
         * Backs the colour picker with the whole colour: reads rebuild the int from hsv, and
         * writes split it back through setColor.
         */
        private final PreferenceItem colorBinding = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources res){
                ColorPickerPreference sbp = new ColorPickerPreference(res.getString(StringIds.color_picker));
                sbp.setPreviewEnabled(false);
                sbp.setStore(this);
                return sbp;
            }

            @Override
            public void setValue(Object o){
                setColorFrom((Integer) o);
            }

            @Override
            public Integer getValue(){
                return getHsvColor();
            }

            public void setColorFrom(Integer value){
                setColor(value);
            }
        };

        public HsvDialogHelper(int initial){
            Context context = listener.getContext();
            // No colour is loaded and no dialog is shown unless the context is an
            // AppCompatActivity.
            if(context instanceof AppCompatActivity) {
                // initialColor is set first because showDialog passes it to the preview's left
                // side. setColor runs before the preview exists, so its notify does nothing.
                initialColor = initial;
                setColor(initial);
                showDialog((AppCompatActivity)context);
            }
        }

        @Override
        public void onDismissed(PreferenceHost host, DialogInterface di){
            // Only the host recorded in showDialog drops the edit.
            if(dialog == host){
                discardDialog();
                dialog = null;
            }
        }

        @Override
        public void release(PreferenceHost dialog){
        }

        @Override
        public DialogContent createContent(PreferenceHost parent){
            android.content.res.Resources res = parent.getContext().getResources();

            ArrayList<Preference> settings = new ArrayList<>();

            Preference hueSlider = hueBinding.createPreference(res);
            Preference saturationSlider = saturationBinding.createPreference(res);
            Preference valueSlider = valueBinding.createPreference(res);
            Preference colorPicker = colorBinding.createPreference(res);

            // Rows run hue, saturation, value, then the optional transparency slider, with the
            // picker added last.
            settings.add(hueSlider);
            settings.add(saturationSlider);
            settings.add(valueSlider);

            // Bind the HSV sliders together
            hueSlider.getChildren().add(saturationSlider);
            hueSlider.getChildren().add(valueSlider);
            hueSlider.getChildren().add(colorPicker);

            saturationSlider.getChildren().add(valueSlider);
            saturationSlider.getChildren().add(colorPicker);

            valueSlider.getChildren().add(colorPicker);

            // The picker lists every slider as a child, since choosing a colour there changes
            // every entry of hsv.
            colorPicker.getChildren().add(hueSlider);
            colorPicker.getChildren().add(saturationSlider);
            colorPicker.getChildren().add(valueSlider);

            // With alpha off there is no transparency slider and setColor keeps hsv[3] at 255, so
            // the saved colour is opaque.
            if(isAlphaEnabled(HsvPreference.this)){
                Preference alphaSlider = alphaBinding.createPreference(res);

                alphaSlider.getChildren().add(colorPicker);
                settings.add(alphaSlider);

                hueSlider.getChildren().add(alphaSlider);
                saturationSlider.getChildren().add(alphaSlider);
                valueSlider.getChildren().add(alphaSlider);
                colorPicker.getChildren().add(alphaSlider);
            }

            settings.add(colorPicker);

            return new DialogContent(getTitle(), settings);
        }

        /**
         * Color.HSVToColor reads only the first three entries, and the alpha is truncated from
         * hsv[3], so 128.7 gives 0x80.
         */
        public int getHsvColor(){ return Color.HSVToColor((int) hsv[3], hsv); }

        protected void notifyChanged(){
            if(preview != null){
                preview.setRightColor(getHsvColor());
            }
        }

        public void setColor(int color){
            // Example with alpha on: 0x80FF0000 gives hue 0, saturation 1, value 1 and hsv[3] 128.
            Color.colorToHSV(color, hsv);
            if(isAlphaEnabled(HsvPreference.this))
                hsv[3] = (color >> 24) & 0xFF;
            else
                hsv[3] = 0xFF;

            notifyChanged();
        }

        public void showDialog(AppCompatActivity activity){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

            preview = new PreviewView(dialogBuilder.getContext());
            preview.setBackgroundColor(activity.getResources().getColor(ColorRes.preview_background));
            preview.setLeftColor(initialColor);
            preview.setRightColor(getHsvColor());
            preview.setText((String)getTitle());

            dialogBuilder.setPositiveButton(android.R.string.ok, this);
            dialogBuilder.setNegativeButton(android.R.string.cancel, this);

            // Recorded in dialog so that onDismissed can match the host.
            dialog = PreferenceHost.newInstance(this);

            dialog.setHeaderView(preview);
            dialog.setStyle(0, 0);
            dialog.setBuilder(dialogBuilder);
            dialog.setDialogListener(this);
            dialog.show(activity.getSupportFragmentManager().beginTransaction(), "HSVColorDialog");
        }

        @Override
        public void onClick(DialogInterface di, int button){
            // Negative or any other button drops the edits.
            if(button == DialogInterface.BUTTON_POSITIVE){
                commitDialog();

            }else{
                discardDialog();
            }
        }
    }
}
