/*
 * Only a switch from not visible to visible launches a full-screen activity that shows a centred
 * failure message. Repeated true calls do nothing until the flag has been set false again.
 */
package res;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.seltenex.spectrolizer.App;

/**
 * The screen shown when the app could not initialise, just before the process ends.
 */
public class InitFailureScreen {
    private boolean visible;

    public void setVisible(boolean visible) {
        if (visible && !this.visible) {
            App app = App.getInstance();
            // NEW_TASK is needed because the start comes from the application context, not from an
            // activity.
            app.startActivity(new Intent(app, Screen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        this.visible = visible;
    }

    public static class Screen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setGravity(Gravity.CENTER);
            text.setText("App initialization failed!");
            setContentView(text);
        }
    }
}
