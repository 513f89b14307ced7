/*
 * Sets and stops a countdown whose end time, in SystemClock.elapsedRealtime milliseconds, is kept
 * as a Long in an ItemSource, with 0 meaning no timer. A click while the end lies ahead clears it;
 * otherwise a dialog with a 1 to 60 minute picker sets a new end on OK. Attach creates a TextView
 * showing the remaining time, refreshed every second by a task posted on it while the end is
 * ahead; detach stops the task and drops the view.
 */
package app.colorpicker;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seltenex.spectrolizer.MediaHelper;

/** ListItem used to set and start/stop a timer */
public class TimerItem extends DialogItem {
    public TimerItem(CharSequence label) {
        super(label);
    }

    protected ItemSource source;
    protected TextView timeLabel;
    private boolean finished = false;
    private boolean running = false;
    private boolean ticking = false;

    /**
     * Reposts itself only while ticking is set and the label exists; once updateTicker clears
     * ticking, the next run does nothing, which ends the chain.
     */
    private final Runnable tickTask=new Runnable() {
        @Override
        public void run() {
            if(ticking && timeLabel!=null){
                updateLabel(getTargetTime());
                timeLabel.postDelayed(tickTask,1000);
            }
        }
    };

    @Override
    public boolean isAccessoryViewPrimary() {
        return finished;
    }

    @Override
    public boolean isSingleLine() {
        return true;
    }

    @Override
    public View getAccessoryView() {
        return timeLabel;
    }

    /**
     * Clearing to 0 and then calling notifyChanged(true) sets the label to "--:--" and stops the
     * ticker through setRunning(false).
     */
    @Override
    public void performClick() {
        if(getTargetTime()>SystemClock.elapsedRealtime()) {
            saveTargetTime(0L);
            notifyChanged(true);
        } else {
            super.performClick();
        }
    }

    @Override
    public void notifyChanged(boolean parentsUpdated) {
        if(parentsUpdated && timeLabel!=null)
            updateLabel(getTargetTime());
        super.notifyChanged(parentsUpdated);
    }

    @Override
    public void attach(ItemHolder holder) {
        super.attach(holder);
        if (timeLabel ==null)
            createLabel();
    }

    @Override
    public void detach() {
        super.detach();
        if(timeLabel!=null)
            clearLabel();
    }

    public void setSource(ItemSource source){
        this.source=source;
    }

    /**
     * The source must hold a non-null Long, since callers unbox it to compare it with the clock.
     */
    protected Long getTargetTime(){
        return (Long) source.getValue();
    }

    protected void saveTargetTime(Long time){
        source.setValue(time);
        notifyChildren();
    }

    /**
     * With the default format the subtitle shows which action a click would take: stopping a
     * running timer or setting a new one.
     */
    @Override
    protected String getFormatArgument() {
        if(getTargetTime()>SystemClock.elapsedRealtime()){
            return "[ Stop ]";
        } else {
            return "[ Set ]";
        }
    }

    protected void createLabel(){
        timeLabel =new TextView(AppContext.getContext());
        timeLabel.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        timeLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        updateLabel(getTargetTime());
    }

    /**
     * Stops the ticker before dropping the label, because updateTicker removes the posted task
     * through that label.
     */
    protected void clearLabel(){
        running=false;
        updateTicker();
        timeLabel =null;
    }

    /**
     * Example: a target 90000 ms ahead shows formatDurationMs(90000) and starts ticking; a target
     * of 0 shows "--:--"; a past nonzero target shows formatDurationMs(0). setRunning's
     * notifyChanged calls back into this method, but the second pass finds running unchanged and
     * stops there.
     */
    protected void updateLabel(long targetTime){
        String label;
        long now = SystemClock.elapsedRealtime();
        long diff = targetTime-now;
        if(diff>0){
            label= MediaHelper.formatDurationMs(diff);
            setRunning(true);
        } else {
            label = targetTime == 0 ?
                    "--:--" : MediaHelper.formatDurationMs(0);
            setRunning(false);
        }
        timeLabel.setText(label);
    }

    protected void setRunning(boolean running){
        if(this.running!=running){
            this.running=running;
            updateTicker();
            notifyChanged(true);
        }
    }

    /**
     * Acts only when running and ticking disagree, posting or removing the task and then bringing
     * ticking into step.
     */
    private void updateTicker(){
        if(running!=ticking){
            if(running){
                timeLabel.postDelayed(tickTask,1000);
            } else {
                timeLabel.removeCallbacks(tickTask);
            }
            ticking=running;
        }
    }

    private final NumberPicker.OnValueChangeListener minutesListener
            =new NumberPicker.OnValueChangeListener(){

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            setMinutes(newVal);
        }
    };

    /**
     * Example: with 5 minutes picked the end time becomes now plus 300000 ms.
     */
    protected void onPositive(){
        saveTargetTime(SystemClock.elapsedRealtime()+getMinutes()*60000L);
        notifyChanged(true);
    }

    protected void onNegative(){

    }

    private final DialogInterface.OnClickListener buttonListener
            =new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cancel, the only other button the dialog sets, goes to onNegative.
            if(which==DialogInterface.BUTTON_POSITIVE)
                onPositive();
            else
                onNegative();
        }
    };

    @Override
    protected void configureDialog(AlertDialog.Builder builder) {
        NumberPicker picker =new NumberPicker(AppContext.getContext());
        picker.setOnValueChangedListener(minutesListener);
        picker.setMaxValue(60);
        picker.setMinValue(1);
        // The picker starts at the last chosen value, which the minutes field keeps across
        // dialogs, within a range of 1 to 60.
        picker.setValue(minutes);
        builder.setView(picker);
        builder.setPositiveButton(android.R.string.ok,buttonListener);
        builder.setNegativeButton(android.R.string.cancel,buttonListener);
    }
    private int minutes=1;

    protected int getMinutes(){
        return minutes;
    }

    protected void setMinutes(int value){
        minutes=value;
    }
}
