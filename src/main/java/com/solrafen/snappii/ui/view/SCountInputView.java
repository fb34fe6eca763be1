/*
 * Provides a numeric text field with minus and plus image buttons that step its count value by
 * one. The value is clamped to a configured minimum and maximum before being stored. Each accepted
 * change is stored through setValue, which clones the value and notifies the listener, and is then
 * passed to a CountUpdaterImp. UpdaterImpFactory chooses that updater: a cell-view updater writes
 * the count to the data source, and the form updater does nothing.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.controls.CountInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SCountValue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class SCountInputView extends SEditTextView implements View.OnClickListener, SView<SCountValue> {

    private SCountValue value;
    private ImageView minusButton;
    private ImageView plusButton;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private BigDecimal minValue;
    private BigDecimal maxValue;
    CountUpdaterImp countUpdaterImp;

    public SCountInputView(Context context, String themeName) {
        super(context, themeName);
    }

    public static SCountInputView createView(Context context, CountInput countInput, CountUpdaterImp updaterImp) {
        SnappiiApplication.getConfig().getInitTextSize();
        SnappiiApplication.getConfig().getScale();

        SCountInputView countInputView = new SCountInputView(context, countInput.getInputThemeName());
        countInputView.setGravity(Gravity.CENTER);
        // Not focusable, so the count is changed through the buttons rather than typed in.
        countInputView.setFocusable(false);
        countInputView.setControlId(countInput.getControlId());
        countInputView.setFrame(countInput.getFrame());
        countInputView.setMinValue(countInput.getMinValue());
        countInputView.setMaxValue(countInput.getMaxValue());
        countInputView.setCountUpdaterImp(updaterImp);

        return countInputView;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        minusButton = new ImageView(getContext());
        minusButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        minusButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_remove_black, null));
        minusButton.setContentDescription(getResources().getString(R.string.decreaseButton));
        minusButton.setClickable(true);
        minusButton.setOnClickListener(this);
        // The minus button goes into the group before the text and the plus button into the group
        // after it, as set up by the parent's init.
        beforeTextGroup.addView(minusButton);
        plusButton = new ImageView(getContext());
        plusButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        plusButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_add_black, null));
        plusButton.setContentDescription(getResources().getString(R.string.increaseButton));
        plusButton.setClickable(true);
        plusButton.setOnClickListener(this);
        afterTextGroup.addView(plusButton);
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
    public SCountValue getValue() {
        return value;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(final String id) {
        controlId = id;
    }

    @Override
    public void setValue(SCountValue value) {
        // Stores a clone bound to this view's control id, then shows its text; the listener is
        // told only if it wants updates.
        this.value = value.clone(getControlId());
        setText(this.value.getTextValue());
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        super.setViewEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    public void setMinValue(int value) {
        minValue = new BigDecimal(value);
    }

    public void setMaxValue(int value) {
        maxValue = new BigDecimal(value);
    }

    @Override
    public void onClick(View v) {
        // Works in BigDecimal and clamps the stepped value. For example, with a range of 0 to 5,
        // plus at 5 gives 6, which is clamped back to 5; that equals the current value, so nothing
        // is stored or sent.
        BigDecimal current = value.decimalValue();
        BigDecimal nw;
        if (v.equals(minusButton)) {
            nw = current.subtract(BigDecimal.ONE);
        } else if (v.equals(plusButton)) {
            nw = current.add(BigDecimal.ONE);
        } else {
            return;
        }
        // a max value of zero means there is no upper bound
        if (nw.compareTo(minValue) < 0) {
            nw = minValue;
        } else if (nw.compareTo(maxValue) > 0 && (!maxValue.equals(BigDecimal.ZERO))) {
            nw = maxValue;
        }
        if (nw.compareTo(value.decimalValue()) != 0) {
            // newValue is the same object as value, so its text changes in place before setValue
            // stores a clone of it.
            SCountValue newValue = value;
            newValue.setTextValue(nw.toString());
            setValue(newValue);
            // Runs only when the count actually changed, which skips writes at the limits.
            countUpdaterImp.update(getValue());
        }
    }

    public void setCountUpdaterImp(CountUpdaterImp countUpdaterImp) {
        this.countUpdaterImp = countUpdaterImp;
    }

    static class CellViewCountUpdaterImp extends CountUpdaterImp {

        public CellViewCountUpdaterImp(CountInput control) {
            super(control);
        }

        @Override
        public void update(SCountValue value) {
            // Builds a one-entry map from the control's field id to the new decimal text and
            // updates the data-source item identified by the value's primary key. Failures are
            // logged and not rethrown.
            FieldId fieldId = control.getFieldId();
            Map<String, String> item = new HashMap<String, String>();
            item.put(fieldId.getId(), value.decimalValue().toString());
            try {
                DataSourceManager.getInstance().update(Integer.valueOf(-2), value.getDsItemPrimaryKey(), item);
            } catch (Exception e) {
                Timber.e(e, "on updateCount");
            }
        }
    }

    static class UniversalFormUpdaterImp extends CountUpdaterImp {

        public UniversalFormUpdaterImp(CountInput control) {
            super(control);
        }

        @Override
        public void update(SCountValue value) {
        }
    }

    /**
     * Each updater keeps the CountInput it was built for, so update can read its field id.
     */
    static abstract class CountUpdaterImp {

        CountInput control;

        public CountUpdaterImp(CountInput control) {
            this.control = control;
        }

        public abstract void update(SCountValue value);
    }

    static class UpdaterImpFactory {
        public static CountUpdaterImp getCountUpdaterImp(boolean isCellView, CountInput control) {
            if (isCellView) {
                return new CellViewCountUpdaterImp(control);
            } else {
                return new UniversalFormUpdaterImp(control);
            }
        }
    }

}
