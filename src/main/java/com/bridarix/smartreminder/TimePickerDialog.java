/*
 * A DialogFragment that picks an hour and minute on a radial picker, plus a repeat check box, a
 * weekday radio button and a date, and hands all of them to an OnTimeSetListener when the confirm
 * button is pressed. newInstance stores the callback and initial time in fields that onCreateView
 * and onCancel read later, so the fragment is meant to be created through it. Confirming sets
 * timeSet before dismissing, which makes onDismiss skip the dismiss listener; cancelling calls the
 * callback's onCancel and then any cancel listener.
 */
package com.bridarix.smartreminder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioGroup;

import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import java.util.Locale;

import static com.sleepbot.datetimepicker.time.TimePickerDialog.HOUR_INDEX;
import static com.sleepbot.datetimepicker.time.TimePickerDialog.MINUTE_INDEX;

/**
 * Picks a reminder time on a RadialPickerLayout, plus either a date (one-off) or a weekday
 * (repeated every week). The dismiss and cancel listeners run only when the dialog closes
 * without a time being set.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        /**
         * repeatId is the view id of the checked weekday button, or -1 when none is checked; date
         * is formatted as dd.MM.yyyy.
         */
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, boolean repeat, int repeatId, String date);

        void onCancel();
    }

    private OnTimeSetListener callback;
    private int initialHour;
    private int initialMinute;
    private boolean is24HourMode;
    /**
     * Set only by the confirm button, before dismiss, so that onDismiss can tell a confirmed close
     * from any other close.
     */
    private boolean timeSet = false;
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog timePickerDialog = new TimePickerDialog();
        timePickerDialog.callback = callback;
        timePickerDialog.initialHour = hourOfDay;
        timePickerDialog.initialMinute = minute;
        timePickerDialog.is24HourMode = is24HourMode;
        return timePickerDialog;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog with no title bar, so the view from onCreateView fills the whole window.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_picker_dialog, container, false);
        final RadialPickerLayout timePicker = (RadialPickerLayout) view.findViewById(R.id.timePicker);
        timePicker.initialize(getActivity(), initialHour, initialMinute, is24HourMode, false);
        // The picker opens on the hour ring, without animation.
        timePicker.setCurrentItemShowing(HOUR_INDEX, false);
        // The picker reports each touch here; after the hour it goes on to the minutes
        timePicker.setOnValueSelectedListener(new RadialPickerLayout.OnValueSelectedListener() {
            @Override
            public void onValueSelected(int pickingIndex, int newValue, boolean autoAdvance) {
                // Minute picks and hour picks that don't ask to auto-advance leave the picker
                // where it is.
                if (pickingIndex == HOUR_INDEX && autoAdvance)
                    timePicker.setCurrentItemShowing(MINUTE_INDEX, true);
            }
        });
        final CompoundButton repeatCheck = (CompoundButton) view.findViewById(R.id.repeatCheck);
        final RadioGroup dayGroup = (RadioGroup) view.findViewById(R.id.dayGroup);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);

        view.findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeSet = true;
                // DatePicker months start at zero, hence the +1: day 5 with month index 2 gives
                // "05.03." followed by the four-digit year. Locale.US keeps the digits ASCII.
                String date = String.format(Locale.US, "%02d.%02d.%04d", datePicker.getDayOfMonth(), datePicker.getMonth() + 1, datePicker.getYear());
                // The date and the checked day are both passed whatever the repeat box says, so
                // the listener decides which one applies.
                callback.onTimeSet(timePicker, timePicker.getHours(), timePicker.getMinutes(), repeatCheck.isChecked(), dayGroup.getCheckedRadioButtonId(), date);
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Relies on the callback set by newInstance; the callback runs before any extra cancel
        // listener.
        callback.onCancel();
        if (onCancelListener != null)
            onCancelListener.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // After a confirmed time, timeSet is true and the dismiss listener is not told.
        if (!timeSet && onDismissListener != null)
            onDismissListener.onDismiss(dialog);
    }
}
