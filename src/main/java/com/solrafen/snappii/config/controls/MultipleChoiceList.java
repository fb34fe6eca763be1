/*
 * Describes a choice-list input control from its JSON config. parseFromJson reads selection and
 * view modes, then either a fixed option set or a data-source binding with search,
 * request-parameter and sort settings, followed by the delimiter, instructions, default value,
 * input theme and payment field type. The data-source path looks up its data source in the given
 * Config by id, so that Config must know the id. Every ServerFilteredControl method here works on
 * the ServerSearchConditions held by dbOptions, the same conditions parseFromJson fills.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValueByFormula;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MultipleChoiceList extends LoginSignUpInput implements HasFieldId, HasPaymentField, HasDefaultValueByFormula, ServerFilteredControl {

    /**
     * These defaults hold for the no-arg constructor; parseFromJson always overwrites
     * selectionType, viewMode, choiceListSource, delimiter and paymentFieldType, but never touches
     * fieldId or placeHolder.
     */
    private SelectionType selectionType = SelectionType.SINGLE;
    /**
     * Insertion-ordered and duplicate-free, so options keep the order in which they first appear
     * in the JSON array.
     */
    private Set<String> options = new LinkedHashSet<>();
    private FieldId fieldId = FieldId.EMPTY;
    private String placeHolder = "";
    private String delimiter;
    /**
     * parseFromJson replaces this whole object on the data-source path; on the static-list path
     * this default stays.
     */
    private ChoiceFromDBOptions dbOptions = new ChoiceFromDBOptions();
    private ChoiceListSource choiceListSource = ChoiceListSource.STATIC_LIST;
    private boolean allowAddOptions;
    private ViewMode viewMode = ViewMode.STANDARD;
    private String inputThemeName;
    private String paymentFieldType = "_dontuse_";
    private String defaultValue = "";
    private Instructions instructions;


    public MultipleChoiceList() {
    }

    /**
     * The superclass reads its part of obj first; config is used only to resolve data sources by
     * id.
     */
    public MultipleChoiceList(SnappiiButton button, JsonObject obj, Config config) {
        super(button, obj);
        parseFromJson(obj, config);
    }

    public enum ViewMode {STANDARD, EXTENDED}

    public void parseFromJson(JsonObject object, Config config) {
        if (object.get("selectionType") != null) {
            // Any value other than exactly "single", including "Single", gives MULTIPLE; a missing
            // key gives SINGLE.
            setSelectionType("single".equals(object.get("selectionType").getAsString()) ? SelectionType.SINGLE : SelectionType.MULTIPLE);
        } else {
            setSelectionType(SelectionType.SINGLE);
        }
        if (object.get("viewMode") != null) {
            // Only the exact text "Extended View" gives EXTENDED; every other value or a missing
            // key gives STANDARD.
            setViewMode("Extended View".equals(object.get("viewMode").getAsString()) ? ViewMode.EXTENDED : ViewMode.STANDARD);
        } else {
            setViewMode(ViewMode.STANDARD);
        }
        // The flag must be the number 1; 0 or a missing key takes the static-list branch, which
        // reads the allowAddOptions and options keys.
        if ((object.get("useOptionsDataSource") != null) && (object.get("useOptionsDataSource").getAsInt() == 1)) {
            setChoiceListSource(ChoiceListSource.DATA_SOURCE);
            // This local object shadows the field, so the field keeps its old options until
            // setDbOptions below; optionDataSourceId and bindingFieldId must both be present.
            ChoiceFromDBOptions dbOptions = new ChoiceFromDBOptions();
            dbOptions.setDataSourceId(object.get("optionDataSourceId").getAsInt());
            dbOptions.setFieldId(object.get("bindingFieldId").getAsString());
            if (object.get("multiChoiceParentControl") != null) {
                dbOptions.setParentMultipleInputId(object.get("multiChoiceParentControl").getAsString());
            }
            JsonObject listFilterOptions = null;
            if (object.has("listSearchOptions") && !object.get("listSearchOptions").isJsonNull()) {
                listFilterOptions = object.get("listSearchOptions").getAsJsonObject();
            }
            if (listFilterOptions != null && !listFilterOptions.isJsonNull()) {
                // Search conditions and request params are both parsed against the data source
                // found by the id set just above.
                dbOptions.setServerSearchOptions(ParsingUtils.parseServerConditions(listFilterOptions, config.getDataSourceById(dbOptions.getDataSourceId())));
                dbOptions.getServerSearchOptions().requestParams = ParsingUtils.parseRequestParams(listFilterOptions, config.getDataSourceById(dbOptions.getDataSourceId()));
            }
            // object.get yields null when listSortOptions is absent, and that null goes straight
            // to the parser.
            dbOptions.setSortOptions(ParsingUtils.parseServerSortConditions(object.get("listSortOptions")).serverSortOptions);
            setDbOptions(dbOptions);
        } else {
            setChoiceListSource(ChoiceListSource.STATIC_LIST);
            // Only the string "1" enables adding options.
            setAllowAddOptions("1".equals(object.get("allowAddOptions").getAsString()));
            JsonArray optionsJsonArray = object.get("options").getAsJsonArray();
            // For ["A", "B", "A"] the set becomes {A, B}, in that order.
            Set<String> optionSet = new LinkedHashSet<>();
            for (JsonElement jsonElement : optionsJsonArray) {
                optionSet.add(jsonElement.getAsString());
            }
            this.setOptions(optionSet);
        }

        JsonElement jsonDelimiter = object.get("delimiter");
        // Without a delimiter key the separator is ", "; setDelimiter still normalizes whatever is
        // passed.
        setDelimiter(jsonDelimiter != null ? jsonDelimiter.getAsString() : ", ");

        // Runs after setDbOptions, so it writes request params into the newly installed options,
        // replacing those parsed from the same JSON a few steps earlier.
        if (choiceListSource == ChoiceListSource.DATA_SOURCE && object.has("listSearchOptions") && !object.get("listSearchOptions").isJsonNull()) {
            JsonObject listFilterOptions = object.get("listSearchOptions").getAsJsonObject();
            dbOptions.getServerSearchOptions().requestParams = ParsingUtils.parseRequestParams(listFilterOptions,
                                                                                               config.getDataSourceById(dbOptions.getDataSourceId()));
        }

        // Without the key, instructions keeps its previous value, which is null on a new object.
        if (object.has("instructions")) {
            instructions = Instructions.fromJson(object.getAsJsonObject("instructions"));
        }

        JsonElement jsonDefaultValue = object.get("default");
        // A missing default leaves the empty string in place.
        if (jsonDefaultValue != null) {
            defaultValue = jsonDefaultValue.getAsString();
        }
        if (object.has("inputTheme")) {
            inputThemeName = object.get("inputTheme").getAsString();
        }
        setPaymentFieldType(PaymentField.parseFromJson(object));
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    public enum SelectionType {SINGLE, MULTIPLE}

    public enum ChoiceListSource {DATA_SOURCE, STATIC_LIST}

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(SelectionType selectionType) {
        this.selectionType = selectionType;
    }

    public Set<String> getOptions() {
        return options;
    }

    public void setOptions(Set<String> options) {
        this.options = options;
    }

    public boolean isAllowAddOptions() {
        return allowAddOptions;
    }

    public void setAllowAddOptions(boolean allowAddOptions) {
        this.allowAddOptions = allowAddOptions;
    }

    /**
     * parseFromJson does not set this, so getFieldId returns FieldId.EMPTY until a caller assigns
     * it.
     */
    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        // Appends one trailing space unless the value is empty or already ends in a space: ","
        // becomes ", ", "; " stays as is, and "" stays empty; a null argument throws
        // NullPointerException.
        if (delimiter.length() > 0 && !delimiter.endsWith(" ")) {
            delimiter += " ";
        }
        this.delimiter = delimiter;
    }

    public ChoiceFromDBOptions getDbOptions() {
        return dbOptions;
    }

    public void setDbOptions(ChoiceFromDBOptions dbOptions) {
        this.dbOptions = dbOptions;
    }

    public void setChoiceListSource(ChoiceListSource choiceListSource) {
        this.choiceListSource = choiceListSource;
    }

    public ChoiceListSource getChoiceListSource() {
        return choiceListSource;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> valueHashMap, String category) {
        getDbOptions().getServerSearchOptions().setSearchFilterValues(valueHashMap, category);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String category) {
        return getDbOptions().getServerSearchOptions().getSearchFilterValues(category);
    }

    @Override
    public List<String> getFilterVariables() {
        return getDbOptions().getServerSearchOptions().getVariables();
    }

    @Override
    public boolean isFilterReady(String category) {
        // Returns false when dbOptions is null; otherwise the conditions object decides readiness
        // for the category.
        return dbOptions != null && dbOptions.getServerSearchOptions().isFilterReady(category);
    }

    @Override
    public void clearFilterValues() {
        // Checks both levels, so this does nothing when dbOptions or its conditions object is
        // null.
        if (getDbOptions() != null && getDbOptions().getServerSearchOptions() != null) {
            getDbOptions().getServerSearchOptions().clearValues();
        }
    }

    /**
     * Returns the same conditions object that the filter methods above read and write.
     */
    public ServerSearchConditions getServerFilter() {
        return getDbOptions().getServerSearchOptions();
    }

    public Instructions getInstructions() {
        return instructions;
    }

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public void setPaymentFieldType(String paymentFieldType) {
        this.paymentFieldType = paymentFieldType;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }
}
