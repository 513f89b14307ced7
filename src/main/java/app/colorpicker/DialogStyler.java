package app.colorpicker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.res.ColorRes;

/** Stateless helper adjusting the appearance of dialogs */
public abstract class DialogStyler {
    public static void applyButtonBackground(AlertDialog dialog){
        View button = dialog.findViewById(android.R.id.button1);
        if(button==null)
            return;
        ViewGroup parent = ((ViewGroup)button.getParent());
        // Styles the container of the positive button.
        parent.setBackgroundResource(ColorRes.BUTTON_BACKGROUND);
    }
    public static void styleMessage(AlertDialog dialog){
        View view = dialog.findViewById(android.R.id.message);
        if(view==null)
            return;
        if(view instanceof TextView){
            TextView textView = (TextView) view;
            // Top and bottom padding become half the left and right padding.
            textView.setPadding(textView.getPaddingLeft(),
                    textView.getPaddingLeft()/2, textView.getPaddingRight(),
                    textView.getPaddingRight()/2);
            // allow to copy message text
            textView.setTextIsSelectable(true);
        }
    }

    // styles the title and icon area
    public static void styleIcon(AlertDialog dialog){
        View iconView = dialog.findViewById(android.R.id.icon);
        if(iconView==null)
            return;
        // fetches the parent of the icon
        View parentView = (ViewGroup) iconView.getParent();
        // only continue when it is a LinearLayout
        if(!parentView.getClass().getName().contains("LinearLayout"))
            return;
        // set its padding and background
        parentView.setPadding(parentView.getPaddingLeft(),
                parentView.getPaddingTop(), parentView.getPaddingRight(),
                parentView.getPaddingTop());
        parentView.setBackgroundResource(ColorRes.BUTTON_BACKGROUND);
        // fetches the parent of its parent
        ViewGroup grandParent = (ViewGroup)parentView.getParent();
        // this should also be a LinearLayout
        if(!grandParent.getClass().getName().contains("LinearLayout"))
            return;
        // it must have more than one child
        if(grandParent.getChildCount()<2)
            return;
        // fetches the second child
        View secondChild = grandParent.getChildAt(1);
        // The class name is matched as a substring, so subclasses with those names also match.
        if(!secondChild.getClass().getName().contains("Space"))
            return;
        // hides the spacer
        secondChild.setVisibility(View.GONE);
    }


}
