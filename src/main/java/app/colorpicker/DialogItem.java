/*
 * Turns a row click into an AlertDialog carrying the item's icon and title, whose body each
 * subclass supplies in configureDialog.
 */
package app.colorpicker;

import androidx.appcompat.app.AlertDialog;

/** Formatted item which shows a dialog on click */
public abstract class DialogItem extends FormattedItem {
    public DialogItem(CharSequence label) {
        super(label);
    }

    protected abstract void configureDialog(AlertDialog.Builder builder);

    @Override
    public void performClick() {
        showDialog();
    }

    protected void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.getContext());
        builder.setIcon(getIcon());
        builder.setTitle(getTitle());
        configureDialog(builder);
        // Styling runs after show because the dialog's icon and button views are looked up by id
        // and exist only once it is shown.
        AlertDialog dialog = builder.show();
        DialogStyler.styleIcon(dialog);
        DialogStyler.applyButtonBackground(dialog);
    }
}
