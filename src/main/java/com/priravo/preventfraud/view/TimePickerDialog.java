/*
 * Wraps a TimePicker in an AlertDialog with confirm and cancel buttons, and reports the chosen
 * hour and minute to a listener on confirm. The constructor resolves the theme, inflates the
 * picker layout from the themed context and seeds the picker. From then on the picker holds the
 * live time, which setTime changes and instance state saves and restores.
 */
package com.priravo.preventfraud.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.priravo.preventfraud.R;

public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {

    private final TimePicker picker;
    private final OnTimeSetListener listener;
    /**
     * Initial hour and minute, used only to seed the picker; setTime does not change them.
     */
    private final int hour;
    private final int minute;

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    public TimePickerDialog(Context context,
                            OnTimeSetListener listener, int hour, int minute,
                            boolean is24HourView) {
        this(context, 0, listener, hour, minute, is24HourView);
    }

    public TimePickerDialog(Context context, int theme,
                            OnTimeSetListener listener, int hour, int minute, boolean is24HourView) {
        // Theme 0 is replaced by the device's light dialog theme. Other values are used as given.
        super(context, resolveDialogTheme(context, theme));
        this.listener = listener;
        this.hour = hour;
        this.minute = minute;
        // getContext returns the context wrapped with the dialog theme, so the inflated picker
        // takes that theme.
        final Context themeContext = getContext();
        final LayoutInflater inflater = LayoutInflater.from(themeContext);
        final View view = inflater.inflate(R.layout.time_picker_dialog, null);
        setView(view);
        // This dialog handles both of its buttons in onClick.
        setButton(DialogInterface.BUTTON_POSITIVE, "确定", this);
        setButton(DialogInterface.BUTTON_NEGATIVE, "取消", this);
        picker = (TimePicker) view.findViewById(R.id.timePicker);
        picker.setIs24HourView(is24HourView);
        picker.setCurrentHour(this.hour);
        picker.setCurrentMinute(this.minute);
        picker.setOnTimeChangedListener(this);
    }

    static private int resolveDialogTheme(Context context, int resid) {
        if (resid == 0) {
            return android.R.style.Theme_DeviceDefault_Light_Dialog;
        } else {
            return resid;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Cancel goes through cancel, so a cancel listener set on the dialog also fires; the
            // time listener is not called.
            case BUTTON_NEGATIVE:
                cancel();
                break;
            case BUTTON_POSITIVE:
                if (listener != null) {
                    // Reports the picker's current values, including edits made since the dialog
                    // opened, before dismissing.
                    listener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute());
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Changes are not tracked here; the time is read from the picker on confirm.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    }

    /**
     * Sets the current time.
     *
     * @param hour   The current hour within the day.
     * @param minute The current minute within the hour.
     */
    public void setTime(int hour, int minute) {
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // The picker's state is added to the dialog's own saved state under three keys, which
        // onRestoreInstanceState reads back.
        state.putInt("hour", picker.getCurrentHour());
        state.putInt("minute", picker.getCurrentMinute());
        state.putBoolean("is24hour", picker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final int hour = savedInstanceState.getInt("hour");
        final int minute = savedInstanceState.getInt("minute");
        // 24-hour mode is restored before the hour so the picker shows the hour in the right
        // format.
        picker.setIs24HourView(savedInstanceState.getBoolean("is24hour"));
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }
}
