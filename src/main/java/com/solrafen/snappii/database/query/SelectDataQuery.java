/*
 * Describes a paged read against a data source, built on the where-clause state held by
 * DataQueryWithWhere, and serialises it into a JSON request. Callers set paging, sort options,
 * free-text search, selected fields, server request params, grouping and aggregation; the
 * superclass then calls the overridden toJson during serialisation. Free-text search is not stored
 * as where items. Instead, getWhereItems builds a new list on every call that merges the parent's
 * items with a bracketed search group, so the result always reflects the current search settings.
 * equals and hashCode compare the same set of settings, so two queries built alike compare equal.
 */
package com.solrafen.snappii.database.query;

import com.google.common.collect.Lists;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.DataSourceEnums;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectDataQuery extends DataQueryWithWhere implements Serializable {

    private static final long serialVersionUID = -8492730139411000931L;

    /**
     * A new query has start 0 and pageSize 50, so it asks for the first page of 50 rows until the
     * setters change these.
     */
    public static final int DEFAULT_PAGE_SIZE = 50;
    private int start;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private List<SortOption> sortOptions;
    private String searchText;
    private GroupByClause groupBy;
    private Aggregates aggregates;

    private AdvancedSearchCondition searchTextCondition;
    private List<DataField> searchTextFields;

    /**
     * Starts as AggregateFunction.none(), so toJson emits a plain "select" operation unless
     * another function is set.
     */
    private AggregateFunction aggregateFunction = AggregateFunction.none();

    /**
     * toJson treats null and an empty list alike: neither adds a requestParams entry.
     */
    private List<ServerRequestParam> requestParams = null;

    private List<DataField> selectFields;

    /**
     * Copied by the copy constructor and printed by toString, but left out of equals and hashCode,
     * so two queries that differ only in this flag are equal.
     */
    private boolean allowSelectFromCache = true;

    public SelectDataQuery(){
        super();
    }

    /**
     * Each list field is copied into a new ArrayList, and null stays null, so adding or removing
     * entries on the copy leaves the source's lists alone. The list elements, the search
     * condition, groupBy, aggregates and the aggregate function are shared references.
     */
    public SelectDataQuery(SelectDataQuery that) {
        super(that);
        this.start = that.start;
        this.pageSize = that.pageSize;
        this.sortOptions = (that.sortOptions != null) ? Lists.newArrayList(that.sortOptions) : null;
        this.searchText = that.searchText;
        this.searchTextFields = (that.searchTextFields != null) ? Lists.newArrayList(that.searchTextFields) : null;
        this.searchTextCondition = that.searchTextCondition;
        this.aggregateFunction = that.aggregateFunction;
        this.pageSize = that.pageSize;
        this.allowSelectFromCache = that.allowSelectFromCache;
        this.requestParams = (that.requestParams != null) ? Lists.newArrayList(that.requestParams) : null;
        this.selectFields = (that.selectFields != null) ? Lists.newArrayList(that.selectFields) : null;
        this.groupBy = that.groupBy;
        this.aggregates = that.aggregates;
    }

    /**
     * Delegates to DataQueryFormatter, the same formatter toJson uses to build the orderBy entry.
     */
    public JSONArray formatSortClauses() {
        return DataQueryFormatter.formatSortClause(this);
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * Fluent form that sets the text, the fields to search and the condition together.
     * getWhereItems adds search items only when the text is non-empty and fields is non-null and
     * non-empty.
     */
    public SelectDataQuery setSearchText(String searchText, List<DataField> fields, AdvancedSearchCondition condition) {
        this.searchText = searchText;
        this.searchTextFields = fields;
        this.searchTextCondition = condition;
        return this;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions;
    }

    public boolean isAllowSelectFromCache() {
        return allowSelectFromCache;
    }

    public void setAllowSelectFromCache(boolean allowSelectFromCache) {
        this.allowSelectFromCache = allowSelectFromCache;
    }

    /**
     * Returns the superclass items without the search group; equals and hashCode use this and
     * compare the search settings through their own fields.
     */
    public List<WhereItem> getParentWhereItems() {
        return super.getWhereItems();
    }

    /**
     * Parent where items followed by one bracketed group of search text items,
     * one per search field. When parent items exist, they are bracketed too
     * and the whole list is wrapped in an outer bracket.
     */
    @Override
    public List<WhereItem> getWhereItems() {

        // Copies the parent items into a new list, so callers can modify the result without
        // touching the parent's list.
        List<WhereItem> allItems = new ArrayList<>();
        List<WhereItem> parentWhereItems = super.getWhereItems();
        allItems.addAll(parentWhereItems);

        // Records whether parent items exist before any bracket is added, because after the first
        // insertion the list is never empty.
        boolean needS = !allItems.isEmpty();

        if (StringUtils.isNotEmpty(searchText)){
            if (searchTextFields != null && !searchTextFields.isEmpty()){

                // Wraps the parent items in their own pair of brackets before the search group is
                // appended after them.
                if (needS){
                    allItems.add(0, makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
                    allItems.add(makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
                }

                // The comparator joins the per-field items inside the search group; see
                // getSearchComparatorByCondition for how the condition selects it.
                String comparator = getSearchComparatorByCondition(searchTextCondition);
                allItems.add(makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
                for (DataField field : searchTextFields) {
                    WhereItem whereItem = new WhereItem(field);
                    // Every field item receives the same text under the "single" query variable,
                    // plus the shared search condition and joining comparator.
                    whereItem.setQueryVarValue("single", searchText);
                    whereItem.setCondition(searchTextCondition);
                    whereItem.setComparator(comparator);
                    allItems.add(whereItem);
                }
                allItems.add(makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));

                // Example with parent items P1, P2 and search fields F1, F2: the first wrap gives
                // [L,P1,P2,R], the search group makes it [L,P1,P2,R,L,F1,F2,R], and this outer
                // wrap gives [L,L,P1,P2,R,L,F1,F2,R,R]. With no parent items the result is just
                // [L,F1,F2,R].
                if (needS){
                    allItems.add(0, makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
                    allItems.add(makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
                }
            }
        }

        return allItems;
    }

    /**
     * Negative conditions are joined with AND, so the text must be absent from every field. For
     * example, DOES_NOT_CONTAIN "abc" over F1 and F2 drops a row that matches in either field.
     * Every other condition, including null, uses OR, so a match in any one field is enough.
     */
    private String getSearchComparatorByCondition(AdvancedSearchCondition condition) {
        if ((condition == AdvancedSearchCondition.DOES_NOT_CONTAIN) || (condition == AdvancedSearchCondition.NOT_EQUALS)){
            return "AND";
        }
        return "OR";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SelectDataQuery)) return false;

        SelectDataQuery that = (SelectDataQuery) o;

        if (getDataSourceId() != that.getDataSourceId()) return false;

        if (pageSize != that.pageSize) return false;
        if (start != that.start) return false;
        if (aggregateFunction != null ? !aggregateFunction.equals(that.aggregateFunction) : that.aggregateFunction != null) return false;
        if (groupBy != null ? !groupBy.equals(that.groupBy) : that.groupBy != null) return false;
        if (aggregates != null ? !aggregates.equals(that.aggregates) : that.aggregates != null) return false;
        if (getParentDataSourceItem() != null ? !getParentDataSourceItem().equals(that.getParentDataSourceItem()) : that.getParentDataSourceItem() != null) return false;
        // Only the parent items are compared here. The search group that getWhereItems adds
        // depends only on searchText, searchTextCondition and searchTextFields, which are compared
        // below.
        if (getParentWhereItems() != null ? !getParentWhereItems().equals(that.getParentWhereItems()) : that.getParentWhereItems() != null) return false;
        if (searchText != null ? !searchText.equals(that.searchText) : that.searchText != null) return false;
        if (searchTextCondition != that.searchTextCondition) return false;
        if (searchTextFields != null ? !searchTextFields.equals(that.searchTextFields) : that.searchTextFields != null) return false;
        if (sortOptions != null ? !sortOptions.equals(that.sortOptions) : that.sortOptions != null) return false;
        if (requestParams != null ? !requestParams.equals(that.requestParams) : that.requestParams != null) return false;
        if (selectFields != null ? !selectFields.equals(that.selectFields) : that.selectFields != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same values equals compares using the multiply-by-31 scheme, with each null
        // contributing 0, so equal queries produce equal hashes.
        int result = 31 + getDataSourceId();
        result = 31 * result + (getParentDataSourceItem() != null ? getParentDataSourceItem().hashCode() : 0);
        result = 31 * result + start;
        result = 31 * result + pageSize;
        result = 31 * result + (getParentWhereItems() != null ? getParentWhereItems().hashCode() : 0);
        result = 31 * result + (sortOptions != null ? sortOptions.hashCode() : 0);
        result = 31 * result + (searchText != null ? searchText.hashCode() : 0);
        result = 31 * result + (searchTextCondition != null ? searchTextCondition.hashCode() : 0);
        result = 31 * result + (searchTextFields != null ? searchTextFields.hashCode() : 0);
        result = 31 * result + (aggregateFunction != null ? aggregateFunction.hashCode() : 0);
        result = 31 * result + (groupBy != null ? groupBy.hashCode() : 0);
        result = 31 * result + (aggregates != null ? aggregates.hashCode() : 0);
        result = 31 * result + (getRequestParams() != null ? getRequestParams().hashCode() : 0);
        result = 31 * result + (getSelectFields() != null ? getSelectFields().hashCode() : 0);
        return result;
    }


    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    public AdvancedSearchCondition getSearchTextCondition() {
        return searchTextCondition;
    }

    public List<DataField> getSearchTextFields() {
        return searchTextFields;
    }

    @Override
    protected void toJson(JSONObject jobj) throws JSONException {
        super.toJson(jobj);
        // With the default none() function the operation is "select". Any other function type
        // switches it to "aggregate" and also records the function's string form.
        if (getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE){
            jobj.put("operation","select");
        } else {
            jobj.put("operation", "aggregate");
            jobj.put("function", getAggregateFunction().toString());
        }
        jobj.put("start", getStart());
        jobj.put("pageSize", getPageSize());

        // The orderBy value is the string form of a JSON object that wraps the formatted sort
        // array under its own "orderBy" key, not a nested JSON object.
        if (sortOptions != null && !sortOptions.isEmpty()){
            JSONObject jorderby = new JSONObject();
            jorderby.put("orderBy", DataQueryFormatter.formatSortClause(this));
            jobj.put("orderBy",jorderby.toString());
        }
        if (requestParams != null && !requestParams.isEmpty()) {
            JSONObject jRequestParams = new JSONObject();
            // Params are keyed by name, so a later param with the same name overwrites an earlier
            // one.
            for (ServerRequestParam param : requestParams) {
                jRequestParams.put(param.getName(), param.getValue());
            }
            jobj.put("requestParams", jRequestParams);
        }
        // Only field ids are sent, nested as {"fields": [ids]} under the top-level "fields" key.
        if (selectFields != null && !selectFields.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (DataField field : selectFields) {
                jsonArray.put(field.getId());
            }

            jobj.put("fields", new JSONObject().put("fields", jsonArray));
        }

        // groupBy and aggregates are written whenever they are set, independently of the operation
        // chosen from the aggregate function above.
        if (groupBy != null) {
            jobj.put("groupBy", groupBy.toJsonGroupBy());
        }

        if (aggregates != null) {
            jobj.put("aggregations", aggregates.toJsonAggregateFunctions());
        }
    }

    public List<ServerRequestParam> getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(List<ServerRequestParam> requestParams) {
        this.requestParams = requestParams;
    }

    public List<DataField> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<DataField> selectFields) {
        this.selectFields = selectFields;
    }

    /**
     * A bracket item wraps an empty DataField and carries only the bracket condition and the given
     * comparator. Any other condition throws IllegalArgumentException.
     */
    public static WhereItem makeBracket(AdvancedSearchCondition cond, String comparator) {
        if ((cond == AdvancedSearchCondition.LEFT_BRACKET) || (cond == AdvancedSearchCondition.RIGHT_BRACKET)) {
            WhereItem whereItem = new WhereItem(new DataField());
            whereItem.setCondition(cond);
            whereItem.setComparator(comparator);
            return whereItem;
        }
        throw new IllegalArgumentException("this method supports brackets only");
    }

    public GroupByClause getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupByClause groupBy) {
        this.groupBy = groupBy;
    }

    public Aggregates getAggregates() {
        return aggregates;
    }

    public void setAggregates(Aggregates aggregates) {
        this.aggregates = aggregates;
    }

    @Override
    public String toString() {
        // Appends the superclass's toString, so the where-clause state prints after this class's
        // own fields.
        return "SelectDataQuery{" +
                "start=" + start +
                ", pageSize=" + pageSize +
                ", sortOptions=" + sortOptions +
                ", searchText='" + searchText + '\'' +
                ", groupBy=" + groupBy +
                ", aggregates=" + aggregates +
                ", aggregateFunction=" + aggregateFunction +
                ", searchTextCondition=" + searchTextCondition +
                ", searchTextFields=" + searchTextFields +
                ", selectFields=" + selectFields +
                ", requestParams=" + requestParams +
                ", allowSelectFromCache=" + allowSelectFromCache +
                "} " + super.toString();
    }
}
