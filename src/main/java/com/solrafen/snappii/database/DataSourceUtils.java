/*
 * Converts between the raw string values of data source records and the app's typed SValue
 * objects, in both directions. Incoming rows pass through fillDataSourceItem, which routes system
 * keys to item properties and turns every other field into a typed value chosen by the field's
 * declared type. getSValues and its private helpers then merge one or more data source fields into
 * a single value per mapped input control. Outgoing, getDatasourceValues and its siblings flatten
 * control values back into maps keyed by field id or control name, with dates formatted as UTC
 * strings. The remaining helpers build select and update queries, log out of per-user OAuth data
 * sources and derive int ids from string keys, and several of them read the global Config from
 * SnappiiApplication instead of taking it as a parameter.
 */
package com.solrafen.snappii.database;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedLabel;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.MultiplePhotoInput;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PdfFormDataMapping;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.LogoutOAuthCommand;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SNumericValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SPhotoSetValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;
import com.solrafen.snappii.values.SVideoValue;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public final class DataSourceUtils {

    /**
     * Public error codes of data source operations.
     */

    public static int ERROR_DATASOURCE = -1;
    public static int ERROR_USER_TOKEN_EXPIRED = -2;
    public static int ERROR_RESPONSE_ERROR = -3;
    public static int ERROR_APPCREATOR_TOKEN_EXPIRED = -4;
    public static int ERROR_RESPONSE_PARSING_ERROR = -5;
    public static int ERROR_CUSTOM_CONSUMER_TOKEN_EXPIRED_OR_MISSING = -6;
    /**
     * Custom failures use -100, well apart from the consecutive -1 to -6 range of the fixed codes
     * above.
     */
    public static int ERROR_CUSTOM = -100;

    /**
     * Applies the same 31-based polynomial as String.hashCode, with int overflow simply wrapping.
     * For "ab" it gives 31 * 97 + 98 = 3105. Both null and the empty string give 0.
     */
    private static int hashCode(String s) {
        int h = 0;
        if (s != null) {
            char[] chars = s.toCharArray();
            for (char aChar : chars) {
                h = 31 * h + aChar;
            }
        }
        return h;
    }

    /**
     * Collects the configured data sources whose web settings use the "user" OAuth mode, skipping
     * any source that has no web settings at all. If no config is loaded, it returns the shared
     * immutable empty list instead of a new ArrayList, so callers must only read the result.
     */
    private static List<DataSource> getDataSourceWithOAuth() {
        List<DataSource> result = new ArrayList<>();
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return Collections.emptyList();
        }
        for (DataSource dataSource : config.getDataSources()) {
            if (dataSource.getWebSettings() != null && "user".equals(dataSource.getWebSettings().getoAuthMode())) {
                result.add(dataSource);
            }
        }
        return result;
    }

    /**
     * Resolves the control's field id against the item's data source and reads that field from the
     * item. Controls without a field id, and field ids marked as not used for this source, yield
     * null. When the item is null the source id is null, and the generic getId() is used instead
     * of the per-source one.
     */
    public static SValue getValueFromDatasourceItem(DatasourceItem datasourceItem, Control control) {
        FieldId fieldId = getDatasourceFieldIdForButton(control);
        if (fieldId == null) {
            return null;
        }
        Integer dataSourceId = datasourceItem != null ? datasourceItem.getDataSourceId() : null;
        if (fieldId.isDontUse(dataSourceId)) {
            return null;
        }
        String fieldIdStr = dataSourceId != null ? fieldId.getId(dataSourceId) : fieldId.getId();
        // The lookup below returns a clone made under a new guid, so changing yes/no labels on it
        // does not touch the item's stored value.
        SValue value = getValueFromDSByFiledId(datasourceItem, fieldIdStr);
        // to change value for boolean based on field-source mapping
        if (value != null && value instanceof SBooleanValue && control instanceof BooleanInput) {
            ((SBooleanValue) value).setYesValue(((BooleanInput) control).getYesValue());
            ((SBooleanValue) value).setNoValue(((BooleanInput) control).getNoValue());
        }
        return value;
    }

    /**
     * A blank field id or a null item returns null without logging anything. A field the item
     * lacks is logged and also returns null. A field that is found is cloned under a freshly
     * generated guid, and the clone is what the caller receives.
     */
    public static SValue getValueFromDSByFiledId(DatasourceItem datasourceItem, String fieldIdStr) {
        SValue value = null;
        if (StringUtils.isNotBlank(fieldIdStr) && datasourceItem != null) {
            value = datasourceItem.getValues().get(fieldIdStr);
            if (value != null) {
                value = value.clone(Utils.guid());
            } else {
                Timber.i("Field not found: "  + fieldIdStr + ". DatasourceId = " + datasourceItem.getDataSourceId());
            }
        }

        return value;
    }

    /**
     * Builds a query for the child source, bound to the parent item, and blocks on selectSync
     * until it returns. Any exception is logged and reported to the caller as a null result, so
     * callers must treat null as failure.
     */
    public static DataSourceSelectResult getOneToOneDatasourceItemSync(int dataSourceId, DatasourceItem datasourceItem, NewSnappiiRequestor request) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setParentDataSourceItem(datasourceItem);
        try {
            return DataSourceManager.getInstance().selectSync(query);
        } catch (Exception e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * Only controls implementing HasFieldId carry a data source field; every other control gives
     * null, which callers read as "not bound to data".
     */
    public static FieldId getDatasourceFieldIdForButton(Control control) {
        if (control instanceof HasFieldId) {
            return ((HasFieldId) control).getFieldId();
        }
        return null;
    }

    /**
     * Chooses the value class from the data source field type string. A null fieldType throws
     * NullPointerException at the String switch. Unknown types are logged and give null, so
     * callers may store null values.
     */
    public static SValue createSValueForField(String fieldType, String fieldId, String datasourceValue) {
        SValue datasourceItemValue;

        switch (fieldType) {
            case "text":
            case "address":
            case "enum":
                // Text, address and enum fields all become a plain SValue that holds only text.
                datasourceItemValue = createSValueForTextField(datasourceValue);
                break;
            case "numeric":
                datasourceItemValue = createSValueForNumericField(datasourceValue);
                break;
            case "image":
                datasourceItemValue = createSValueForImageField(datasourceValue);
                break;
            case "audio":
                datasourceItemValue = createSValueForAudioField(datasourceValue);
                break;
            case "video":
                datasourceItemValue = createSValueForVideoField(datasourceValue);
                break;
            case "location":
                datasourceItemValue = createSValueForLocationField(datasourceValue);
                break;
            case "boolean":
                datasourceItemValue = createSValueForBooleanField(datasourceValue);
                break;
            case "datetime":
            case "date":
            case "time":
            case "fulltime":
                // The four date and time kinds share one builder, and it needs the original type
                // string to pick both the parse pattern and the display format.
                datasourceItemValue = createSValueForAllDateTimeField(datasourceValue, fieldType);
                break;
            case "photoset":
                datasourceItemValue = createSPhotoSetValueForPhotoSetField(datasourceValue);
                break;
            default:
                Timber.e("Unimplemented type: " + fieldType  + " for FieldName: " + fieldId);
                datasourceItemValue = null;
                break;
        }
        return datasourceItemValue;
    }

    /**
     * A blank input such as "  " marks the value empty and leaves its text unset; any other input
     * is stored as given.
     */
    private static SValue createSValueForTextField(String datasourceValue) {
        SValue datasourceItemValue = new SValue();
        boolean nonEmpty = StringUtils.isNotBlank(datasourceValue);
        datasourceItemValue.setEmpty(!nonEmpty);
        if (nonEmpty) {
            datasourceItemValue.setTextValue(datasourceValue);
        }

        return datasourceItemValue;
    }

    /**
     * The raw string, even null or blank, is handed to SNumericValue unchanged, and no empty flag
     * is set here.
     */
    private static SValue createSValueForNumericField(String datasourceValue) {
        SValue datasourceItemValue = new SNumericValue();
        ((SNumericValue) datasourceItemValue).setTextValue(datasourceValue);
        return datasourceItemValue;
    }

    /**
     * Same rule as text fields: blank input gives an empty image value with no path, and anything
     * else becomes the path.
     */
    private static SValue createSValueForImageField(String datasourceValue) {
        SValue datasourceItemValue = new SImageValue();
        boolean nonEmpty = StringUtils.isNotBlank(datasourceValue);
        datasourceItemValue.setEmpty(!nonEmpty);
        if (nonEmpty) {
            ((SImageValue) datasourceItemValue).setPath(datasourceValue);
        }
        return datasourceItemValue;
    }

    /**
     * A blank input leaves the audio value empty with no path set.
     */
    private static SValue createSValueForAudioField(String datasourceValue) {
        SValue datasourceItemValue = new SAudioValue();
        boolean nonEmpty = StringUtils.isNotBlank(datasourceValue);
        datasourceItemValue.setEmpty(!nonEmpty);
        if (nonEmpty) {
            ((SAudioValue) datasourceItemValue).setPath(datasourceValue);
        }
        return datasourceItemValue;
    }

    /**
     * A blank input leaves the video value empty with no path set.
     */
    private static SValue createSValueForVideoField(String datasourceValue) {
        SValue datasourceItemValue = new SVideoValue();
        boolean nonEmpty = StringUtils.isNotBlank(datasourceValue);
        datasourceItemValue.setEmpty(!nonEmpty);
        if (nonEmpty) {
            ((SVideoValue) datasourceItemValue).setPath(datasourceValue);
        }
        return datasourceItemValue;
    }

    /**
     * Accepts either "lat,lon", which splits into 2 parts, or a 4-part form in which each
     * coordinate was itself split at a comma decimal separator. Blank input, or any parse
     * exception, yields SLocationValue.createEmpty() rather than null.
     */
    private static SValue createSValueForLocationField(String datasourceValue) {
        SValue datasourceItemValue = null;
        if (StringUtils.isNotBlank(datasourceValue)) {
            try {
                datasourceItemValue = new SLocationValue();
                String[] parts = datasourceValue.split(",");
                // Example: "51.5,-0.12" gives latitude 51.5 and longitude -0.12.
                if (parts.length == 2) {
                    ((SLocationValue) datasourceItemValue).setLatitude(Double.parseDouble(parts[0]));
                    ((SLocationValue) datasourceItemValue).setLongitude(Double.parseDouble(parts[1]));
                } else if (parts.length == 4) {
                    // The halves are rejoined with the current locale's decimal separator, so
                    // DecimalFormat reads them as one number. For example, "48,85,2,35" becomes
                    // "48?85" and "2?35", where ? is the locale separator, which gives 48.85 and
                    // 2.35.
                    final DecimalFormat format = new DecimalFormat();
                    final char decimalSeparator = format.getDecimalFormatSymbols().getDecimalSeparator();
                    ((SLocationValue) datasourceItemValue).setLatitude(
                            format.parse((parts[0] + decimalSeparator + parts[1]).trim()).doubleValue());
                    ((SLocationValue) datasourceItemValue).setLongitude(
                            format.parse((parts[2] + decimalSeparator + parts[3]).trim()).doubleValue());
                }
                // A split into any count other than 2 or 4 still reaches this line, so the value
                // is marked non-empty while its coordinates keep their defaults.
                datasourceItemValue.setEmpty(false);
            } catch (Exception e) {
                Timber.e(e);
                datasourceItemValue = null;
            }
        }
        return datasourceItemValue == null ? SLocationValue.createEmpty() : datasourceItemValue;
    }

    /**
     * A blank input gives an empty boolean. Otherwise the raw text is kept, and yes/no labels are
     * applied later by the control that reads it.
     */
    private static SValue createSValueForBooleanField(String datasourceValue) {
        SBooleanValue datasourceItemValue = new SBooleanValue();
        boolean nonEmpty = StringUtils.isNotBlank(datasourceValue);
        datasourceItemValue.setEmpty(!nonEmpty);
        if (nonEmpty) {
            datasourceItemValue.setTextValue(datasourceValue);
        }
        return datasourceItemValue;
    }

    /**
     * The value starts empty but with its format already set. It only becomes non-empty when the
     * UTC string parses. A ParseException is logged and leaves an empty, formatted value instead
     * of null.
     */
    private static SValue createSValueForAllDateTimeField(String datasourceValue, String fieldType) {
        DataType dataType = DateTimeUtils.convertDataFieldTypeToDateType(fieldType);
        final SCalendarValue datasourceItemValue = new SCalendarValue();
        datasourceItemValue.setFormat(dataType);
        datasourceItemValue.setEmpty(true);
        if (StringUtils.isNotBlank(datasourceValue)) {
            try {
                Date date = DateTimeUtils.parseUTCStringDate(datasourceValue, fieldType);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                datasourceItemValue.setCalendar(calendar);
                datasourceItemValue.setEmpty(false);
            } catch (ParseException e) {
                Timber.e(e);
            }
        }

        return datasourceItemValue;
    }

    /**
     * Deserialises a JSON array of photo items with Gson. Blank input leaves the set's data at its
     * default. Malformed JSON throws a JsonSyntaxException, which is not caught here and reaches
     * the caller. Unlike most builders, this one never sets the empty flag.
     */
    public static SPhotoSetValue createSPhotoSetValueForPhotoSetField(String datasourceValue) {
        SPhotoSetValue datasourceItemValue = new SPhotoSetValue();
        boolean nonEmpty = StringUtils.isNotBlank(datasourceValue);
        if (nonEmpty) {
            Type type = new TypeToken<ArrayList<SPhotoSetValue.PhotoItem>>() {
            }.getType();
            datasourceItemValue.setData(new Gson().<List<SPhotoSetValue.PhotoItem>>fromJson(datasourceValue, type));
        }
        return datasourceItemValue;
    }

    /**
     * The pseudo-field "result" is not looked up in the data source schema; it always becomes a
     * non-empty text value, even for null input. Any other id is typed through the source's field
     * definition, and an id with no definition returns null. The data source must be non-null for
     * every id except "result".
     */
    public static SValue getSValueForField(DataSource dataSource, String fieldId, String datasourceValue) {
        SValue datasourceItemValue = null;
        if ("result".equals(fieldId)) {
            datasourceItemValue = SValue.createEmpty();
            datasourceItemValue.setTextValue(datasourceValue);
            datasourceItemValue.setEmpty(false);
        } else {
            DataField dataField = dataSource.getFieldById(fieldId);
            if (dataField != null) {
                datasourceItemValue = createSValueForField(dataField.getFieldType(), fieldId, datasourceValue);
            }
        }
        return datasourceItemValue;
    }

    /**
     * Acts only when the key names one of the query's aggregate functions. The function reports
     * its result type against the data source. A null type means nothing is stored; otherwise the
     * typed value goes into the item under the aggregate key.
     */
    public static void fillAggregateDataSourceItem(DataSource dataSource, DatasourceItem datasourceItem, Aggregates aggregates,
                                                   String key, String value) {
        if (aggregates != null && aggregates.getAggregateFunctions() != null && aggregates.getAggregateFunctions().containsKey(key)) {
            AggregateFunction aggregateFunction = aggregates.getAggregateFunctions().get(key);
            String fieldType = aggregateFunction.getFieldType(dataSource);
            if (fieldType == null) {
                return;
            }
            SValue sValue = createSValueForField(fieldType, key, value);
            datasourceItem.getValues().put(key, sValue);
        }
    }

    /**
     * Each of the four system keys sets a dedicated item property and skips the typed-values map.
     * Every key is still recorded in the raw values whenever both key and value are non-null.
     */
    public static void fillDataSourceItem(DataSource dataSource, DatasourceItem datasourceItem, String key, String datasourceValue) {
        boolean isSystemField = true;
        if ("snappii_userid".equals(key)) {
            datasourceItem.setSnappiiUserId(makeUserId(datasourceValue));
        } else if ("snappii_primary_key".equals(key)) {
            datasourceItem.setSnappiiPrimaryKey(datasourceValue);
        } else if ("snappii_last_update".equals(key)) {
            try {
                // Timestamps must match the millisecond pattern, for example
                // "2020-01-02T03:04:05.678". Any failure is only logged and leaves the previous
                // last-update value in place.
                datasourceItem.setSnappiiLastUpdate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).parse(datasourceValue)
                );
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
        } else if ("snappii_is_deleted".equals(key)) {
            // Boolean.parseBoolean ignores case, so "True" counts as deleted, while null or any
            // other text counts as not deleted.
            datasourceItem.setSnappiiIsDeleted(Boolean.parseBoolean(datasourceValue));
        } else {
            isSystemField = false;
        }

        if (key != null && datasourceValue != null) {
            datasourceItem.getRawValues().put(key, datasourceValue);
        }
        // Non-system fields are typed through the schema. A key the data source does not define
        // stores null in the values map.
        if (!isSystemField) {
            SValue datasourceItemValue = getSValueForField(dataSource, key, datasourceValue);
            datasourceItem.getValues().put(key, datasourceItemValue);
        }
    }

    /**
     * The user id may arrive as a JSON array of ids, in which case the first non-empty string
     * element is returned. For example, ["", "42"] gives "42". Non-array input, or an array with
     * no non-empty element, is returned unchanged, and null passes straight through.
     */
    private static String makeUserId(String snappii_userid) {
        if (snappii_userid == null) return snappii_userid;

        JsonElement idField = new JsonParser().parse(snappii_userid);
        if (idField.isJsonArray()) {
            JsonArray array = idField.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement id = array.get(i);
                String value = id.getAsString();
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        return snappii_userid;
    }

    /**
     * A page size of Integer.MAX_VALUE starting at 0 asks for every child row of the parent item
     * in a single page.
     */
    public static SelectDataQuery composeChildDataSourceSelectQuery(DatasourceItem datasourceItem, int dataSourceId) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setPageSize(Integer.MAX_VALUE);
        query.setStart(0);
        query.setParentDataSourceItem(datasourceItem);
        return query;
    }

    /**
     * Builds one submit value per input control from a record's field values. Mappings are grouped
     * by input control, since one control may draw on several data source fields. The order of the
     * result is not guaranteed to match the order of the mapping list, because it follows the
     * multimap's key set. A missing config yields an empty immutable list.
     */
    public static List<SValue> getSValues(int dataSourceId, List<? extends DataMapping> mappings, Map<String, SValue> mappingValues) {
        final Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return Collections.emptyList();
        }

        ArrayList<SValue> submitValues = new ArrayList<>();

        Multimap<String, String> fieldsMapping = ArrayListMultimap.create();

        for (DataMapping dataMapping : mappings) {
            fieldsMapping.put(dataMapping.getInputFieldId(), dataMapping.getFieldId());
        }

        // Each control type with a composite value gets a dedicated builder that combines its
        // fields. A control that is not found, or has an unlisted type, falls to the generic
        // branch.
        for (String inputFieldId : fieldsMapping.keySet()) {
            Collection<String> fields = fieldsMapping.get(inputFieldId);

            SValue value = null;
            Control control = config.getControlById(inputFieldId);
            if (control instanceof LocationInput) {
                value = getsLocationValue(dataSourceId, inputFieldId, fields, mappingValues);
            } else if (control instanceof VideoInput) {
                value = getVideoValue(dataSourceId, inputFieldId, fields, mappingValues);
            } else if (control instanceof CodeInput) {
                value = getCodeValue(dataSourceId, inputFieldId, fields, mappingValues);
            } else if (control instanceof MultipleChoiceList) {
                value = getMultipleChoiceValue((MultipleChoiceList) control, fields, mappingValues);
            } else if (control instanceof DocumentUploadInput) {
                value = getDocumentUploadInputValue(dataSourceId, (DocumentUploadInput) control, fields, mappingValues);
            } else if (control instanceof MultiplePhotoInput) {
                value = getMultiplePhotoInputValue(dataSourceId, (MultiplePhotoInput) control, fields, mappingValues);
            } else if (control instanceof BooleanInput) {
                value = getBooleanInputValue(dataSourceId, (BooleanInput) control, fields, mappingValues);
            } else {
                // When several fields map to one plain control, the loop keeps overwriting, so the
                // last field with a value wins. That value is cloned under the control id.
                for (String filedId : fields) {
                    SValue current = mappingValues.get(filedId);
                    if (current != null) {
                        value = current.clone(inputFieldId);
                    }
                }
            }

            // Builders may return null, for example a boolean control with no boolean field
            // mapped, and such controls are simply left out of the submitted list.
            if (value != null) {
                submitValues.add(value);
            }
        }
        return submitValues;
    }

    /**
     * Routes each mapped field by its schema type: an image field supplies the preview path, a
     * text field supplies the document path, and any other type is ignored. Fields absent from the
     * map are logged. Emptiness is decided only by the document path, so a preview without a path
     * still counts as empty.
     */
    private static SValue getDocumentUploadInputValue(int dataSourceId, DocumentUploadInput documentUploadInput, Collection<String> fields, Map<String, SValue> mappingValues) {
        SPdfFormValue sPdfFormValue = SPdfFormValue.createEmpty();
        sPdfFormValue.setControlId(documentUploadInput.getControlId());
        for (String fieldId : fields) {
            if (mappingValues.containsKey(fieldId)) {
                String datasourceFieldType = getDataTypeOfMappedField(dataSourceId, fieldId);
                SValue sValue = mappingValues.get(fieldId);
                switch (datasourceFieldType) {
                    case "image":
                        sPdfFormValue.setPreviewPath(((SImageValue) sValue).getPath());
                        break;
                    case "text":
                        sPdfFormValue.setPath(sValue.getTextValue());
                        break;
                }
            } else {
                Timber.e("Datasource item has no value for DocumentUpload field = <" + fieldId + ">");
            }
        }
        sPdfFormValue.setEmpty(StringUtils.isBlank(sPdfFormValue.getPath()));
        return sPdfFormValue;
    }

    /**
     * Starts from the list value the factory creates for the control and appends the text of each
     * mapped field. For multiple selection, the text is split on commas, trimmed, and cleared of
     * empty entries, so "a, b,,c" adds a, b and c. For single selection, the whole text is added
     * as one entry.
     */
    private static SValue getMultipleChoiceValue(MultipleChoiceList multipleChoiceList, Collection<String> fields, Map<String, SValue> mappingValues) {
        SListValue listValue = SValueFactory.getSListValue(multipleChoiceList);
        for (String fieldId : fields) {
            if (mappingValues.containsKey(fieldId)) {
                SValue sValue = mappingValues.get(fieldId);
                String clearValue = sValue.getTextValue();
                List<String> list;
                if (MultipleChoiceList.SelectionType.MULTIPLE.equals(multipleChoiceList.getSelectionType())) {
                    list = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(clearValue);
                } else {
                    list = Lists.newArrayList(clearValue);
                }
                listValue.getData().addAll(list);
            } else {
                Timber.e("Datasource item has no value for MultipleChoice field = <" + fieldId + ">");
            }
        }
        return listValue;
    }

    /**
     * Resolves the document's URL and image field ids for the item's own data source, then reuses
     * the mapping builder against the item's values. A null item gives null.
     */
    public static SValue getDocumentValueFromDataSource(DocumentUploadInput documentUploadInput, DatasourceItem item) {
        if (item != null) {
            Integer dataSourceId = item.getDataSourceId();
            List<String> documentFields = Arrays.asList(
                    documentUploadInput.getUrlFieldId().getId(dataSourceId),
                    documentUploadInput.getImageFieldId().getId(dataSourceId));
            return getDocumentUploadInputValue(dataSourceId, documentUploadInput, documentFields, item.getValues());
        }
        return null;
    }

    /**
     * Uses the code image field and the code data field of the item's data source, and lets
     * getCodeValue sort them by type. A null item gives null.
     */
    public static SCodeValue getCodeValueFromDatasourceItem(CodeInput codeInput, DatasourceItem item) {
        if (item != null) {
            List<String> fields = new ArrayList<>();
            fields.add(codeInput.getCodeImageFieldId().getId(item.getDataSourceId()));
            fields.add(codeInput.getCodeDataFieldId().getId(item.getDataSourceId()));
            return getCodeValue(item.getDataSourceId(), codeInput.getControlId(), fields, item.getValues());
        }

        return null;
    }

    /**
     * The video field id is resolved per data source, while the thumbnail id is a plain string and
     * is used as it stands. A null item gives null.
     */
    public static SVideoValue getVideoValueFromDatasourceItem(VideoInput videoInput, DatasourceItem item) {
        if (item != null) {
            List<String> fields = new ArrayList<>();
            fields.add(videoInput.getFieldId().getId(item.getDataSourceId()));
            fields.add(videoInput.getThumbnailFieldId());
            return getVideoValue(item.getDataSourceId(), videoInput.getControlId(), fields, item.getValues());
        }

        return null;
    }

    /**
     * Player field ids are plain strings, and blank ones are left out before the lookup so that
     * they are not logged as missing.
     */
    public static SVideoValue getVideoValueFromDatasourceItem(VideoPlayer videoPlayer, DatasourceItem item) {
        if (item != null) {
            List<String> fields = new ArrayList<>();
            if (StringUtils.isNotBlank(videoPlayer.getMediaFieldId())) {
                fields.add(videoPlayer.getMediaFieldId());
            }
            if (StringUtils.isNotBlank(videoPlayer.getThumbnailFieldId())) {
                fields.add(videoPlayer.getThumbnailFieldId());
            }
            return getVideoValue(item.getDataSourceId(), videoPlayer.getControlId(), fields, item.getValues());
        }

        return null;
    }

    /**
     * Routes by schema type: an image field supplies the thumbnail and a video field supplies the
     * path. Only the video field changes the empty flag, so a thumbnail alone leaves the default
     * flag in place. Other types are ignored, and absent fields are logged.
     */
    private static SVideoValue getVideoValue(int dataSourceId, String controlId, Collection<String> fields, Map<String, SValue> mappingValues) {
        SVideoValue sValue = new SVideoValue();
        sValue.setControlId(controlId);
        for (String fieldId : fields) {
            if (mappingValues.containsKey(fieldId)) {
                String datasourceFieldType = getDataTypeOfMappedField(dataSourceId, fieldId);
                SValue value = mappingValues.get(fieldId);
                switch (datasourceFieldType) {
                    case "image":
                        sValue.setThumbnail(((SImageValue) value).getPath());
                        break;
                    case "video":
                        sValue.setPath(((SVideoValue) value).getPath());
                        sValue.setEmpty(value.isEmpty());
                        break;
                }
            } else {
                Timber.e("Datasource item has no value for Video field = <" + fieldId + ">");
            }
        }
        return sValue;
    }

    /**
     * A text field supplies the decoded code data and an image field supplies the code image path.
     * Other types are ignored and absent fields are logged.
     */
    private static SCodeValue getCodeValue(int dataSourceId, String controlId, Collection<String> fields, Map<String, SValue> mappingValues) {
        SCodeValue codeValue = new SCodeValue();
        codeValue.setControlId(controlId);
        for (String fieldId : fields) {
            if (mappingValues.containsKey(fieldId)) {
                String datasourceFieldType = getDataTypeOfMappedField(dataSourceId, fieldId);
                SValue value = mappingValues.get(fieldId);
                switch (datasourceFieldType) {
                    case "text":
                        codeValue.setTextValue(value.getTextValue());
                        break;
                    case "image":
                        codeValue.setPath(((SImageValue) value).getPath());
                        break;
                }
            } else {
                Timber.e("Datasource item has no value for Code field = <" + fieldId + ">");
            }
        }

        return codeValue;
    }

    /**
     * Combines up to three fields: a location field gives coordinates, an address field gives the
     * description, and an image field gives the map image path.
     */
    private static SLocationValue getsLocationValue(int dataSourceId, String controlId, Collection<String> fields, Map<String, SValue> mappingValues) {
        SLocationValue sLocationValue = new SLocationValue();
        sLocationValue.setControlId(controlId);
        boolean found = false;
        for (String fieldId : fields) {
            if (mappingValues.containsKey(fieldId)) {
                found = true;
                String datasourceFieldType = getDataTypeOfMappedField(dataSourceId, fieldId);
                SValue value = mappingValues.get(fieldId);
                switch (datasourceFieldType) {
                    case "location":
                        sLocationValue.setLatitude(((SLocationValue) value).getLatitude());
                        sLocationValue.setLongitude(((SLocationValue) value).getLongitude());
                        break;
                    case "address":
                        sLocationValue.setDescription(value.getTextValue());
                        break;
                    case "image":
                        sLocationValue.setPath(((SImageValue) value).getPath());
                        break;
                }
            } else {
                Timber.e("Datasource item has no value for Location field = <" + fieldId + ">");
            }
        }
        // When none of the fields is present, only the control id is set, and the path and address
        // derivation below is skipped.
        if (!found) {
            return sLocationValue;
        }
        // A missing map image or address is derived from the coordinates, which may still be the
        // defaults if no location field was mapped.
        if (StringUtils.isEmpty(sLocationValue.getPath())) {
            sLocationValue.setPath(LocationUtils.getMapImageUrlDefaultSize(sLocationValue.getLatitude(), sLocationValue.getLongitude()));
        }
        if (StringUtils.isEmpty(sLocationValue.getDescription())) {
            sLocationValue.setDescription(LocationUtils.getAddressStringByLocation(sLocationValue.getLatitude(), sLocationValue.getLongitude()));
        }

        return sLocationValue;
    }

    /**
     * Only a field typed photoset contributes, and the last one present wins. Unlike the other
     * builders, this one skips absent fields without logging them.
     */
    private static SValue getMultiplePhotoInputValue(int dataSourceId, MultiplePhotoInput multiplePhotoInput, Collection<String> fields, Map<String, SValue> mappingValues) {
        SPhotoSetValue sPhotoSetValue = new SPhotoSetValue();
        sPhotoSetValue.setControlId(multiplePhotoInput.getControlId());
        for (String fieldId : fields) {
            if (mappingValues.containsKey(fieldId)) {
                final String datasourceFieldType = getDataTypeOfMappedField(dataSourceId, fieldId);
                SValue value = mappingValues.get(fieldId);
                switch (datasourceFieldType) {
                    case "photoset":
                        sPhotoSetValue.setData(((SPhotoSetValue) value).getData());
                        break;
                }
            }
        }
        return sPhotoSetValue;
    }

    /**
     * Returns null unless a boolean field is present. A match is cloned under the control id and
     * given the control's yes/no labels, and if several fields match, the last one wins.
     */
    private static SValue getBooleanInputValue(int dataSourceId, BooleanInput booleanInput, Collection<String> fields, Map<String, SValue> mappingValues) {
        SBooleanValue value = null;
        for (String fieldId : fields) {
            if (mappingValues.containsKey(fieldId)) {
                String datasourceFieldType = getDataTypeOfMappedField(dataSourceId, fieldId);
                SValue sValue = mappingValues.get(fieldId);
                switch (datasourceFieldType) {
                    case "boolean":
                        value = ((SBooleanValue) sValue).clone(booleanInput.getControlId());
                        value.setYesValue(booleanInput.getYesValue());
                        value.setNoValue(booleanInput.getNoValue());
                        break;
                }
            }
        }
        return value;
    }

    /**
     * Returns "" instead of null when the data source or the field is unknown. The callers'
     * switches can therefore run safely and simply match no case.
     */
    private static String getDataTypeOfMappedField(int dataSourceId, String fieldId) {
        DataSource dataSourceById = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        if (dataSourceById != null) {
            DataField field = dataSourceById.getFields().get(fieldId);
            if (field != null) {
                return field.getFieldType();
            }
        }
        return "";
    }

    /**
     * Reverse of getSValues: flattens control values into a map from data source field id to
     * string, honouring each control's per-source "don't use" settings. Labels never submit
     * anything. The try block surrounds the whole loop, so the first exception ends processing and
     * returns whatever was mapped up to that point.
     */
    public static Map<String, String> getDatasourceValues(Config config, int dataSourceId, Collection<SValue> values) {
        Map<String, String> mappedValues = new HashMap<>();
        try {
            for (SValue value : values) {
                Control control = config.getControlById(value.getControlId());
                if (control instanceof AdvancedLabel || control instanceof Label) {
                    continue;
                }
                if (control instanceof LocationInput) {
                    SLocationValue sLocationValue = (SLocationValue) value;
                    LocationInput locationInput = (LocationInput) control;
                    FieldId locationFieldId = locationInput.getLocationFieldId();
                    // A location control can write up to three fields: the coordinates through
                    // toString, the address description, and the map image path, with a null path
                    // sent as "".
                    if (!locationFieldId.isDontUse(dataSourceId)) {
                        mappedValues.put(locationFieldId.getId(dataSourceId), sLocationValue.toString());
                    }
                    FieldId addressFieldId = locationInput.getAddressFieldId();
                    if (!addressFieldId.isDontUse(dataSourceId)) {
                        mappedValues.put(addressFieldId.getId(dataSourceId), sLocationValue.getDescription());
                    }
                    FieldId mapImageFieldId = locationInput.getMapImageFieldId();
                    if (!mapImageFieldId.isDontUse(dataSourceId)) {
                        mappedValues.put(mapImageFieldId.getId(dataSourceId), sLocationValue.getPath() != null ? sLocationValue.getPath() : "");
                    }
                } else if (control instanceof CodeInput && value instanceof SCodeValue) {
                    CodeInput codeInput = (CodeInput) control;
                    SCodeValue sCodeValue = (SCodeValue) value;
                    FieldId codeImageFieldId = codeInput.getCodeImageFieldId();
                    if (!codeImageFieldId.isDontUse(dataSourceId)) {
                        mappedValues.put(codeImageFieldId.getId(dataSourceId), sCodeValue.getPath() != null ? sCodeValue.getPath() : "");
                    }
                    FieldId codeDataFieldId = codeInput.getCodeDataFieldId();
                    if (!codeDataFieldId.isDontUse(dataSourceId)) {
                        mappedValues.put(codeDataFieldId.getId(dataSourceId), sCodeValue.getTextValue());
                    }
                } else if (control instanceof VideoInput && value instanceof SVideoValue) {
                    VideoInput videoInput = (VideoInput) control;
                    SVideoValue sVideoValue = (SVideoValue) value;
                    FieldId fieldId = videoInput.getFieldId();
                    if (!fieldId.isDontUse(dataSourceId)) {
                        mappedValues.put(fieldId.getId(dataSourceId), sVideoValue.getPath() != null ? sVideoValue.getPath() : "");
                    }
                    String thumbnailFieldId = videoInput.getThumbnailFieldId();
                    // The thumbnail id is a plain string rather than a FieldId, so the "not used"
                    // marker has to be compared literally here.
                    if (StringUtils.isNotBlank(thumbnailFieldId) && !thumbnailFieldId.equals("_dontuse_")) {
                        mappedValues.put(thumbnailFieldId, sVideoValue.getThumbnail() != null ? sVideoValue.getThumbnail() : "");
                    }
                } else if (control instanceof DatetimeInput && value instanceof SCalendarValue) {
                    DatetimeInput datetimeInput = (DatetimeInput) control;
                    SCalendarValue sCalendarValue = (SCalendarValue) value;
                    FieldId fieldId = datetimeInput.getFieldId();
                    if (!fieldId.isDontUse(dataSourceId)) {
                        Calendar calendar = sCalendarValue.getCalendar();
                        String fieldIdStr = fieldId.getId(dataSourceId);
                        // An empty value or a null calendar sends "", which clears the stored date
                        // instead of leaving it unchanged.
                        if (sCalendarValue.isEmpty() || calendar == null) {
                            mappedValues.put(fieldIdStr, "");
                        } else {
                            mappedValues.put(fieldIdStr, DateTimeUtils.formatLocalDateTimeToUTC(sCalendarValue.getFormat(), sCalendarValue.getCalendar().getTime()));
                        }
                    }
                } else if (control instanceof CalculatedField && (DataType.DATETIME.equals(((CalculatedField) control).getFieldType()) || DataType.DATE.equals(((CalculatedField) control).getFieldType())
                        || DataType.TIME.equals(((CalculatedField) control).getFieldType()) || DataType.FULL_TIME.equals(((CalculatedField) control).getFieldType()))) {
                    CalculatedField datetimeInput = (CalculatedField) control;
                    SCalendarValue sCalendarValue = (SCalendarValue) value;
                    FieldId fieldId = datetimeInput.getFieldId();
                    if (!fieldId.isDontUse(dataSourceId)) {
                        if (sCalendarValue.getCalendar() != null) {
                            mappedValues.put(fieldId.getId(dataSourceId), DateTimeUtils.formatLocalDateTimeToUTC(datetimeInput.getFieldType(), sCalendarValue.getCalendar().getTime()));
                        }
                    }
                } else if (control instanceof DocumentUploadInput && value instanceof SDocumentValue) {
                    DocumentUploadInput documentInput = (DocumentUploadInput) control;
                    SDocumentValue sDocumentValue = (SDocumentValue) value;
                    FieldId urlFieldId = documentInput.getUrlFieldId();
                    if (!urlFieldId.isDontUse(dataSourceId)) {
                        mappedValues.put(urlFieldId.getId(dataSourceId), sDocumentValue.getPath() != null ? sDocumentValue.getPath() : "");
                    }
                    FieldId imageFieldId = documentInput.getImageFieldId();
                    if (!imageFieldId.isDontUse(dataSourceId)) {
                        mappedValues.put(imageFieldId.getId(dataSourceId), sDocumentValue.getPreviewPath() != null ? sDocumentValue.getPreviewPath() : "");
                    }
                } else if (control instanceof MultiplePhotoInput && value instanceof SPhotoSetValue) {
                    MultiplePhotoInput photoSetInput = (MultiplePhotoInput) control;
                    SPhotoSetValue photoSetValue = (SPhotoSetValue) value;
                    FieldId photoSetFieldId = photoSetInput.getFieldId();
                    // An empty photo set is sent as "", and any other set as a Gson JSON array of
                    // its items.
                    if (!photoSetFieldId.isDontUse(dataSourceId)) {
                        List<SPhotoSetValue.PhotoItem> data = photoSetValue.getData();
                        mappedValues.put(photoSetFieldId.getId(dataSourceId), data.isEmpty() ? "" : new Gson().toJson(data));
                    }
                } else if (control instanceof HasFieldId) {
                    HasFieldId withFieldId = (HasFieldId) control;
                    FieldId fieldId = withFieldId.getFieldId();
                    if (!fieldId.isDontUse(dataSourceId)) {
                        mappedValues.put(fieldId.getId(dataSourceId), value.toString());
                    }
                } else {
                    Timber.e("No fieldId " + value.getControlId());
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return mappedValues;
    }

    /**
     * Maps each value to the submit field of the first table mapping whose input id matches the
     * value's control id; the break stops at that first match. Locations use toString, images use
     * their path, dates use UTC or "" when unset, and everything else uses toString. An exception
     * ends the loop and returns what was mapped so far.
     */
    public static Map<String, String> getDatasourceValuesFromTableSelection(TableSelectionControl control, Collection<SValue> values) {
        Map<String, String> result = new HashMap<>();
        try {
            for (SValue value : values) {
                List<TableSelectionDataMapping> fields = control.getFields();
                for (TableSelectionDataMapping dataMapping : fields) {
                    if (dataMapping.getInputFieldId().equals(value.getControlId())) {
                        if (value instanceof SLocationValue) {
                            result.put(dataMapping.getSubmitFieldId(), value.toString());
                        } else if (value instanceof SImageValue) {
                            result.put(dataMapping.getSubmitFieldId(), ((SImageValue) value).getPath());
                        } else if (value instanceof SCalendarValue) {
                            Calendar calendar = ((SCalendarValue) value).getCalendar();
                            String date = calendar == null ? "" : DateTimeUtils.formatLocalDateTimeToUTC(((SCalendarValue) value).getFormat(), calendar.getTime());
                            result.put(dataMapping.getSubmitFieldId(), date);
                        } else {
                            result.put(dataMapping.getSubmitFieldId(), value.toString());
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return result;
    }

    /**
     * True when at least one configured data source uses per-user OAuth.
     */
    public static boolean hasDataSourceWithOAuth() {
        return !getDataSourceWithOAuth().isEmpty();
    }

    /**
     * Sends a logout command for each per-user OAuth data source, carrying the device id and the
     * current user's id, with no callback. The data cache is cleared only when at least one such
     * source exists. Any exception is logged, and it also skips the remaining logouts and the
     * cache clear.
     */
    public static void logoutFromOAuthDataSources() {
        try {
            List<DataSource> dataSourceWithOAuth = getDataSourceWithOAuth();
            for (DataSource dataSource : dataSourceWithOAuth) {
                UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                LogoutOAuthCommand command = new LogoutOAuthCommand.Builder<>()
                        .setDatasourceId(dataSource.getId())
                        .setDeviceId(Utils.getDeviceId())
                        .setUserId(userInfo.getID())
                        .build();
                NewSnappiiRequestor.getSharedInstance().doLogout(command, null);
            }
            if (!dataSourceWithOAuth.isEmpty()) {
                DataSourceManager.getInstance().clearCache();
            }
        } catch (Exception e) {
            Timber.e(e, "on oAuth logout");
        }
    }

    /**
     * Builds an update that marks a geotracking session inactive, with the stop time set to now in
     * UTC. The update matches only rows whose deviceId is this device AND whose sessionId matches,
     * so sessions from other devices are left unchanged.
     */
    public static UpdateDataQuery getCloseActiveGeotrackingSessionQuery(int dataSourceId, String startTime, String sessionId) {
        UpdateDataQuery query = new UpdateDataQuery();
        query.setDataSourceId(dataSourceId);
        Map<String, String> values = new HashMap<>();
        values.put("active", "False");
        values.put("startTime", startTime);
        values.put("stopTime", DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime()));
        query.setNewValues(values);
        DataField field = new DataField();
        field.setId("deviceId");
        WhereItem deviceWhere = new WhereItem(field, AdvancedSearchCondition.EQUALS, Utils.getDeviceId(), "AND");
        DataField field2 = new DataField();
        field2.setId("sessionId");
        WhereItem sessionWhere = new WhereItem(field2, AdvancedSearchCondition.EQUALS, sessionId, "AND");
        query.setWhereItems(Arrays.asList(deviceWhere, sessionWhere));
        return query;
    }

    /**
     * Turns a filled PDF form into data source values. Each used mapping takes the first PDF field
     * the predicate accepts, and writes that field's value into the mapped data source field and
     * every sub-field. Each target converts the value by its own type, so one PDF entry may be
     * stored in different forms. A null mapping set is logged and gives an empty map.
     */
    public static Map<String, String> getDatasourceValuesFromPdfForm(Config config, PdfFormControl pdfFormControl, SPdfFormValue value) {
        Map<String, PdfFormDataMapping> pdfFormDataMappings = pdfFormControl.getPdfFormDataMappings();
        DataSource dataSource = config.getDataSourceById(pdfFormControl.getDataSourceAction().getDataSourceId());
        Map<String, String> result = new HashMap<>();
        if (pdfFormDataMappings == null) {
            Timber.w("Mapping from PDF fields to DataSource Fields is NULL ");
        } else {
            for (PdfFormDataMapping dataMapping : pdfFormDataMappings.values()) {
                if (dataMapping.dontUse()) {
                    continue;
                }
                String pdfFormFieldId = dataMapping.getInputFieldId();
                String subMappingId = dataMapping.getFieldId();
                Collection<PdfField> fields = Collections2.filter(value.getPdfFormFields(), new MappedFieldsPredicate(pdfFormFieldId));
                if (fields.isEmpty()) {
                    continue;
                }
                PdfField pdfField = fields.iterator().next();
                List<PdfFormDataMapping.SubField> subFields = dataMapping.getSubFields();
                List<DataField> dsFields = new ArrayList<>();
                dsFields.add(dataSource.getFieldById(subMappingId));
                for (PdfFormDataMapping.SubField subField : subFields) {
                    dsFields.add(dataSource.getFieldById(subField.getDsField()));
                }
                for (DataField fieldDs : dsFields) {
                    // Every target starts from the same raw PDF value. Later mappings that target
                    // the same data source field overwrite earlier ones.
                    String submitData = pdfField.value;
                    String fieldType = fieldDs.getFieldType();
                    switch (fieldType) {
                        case "datetime":
                        case "date":
                        case "time":
                        case "fulltime":
                            submitData = DateTimeUtils.formatLocalDateTimeToUTC(fieldType, submitData);
                            break;
                        case "location":
                            // Location and image targets use the extra "location" or "map_image"
                            // entry when the PDF field carries one, and otherwise fall back to the
                            // raw value.
                            if (pdfField.additionalValues != null && pdfField.additionalValues.containsKey("location")) {
                                submitData = pdfField.additionalValues.get("location");
                            }
                            break;
                        case "image":
                            if (pdfField.additionalValues != null && pdfField.additionalValues.containsKey("map_image")) {
                                submitData = pdfField.additionalValues.get("map_image");
                            }
                            break;
                        case "boolean":
                            // Checkbox-style fields become "true" only when the current value
                            // equals the field's enable value; any other value gives "false".
                            submitData = Boolean.toString(pdfField.value.equals(pdfField.enableValue));
                            break;
                        default:
                            break;
                    }
                    result.put(fieldDs.getId(), submitData);
                }
            }
        }
        return result;
    }

    /**
     * The current user's id is put in last, so it overrides any mapped snappii_userid value.
     */
    public static Map<String, String> getDatasourceValuesWithUserId(Config config, int dataSourceId, Collection<SValue> values) {
        Map<String, String> datasourceValues = getDatasourceValues(config, dataSourceId, values);
        datasourceValues.put("snappii_userid", String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()));
        return datasourceValues;
    }

    /**
     * Unlike getDatasourceValues, this keys each value by its control's name rather than a data
     * source field id. Null values, unknown controls and unnamed controls are skipped, and
     * controls with the same name overwrite one another. An exception ends the loop and returns
     * what was built so far.
     */
    public static Map<String, String> getValuesForCustomCommand(Config config, Collection<SValue> values) {
        if (config == null) {
            return Collections.emptyMap();
        }

        Map<String, String> result = new HashMap<>();
        try {
            //filling map for use in custom config
            for (SValue value : values) {
                if (value == null) {
                    continue;
                }
                Control control = config.getControlById(value.getControlId());
                if (control == null || StringUtils.isEmpty(control.getName())) {
                    continue;
                }
                String key = control.getName();
                String textValue = value.getTextValue();
                if (control instanceof LocationInput) {
                    // Locations are cast without a class check and sent through toString. Code
                    // inputs send the image path rather than the decoded text.
                    textValue = ((SLocationValue) value).toString();
                } else if ((control instanceof CodeInput) && (value instanceof SCodeValue)) {
                    String codeImagePath = ((SCodeValue) value).getPath();
                    textValue = codeImagePath != null ? codeImagePath : "";
                } else if (value instanceof SFileValue) {
                    String path = ((SFileValue) value).getPath();
                    textValue = path != null ? path : "";
                } else if ((control instanceof DatetimeInput) && (value instanceof SCalendarValue)) {
                    Calendar calendar = ((SCalendarValue) value).getCalendar();
                    textValue = calendar != null
                            ? DateTimeUtils.formatLocalDateTimeToUTC(((SCalendarValue) value).getFormat(), calendar.getTime())
                            : "";
                } else if (control instanceof CalculatedField && (DataType.DATETIME.equals(((CalculatedField) control).getFieldType()) || DataType.DATE.equals(((CalculatedField) control).getFieldType())
                        || DataType.TIME.equals(((CalculatedField) control).getFieldType()) || DataType.FULL_TIME.equals(((CalculatedField) control).getFieldType()))) {
                    CalculatedField controlCalc = (CalculatedField) control;
                    // A calculated date with no calendar keeps the raw text value read above.
                    if (((SCalendarValue) value).getCalendar() != null) {
                        textValue = DateTimeUtils.formatLocalDateTimeToUTC(controlCalc.getFieldType(), ((SCalendarValue) value).getCalendar().getTime());
                    }
                } else {
                    textValue = value.toString();
                }
                result.put(key, textValue);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return result;
    }

    /**
     * Returns a lazy filtered view, so the condition is evaluated while the caller iterates.
     * Changes made to alreadySynchronized before iteration therefore change the result. A source
     * qualifies only if it is local, set to copy data locally, and not yet listed. A missing
     * config gives an empty list.
     */
    public static Iterable<DataSource> getLocalDataSourcesNeededToSync(final List<Long> alreadySynchronized) {
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return Collections.emptyList();
        }
        return FluentIterable.from(config.getDataSources()).filter(new Predicate<DataSource>() {
            @Override
            public boolean apply(DataSource input) {
                // The id is widened to long because a boxed Integer never equals a Long in
                // List.contains, so without the cast every source would count as unsynchronised.
                return input != null && !input.isRemote() && input.getCommonSettings().isCopyDataAtLocal()
                        && !alreadySynchronized.contains((long) input.getId());
            }
        });
    }

    /**
     * Numeric keys are used directly, so "123" gives 123. Any other key, including one beyond the
     * int range such as "99999999999", falls back to the string hash, so "ab" gives 3105 and the
     * key "3105" gives the same id. A null key fails the parse and hashes to 0.
     */
    public static int hashForStringKey(String key) {
        int id;
        try {
            id = Integer.parseInt(key);
        } catch (Exception e) {
            id = hashCode(key);
        }
        return id;
    }

    /**
     * Chooses which PDF form fields feed a mapping: the special id "signatureField" matches any
     * signature field, and any other id must equal the field name. A radio field passes only when
     * its enable value equals the group's current value, which is the selected button. The
     * comparison is null-safe.
     */
    private static class MappedFieldsPredicate implements Predicate<PdfField> {

        private String inputFieldId;

        public MappedFieldsPredicate(String inputFieldId) {
            this.inputFieldId = inputFieldId;
        }

        @Override
        public boolean apply(PdfField input) {
            boolean result;
            if ("signatureField".equals(inputFieldId)) {
                result = FieldType.SIGNATURE.equals(input.itemType);
            } else {
                result = input.name != null && input.name.equals(inputFieldId);
            }
            if (result && input.itemType == FieldType.RADIO) {
                result = Objects.equal(input.enableValue, input.value);
            }

            return result;
        }
    }

}
