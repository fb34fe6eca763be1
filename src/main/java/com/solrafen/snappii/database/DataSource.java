/*
 * Models one data source of the app definition and builds it from JSON in parceFromJson. It reads
 * the scalar keys first, then the fields keyed by id in file order, then "settings" (common,
 * category bindings and a block for the source's own type), then relationships. The type must be
 * read before settings, because it picks which settings block is read and which one of the four
 * type-specific settings objects is filled; the others stay null. After parsing, the lookup
 * helpers work on the fields map, and isRemote decides from the common settings where rows live.
 */
package com.solrafen.snappii.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.database.relationship.Relationship;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A data source of the app definition: its fields, settings and relationships.
 */
public class DataSource {

    /**
     * fromValue accepts either the wire value or the enum name, ignoring case, so "webservice" and
     * "WEB_SERVICE" both give WEB_SERVICE; unknown or null input gives SPREADSHEET, since
     * equalsIgnoreCase(null) is false.
     */
    public enum Type {
        SPREADSHEET("Spreadsheet"),
        EXTERNAL_DB("ExternalDb"),
        WEB_SERVICE("WebService"),
        GEOTRACKING("Geotracking"),
        GEOTRACKING_DYNAMO_DB("GeotrackingDynamoDb"),
        FAVORITES("Favorites");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static Type fromValue(String value) {
            for (Type type : values()) {
                if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return SPREADSHEET;
        }
    }

    public enum Scope {
        GLOBAL, LOCAL;

        /**
         * Matches the name ignoring case; anything else, null included, gives GLOBAL.
         */
        public static Scope fromValue(String value) {
            for (Scope scope : values()) {
                if (scope.name().equalsIgnoreCase(value)) {
                    return scope;
                }
            }
            return GLOBAL;
        }
    }

    private int id;
    private String guid;
    private String name;
    private String status;
    private Type type = Type.SPREADSHEET;
    /**
     * LinkedHashMap keeps fields in JSON order, which decides which flagged column
     * getPrimaryKeyField returns first.
     */
    private Map<String, DataField> fields = new LinkedHashMap<>();
    private DataSourceCommonSettings commonSettings;
    private List<DataSourceBindingSettings> bindingSettings = new ArrayList<>();
    private DataSourceExternalDbSettings extDbSettings;
    private DataSourceWebServiceSettings webSettings;
    private DataSourceGeotrackingSettings geotrackingSettings;
    private DataSourceGeotrackingDynamoDbSettings geotrackingDynamoDbSettings;
    private List<Relationship> relationships = new ArrayList<>();

    /**
     * "id" is required and must be numeric, because a missing key makes json.get return null and
     * getAsInt throw. A later field with an id already seen replaces the earlier one in the map
     * but keeps the first one's position.
     */
    public static DataSource parceFromJson(JsonObject json) {
        DataSource dataSource = new DataSource();
        dataSource.id = json.get("id").getAsInt();
        dataSource.guid = getString(json, "guid");
        dataSource.name = getString(json, "name");
        dataSource.status = getString(json, "status");
        dataSource.type = Type.fromValue(getString(json, "type"));

        JsonElement fields = json.get("fields");
        if (fields != null && fields.isJsonArray()) {
            for (JsonElement field : fields.getAsJsonArray()) {
                DataField dataField = DataField.parse(field.getAsJsonObject());
                dataSource.fields.put(dataField.getId(), dataField);
            }
        }

        JsonElement settingsEl = json.get("settings");
        if (settingsEl != null && settingsEl.isJsonObject()) {
            JsonObject settings = settingsEl.getAsJsonObject();
            if (settings.has("common")) {
                dataSource.commonSettings = DataSourceCommonSettings.parse(settings.getAsJsonObject("common"));
            }
            JsonElement binding = settings.get("categoryBinding");
            if (binding != null && binding.isJsonArray()) {
                for (JsonElement el : binding.getAsJsonArray()) {
                    dataSource.bindingSettings.add(DataSourceBindingSettings.parse(el.getAsJsonObject()));
                }
            }
            // The type block is looked up by wire value first, then by enum name, e.g.
            // "WebService" before "WEB_SERVICE"; when neither key exists typeSettings is null and
            // no type settings are set.
            JsonElement typeSettings = settings.has(dataSource.type.getValue())
                    ? settings.get(dataSource.type.getValue()) : settings.get(dataSource.type.name());
            if (typeSettings != null && typeSettings.isJsonObject()) {
                JsonObject typeJson = typeSettings.getAsJsonObject();
                // SPREADSHEET and FAVORITES fall to default, so a block under their name is read
                // but not kept.
                switch (dataSource.type) {
                    case EXTERNAL_DB:
                        dataSource.extDbSettings = DataSourceExternalDbSettings.parse(typeJson);
                        break;
                    case WEB_SERVICE:
                        dataSource.webSettings = DataSourceWebServiceSettings.ParseFromJson(typeJson);
                        break;
                    case GEOTRACKING:
                        // Geotracking needs DynamoDataSourceId and the DynamoDB type needs
                        // DynamoTableName; a missing key throws NullPointerException and aborts
                        // the parse.
                        dataSource.geotrackingSettings = new DataSourceGeotrackingSettings(typeJson.get("DynamoDataSourceId").getAsInt());
                        break;
                    case GEOTRACKING_DYNAMO_DB:
                        dataSource.geotrackingDynamoDbSettings = new DataSourceGeotrackingDynamoDbSettings(typeJson.get("DynamoTableName").getAsString());
                        break;
                    default:
                        break;
                }
            }
        }

        JsonElement relationships = json.get("relationships");
        if (relationships != null && relationships.isJsonArray()) {
            JsonArray array = relationships.getAsJsonArray();
            for (JsonElement el : array) {
                dataSource.relationships.add(Relationship.ParceFromJson(el.getAsJsonObject()));
            }
        }
        return dataSource;
    }

