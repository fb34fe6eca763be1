/*
 * Turns a whole data source into one JSON object holding header values, a fields array, a settings
 * object and a relationships array. Nested values go back through the Gson instance passed in, so
 * they use whatever adapters that instance holds, such as those the factory in this package
 * returns. Inside settings, a switch on the source's type chooses the type-specific entry. Null or
 * empty collections are left out rather than written as empty arrays.
 */
package com.solrafen.snappii.json.adapters.database;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceBindingSettings;
import com.solrafen.snappii.database.DataSourceCommonSettings;
import com.solrafen.snappii.database.DataSourceExternalDbSettings;
import com.solrafen.snappii.database.DataSourceWebServiceSettings;
import com.solrafen.snappii.database.relationship.Relationship;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Converts Data sources to JSONs.
 */
class DataSourceTypeAdapter extends TypeAdapter<DataSource> {
    /**
     * Gson used for nested objects; passing the runtime class to toJson lets it pick an adapter
     * for a subclass rather than the declared type.
     */
    private final Gson gson;

    public DataSourceTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, DataSource value) throws IOException {
        // A null data source becomes JSON null, and nothing else is written.
        if (value == null) {
            out.nullValue();
            return;
        }

        out.beginObject();

        // The type value comes from the enum's own value, while the settings key below uses the
        // constant name, so the two may differ.
        out.name("type").value(value.getType().getValue());
        out.name("guid").value(value.getGuid());
        out.name("id").value(value.getId());
        out.name("name").value(value.getName());
        out.name("status").value(value.getStatus());

        Map<String, DataField> fields = value.getFields();
        // Only the map's values are written, so field keys are dropped and array order follows the
        // map's iteration order.
        if (fields != null && !fields.isEmpty()) {
            out.name("fields");
            out.beginArray();
            for (Map.Entry<String, DataField> entry : fields.entrySet()) {
                DataField dataField = entry.getValue();
                gson.toJson(dataField, dataField.getClass(), out);
            }
            out.endArray();
        }

        // The settings object is always written, even when it holds only the type entry.
        out.name("settings");
        out.beginObject();

        DataSourceCommonSettings commonSettings = value.getCommonSettings();
        if (commonSettings != null) {
            out.name("common");
            gson.toJson(commonSettings, commonSettings.getClass(), out);
        }

        List<DataSourceBindingSettings> bindingSettings = value.getBindingSettings();
        if (bindingSettings != null && !bindingSettings.isEmpty()) {
            out.name("categoryBinding").beginArray();
            for (DataSourceBindingSettings dss : bindingSettings) {
                gson.toJson(dss, dss.getClass(), out);
            }
            out.endArray();
        }

        // The key is the type's constant name, so a WEB_SERVICE source gets settings.WEB_SERVICE.
        // Every branch below must write exactly one value after it, or JsonWriter rejects the
        // following endObject.
        out.name(value.getType().name());
        switch (value.getType()) {
            case EXTERNAL_DB:
                DataSourceExternalDbSettings extDbSettings = value.getExtDbSettings();
                if (extDbSettings != null) {
                    gson.toJson(extDbSettings, extDbSettings.getClass(), out);
                } else {
                    out.nullValue();
                }
                break;
            case WEB_SERVICE:
                DataSourceWebServiceSettings webSettings = value.getWebSettings();
                if (webSettings != null) {
                    gson.toJson(webSettings, webSettings.getClass(), out);
                } else {
                    out.nullValue();
                }
                break;
            // Geotracking types write a small inline object with one id or table name instead of
            // delegating to Gson.
            case GEOTRACKING:
                out.beginObject();
                out.name("DynamoDataSourceId").value(value.getGeotrackingSettings().getDynamoDataSourceId());
                out.endObject();
                break;
            case GEOTRACKING_DYNAMO_DB:
                out.beginObject();
                out.name("DynamoTableName").value(value.getGeotrackingDynamoDbSettings().getTableName());
                out.endObject();
                break;
            // Any other type gets null, keeping the name and value pair complete.
            default:
                out.nullValue();
        }

        // Closes settings; relationships sits beside it at the top level.
        out.endObject();

        List<Relationship> relationships = value.getRelationships();
        if (relationships != null && !relationships.isEmpty()) {
            out.name("relationships").beginArray();
            for (Relationship relationship : relationships) {
                gson.toJson(relationship, relationship.getClass(), out);
            }
            out.endArray();
        }

        out.endObject();
    }

    @Override
    public DataSource read(JsonReader in) throws IOException {
        return null;
    }
}
