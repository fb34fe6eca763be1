/*
 * Holds the ordered list of data fields a query groups by. It is built from a Gson array of field
 * ids, each resolved through a data source, and written back as an org.json object whose "fields"
 * key lists those ids. Equality and hashing depend only on that list.
 */
package com.solrafen.snappii.database.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupByClause implements Serializable {
    private static final long serialVersionUID = 8691600223726672832L;
    private static final String FIELDS_KEY = "fields";

    private List<DataField> fields;

    public static GroupByClause parseGroupBy(JsonElement jsonGroupBy, DataSource dataSource) {
        GroupByClause result = new GroupByClause();
        // Null or non-array input leaves fields null, not an empty list.
        if(jsonGroupBy != null && jsonGroupBy.isJsonArray()) {
            JsonArray array = jsonGroupBy.getAsJsonArray();
            List<DataField> fields = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                // Each element is read as a string id, and whatever the source returns for it is
                // kept in array order.
                fields.add(dataSource.getFieldById(array.get(i).getAsString()));
            }
            result.setFields(fields);
        }
        return result;
    }

    public JSONObject toJsonGroupBy() throws JSONException {
        JSONObject json = new JSONObject();
        // Null and empty lists both give an empty object with no "fields" key.
        if (getFields() != null && !getFields().isEmpty()) {
            JSONArray array = new JSONArray();
            for (DataField field : getFields()) {
                array.put(field.getId());
            }
            json.put(FIELDS_KEY, array);
        }
        return json;
    }

    public List<DataField> getFields() {
        return fields;
    }

    public void setFields(List<DataField> fields) {
        this.fields = fields;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupByClause)) return false;

        GroupByClause that = (GroupByClause) o;

        // List equality is positional, so the same fields in another order are unequal.
        if (fields != null ? !fields.equals(that.fields) : that.fields != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Null fields hash to 31. An empty list gives 32, because fieldsHash stays 1.
        int result = 31;
        if (getFields() != null) {
            int fieldsHash = 1;
            for (DataField field : getFields()) {
                fieldsHash = 31 * fieldsHash + field.hashCode();
            }
            result = 31 + fieldsHash;
        }

        return result;
    }
}
