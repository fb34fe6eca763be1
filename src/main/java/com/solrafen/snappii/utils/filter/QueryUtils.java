/*
 * Builds a select query for an advanced control from its data source id, sort options and server
 * search options applied with the filter text.
 */
package com.solrafen.snappii.utils.filter;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.database.query.SelectDataQuery;

public class QueryUtils {



    public static SelectDataQuery createQueryForControl(AdvancedControl control, String filterText) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        query.setSortOptions(control.getSortOptions());

        // Assign ServerSearchOption
        control.getServerSearchOptions().assignToQuery(filterText, query);

        if (ControlType.FRAME.equals(control.getControlType())) {
            // Integer.MAX_VALUE lifts the page limit so a frame loads every matching row in one
            // query.
            query.setPageSize(Integer.MAX_VALUE);
        }

        return query;
    }

}
