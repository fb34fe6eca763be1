/*
 * Presents an add/edit event form inside a separately built support AlertDialog, with a title,
 * description, start and end dates and times, and an all-day switch. Callers store data with
 * updateData, then call show(), which copies it into the form. From then on the date and time
 * TextViews hold the working state, and every check or save parses their text back with the two
 * SimpleDateFormats. Picker callbacks keep start from passing end, the positive button saves only
 * when start is strictly before end, and the negative button reports the untouched original
 * values.
 */
package com.solrafen.snappii.calendar;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This dialog is the listener for every picker, button and view click, but show() displays the
 * inner addEventDialog instead of itself.
 */
public class AddEventDialog extends AlertDialog implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener, DialogInterface.OnShowListener, android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * getBuilder reads okText and cancelText while init runs, so they must be set before init for
     * the buttons to carry them, as Builder.create does.
     */
    public String okText;
    public String cancelText;
    public String noTitleText;

    private SwitchCompat allDayCheckbox;
    private TextView evtStartDate;
    private TextView evtStartTime;
    private TextView evtEndDate;
    private TextView evtEndTime;
    private EditText evtTitle;
    private EditText evtDesc;
    private Calendar calendarStart = Calendar.getInstance();
    private Calendar calendarEnd = Calendar.getInstance();

    /**
     * Original range from updateData; show() loads it into the form and revertChanges reports it
     * unchanged.
     */
    private long timeInMillisStart;
    private long timeInMillisEnd;

    private DatePickerDialog datePickerDialog;

    /**
     * Set in onClick before a picker opens, so onDateSet and onTimeSet know which field to write.
     */
    private TextView selectedDateView;
    private TextView selectedTimeView;

    private android.support.v7.app.AlertDialog addEventDialog;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
    private TimePickerDialog timePickerDialog;
    public View addEventView;
    private CalendarListeners.OnEditEventListener onAddEventListener;
    private String title;
    private String desc;

    private boolean isNewElement = true;

    /**
     * This first init() runs while the label fields are still null; Builder.create sets them and
     * runs init() again.
     */
    private AddEventDialog(Context context) {
        super(context);
        init();
    }

    public void init() {
        // Each call inflates a fresh view and rebinds every widget, so a second init replaces what
        // the first built.
        addEventView = getLayoutInflater().inflate(R.layout.add_event, null, false);
        evtTitle = (EditText) addEventView.findViewById(R.id.event_title);
        evtDesc = (EditText) addEventView.findViewById(R.id.event_desc);
        evtStartDate = (TextView) addEventView.findViewById(R.id.date_picker_start);
        evtStartTime = (TextView) addEventView.findViewById(R.id.time_picker_start);
        evtEndDate = (TextView) addEventView.findViewById(R.id.date_picker_end);
        evtEndTime = (TextView) addEventView.findViewById(R.id.time_picker_end);
        allDayCheckbox = (SwitchCompat) addEventView.findViewById(R.id.all_day);

        // Initial values are placeholders, since onClick reseeds each picker from the field text;
        // false asks for a 12-hour clock to match timeFormat.
        datePickerDialog = new DatePickerDialog(getContext(), AddEventDialog.this, 1970, 1, 1);
        timePickerDialog = new TimePickerDialog(getContext(), AddEventDialog.this, 0, 0, false);

        allDayCheckbox.setOnClickListener(AddEventDialog.this);
        allDayCheckbox.setOnCheckedChangeListener(AddEventDialog.this);
        evtStartDate.setOnClickListener(AddEventDialog.this);
        evtEndDate.setOnClickListener(AddEventDialog.this);
        evtStartTime.setOnClickListener(AddEventDialog.this);
        evtEndTime.setOnClickListener(AddEventDialog.this);

        // init dialog
        addEventDialog = getBuilder(getContext()).create();
        // The positive button exists only once the dialog is shown, so its handler is attached in
        // onShow.
        addEventDialog.setOnShowListener(this);
    }

    private android.support.v7.app.AlertDialog.Builder getBuilder(Context context) {
        // The later setCancelable(true) overrides the earlier false; the positive button gets a
        // null listener here and its real handler in onShow.
        return new AlertDialog.Builder(context)
                .setView(addEventView)
                .setCancelable(false)
                .setCancelable(true)
                .setPositiveButton(okText,
                        null)
                .setNegativeButton(cancelText,
                        this)
                ;
    }

    private void setTimeVisibility() {
        if (allDayCheckbox.isChecked()) {
            evtStartTime.setVisibility(View.GONE);
            evtEndTime.setVisibility(View.GONE);
        } else {
            evtStartTime.setVisibility(View.VISIBLE);
            evtEndTime.setVisibility(View.VISIBLE);
        }
    }

    public void updateData(String newTitle, String newDesc, long timeInMillisStart, long timeInMillisEnd, boolean isNewElement) {
        this.isNewElement = isNewElement;
        this.title = newTitle;
        this.desc = newDesc;
        this.timeInMillisStart = timeInMillisStart;
        this.timeInMillisEnd = timeInMillisEnd;
    }

    @Override
    public void show() {
        // setChecked fires onCheckedChanged only when the state changes, so the explicit
        // setTimeVisibility call covers the case where it stays the same.
        addEventDialog.show();
        evtTitle.setText(title);
        evtDesc.setText(desc);
        calendarStart.setTimeInMillis(timeInMillisStart);
        calendarEnd.setTimeInMillis(timeInMillisEnd);
        updatePicker(evtStartDate, evtStartTime, calendarStart);
        updatePicker(evtEndDate, evtEndTime, calendarEnd);
        allDayCheckbox.setChecked(CalendarHelper.isAllDay(calendarStart, calendarEnd));
        setTimeVisibility();
    }

    private void updatePicker(TextView evtDate, TextView evtTime, Calendar calendar) {
        evtDate.setText(dateFormat.format(calendar.getTime()));
        evtTime.setText(timeFormat.format(calendar.getTime()));
    }

    /**
     * With all-day on, the time fields are ignored: start uses the time from getTimeCalendar(0, 0)
     * and end the time from getTimeCalendar(23, 59), both reparsed through timeFormat, so seconds
     * and milliseconds come out zero.
     */
    private boolean saveChanges() {
        String title = evtTitle.getText().toString();
        if (title.length() == 0) {
            title = noTitleText;
        }
        if (allDayCheckbox.isChecked()) {
            calendarStart.setTimeInMillis(parseToCalendar(evtStartDate).getTimeInMillis());
            calendarEnd.setTimeInMillis(parseToCalendar(evtEndDate, timeFormat.format(CalendarHelper.getTimeCalendar(23, 59).getTime())).getTimeInMillis());
        } else {
            calendarStart.setTimeInMillis(parseToCalendar(evtStartDate, evtStartTime).getTimeInMillis());
            calendarEnd.setTimeInMillis(parseToCalendar(evtEndDate, evtEndTime).getTimeInMillis());
        }

        // Equal times also fail: start and end both Mon 10:00 AM makes before() false, so a toast
        // shows, the listener is not called and the dialog stays open.
        if (!calendarStart.before(calendarEnd)) {
            Toast.makeText(getContext(), "End time should be greater then start time", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (onAddEventListener != null)
            onAddEventListener.onSave(title,
                    evtDesc.getText().toString(),
                    calendarStart.getTimeInMillis(),
                    calendarEnd.getTimeInMillis());
        return true;
    }

    private Calendar parseToCalendar(TextView date) {
        return parseToCalendar(date.getText().toString(), timeFormat.format(CalendarHelper.getTimeCalendar(0, 0).getTime()));
    }

    private Calendar parseToCalendar(TextView date, String time) {
        return parseToCalendar(date.getText().toString(), time);
    }

    private Calendar parseToCalendar(TextView date, TextView time) {
        return parseToCalendar(date.getText().toString(), time.getText().toString());
    }

    /**
     * Takes the day from the date text and the hour and minute from the time text; the aa field
     * turns 02:30 PM into hour 14. On a parse failure the error is logged and the calendar still
     * holds the current moment.
     */
    private Calendar parseToCalendar(String date, String time) {
        Calendar calendar = Calendar.getInstance();
        try {
            Date d = dateFormat.parse(date);
            Date t = timeFormat.parse(time);
            d.setHours(t.getHours());
            d.setMinutes(t.getMinutes());
            calendar.setTime(d);
        } catch (ParseException e) {
            Log.d("Parse exception", e.getMessage());
        }
        return calendar;
    }

    /**
     * Sends the values stored by updateData, not the edited form, so the listener can restore the
     * original event.
     */
    private void revertChanges() {
        if (onAddEventListener != null)
            onAddEventListener.onCancel(title,
                    desc,
                    timeInMillisStart,
                    timeInMillisEnd);
    }

    public void setOnEditListener(CalendarListeners.OnEditEventListener onAddEventListener) {
        this.onAddEventListener = onAddEventListener;
    }

    /**
     * Clicks on the all-day switch also arrive here and match no branch. The time branch parses
     * against the start date, but only hour and minute are read.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.date_picker_start || id == R.id.date_picker_end) {
            selectedDateView = (TextView) v;
            Calendar date = parseToCalendar(selectedDateView);
            datePickerDialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setTitle("");
            datePickerDialog.show();
        } else if (id == R.id.time_picker_start || id == R.id.time_picker_end) {
            selectedTimeView = (TextView) v;
            Calendar time = parseToCalendar(evtStartDate, selectedTimeView);
            timePickerDialog.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
            timePickerDialog.show();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar date = CalendarHelper.getCalendar(year, monthOfYear, dayOfMonth);
        selectedDateView.setText(dateFormat.format(date.getTime()));
        if (selectedDateView.getId() == R.id.date_picker_start) {
            if (!date.before(parseToCalendar(evtEndDate))) {
                evtEndDate.setText(dateFormat.format(date.getTime()));
            }
        } else {
            if (date.before(parseToCalendar(evtStartDate)))
                evtStartDate.setText(dateFormat.format(date.getTime()));
        }

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar time = CalendarHelper.getTimeCalendar(hourOfDay, minute);
        selectedTimeView.setText(timeFormat.format(time.getTime()));
        time = parseToCalendar(selectedTimeView.getId() == R.id.time_picker_start ? evtStartDate : evtEndDate, selectedTimeView);
        if (selectedTimeView.getId() == R.id.time_picker_start) {
            if (!time.before(parseToCalendar(evtEndDate, evtEndTime))) {
                evtEndTime.setText(timeFormat.format(time.getTime()));
            }
        } else {
            if (time.before(parseToCalendar(evtStartDate, evtStartTime)))
                evtStartTime.setText(timeFormat.format(time.getTime()));
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        ((android.support.v7.app.AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveChanges()) addEventDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == DialogInterface.BUTTON_NEGATIVE) {
            revertChanges();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        setTimeVisibility();
    }

    /**
     * Holds button labels with English defaults; the no-title text has no setter and keeps its
     * default.
     */
    public static class Builder extends AlertDialog.Builder {
        private String okText = "Ok";
        private String cancelText = "Cancel";
        private String noTitleText = "(No title)";

        public Builder(Context context) {
            super(context);
        }

        public Builder setOkText(String okText) {
            this.okText = okText;
            return this;
        }

        public String getOkText() {
            return okText;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public String getCancelText() {
            return cancelText;
        }

        public String getNoTitleText() {
            return noTitleText;
        }

        @Override
        public AddEventDialog create() {
            AddEventDialog dialog = new AddEventDialog(getContext());
            setCancelable(false)
                    .setCancelable(true)
                    .setPositiveButton(okText,
                            null)
                    .setNegativeButton(cancelText,
                            dialog);
            dialog.okText = getOkText();
            dialog.cancelText = getCancelText();
            dialog.noTitleText = getNoTitleText();
            // Rebuilds the view and inner dialog now that the labels are set.
            dialog.init();
            return dialog;
        }
    }
}
