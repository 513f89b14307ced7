/*
 * Turns a list row into one that shows a styled button at its end edge and forwards taps and long
 * presses on that button to the item's performClick and performLongClick. The button is built
 * lazily when the item is attached to a holder and dropped on detach, so each attach after a
 * detach builds a fresh one from the current text. Text given to setText reaches a button already
 * on screen only through notifyChanged.
 */
package app.colorpicker;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import app.res.ButtonRes;

/**
 * ListItem with a text shown on the end of its row.
 * Performs an action once clicked.
 */
public class ActionItem extends ValueActionItem {

    public ActionItem(CharSequence label) {
        super(label);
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

    /**
     * Creates the button only when none exists; while the text is still empty createView yields
     * null, so the next attach tries again.
     */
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

    /**
     * Kept as a field so every button this item builds shares one listener instance that routes to
     * performClick.
     */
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


    @Override
    public void notifyChanged(boolean updateRelatedVisualElements) {
        if(view !=null)
            ((Button)view).setText(getText());
        super.notifyChanged(updateRelatedVisualElements);
    }
}
