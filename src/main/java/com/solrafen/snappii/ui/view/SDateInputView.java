/*
 * createView configures the view from a DatetimeInput control and turns it into a non-editable,
 * non-focusable click target that is its own click listener. A click opens a date picker, a time
 * picker, or a date picker followed by a time picker, depending on the data type, starting from
 * the current value or from now. onPicked stores the chosen moment, shows its text and notifies
 * both listeners; setValue stores a clone of the given value and updates only the text, with no
 * notification. setValue(null) stores an empty value, so the value is never null.
 */
package com.solrafen.snappii.ui.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SCalendarValue;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * A date, time or date-and-time input: a click opens the pickers the data type needs and the chosen moment
 * becomes the value, shown as local text.
 */
public class SDateInputView extends SEditTextView implements View.OnClickListener, SView<SCalendarValue> {
    private SCalendarValue value = SCalendarValue.createEmpty();
    /**
     * Date and time until setDataType is called; createView sets it from the control's format.
     */
    private DataType dataType = DataType.DATETIME;
    /**
     * A do-nothing listener instead of null, so notifying needs no null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    public SDateInputView(Context context, String themeName) {
        super(context, themeName);
    }

    public static SDateInputView createView(Context context, DatetimeInput control) {
        SDateInputView view = new SDateInputView(context, control.getInputThemeName());
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.setRequired(control.isRequired());
        view.setDataType(control.getFormat());
        if (StringUtils.isNotBlank(control.getPlaceHolder())) {
            view.setHint(control.getPlaceHolder());
        }
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // TYPE_NULL and no focus keep the soft keyboard from opening, so user input goes through
        // the pickers.
        view.setInputType(InputType.TYPE_NULL);
        view.setFocusable(false);
        view.setOnClickListener(view);
        return view;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored when either the platform enabled flag or the view-level SView flag is
        // off.
        if (!isEnabled() || !isViewEnabled()) {
            return;
        }
        // Starts from now; a non-empty value with a calendar replaces that time, so the pickers
        // open on the current value. Only the millis are copied, so the pickers edit a separate
        // Calendar until onPicked stores it.
        Calendar calendar = Calendar.getInstance();
        if (!value.isEmpty() && value.getCalendar() != null) {
            calendar.setTimeInMillis(value.getCalendar().getTimeInMillis());
        }
        if (dataType == DataType.TIME) {
            pickTime(calendar);
        } else {
            pickDate(calendar);
        }
    }

    private void pickDate(final Calendar calendar) {
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only year, month and day change; the time fields keep the previous value's time
                // or the current time, so picking a date at 14:35 leaves 14:35 in a DATE value.
                calendar.set(year, month, dayOfMonth);
                // DATETIME chains into the time picker on the same calendar; DATE and every other
                // type except TIME finish here.
                if (dataType == DataType.DATETIME) {
                    pickTime(calendar);
                } else {
                    onPicked(calendar);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(final Calendar calendar) {
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are zeroed, so picking 9:05 gives exactly 09:05:00.000.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                onPicked(calendar);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getContext())).show();
    }

    private void onPicked(Calendar calendar) {
        // Marks the value as set: no longer empty and no longer the default.
        value.setCalendar(calendar);
        value.setEmpty(false);
        value.setDefault(false);
        setText(value.getTextValue());
        // The inherited listener may be null; sViewListener receives the value only when
        // wantReceive says it wants values.
        if (listener != null) {
            listener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    @Override
    public SCalendarValue getValue() {
        return value;
    }

    @Override
    public void setValue(SCalendarValue value) {
        // Keeps a clone made for this control id rather than the given object; null becomes an
        // empty value. No listener is notified here.
        this.value = value != null ? value.clone(getControlId()) : SCalendarValue.createEmpty();
        setText(this.value.getTextValue());
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // null falls back to the do-nothing listener.
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }
}
