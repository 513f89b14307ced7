/*
 * Opens a dialog with a single OK button that shows text read from a raw resource, either as plain
 * text or as HTML, or a page loaded from a URL. configureDialog first loads the resource text,
 * then picks a WebView for HTML or URLs and a scrolling TextView for plain text; links followed
 * inside the WebView are handed to the main activity as view intents. The title set here is also
 * the format argument, so with the default format the row's subtitle is that title.
 */
package app.colorpicker;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.seltenex.spectrolizer.AppManager;

/** Item which shows a html or text file as a dialog  */
public class InfoDialogItem extends DialogItem {
    public InfoDialogItem(CharSequence label) {
        super(label);
    }

    @Override
    protected String getFormatArgument() {
        return title;
    }

    private String title;
    private String message;
    private int messageRes;
    private boolean plainText=true;
    private String url;


    @Override
    protected void configureDialog(AlertDialog.Builder builder) {
        // The resource is read only while message is still null, so later dialogs reuse the loaded
        // text; a messageRes of 0 means no resource.
        if(this.message==null && this.messageRes!=0)
            message = readRawResource(this.messageRes);
        // HTML text and URLs go into a WebView; plain text goes into a TextView.
        if (!this.plainText || this.url!=null) {
            WebView view = new WebView(AppContext.getContext().getApplicationContext());
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // A set URL wins over the message text, which is then not loaded into the view.
            if(this.url!=null) view.loadUrl(url); else
                view.loadData(message, "text/html", "utf-8");
            view.setWebViewClient(new WebViewClient()
            {
                // Returning true tells the WebView the started activity took the link; false,
                // after a failed start, lets the WebView load it itself; without a main activity
                // the default behaviour applies.
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, String url)
                {
                    Activity a = AppManager.getMainActivity();
                    if(a!=null){
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            a.startActivity(intent);
                            return true;
                        } catch (Exception ex) {
                            return false;
                        }
                    }
                    return super.shouldOverrideUrlLoading(v,url);
                }
            });
            builder.setView(view);
        } else {
            ScrollView scrollView = new ScrollView(AppContext.getContext());
            scrollView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // These paddings are raw pixels, not scaled by screen density.
            scrollView.setPadding(16,0,16,0);
            TextView view = new TextView(AppContext.getContext());
            view.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollView.addView(view);
            view.setText(message);
            builder.setView(scrollView);
        }
        // A null listener makes OK just dismiss the dialog.
        builder.setPositiveButton(android.R.string.ok,null);
    }

    /**
     * Reads the resource line by line in the platform default charset and appends a newline after
     * each line, so non-empty text ends with one; a read error is printed and the text read so far
     * is returned.
     */
    protected String readRawResource(int res){
        InputStream stream = AppContext.getContext().getResources().openRawResource(res);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb= new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public void setMessageRes(int res){
        messageRes=res;
    }

    public void setPlainText(boolean value){
        plainText=value;
    }

    public void setTitle(String title){
        this.title=title;
    }

    public void setUrl(String url){
        this.url=url;
    }
}
