/*
 * Lets the user pick a date, a time or both through Android dialogs and writes the result as a
 * local string into a PDF field. The constructor seeds the shared calendar from the field's
 * current value. run clears the chosen flags and opens the date dialog, or the time dialog when
 * only time is needed. Each dialog writes its part into the calendar and calls notifyChosen, which
 * opens the time dialog after the date when both are needed and reports the formatted value once
 * every required part is set.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class SetDateTimeValueAction extends SetItemValueAction {
    private boolean needChooseDate;
    private boolean needChooseTime;
    private Context context;
    private Calendar calendar;

    /**
     * Set by the dialog callbacks and cleared by run; notifyChosen compares them with the need
     * flags to decide whether to wait, open the time dialog or finish.
     */
    private boolean isDateChosen = false;
    private boolean isTimeChosen = false;

    public SetDateTimeValueAction(Context context, String filedName, PdfField itemOptions,
                                  boolean needChooseDate, boolean needChooseTime) {
        super(filedName, itemOptions);
        this.needChooseDate = needChooseDate;
        this.needChooseTime = needChooseTime;
        calendar = Calendar.getInstance();
        this.context = context;
        initCalendar();
    }

    private void initCalendar() {
        // The parse format follows the flags; with neither flag set it falls back to "time".
        String dateType = needChooseDate && needChooseTime ? "datetime" :
                needChooseDate ? "date" : "time";

        Date date = DateTimeUtils.localStringToDate(getItemOptions().value, dateType);
        // When parsing yields null the calendar keeps the moment from Calendar.getInstance, so the
        // dialogs open on the current date and time.
        if (date != null) {
            calendar.setTime(date);
        }
    }

    @Override
    public int getIcon() {
        if (needChooseDate && needChooseTime) {
            return R.drawable.datetime;
        } else if (needChooseDate) {
            return R.drawable.date;
        } else if (needChooseTime) {
            return R.drawable.time;
        }
        // Reached only when neither date nor time is needed.
        return R.drawable.datetime;
    }

    public void notifyChosen() {
        // The date is required but not yet picked, so wait for the date dialog.
        if (needChooseDate != isDateChosen) return;
        // date is done, the time is still to be picked
        if (needChooseTime != isTimeChosen) {
            chooseTime();
            return;
        }

        // Example: with both flags set, Done in the date dialog sets isDateChosen and this method
        // opens the time dialog; the time callback's call then reaches this point and formats as
        // DATETIME.
        DataType type = DataType.DATETIME;
        if (needChooseDate && needChooseTime) {
            type = DataType.DATETIME;
        } else if (needChooseDate) {
            type = DataType.DATE;
        } else if (needChooseTime) {
            type = DataType.TIME;
        }
        // Only the fields set by the dialogs change, so seconds and milliseconds keep what the
        // calendar held before.
        String str = DateTimeUtils.convertDateToLocalString(calendar.getTime(), type);
        notifyValueChanged(str);
    }

    @Override
    public void run() {
        isDateChosen = false;
        isTimeChosen = false;
        if (needChooseDate) {
            chooseDate();
        } else if (needChooseTime) {
            chooseTime();
        }
    }

    private void chooseDate() {
        // With a null listener the date is read only in the custom Done button, so dismissing the
        // dialog leaves the calendar and the field unchanged.
        DatePickerDialog dpd = new DatePickerDialog(
                context,
                null,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        dpd.setButton(DatePickerDialog.BUTTON_POSITIVE, Utils.getLocalString("doneButton", "Done"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DatePicker datePicker = ((DatePickerDialog) dialog).getDatePicker();

                        calendar.set(Calendar.YEAR, datePicker.getYear());
                        calendar.set(Calendar.MONTH, datePicker.getMonth());
                        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                        isDateChosen = true;
                        notifyChosen();
                    }
                });
        dpd.show();
    }

    private void chooseTime() {
        TimePickerDialog tpd = new TimePickerDialog(
                context,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);

                        isTimeChosen = true;
                        notifyChosen();
                    }
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false);
        tpd.show();
    }
}
