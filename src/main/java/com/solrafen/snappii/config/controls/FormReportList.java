/*
 * Configures a list control that shows stored reports for one or more forms, read from JSON and
 * turned into query filters and sort options. fromJson fills the form id list and the
 * date-grouping flag, which assignSearchFilter and getSortOptions later read. The filter is a
 * bracketed OR of form ids, AND a bracketed match on the app db id or a null app db id, followed
 * by any advanced search items. Delete permission, simple search and the advanced search button
 * are all switched on by returning true.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormReportList extends AdvancedListControl {
    /**
     * the forms, for which reports are looked for
     */
    private List<String> formIds = new ArrayList<>();

    /**
     * whether to group by date or not
     */
    private boolean groupByDate = false;

    public FormReportList() {
    }

    public FormReportList(Control parent) {
        super(parent);
    }

    @Override
    public void fromJson(final JsonObject json, final Config config, Gson parser) {
        super.fromJson(json, config, parser);

        // Set after super.fromJson, so this value replaces whatever the parent's parsing set.
        setDataSourceId(-1);

        // formMultiSelect takes priority over formId; if it is present but not an array, no form
        // id is added at all. Ids are appended, so a second call adds to the existing list.
        if (json.has("formMultiSelect")) {
            JsonElement multiForms = json.get("formMultiSelect");
            if (multiForms.isJsonArray()) {
                JsonArray array = multiForms.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    // Each element must be an object with an id member, since Gson's
                    // getAsJsonObject throws on any other element type.
                    JsonObject item = array.get(i).getAsJsonObject();
                    String formId = item.get("id").getAsString();
                    formIds.add(formId);
                }
            }
        } else if (json.has("formId")) {
            String fId = json.get("formId").getAsString();
            formIds.add(fId);
        }
        // Only the string "1" turns grouping on; a missing key or any other value leaves it false.
        groupByDate = json.has("groupByDate") && "1".equals(json.get("groupByDate").getAsString());
    }

    public List<String> getFormIds() {
        return formIds;
    }

    @Override
    protected List<DataField> getSimpleSearchFields() {
        List<DataField> result = new ArrayList<>();

        // Both fields are looked up in the data source found by this control's current data source
        // id, report name first and content type second.
        DataSource ds = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
        result.add(ds.getFieldById("reportName"));
        result.add(ds.getFieldById("reportContentType"));
        return result;
    }

    @Override
    public void assignSearchFilter(final SelectDataQuery query) {
        // The query's where list is replaced rather than extended, so any filters it already held
        // are dropped.
        List<WhereItem> items = createWhereItem(SnappiiApplication.getConfig().getAppDbId());
        query.setWhereItems(items);
    }

    /**
     * Example: form ids [a, b] and db id 7 give ( formId = a OR formId = b ) AND ( appDbId = 7 OR
     * appDbId IS NULL ), followed by the advanced search items. With no form ids, the first
     * bracket pair is left empty.
     */
    private List<WhereItem> createWhereItem(Integer dbGroupId) {
        List<WhereItem> res = new ArrayList<>();

        // select by formIds
        res.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
        for (String fId : getFormIds()) {
            // These field objects carry only an id, which names the column the condition compares.
            DataField field = new DataField();
            field.setId("formId");
            res.add(new WhereItem(field, AdvancedSearchCondition.EQUALS, fId, "OR"));
        }
        res.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));


        // select only forms with proper app db id or forms where app db id is null
        DataField field = new DataField();
        field.setId("appDbId");
        res.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
        res.add(new WhereItem(field, AdvancedSearchCondition.EQUALS, Integer.toString(dbGroupId), "OR"));
        res.add(new WhereItem(field, AdvancedSearchCondition.IS_NULL, "", "OR"));
        res.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));


        // Advanced search items come last and are added in the order returned, after both bracket
        // groups.
        List<WhereItem> searchItems = getAdvancedSearchWhereItems();
        if (searchItems != null) {
            res.addAll(searchItems);
        }

        return res;

    }

    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }

    public boolean isGroupByDate() {
        return groupByDate;
    }

    @Override
    public List<SortOption> getSortOptions() {
        List<SortOption> ret = new ArrayList<>();

        // The date sort is placed first, so it comes before every inherited sort option.
        if (isGroupByDate()) {
            SortOption option = new SortOption();
            option.setChecked(true);
            option.setFieldId("date");
            option.setSortType("DESC");
            ret.add(option);
        }

        List<SortOption> sortOptions = super.getSortOptions();
        if (sortOptions != null) {
            ret.addAll(sortOptions);
        }

        return ret;
    }

    @Override
    public String getLocalizedFieldName(DataField field) {
        String res = "";

        // Three field ids map to local string keys, and the field's own name is passed as the
        // second argument; any other id falls through to the parent.
        if ("reportName".equals(field.getId())) {
            res = "reportName";
        } else if ("timestamp".equals(field.getId())) {
            res = "reportDate";
        } else if ("reportContentTypeEnum".equals(field.getId())) {
            res = "reportFormat";
        }

        if (StringUtils.isNotBlank(res)) {
            return Utils.getLocalString(res, field.getName());
        }

        return super.getLocalizedFieldName(field);
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return true;
    }

    @Override
    public boolean isShowSimpleSearch() {
        return true;
    }
}
