/*
 * Composes a share card by drawing two overlay bitmaps onto a copy of a background image, and
 * exposes the vertical placement of each overlay, plus a message text, as dialog preferences.
 * Every accepted position change calls draw(), which repaints cardBitmap in place through the one
 * canvas bound to it. The preview preference returns that same bitmap, so it shows the latest
 * layout. The host passed to createContent is kept until release so the position handlers can show
 * toasts. The card can then be written to app storage and sent through a chooser with share(), or
 * saved to the media library with save().
 */
package app.settings;

import app.res.ArrayIds;
import app.res.StringIds;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;

import app.colorpicker.DialogContent;
import app.colorpicker.EditTextPreference;
import app.colorpicker.ImageItem;
import app.colorpicker.ListDialogPreference;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ShareCardSettings implements PreferenceProvider {

    /**
     * Bound to cardBitmap in the constructor, so every draw writes into the same bitmap instead of
     * allocating a new one.
     */
    private final Canvas canvas;
    private final Bitmap background;
    private final Bitmap firstBitmap;
    private final Bitmap secondBitmap;
    private final Bitmap cardBitmap;
    private final Paint paint;
    /**
     * Vertical slot of the first overlay as draw() reads it: 0 top, 1 centered, 2 bottom; any
     * value outside 0 to 2 leaves that overlay undrawn.
     */
    private int firstPosition = 0;
    /**
     * Same slot scheme for the second overlay; it starts at the bottom while the first starts at
     * the top.
     */
    private int secondPosition = 2;
    private String shareText = "";
    /**
     * Set by createContent and cleared by release; the clamping branch of both position handlers
     * dereferences it, so that branch needs an attached host.
     */
    private PreferenceHost host;

    /**
     * Preview item whose value is the live cardBitmap; setValue leads to an empty onValueChanged,
     * so the image changes only through draw().
     */
    private final PreferenceItem imageItem = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            ImageItem preference = new ImageItem(null);
            preference.setTint(Color.BLACK);
            preference.setSource(this);
            return preference;
        }

        @Override
        public void setValue(Object value) {
            onValueChanged((Bitmap) value);
        }

        @Override
        public Bitmap getValue() {
            return cardBitmap;
        }

        public void onValueChanged(Bitmap value) {
        }

    };

    /**
     * List of slots for the first overlay; the chosen list index is stored directly as
     * firstPosition.
     */
    private final PreferenceItem firstPositionItem = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            ListDialogPreference pref = new ListDialogPreference(res.getString(StringIds.d8));
            // Tier 0 licenses see only the first three entries, matching the three slots draw()
            // places; other tiers get the full array.
            if (App.getLicense().getTier() == 0) {
                pref.setEntries(Arrays.copyOf(res.getTextArray(ArrayIds.I), 3));
            } else {
                pref.setEntries(res.getTextArray(ArrayIds.I));
            }
            pref.setStore(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            onValueChanged((Integer) value);
        }

        @Override
        public Integer getValue() {
            return firstPosition;
        }

        public void onValueChanged(Integer value) {
            // When the store reports zero slots, any choice above 2 is clamped to 2 (bottom) and a
            // long toast names this preference by its label; e.g. choosing 4 stores 2.
            if (AppManager.INSTANCE.getAppStore().getMaxSlots() == 0 && value > 2) {
                value = 2;
                Resources res = host.getResources();
                Toast.makeText(host.getContext(), String.format(res.getString(StringIds.n3), res.getString(StringIds.d8)), Toast.LENGTH_LONG).show();
            }
            // Redraws only on an actual change, so picking the current slot again does no work.
            if (firstPosition != value) {
                firstPosition = value;
                draw();
            }
        }

    };

    /**
     * Mirror of firstPositionItem for the second overlay, with its own label in both the list and
     * the clamp toast.
     */
    private final PreferenceItem secondPositionItem = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            ListDialogPreference pref = new ListDialogPreference(res.getString(StringIds.v6));
            if (App.getLicense().getTier() == 0) {
                pref.setEntries(Arrays.copyOf(res.getTextArray(ArrayIds.I), 3));
            } else {
                pref.setEntries(res.getTextArray(ArrayIds.I));
            }
            pref.setStore(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            onValueChanged((Integer) value);
        }

        @Override
        public Integer getValue() {
            return secondPosition;
        }

        public void onValueChanged(Integer value) {
            if (AppManager.INSTANCE.getAppStore().getMaxSlots() == 0 && value > 2) {
                value = 2;
                Resources res = host.getResources();
                Toast.makeText(host.getContext(), String.format(res.getString(StringIds.n3), res.getString(StringIds.v6)), Toast.LENGTH_LONG).show();
            }
            if (secondPosition != value) {
                secondPosition = value;
                draw();
            }
        }

    };

    /**
     * Free text sent as the share message; changing it does not redraw, because the text is not
     * part of the card image.
     */
    private final PreferenceItem shareTextItem = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            EditTextPreference pref = new EditTextPreference(res.getString(StringIds.k7));
            pref.setStore(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            onValueChanged((String) value);
        }

        @Override
        public String getValue() {
            return shareText;
        }

        public void onValueChanged(String value) {
            shareText = value;
        }

    };

    /**
     * The card takes the background's size, and both overlays are placed within it. The first draw
     * happens here, so cardBitmap already holds a full card before any dialog is built.
     */
    public ShareCardSettings(Bitmap background, Bitmap first, Bitmap second) {
        this.background = background;
        this.firstBitmap = first;
        this.secondBitmap = second;
        this.cardBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(cardBitmap);
        this.paint = new Paint();
        paint.setFilterBitmap(true);
        draw();
    }

    @Override
    public DialogContent createContent(PreferenceHost host) {
        this.host = host;
        Resources res = host.getContext().getResources();
        List<Preference> list = new ArrayList<>();
        Preference imagePref = imageItem.createPreference(res);
        list.add(imagePref);
        Preference firstPref = firstPositionItem.createPreference(res);
        firstPref.getChildren().add(imagePref);
        list.add(firstPref);
        Preference ppref = secondPositionItem.createPreference(res);
        ppref.getChildren().add(imagePref);
        list.add(ppref);
        list.add(shareTextItem.createPreference(res));
        String title = res.getString(StringIds.O7);
        return new DialogContent(title, list);
    }

    @Override
    public void release(PreferenceHost host) {
        this.host = null;
    }

    /**
     * Writes the card as a quality-100 JPEG under a fixed name in an Images folder of internal
     * files storage, replacing any earlier card, and returns null if any exception occurs while
     * writing.
     */
    public File saveCardFile(Context context) {
        File filePath = new File(context.getFilesDir(), "Images");
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        File cardFile = new File(filePath, "Spectrolizer_Presentation_Card.jpg");
        try {
            try (FileOutputStream fos = new FileOutputStream(cardFile)) {
                cardBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            cardFile = null;
        }
        return cardFile;
    }

    /**
     * Hands a quality-100 copy to MediaHelper to save in the background; the file name embeds the
     * current time down to the second, so two saves within the same second get the same name.
     */
    public void save(Context context) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = String.format("Spectrolizer_%1$s.jpg", format.format(new Date()));
        MediaHelper.saveBitmapAsync(cardBitmap, fileName, 100);
    }

    /**
     * Returns true once shareImage finishes without ActivityNotFoundException, even when no main
     * activity was there to start the chooser. Returns false when the card file could not be
     * written, or when no activity can handle the intent, which also shows a message.
     */
    public boolean share(Context context) {
        File cardFile = saveCardFile(context);
        if (cardFile != null) {
            try {
                shareImage(context, cardFile, null, shareText);
                return true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                AppManager.showMessage("Share file operation failed!", -1);
            }
        }
        return false;
    }

    /**
     * Exposes the file through the FileProvider whose authority is the package name plus
     * .fileprovider, and sends it as an image with a read grant so the receiving app can open the
     * content URI. Subject and text extras are added only when non-empty. The chooser is started
     * from the main activity rather than from the given context, and nothing starts when there is
     * no main activity.
     */
    public static void shareImage(Context context, File file, String subject, String text) {
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (subject != null && !subject.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null && !text.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        Intent chooserIntent = Intent.createChooser(intent, null);
        Context activity = AppManager.getMainActivity();
        if (activity != null) {
            activity.startActivity(chooserIntent);
        }
    }

    /**
     * Repaints the whole card: a black fill, the background at the origin, then each overlay
     * centered horizontally. freeSpace is the height minus a 16-pixel margin at top and bottom;
     * each top is computed inside that band and then shifted down by 16.
     */
    protected void draw() {
        cardBitmap.eraseColor(Color.BLACK);
        canvas.drawBitmap(background, 0.0f, 0.0f, paint);
        int freeSpace = cardBitmap.getHeight() - 32;
        int leftPosition = (cardBitmap.getWidth() - firstBitmap.getWidth()) / 2;
        int centerPosition = (cardBitmap.getWidth() - secondBitmap.getWidth()) / 2;
        int gap = firstPosition;
        int rightPosition = 0;
        // First overlay top: slot 0 gives 0; slot 1 centers it, or centers the first-over-second
        // stack when the second is also in slot 1; slot 2 puts it at the bottom, or just above the
        // second when both are in slot 2. Example: height 1000, first 200 tall, second 100 tall,
        // both in slot 1: freeSpace 968, firstTop (968-200-100)/2 = 334, drawn at 350.
        int firstTop = gap != 1 ? gap != 2 ? 0 : secondPosition != 2 ? freeSpace - firstBitmap.getHeight() : (freeSpace - firstBitmap.getHeight()) - secondBitmap.getHeight() : secondPosition != 1 ? (freeSpace - firstBitmap.getHeight()) / 2 : ((freeSpace - firstBitmap.getHeight()) - secondBitmap.getHeight()) / 2;
        int secondPos = secondPosition;
        // Second overlay top, placed below the first when they share a slot: slot 1 with the first
        // also in slot 1 gives 334+200 = 534 in the example above, drawn at 550; slot 2 is flush
        // with the bottom of the band; any other slot starts under the first when it is in slot 0,
        // else at 0.
        int secondTop = secondPos == 1 ? (firstPosition == 1 ? ((freeSpace - secondBitmap.getHeight()) - firstBitmap.getHeight()) / 2 + firstBitmap.getHeight() : (freeSpace - secondBitmap.getHeight()) / 2) : secondPos != 2 ? firstPosition == 0 ? firstBitmap.getHeight() : 0 : freeSpace - secondBitmap.getHeight();
        Bitmap bitmap = firstBitmap;
        // Only slots 0 to 2 are drawn; a larger stored index leaves the overlay off the card.
        if (bitmap != null && firstPosition >= 0 && firstPosition < 3) {
            canvas.drawBitmap(bitmap, leftPosition, firstTop + 16, paint);
        }
        Bitmap bitmap2 = secondBitmap;
        if (bitmap2 != null && secondPosition >= 0 && secondPosition < 3) {
            Canvas canvas = this.canvas;
            rightPosition = secondTop + 16;
            canvas.drawBitmap(bitmap2, centerPosition, rightPosition, paint);
        }
    }

}
