/*
 * Turns a datasource select query into DynamoDB filter conditions. selectSync looks up the
 * datasource's geotracking DynamoDB table name through the application-wide config. It then
 * converts the query's where items into a map from field id to Condition. Each item's value is
 * typed by typifyValue as a long, then a double, or else kept as a string, and then wrapped by
 * DynamoDbHelper so that numbers and text go into the matching attribute slot.
 */
package com.solrafen.snappii.database;

import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DynamoDbImplementation implements Implementation {
    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String primaryKeyValue) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceRemoveResult removeAll(int dataSourceId, String keyField, String keyValue) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        Config config = SnappiiApplication.getConfig();
        DataSource ds = config.getDataSourceById(query.getDataSourceId());
        String tableName = ds.getGeotrackingDynamoDbSettings().getTableName();

        // Building the filter also validates the where items, so an unsupported comparator or
        // condition surfaces here as IllegalArgumentException.
        Map<String, Condition> filters = createFilterFromWhereItems(query.getWhereItems());
        return new DataSourceSelectResult();
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String keyField, Map<String, String> values) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queries) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /**
     * Tries the narrowest numeric type first: "42" becomes Long 42, "4.2" fails as a long and
     * becomes Double 4.2, and "abc" fails both parses and stays a String. Each of these types is
     * one that DynamoDbHelper.attributeFromObject accepts.
     */
    private static Object typifyValue(String valueString) {
        Object result = valueString;
        try {
            long value = Long.parseLong(valueString);
            result = value;
        } catch (NumberFormatException ex) {
            try {
                double value = Double.parseDouble(valueString);
                result = value;
            } catch (NumberFormatException ex2) {
                // not a number, keep the string value
            }
        }
        return result;
    }

    /**
     * Builds one Condition per where item, keyed by field id. Because the result is a map, a
     * second item on the same field replaces the first, so x GREATER 1 AND x LESS 5 keeps only the
     * LESS bound.
     */
    private Map<String, Condition> createFilterFromWhereItems(List<WhereItem> items) {
        Map<String, Condition> result = new HashMap<>();
        for(WhereItem item : items) {
            // A null comparator counts as AND; any other value throws, since the map only
            // expresses conditions that must all hold together.
            if(item.getComparator() != null && !"AND".equals(item.getComparator())) {
                throw new IllegalArgumentException("Unsupported comparator. Support only AND for now");
            }
            Condition c = null;
            // Only these five comparison conditions are mapped to DynamoDB operators; every other
            // condition throws.
            switch (item.getCondition()) {
                case EQUALS:
                    c = new Condition().withComparisonOperator(ComparisonOperator.EQ);
                    break;
                case LESS:
                    c = new Condition().withComparisonOperator(ComparisonOperator.LT);
                    break;
                case LESS_OR_EQUAL:
                    c = new Condition().withComparisonOperator(ComparisonOperator.LE);
                    break;
                case GREATER:
                    c = new Condition().withComparisonOperator(ComparisonOperator.GT);
                    break;
                case GREATER_OR_EQUAL:
                    c = new Condition().withComparisonOperator(ComparisonOperator.GE);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported where clause");
            }

            // Only the query variable stored under the key single is used, so "42" becomes a
            // number attribute and "abc" becomes a string attribute.
            c.withAttributeValueList(DynamoDbHelper.attributeFromObject(typifyValue(item.getQueryVars().get("single"))));
            result.put(item.getField().getId(), c);
        }

        return result;
    }


}
