package app.colorpicker;

import androidx.appcompat.app.c_2;

/** Formatted item which shows a dialog on click */
public abstract class DialogItem extends FormattedItem {
    public DialogItem(CharSequence label) {
        super(label);
    }

    protected abstract void configureDialog(androidx.appcompat.app.c_2.a_2 builder);

    @Override
    public void performClick() {
        showDialog();
    }

    protected void showDialog(){
        androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2(AppContext.getContext());
        builder.f(getIcon());
        builder.t(getTitle());
        configureDialog(builder);
        c_2 dialog = builder.v();
        // Styling runs after the builder's v call, since it looks up views inside the dialog.
        DialogStyler.styleIcon(dialog);
        DialogStyler.applyButtonBackground(dialog);
    }
}
