package com.solrafen.snappii.values;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.solrafen.snappii.database.DatasourceItem;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The labels chosen in a choice list and, for a list fed by a data source, the items they stand for.
 */
public class SListValue extends SValue {

    private static final long serialVersionUID = -6239484733624014315L;

    private Set<String> data = new LinkedHashSet<>();
    private Set<DatasourceItem> dataSourceItems;

    public SListValue() {
        super();
    }

    public SListValue(String controlId) {
        super(controlId);
    }

    public static SListValue createEmpty() {
        SListValue value = new SListValue();
        value.setEmpty(true);
        return value;
    }

    protected final void copyTo(SListValue dst) {
        super.copyTo(dst);
        dst.data = new LinkedHashSet<>(data);
        dst.dataSourceItems = dataSourceItems != null ? new LinkedHashSet<>(dataSourceItems) : null;
    }

    @Override
    public SListValue clone(String controlId) {
        SListValue dst = new SListValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    public Set<String> getData() {
        return data;
    }

    public void setData(Set<String> data) {
        this.data = data != null ? data : new LinkedHashSet<String>();
    }

    public Set<DatasourceItem> getDataSourceItems() {
        return dataSourceItems;
    }

    public void setDataSourceItems(Set<DatasourceItem> dataSourceItems) {
        this.dataSourceItems = dataSourceItems;
    }

    @Override
    public String getTextValue() {
        return Joiner.on(", ").join(data);
    }

    @Override
    public void setTextValue(String textValue) {
        if (!StringUtils.equals(textValue, getTextValue())) {
            data = Sets.newLinkedHashSet(Splitter.on(',').trimResults().omitEmptyStrings()
                    .split(StringUtils.defaultString(textValue)));
        }
    }
}
