/*
 * Describes an insert of string column values into one data source: toJson adds the values as a
 * "setClause" JSON object after the base "datasourceId". Because the map field is transient, the
 * class writes and reads it by hand during serialization.
 */
package com.solrafen.snappii.database.query;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDataQuery extends DataQueryBase {
    private static final long serialVersionUID = 6839016474159726651L;

    /**
     * Transient so default serialization skips it; writeObject and readObject carry it as a
     * separate HashMap instead.
     */
    private transient Map<String, String> values;

    /**
     * Writes the default fields first and then a HashMap copy, so the stream holds a HashMap
     * whatever Map type was passed to setValues; readObject reads back in this same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        HashMap<String, String> values1 = new HashMap<>();
        values1.putAll(values);
        oos.writeObject(values1);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        HashMap<String, String> values1 = (HashMap<String, String>) ois.readObject();
        values = new HashMap<>();
        values.putAll(values1);
    }

    public static AddDataQuery create(int datasourceId, Map<String, String> values) {
        AddDataQuery addDataQuery = new AddDataQuery();
        addDataQuery.setDataSourceId(datasourceId);
        addDataQuery.setValues(values);
        return addDataQuery;
    }

    public AddDataQuery(AddDataQuery src) {
        super(src);
        // Shares the map instance with src, so later changes to the map show in both queries.
        values = src.values;
    }

    public AddDataQuery() {
    }

    /**
     * Each map entry becomes one JSON key, e.g. {name=Bob, age=3} gives {"name":"Bob","age":"3"}.
     */
    private JSONObject getSetClause() throws JSONException {
        JSONObject cols = new JSONObject();
        for (Map.Entry<String, String> entry : getValues().entrySet()) {
            cols.put(entry.getKey(), entry.getValue());
        }
        return cols;
    }

    @Override
    protected void toJson(JSONObject res) throws JSONException {
        super.toJson(res);
        res.put("setClause", getSetClause());
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AddDataQuery{");
        sb.append("values=").append(values != null ? values.toString() : "null");
        sb.append("} ").append(super.toString());
        return sb.toString();
    }
}
