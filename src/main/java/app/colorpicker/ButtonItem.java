/*
 * Shows an end-aligned, styled button inside a list row whose icon and text are passed to the
 * superclass, with taps and long presses on the button routed to performClick and
 * performLongClick. The button is made on attach and discarded on detach. Its caption is the text
 * stored in this class through setText, and notifyChanged copies that caption onto a live button
 * before the superclass update runs.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import app.res.ButtonRes;

/** ListItem with a button and icon */
public class ButtonItem extends TextActionItem {

    public ButtonItem(Drawable icon, CharSequence text) {
        super(icon, text);
    }

    protected View view;
    private CharSequence text;

    @Override
    public boolean isSingleLine() {
        return false;
    }

    @Override
    public View getAccessoryView() {
        return view;
    }

    @Override
    public void attach(ItemHolder holder) {
        super.attach(holder);
        if (view ==null)
            view=createView();
    }

    @Override
    public void detach() {
        super.detach();
        view=null;
    }

    private final View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            performClick();
        }
    };

    private final View.OnLongClickListener longClickListener=new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return performLongClick();
        }
    };

    public CharSequence getText(){
        return text;
    }

    public void setText(CharSequence text){
        this.text=text;
    }

    /**
     * Returns null while the text is null or empty, which leaves the row without an accessory
     * view; the FrameLayout params with Gravity.END push the button to the end edge when the
     * parent is a FrameLayout.
     */
    protected View createView(){
        CharSequence text = getText();
        if(TextUtils.isEmpty(text))
            return null;
        Context context = AppContext.getContext();
        Button button = new Button(context, null, ButtonRes.STYLE);
        button.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END));
        button.setText(text);
        button.setOnClickListener(clickListener);
        button.setOnLongClickListener(longClickListener);
        return button;
    }


    /**
     * Updates an existing button only; without one, the new text appears when attach builds the
     * next button.
     */
    @Override
    public void notifyChanged(boolean updateRelatedVisualElements) {
        if(view !=null)
            ((Button)view).setText(getText());
        super.notifyChanged(updateRelatedVisualElements);
    }
}
