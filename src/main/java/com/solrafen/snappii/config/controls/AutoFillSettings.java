/*
 * Holds what a form needs to fill its inputs from a data source row: which source, how rows are
 * sorted and filtered, an optional aggregate function, and a list of field mappings whose use is
 * switched by useFieldsMapping. Every member is a plain accessor. The sort conditions, filter
 * conditions and mapping list start as new objects, so reading them needs no null check.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.List;

/**
 * How a form fills its inputs from a data source row when it opens.
 */
public class AutoFillSettings {

    private boolean useFieldsMapping;
    /**
     * Zero until setDataSourceId is called.
     */
    private int dataSourceId;
    /**
     * Has no default, so it stays null until setAggregateFunction is called.
     */
    private AggregateFunction aggregateFunction;
    private ParsingUtils.ServerSortConditions sortOptions = new ParsingUtils.ServerSortConditions();
    private ServerSearchConditions filterOptions = new ServerSearchConditions();
    /**
     * Has no setter; getFieldsMapping returns this list itself, so callers add and remove mappings
     * through that reference.
     */
    private List<DataMapping> fieldsMapping = new ArrayList<>();

    public boolean isUseFieldsMapping() {
        return useFieldsMapping;
    }

    public void setUseFieldsMapping(boolean useFieldsMapping) {
        this.useFieldsMapping = useFieldsMapping;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    public ParsingUtils.ServerSortConditions getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(ParsingUtils.ServerSortConditions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public ServerSearchConditions getFilterOptions() {
        return filterOptions;
    }

    public void setFilterOptions(ServerSearchConditions filterOptions) {
        this.filterOptions = filterOptions;
    }

    public List<DataMapping> getFieldsMapping() {
        return fieldsMapping;
    }
}