    /**
     * Absent and JSON-null values both give null, which Type.fromValue then turns into
     * SPREADSHEET.
     */
    private static String getString(JsonObject json, String key) {
        JsonElement el = json.get(key);
        return el == null || el.isJsonNull() ? null : el.getAsString();
    }

    /**
     * Rows of a data source whose scope is not local live on the server.
     */
    public boolean isRemote() {
        // A source whose JSON has no "common" settings counts as remote too; only an explicit
        // LOCAL scope makes it local.
        return commonSettings == null || commonSettings.getScope() != Scope.LOCAL;
    }

    public DataField getFieldById(String fieldId) {
        return fields.get(fieldId);
    }

    /**
     * Returns the first field flagged as primary key in map order; when none is flagged it falls
     * back to the field with id "snappii_primary_key", or null if that is absent too.
     */
    public DataField getPrimaryKeyField() {
        for (DataField field : fields.values()) {
            if (field.isPrimaryKey()) {
                return field;
            }
        }
        return fields.get("snappii_primary_key");
    }

    /**
     * Builds a new list on each call, in field order; it is empty when no field is searchable.
     */
    public List<DataField> getSearchableFields() {
        List<DataField> result = new ArrayList<>();
        for (DataField field : fields.values()) {
            if (field.isSearchable()) {
                result.add(field);
            }
        }
        return result;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Returns the live map, so changes made through it change this data source.
     */
    public Map<String, DataField> getFields() {
        return fields;
    }

    /**
     * A map without insertion order would change which flagged field getPrimaryKeyField finds
     * first.
     */
    public void setFields(Map<String, DataField> fields) {
        this.fields = fields;
    }

    public DataSourceCommonSettings getCommonSettings() {
        return commonSettings;
    }

    public void setCommonSettings(DataSourceCommonSettings commonSettings) {
        this.commonSettings = commonSettings;
    }

    public List<DataSourceBindingSettings> getBindingSettings() {
        return bindingSettings;
    }

    public DataSourceExternalDbSettings getExtDbSettings() {
        return extDbSettings;
    }

    public DataSourceWebServiceSettings getWebSettings() {
        return webSettings;
    }

    public DataSourceGeotrackingSettings getGeotrackingSettings() {
        return geotrackingSettings;
    }

    public DataSourceGeotrackingDynamoDbSettings getGeotrackingDynamoDbSettings() {
        return geotrackingDynamoDbSettings;
    }

    public List<Relationship> getRelationships() {
        return relationships;
    }

    public void setRelationships(List<Relationship> relationships) {
        this.relationships = relationships;
    }
}
