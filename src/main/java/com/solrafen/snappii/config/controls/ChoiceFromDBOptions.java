/*
 * Holds the settings for a choice input whose options come from a database data source: the source
 * and field ids, a parent multiple-input id, and sort and search conditions. The sort and search
 * holders start as empty instances, so their getters return non-null until a setter replaces them.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.List;

public class ChoiceFromDBOptions {
    private int dataSourceId;
    private String fieldId;
    private String parentMultipleInputId;
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    private ServerSearchConditions serverSearchConditions = new ServerSearchConditions();

    public ChoiceFromDBOptions() {
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getParentMultipleInputId() {
        return parentMultipleInputId;
    }

    public void setParentMultipleInputId(String parentMultipleInputId) {
        this.parentMultipleInputId = parentMultipleInputId;
    }

    /**
     * The list lives inside the ServerSortConditions wrapper; this getter reads it straight from
     * the wrapper.
     */
    public List<SortOption> getSortOptions() {
        return serverSortOptions.serverSortOptions;
    }

    /**
     * Replaces only the list held by the wrapper, not the wrapper itself.
     */
    public void setSortOptions(List<SortOption> sortOptions) {
        this.serverSortOptions.serverSortOptions = sortOptions;
    }

    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchConditions;
    }

    /**
     * Stores whatever is passed, including null, in place of the default instance.
     */
    public void setServerSearchOptions(ServerSearchConditions conditions) {
        this.serverSearchConditions = conditions;
    }
}
