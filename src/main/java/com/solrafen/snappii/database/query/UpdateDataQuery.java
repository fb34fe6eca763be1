/*
 * Builds an update request for one data source. create looks up that source's primary key field,
 * adds a single equals condition on it, and stores the column-to-value map to write. toJson adds
 * an "update" operation and the map under "setClause" to the parent's output. The map field is
 * transient, so writeObject and readObject handle it by hand: they write it as a HashMap after the
 * default fields and read it back in the same order.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDataQuery extends DataQueryWithWhere implements Serializable {

    private static final long serialVersionUID = 6475776185797961266L;

    private transient Map<String,String> newValues;

    private void writeObject(ObjectOutputStream out) throws IOException {
        // default serialization
        out.defaultWriteObject();

        // Copying into a HashMap gives the stream a concrete type that readObject can cast back.
        Map<String, String> nonSerializable = new HashMap<>();
        nonSerializable.putAll(newValues);
        out.writeObject(nonSerializable);
    }

    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        // default deserialization
        in.defaultReadObject();

        // The map comes right after the default fields, matching where writeObject put it.
        HashMap<String, String> nonSer = (HashMap<String, String>) in.readObject();
        newValues = new HashMap<>();
        newValues.putAll(nonSer);
    }

    public static UpdateDataQuery create(int dataSourceId, String primaryKeyValue, Map<String, String> newValues) {
        UpdateDataQuery query = new UpdateDataQuery();
        query.setDataSourceId(dataSourceId);

        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        WhereItem whereItem = new WhereItem(dataSource.getPrimaryKeyField());
        // The "single" key carries the primary key value that the EQUALS condition compares
        // against.
        whereItem.setQueryVarValue("single", primaryKeyValue);
        whereItem.setCondition(AdvancedSearchCondition.EQUALS);
        query.setWhereItems(Collections.singletonList(whereItem));

        query.setNewValues(newValues);
        return query;
    }

    public Map<String, String> getNewValues() {
        return newValues;
    }

    public void setNewValues(Map<String, String> newValues) {
        this.newValues = newValues;
    }

    @Override
    protected void toJson(JSONObject jobj) throws JSONException {
        super.toJson(jobj);
        jobj.put("operation","update");
        // The map is stored as a JSON string, not a nested object, so {"name":"Ann"} becomes the
        // text "{\"name\":\"Ann\"}".
        jobj.put("setClause", new JSONObject(getNewValues()).toString());
    }
}
