/*
 * A calculated control whose value is computed on the server by aggregating records of one data
 * source. The constructor reads the aggregate formula, data source id, field id, sort options and
 * search options from the JSON config. The search conditions then hold filter values per context,
 * set through the filter interface methods. getSelectQuery combines the function, source, sort and
 * the current filters into one query. The reported type comes from the aggregate function, or from
 * the aggregated field's type as declared in its data source.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DSCalculatedField extends CalculatedField implements ServerFilteredControl {
	private int dataSourceId;

	/**
	 * Transient fields are skipped by Java serialization and by Gson's default settings; the sort
	 * and search objects start empty so filtering and query building work even when no options
	 * were configured.
	 */
	private transient AggregateFunction aggregateFunction;
	private transient ServerSearchConditions serverSearchOptions = new ServerSearchConditions();

	private transient ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();

	public DSCalculatedField() {
		super();
	}

	public DSCalculatedField(SnappiiButton parentButton, JsonObject json, Config config) {
		super(parentButton, json, config);
		parseFromJson(json, config);
	}

	private void parseFromJson(JsonObject json, Config config) {
		if (json.get("formula") != null) {
			// Without a formula the function becomes AggregateFunction.none(), so the type lookups
			// below always have a function to read after JSON parsing.
			aggregateFunction = AggregateFunction.fromString(json.get("formula").getAsString());
		} else {
			aggregateFunction = AggregateFunction.none();
		}
		if (json.get("dataSourceId") != null) {
			dataSourceId = json.get("dataSourceId").getAsInt();
		}
		if (json.get("fieldId") != null) {
			super.setFieldId(FieldId.parseFromJson(json, "fieldId"));
		}

		setTypeCalculatedField(DataType.DATASOURCE); // always server calculated
		// Sort options are parsed whether or not the key exists; the result comes from
		// ParsingUtils.
		serverSortOptions = ParsingUtils.parseServerSortConditions(json.get("listSortOptions"));
		JsonElement searchOptions = json.get("listSearchOptions");
		// A missing key and an explicit JSON null both skip search setup, leaving the empty
		// default conditions.
		if (searchOptions != null && !searchOptions.isJsonNull()) {
			parseSearchOptions(searchOptions, config);
			// This relies on dataSourceId being read above, since both calls look up the source by
			// id; the params are set after parseSearchOptions so they land on whichever conditions
			// object it left in place.
			serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(searchOptions.getAsJsonObject(), config.getDataSourceById(getDataSourceId()));
		}
	}

	@Override
	public void setFilterValues(HashMap<String, SValue> values, String context) {
		serverSearchOptions.setSearchFilterValues(values, context);
	}

	@Override
	public HashMap<String, SValue> getFilterValues(String context) {
		return serverSearchOptions.getSearchFilterValues(context);
	}

	@Override
	public List<String> getFilterVariables() {
		return serverSearchOptions.getVariables();
	}

	@Override
	public boolean isFilterReady(String context) {
		return serverSearchOptions.isFilterReady(context);
	}

	@Override
	public void clearFilterValues() {
		serverSearchOptions.clearValues();
	}

	private void parseSearchOptions(JsonElement element, Config config) {
		JsonObject searchOptions = element.getAsJsonObject();

		// Conditions are replaced only when isEnabled exists and is true; otherwise the default
		// empty conditions stay.
		if (searchOptions.get("isEnabled") != null) {
			if (searchOptions.get("isEnabled").getAsBoolean()) {
				serverSearchOptions = ParsingUtils.parseServerConditions(element, config.getDataSourceById(getDataSourceId()));
			}
		}
	}

	public AggregateFunction getAggregateFunction() {
		return aggregateFunction;
	}

	public int getDataSourceId() {
		return dataSourceId;
	}

	public SelectDataQuery getSelectQuery(String context) {

		SelectDataQuery query = new SelectDataQuery();
		query.setAggregateFunction(getAggregateFunction());
		query.setDataSourceId(getDataSourceId());
		query.setSortOptions(serverSortOptions.serverSortOptions);
		// The filter copies the values stored for this context into the query.
		this.getServerFilter().assignToQuery(context, query);
		return query;
	}

	/**
	 * We can use different types of dsField like numeric, text, boolean, ...
	 *
	 * @return conventional type of field
	 */
	public String getDsFieldType() {
		// An empty affected field means the function works on whole records: CUSTOM gives "text",
		// FIRST or LAST give "datasourceitem", any other function gives "numeric".
		String fieldId = aggregateFunction.getAffectedField();
		if (StringUtils.isEmpty(fieldId)) {
			if (aggregateFunction.getFunctionType() == DataSourceEnums.AggregateFunctionType.CUSTOM) {
				return "text";
			} else if (aggregateFunction.getFunctionType() == DataSourceEnums.AggregateFunctionType.FIRST || aggregateFunction.getFunctionType() == DataSourceEnums.AggregateFunctionType.LAST) {
				return "datasourceitem";
			}
			return "numeric";
		}
		// A missing data source or field yields "", which getFieldType maps to TEXT.
		DataSource ds = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
		if (ds == null) {
			return "";
		}
		DataField field = ds.getFieldById(fieldId);
		return (field != null) ? field.getFieldType() : "";
	}

	@Override
	public DataType getFieldType() {
		DataSourceEnums.AggregateFunctionType dsFuncType = aggregateFunction.getFunctionType();

		// COUNT is a number even when it targets a text field.
		if (dsFuncType == DataSourceEnums.AggregateFunctionType.COUNT) {
			return DataType.NUMBER;
		}

		// For example, SUM over a field declared "date" returns DATE, while "datasourceitem" and
		// "" fall through to TEXT.
		switch (getDsFieldType()) {
			case "datetime":
				return DataType.DATETIME;
			case "date":
				return DataType.DATE;
			case "time":
				return DataType.TIME;
			case "fulltime":
				return DataType.FULL_TIME;
			case "numeric":
				return DataType.NUMBER;
			case "boolean":
				return DataType.BOOLEAN;
			default:
				return DataType.TEXT;
		}
	}

	public ServerSearchConditions getServerFilter() {
		return serverSearchOptions;
	}

	@Override
	public String getPaymentFieldType() {

		// A fixed marker string is returned instead of a type derived from the field.
		return "_dontuse_";
	}
}
