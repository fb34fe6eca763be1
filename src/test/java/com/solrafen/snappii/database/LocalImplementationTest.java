package com.solrafen.snappii.database;

import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.GroupByClause;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Queries on the bundled app's local data source 1 ("Tasks"), stored in the app's SQLite, through DataSourceManager.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalImplementationTest {

    private static final int TASKS = 1;

    private DataSourceManager manager;

    @Before
    public void startApp() throws Exception {
        AppRunner.start();
        manager = DataSourceManager.getInstance();
        add("Write report", "High", "3", "2030-05-01T09:00:00.0000000+0000");
        add("Buy milk", "Low", "1", "2030-05-02T09:00:00.0000000+0000");
        add("Fix bike", "Medium", "5", "2030-05-03T09:00:00.0000000+0000");
        add("Call plumber", "High", "2", "2030-05-04T09:00:00.0000000+0000");
        add("Paint fence", "Low", "8", "2030-05-05T09:00:00.0000000+0000");
    }

    @Test
    public void whereItemsCombineWithAndBeforeOrAndBrackets() throws Exception {
        // Priority = High OR Hours > 4 AND Title contains "i": AND binds tighter
        assertEquals(Arrays.asList("Call plumber", "Fix bike", "Paint fence", "Write report"), titles(select(
                where("Priority", AdvancedSearchCondition.EQUALS, "High", "OR"),
                where("Hours", AdvancedSearchCondition.GREATER, "4", "AND"),
                where("Title", AdvancedSearchCondition.CONTAINS, "I", "AND"))));
        // (Priority = High OR Hours > 4) AND Title does not contain "report"
        assertEquals(Arrays.asList("Call plumber", "Fix bike", "Paint fence"), titles(select(
                bracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"),
                where("Priority", AdvancedSearchCondition.EQUALS, "High", "OR"),
                where("Hours", AdvancedSearchCondition.GREATER, "4", "AND"),
                bracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"),
                where("Title", AdvancedSearchCondition.DOES_NOT_CONTAIN, "report", "AND"))));
        // numeric <=, != and a date range
        assertEquals(Arrays.asList("Buy milk", "Call plumber"), titles(select(
                where("Hours", AdvancedSearchCondition.LESS_OR_EQUAL, "3", "AND"),
                where("Priority", AdvancedSearchCondition.NOT_EQUALS, "Medium", "AND"),
                range("DueDate", "2030-05-02T00:00:00.0000000+0000", "2030-05-04T23:00:00.0000000+0000"))));
        // a numeric range and a later date
        assertEquals(Collections.singletonList("Fix bike"), titles(select(
                range("Hours", "4", "6"),
                where("DueDate", AdvancedSearchCondition.GREATER_OR_EQUAL, "2030-05-03T09:00:00.0000000+0000", "AND"))));
    }

    @Test
    public void searchTextOverTheSearchableFieldsJoinsTheWhereItems() throws Exception {
        SelectDataQuery query = query();
        query.setWhereItems(new ArrayList<>(Collections.singletonList(
                where("Hours", AdvancedSearchCondition.GREATER, "2", "AND"))));
        query.setSearchText("IG", tasks().getSearchableFields(), AdvancedSearchCondition.CONTAINS);

        // "ig" in the title or the priority (High), and more than 2 hours
        assertEquals(Collections.singletonList("Write report"), titles(manager.selectSync(query)));
    }

    @Test
    public void sortsThenPagesByPageIndex() throws Exception {
        SelectDataQuery query = query();
        SortOption byTitle = new SortOption();
        byTitle.setFieldId("Title");
        byTitle.setSortType("DESC");
        byTitle.setChecked(true);
        query.setSortOptions(Collections.singletonList(byTitle));
        query.setPageSize(2);

        query.setStart(1);
        DataSourceSelectResult second = manager.selectSync(query);
        query.setStart(2);
        DataSourceSelectResult last = manager.selectSync(query);

        assertEquals(5, second.getTotal());
        assertEquals(Arrays.asList("Fix bike", "Call plumber"), titlesInOrder(second));
        assertEquals(Collections.singletonList("Buy milk"), titlesInOrder(last));
    }

    @Test
    public void sortsAMissingValueAsEmptyAndEqualValuesByTheNextOption() throws Exception {
        add("Sweep floor", null, "1", "2030-05-06T09:00:00.0000000+0000");
        SelectDataQuery query = query();
        query.setSortOptions(Arrays.asList(sort("Priority"), sort("Title")));

        assertEquals(Arrays.asList("Sweep floor", "Call plumber", "Write report", "Buy milk", "Paint fence", "Fix bike"),
                titlesInOrder(manager.selectSync(query)));
    }

    @Test
    public void groupsByFieldWithAnAggregate() throws Exception {
        add("Sweep floor", null, "1", "2030-05-06T09:00:00.0000000+0000");
        SelectDataQuery query = query();
        GroupByClause groupBy = new GroupByClause();
        groupBy.setFields(Collections.singletonList(tasks().getFieldById("Priority")));
        query.setGroupBy(groupBy);
        AggregateFunction sum = AggregateFunction.fromString("sum(Hours)");
        Aggregates aggregates = new Aggregates();
        aggregates.setAggregateFunctions(Collections.singletonMap(sum.getFieldName(), sum));
        query.setAggregates(aggregates);

        Map<String, Double> hoursByPriority = new HashMap<>();
        for (DatasourceItem item : manager.selectSync(query).getItems()) {
            hoursByPriority.put(item.getValues().get("Priority").getTextValue(),
                    Double.valueOf(item.getValues().get(sum.getFieldName()).getTextValue()));
        }

        Map<String, Double> expected = new HashMap<>();
        expected.put("High", 5.0);
        expected.put("Low", 9.0);
        expected.put("Medium", 5.0);
        expected.put("", 1.0);
        assertEquals(expected, hoursByPriority);
    }

    @Test
    public void updatesAndRemovesTheRowsAQueryMatches() throws Exception {
        // a where clause that can't be built (a bracket left open) removes nothing
        RemoveDataQuery unbuilt = new RemoveDataQuery();
        unbuilt.setDataSourceId(TASKS);
        unbuilt.setWhereItems(Arrays.asList(bracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"),
                where("Hours", AdvancedSearchCondition.LESS, "3", "AND")));
        assertFalse(manager.remove(unbuilt, null).isSuccess());

        UpdateDataQuery update = new UpdateDataQuery();
        update.setDataSourceId(TASKS);
        update.setWhereItems(Collections.singletonList(where("Priority", AdvancedSearchCondition.EQUALS, "Low", "AND")));
        update.setNewValues(Collections.singletonMap("Priority", "Medium"));
        DataSourceUpdateResult updated = manager.update(update);

        RemoveDataQuery remove = new RemoveDataQuery();
        remove.setDataSourceId(TASKS);
        remove.setWhereItems(Collections.singletonList(where("Hours", AdvancedSearchCondition.LESS, "3", "AND")));
        DataSourceRemoveResult removed = manager.remove(remove, null);

        assertTrue(updated.isSuccess() && removed.isSuccess());
        assertEquals(2, removed.getAffectedPrimaryKeys().size());
        assertEquals(Arrays.asList("Fix bike", "Paint fence"), titles(select(
                where("Priority", AdvancedSearchCondition.EQUALS, "Medium", "AND"))));
        assertEquals(Arrays.asList("Fix bike", "Paint fence", "Write report"), titles(select()));
    }

    /** Dates as the app stores them (DateTimeUtils.formatLocalDateTimeToUTC). */
    private void add(String title, String priority, String hours, String due) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("Title", title);
        if (priority != null) {
            values.put("Priority", priority);
        }
        values.put("Hours", hours);
        values.put("DueDate", due);
        manager.add(TASKS, values);
    }

    private static DataSource tasks() {
        return SnappiiApplication.getConfig().getDataSourceById(TASKS);
    }

    private static SelectDataQuery query() {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(TASKS);
        return query;
    }

    private DataSourceSelectResult select(WhereItem... where) throws Exception {
        SelectDataQuery query = query();
        query.setWhereItems(new ArrayList<>(Arrays.asList(where)));
        return manager.selectSync(query);
    }

    private static WhereItem where(String fieldId, AdvancedSearchCondition condition, String value, String comparator) {
        return new WhereItem(tasks().getFieldById(fieldId), condition, value, comparator);
    }

    /** As the search form keeps a range: its start as the single value, its end as "to". */
    private static WhereItem range(String fieldId, String from, String to) {
        WhereItem item = where(fieldId, AdvancedSearchCondition.RANGE, from, "AND");
        item.setQueryVarValue(WhereItem.TO, to);
        return item;
    }

    private static SortOption sort(String fieldId) {
        SortOption option = new SortOption();
        option.setFieldId(fieldId);
        option.setSortType("ASC");
        option.setChecked(true);
        return option;
    }

    private static WhereItem bracket(AdvancedSearchCondition bracket, String comparator) {
        WhereItem item = new WhereItem();
        item.setCondition(bracket);
        item.setComparator(comparator);
        return item;
    }

    private static List<String> titlesInOrder(DataSourceSelectResult result) {
        List<String> titles = new ArrayList<>();
        for (DatasourceItem item : result.getItems()) {
            titles.add(item.getValues().get("Title").getTextValue());
        }
        return titles;
    }

    private static List<String> titles(DataSourceSelectResult result) {
        List<String> titles = titlesInOrder(result);
        Collections.sort(titles);
        return titles;
    }
}
