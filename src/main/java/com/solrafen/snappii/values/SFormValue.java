package com.solrafen.snappii.values;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SFormValue extends SValue {

    private static final long serialVersionUID = 2904658224416264135L;

    private List<SValue> values = new ArrayList<>();
    private DatasourceItem datasourceItem;
    private int mode;
    private String key;
    private String parentControlId;

    public SFormValue() {
        super();
    }

    public SFormValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SFormValue dst) {
        super.copyTo(dst);
        dst.values = new ArrayList<>();
        for (SValue value : values) {
            dst.values.add(value.clone(value.getControlId()));
        }
        dst.datasourceItem = datasourceItem;
        dst.mode = mode;
        dst.key = key;
        dst.parentControlId = parentControlId;
    }

    @Override
    public SFormValue clone(String controlId) {
        SFormValue dst = new SFormValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    public List<SValue> getValues() {
        return values;
    }

    /**
     * Adds the value, or replaces the value already held for the same control.
     */
    public void addControlValue(SValue value) {
        if (value == null) {
            return;
        }
        for (int i = 0; i < values.size(); i++) {
            if (StringUtils.equals(values.get(i).getControlId(), value.getControlId())) {
                values.set(i, value);
                return;
            }
        }
        values.add(value);
    }

    public void addControlValues(Collection<? extends SValue> newValues) {
        for (SValue value : newValues) {
            addControlValue(value);
        }
    }

    public SValue getValueByControlId(String controlId) {
        return getValueByControlId(controlId, false);
    }

    /**
     * @param deep also look into the values of nested forms
     */
    public SValue getValueByControlId(String controlId, boolean deep) {
        for (SValue value : values) {
            if (StringUtils.equals(value.getControlId(), controlId)) {
                return value;
            }
        }
        if (deep) {
            for (SValue value : values) {
                if (value instanceof SFormValue) {
                    SValue found = ((SFormValue) value).getValueByControlId(controlId, false);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    public boolean containsValueForControl(String controlId) {
        return getValueByControlId(controlId) != null;
    }

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    /**
     * 0 none, 1 add, 2 edit (the data source submission the form makes).
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    @Override
    public String toString() {
        return getControlId() + values;
    }
}
