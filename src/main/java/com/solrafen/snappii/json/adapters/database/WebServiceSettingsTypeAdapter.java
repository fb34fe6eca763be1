/*
 * Writes web service data-source settings as a JSON object, keeping output minimal: only true
 * flags, a non-default OAuth mode and a non-empty select parameter list are emitted.
 */
package com.solrafen.snappii.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.database.DataSourceWebServiceSettings;

import java.io.IOException;
import java.util.HashMap;

class WebServiceSettingsTypeAdapter extends TypeAdapter<DataSourceWebServiceSettings> {

    @Override
    public void write(JsonWriter out, DataSourceWebServiceSettings value) throws IOException {
        out.beginObject();
        // A false flag omits the key instead of writing false.
        if (value.isHasAddCommand()) {
            out.name("add").value(true);
        }
        if (value.isHasUpdateCommand()) {
            out.name("update").value(true);
        }
        if (value.isHasDeleteCommand()) {
            out.name("delete").value(true);
        }

        // "none" counts as the default and is left out.
        if (!"none".equals(value.getoAuthMode())) {
            out.name("oAuthMode").value(value.getoAuthMode());
        }

        // A null or empty parameter map skips the whole select block, so no empty array is
        // written.
        if (value.isHasSelectCommand() && value.getSelectRequestParams() != null && !value.getSelectRequestParams().isEmpty()) {
            out.name("select").beginObject();
            out.name("requestParams").beginObject();
            out.name("params").beginArray();

            HashMap<String, DataSourceWebServiceSettings.WebServiceRequestParam> selectRequestParams = value.getSelectRequestParams();
            // Output order follows HashMap iteration, which is unspecified; map keys are not
            // written, only each param's own name.
            for (String key : selectRequestParams.keySet()) {
                out.beginObject();
                DataSourceWebServiceSettings.WebServiceRequestParam param = selectRequestParams.get(key);
                out.name("@name").value(param.name);
                out.name("@required").value(param.required);
                out.endObject();
            }

            // Closes the array, requestParams and select in reverse order of opening.
            out.endArray();
            out.endObject();
            out.endObject();
        }
        out.endObject();
    }

    @Override
    public DataSourceWebServiceSettings read(JsonReader in) throws IOException {
        return null;
    }
}
