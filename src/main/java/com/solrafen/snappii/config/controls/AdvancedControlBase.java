/*
 * Abstract base for list-style controls that load their settings from a JSON config object and
 * expose them to the UI and query layers. fromJson fills almost every field in one pass. Its order
 * matters: dataSourceId is read before search options, and parseSearchOptions runs before request
 * params are attached. Later, getSimpleSearchQuery, assignSearchFilter and getSortOptions build
 * data queries from that state. They weigh server-configured search and sort options against
 * client-side where items and sort options set at run time. Add, update and delete permissions are
 * checked by matching the current user's type against lists read from config.
 */
package com.solrafen.snappii.config.controls;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public abstract class AdvancedControlBase extends FormInput implements AdvancedControl, AvailableForSubscribers {
    protected static final String TAG = "AdvancedControlBase";
    /**
     * Data source used to look up fields for sorting, searching and simple-search field lists;
     * stays 0 if the JSON has no dataSourceId.
     */
    private int dataSourceId;
    private boolean showRefreshButton;
    private boolean showHeaderPanel;
    private boolean showShareButton;
    private int emailFormat;
    private String emailAddress = "";
    private String subject = "";
    private String message = "";
    private String emailButtonTitle = "";
    private String emailSuccessMessage = "";
    private int cellViewHeight = 0;
    /**
     * Never read from JSON, so it stays 0 unless setCellViewWidth is called.
     */
    private int cellViewWidth = 0;
    private List<Control> cellControls;

    private List<SortOption> clientSortOptions;
    /**
     * Starts non-null so the sort getters work before fromJson runs; fromJson replaces it with
     * whatever ParsingUtils returns for listSortOptions.
     */
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();

    private boolean allowChangeToOwner;
    private ArrayList<String> addPermissions;
    private ArrayList<String> updatePermissions;
    private ArrayList<String> deletePermissions;
    /**
     * Starts as an empty condition set; parseSearchOptions replaces the whole object only when the
     * search options say isEnabled.
     */
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();
    /**
     * fromJson appends to this list without clearing it, skipping empty strings.
     */
    private List<String> shareOptions = new ArrayList<>();
    private boolean showDetailOnScroll;
    private String reportFileName;
    private boolean isCustomAddForm = false;
    private boolean isCustomUpdateForm = false;
    private String addFormControlId = "";
    private String updateFormControlId = "";
    private String emptyDataMessage = "";
    private boolean showAdvancedSearchButton = false;
    private boolean showSimpleSearch = false;

    private AdvancedSearchCondition simpleSearchOperation = AdvancedSearchCondition.CONTAINS;
    /**
     * Field ids from searchFields; if it is still empty when first needed, getSimpleSearchFields
     * fills it with every eligible field of the data source.
     */
    private List<DataField> simpleSearchFields = new ArrayList<>();
    private DataSource.Scope searchScope;
    private String sharingBinding;
    /**
     * Marked transient, so Java serialization and Gson's default settings skip it; absent means
     * the JSON gave no value.
     */
    private transient Optional<Integer> emailFormatForSharingFromApp = Optional.absent();

    /**
     * -1 is the "no template" marker tested by hasPdfReportTemplate.
     */
    private int pdfReportTemplateId = -1;
    private String includeUserInfoToShare = "";
    /**
     * Set only when frameType is exactly "fullScreenView"; any other or missing frame type leaves
     * it null.
     */
    private String viewMode;

    /**
     * Where clause built at run time (for example from an advanced search screen); when non-empty
     * it takes the place of the server search clause unless that clause is marked always-apply.
     */
    private List<WhereItem> advancedSearchWhereItems;
    private List<Control> detailViewControls;
    private String detailViewControlId = "";
    private String detailViewTitle;
    private boolean availableForSubscribers = false;
    private String listTitle;

    public AdvancedControlBase(){
        super();
    }

    public AdvancedControlBase(Control p_convertFromProp){
        super(p_convertFromProp);
    }

    /**
     * Filter values are stored per filter id inside the server search options, so replacing
     * serverSearchOptions in parseSearchOptions drops any values set earlier.
     */
    @Override
    public void setFilterValues( HashMap<String, SValue> p_searchFilterValues, String p_filterId  ){
        serverSearchOptions.setSearchFilterValues( p_searchFilterValues, p_filterId );
    }

    @Override
    public HashMap<String, SValue> getFilterValues( String p_filterId ){
        return serverSearchOptions.getSearchFilterValues( p_filterId );
    }

    @Override
    public List<String> getFilterVariables(){
        return serverSearchOptions.getVariables();
    }

    /**
     * Chooses one source of where items. Example: with always-apply false and two advanced where
     * items, those two items are set on the query. With always-apply true, or with no items, the
     * server search options write their own clause instead.
     */
    @Override
    public void assignSearchFilter(SelectDataQuery query){
        if (!isAlwaysApplyServerSearchWhereClause() && advancedSearchWhereItems != null &&
                !advancedSearchWhereItems.isEmpty()){
            query.setWhereItems( advancedSearchWhereItems );
        } else {
            getServerSearchOptions().assignToQuery(null, query);
        }
    }

    /**
     * Reads the control's settings from jsonObj. Keys checked with get() may be absent; keys read
     * without a check must exist, or a NullPointerException is thrown. Lookups go through cfg, so
     * the data sources and control factories in cfg must already be loaded.
     */
    public void fromJson(JsonObject jsonObj, Config cfg, Gson gson) {

        // listId is only a fallback and never overwrites a control id that is already set.
        if (StringUtils.isEmpty(getControlId()) && jsonObj.get("listId") != null) {
            setControlId(jsonObj.get("listId").getAsString());
        }

        parseFrameType(jsonObj);

        JsonElement jsonDataSourceId = jsonObj.get("dataSourceId");
        if (jsonDataSourceId != null) {
            setDataSourceId(jsonDataSourceId.getAsInt());
        } else {
            // A missing id is only logged; later lookups by dataSourceId then use the previous
            // value, 0 by default.
            Timber.e("Missed datasourceId");
        }

        JsonElement showRefreshButtonObj = jsonObj.get("showRefreshButton");
        if (showRefreshButtonObj != null) {
            // Only the integer 1 counts as true; 0, 2 or -1 all give false.
            showRefreshButton = (1 == showRefreshButtonObj.getAsInt());
        }

        setShowShareButton(jsonObj.get("showEmailButton") != null && jsonObj.get("showEmailButton").getAsInt() == 1);
        JsonElement showHeaderPanelObj = jsonObj.get("showHeaderPanel");
        if (showHeaderPanelObj != null) {
            showHeaderPanel = (1 == showHeaderPanelObj.getAsInt());
        }
        JsonElement emailFormatObj = jsonObj.get("emailFormat");
        if (emailFormatObj != null) {
            setEmailFormat(emailFormatObj.getAsInt());
        }

        // Depends on showShareButton having just been set; when it is on, all six keys below are
        // required and a missing one throws.
        if (showShareButton) {
            setEmailAddress(jsonObj.get("emailAddress").getAsString());
            setSubject(jsonObj.get("subject").getAsString());
            setMessage(jsonObj.get("message").getAsString());
            setEmailButtonTitle(jsonObj.get("emailButtonTitle").getAsString());
            setEmailSuccessMessage(jsonObj.get("emailSuccessMessage").getAsString());
            setReportFileName(jsonObj.get("reportName").getAsString());
        }

        // The list title overrides the control's title; with no listTitle key, the existing title
        // is kept and also stored as listTitle.
        listTitle =  jsonObj.has("listTitle")? jsonObj.get("listTitle").getAsString() : getTitle();
        setTitle(listTitle);
        JsonElement listCellViewObj = jsonObj.get("listCellView");
        if (listCellViewObj != null && !listCellViewObj.isJsonNull()) {
            JsonElement cellHeightObj = listCellViewObj.getAsJsonObject().get("cellHeight");
            if (cellHeightObj != null) {
                cellViewHeight = cellHeightObj.getAsInt();
            }
            // cellControls is required whenever listCellView is present; each entry is turned into
            // a Control by the config.
            JsonArray cellControlsArr = listCellViewObj.getAsJsonObject().get("cellControls").getAsJsonArray();
            List<Control> cellControls = new ArrayList<>();
            for (int i = 0; i < cellControlsArr.size(); ++i) {
                Control cur = cfg.getButtonFromObj(cellControlsArr.get(i).getAsJsonObject(), gson);

                cellControls.add(cur);
            }
            setCellControls(cellControls);
        }

        JsonElement listDetailViewObj = jsonObj.get("listDetailView");
        // The detail view is built only when pageControls exists; controlId is then required.
        if (listDetailViewObj != null && !listDetailViewObj.isJsonNull() && listDetailViewObj.getAsJsonObject().get("pageControls") != null) {
            final JsonObject detailViewJson = listDetailViewObj.getAsJsonObject();
            this.detailViewControlId  = detailViewJson.get("controlId").getAsString();
            JsonArray detailViewArr = detailViewJson.get("pageControls").getAsJsonArray();
            // detailTitle is read from the top-level object, not from listDetailView, and falls
            // back to the title set just above.
            detailViewTitle = jsonObj.has("detailTitle") ? jsonObj.get("detailTitle").getAsString(): getTitle();

            detailViewControls = new ArrayList<>();
            for (int i = 0; i < detailViewArr.size(); ++i) {
                Control cur = cfg.getButtonFromObj(detailViewArr.get(i).getAsJsonObject(), gson);

                // a full screen advanced control inside the page replaces the whole detail view
                Control advancedCtrl = null;
                if (cur.getControls()!=null) {
                    for (Control panelCtrl : cur.getControls()) {
                        if (panelCtrl instanceof AdvancedControl && "fullScreenView".equals(((AdvancedControl) panelCtrl).getViewMode())) {
                            advancedCtrl = panelCtrl;
                            break;
                        }
                    }
                }
                if (advancedCtrl != null) {
                    detailViewControls.clear();
                    detailViewControls.add(advancedCtrl);
                    // Leaving the loop here discards A and every later entry, so the full-screen
                    // control is the only detail control.
                    break;
                }
                detailViewControls.add(cur);
            }
        }

        // An absent add, update or delete key leaves that list null, which the permission checks
        // treat as no permission for anyone.
        JsonElement permissionsObj = jsonObj.get("permissions");
        if (permissionsObj != null && !permissionsObj.isJsonNull()) {
            JsonObject permissionsJsonObj = permissionsObj.getAsJsonObject();
            if (permissionsJsonObj.has("allowChangeToOwner")) {
                allowChangeToOwner = permissionsJsonObj.get("allowChangeToOwner").getAsInt() == 1;
            }

            JsonElement addPerm = permissionsJsonObj.get("add");
            if (addPerm != null) {
                JsonArray addPermissionsArr = addPerm.getAsJsonArray();
                addPermissions = new ArrayList<>();
                for (int i = 0; i < addPermissionsArr.size(); ++i) {
                    addPermissions.add(addPermissionsArr.get(i).getAsString());
                }
            }

            JsonElement updatePerm = permissionsJsonObj.get("update");
            if (updatePerm != null) {
                JsonArray updatePermissionsArr = updatePerm.getAsJsonArray();
                updatePermissions = new ArrayList<>();
                for (int i = 0; i < updatePermissionsArr.size(); ++i) {
                    updatePermissions.add(updatePermissionsArr.get(i).getAsString());
                }
            }

            JsonElement deletePerm = permissionsJsonObj.get("delete");
            if (deletePerm != null) {
                JsonArray deletePermissionsArr = deletePerm.getAsJsonArray();
                deletePermissions = new ArrayList<>();
                for (int i = 0; i < deletePermissionsArr.size(); ++i) {
                    deletePermissions.add(deletePermissionsArr.get(i).getAsString());
                }
            }

        }

        // Called even when listSortOptions is absent, in which case ParsingUtils receives null.
        serverSortOptions = ParsingUtils.parseServerSortConditions(jsonObj.get("listSortOptions"));

        JsonElement listSearchOptionsObj = jsonObj.get("listSearchOptions");
        if (listSearchOptionsObj != null && !listSearchOptionsObj.isJsonNull()) {
            // Must come before the next line: parseSearchOptions may replace serverSearchOptions
            // with a new object, and the request params have to land on the object that is kept.
            parseSearchOptions(listSearchOptionsObj, cfg);
            serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(listSearchOptionsObj.getAsJsonObject(),
                    cfg.getDataSourceById(dataSourceId));
        }

        JsonElement shareOptionsObj = jsonObj.get("shareOptions");
        if (shareOptionsObj != null && !shareOptionsObj.isJsonNull()) {
            // shareOptions may be a single string or an array of strings; both forms add only
            // non-empty values.
            if (shareOptionsObj.isJsonPrimitive()) {
                String shareOption = shareOptionsObj.getAsString();
                if (shareOption.length() > 0) {
                    shareOptions.add(shareOption);
                }
            } else if (shareOptionsObj.isJsonArray()) {
                JsonArray shareOptionsArr = shareOptionsObj.getAsJsonArray();
                for (int i = 0; i < shareOptionsArr.size(); ++i) {
                    String shareOption = shareOptionsArr.get(i).getAsString();
                    if (shareOption.length() > 0) {
                        shareOptions.add(shareOption);
                    }
                }
            }
        }

        final JsonElement formForAddObj = jsonObj.get("formForAdd");
        // A missing key or the value "standard" means the built-in form; any other string is taken
        // as the id of a custom form control.
        if (formForAddObj != null && !"standard".equals(formForAddObj.getAsString())) {
            setCustomAddForm(true);
            setAddFormControlId(formForAddObj.getAsString());
        } else {
            setCustomAddForm(false);
            setAddFormControlId("");
        }

        final JsonElement formForUpdateObj = jsonObj.get("formForUpdate");
        if (formForUpdateObj != null && !"standard".equals(formForUpdateObj.getAsString())) {
            setCustomUpdateForm(true);
            setUpdateFormControlId(formForUpdateObj.getAsString());
        } else {
            setCustomUpdateForm(false);
            setUpdateFormControlId("");
        }

        final JsonElement emptyDataMessageObj = jsonObj.get("emptyDataMessage");
        if (emptyDataMessageObj != null) {
            emptyDataMessage = emptyDataMessageObj.getAsString();
        }

        final JsonElement sharingBindingsObj = jsonObj.get("sharingBindings");
        if (sharingBindingsObj != null) {
            // Stored as raw JSON text from toString(), not parsed here.
            sharingBinding = sharingBindingsObj.toString();
        }

        final JsonElement emailFormatForSharingFromAppObj = jsonObj.get("emailFormatForSharingFromApp");
        if (emailFormatForSharingFromAppObj != null){
            // Optional separates "not configured" from any configured integer, including 0.
            emailFormatForSharingFromApp = Optional.of(emailFormatForSharingFromAppObj.getAsInt());
        } else {
            emailFormatForSharingFromApp = Optional.absent();
        }

        final JsonElement includeUserInfoObj = jsonObj.get("includeUserInfo");
        if (includeUserInfoObj != null) {
            includeUserInfoToShare = includeUserInfoObj.getAsString();
        }else{
            includeUserInfoToShare = "";
        }

        final JsonElement pdfReportTemplateIdObj = jsonObj.get("pdfReportTemplateId");
        if (pdfReportTemplateIdObj != null) {
            pdfReportTemplateId = pdfReportTemplateIdObj.getAsInt();
        }else{
            // Reset to -1 so a reload without the key clears a template id from an earlier load.
            pdfReportTemplateId = -1;
        }
    }

    /**
     * A missing or unknown frameType gives FULL_SCREEN but leaves viewMode unset. Only the literal
     * "fullScreenView" sets viewMode, and that is the value the detail-view scan in fromJson
     * checks.
     */
    protected void parseFrameType(JsonObject jsonObj) {
        if (jsonObj.get("frameType") != null) {
            final String frameViewStyle = jsonObj.get("frameType").getAsString();

            if ("fullScreenView".equals(frameViewStyle)){
                setControlType(ControlType.FULL_SCREEN);
                viewMode = frameViewStyle;
            } else if ("framedView".equals(frameViewStyle)){
                setControlType(ControlType.FRAME);
            } else{
                setControlType(ControlType.FULL_SCREEN);
            }
        } else {
            //default type is full screen
            setControlType(ControlType.FULL_SCREEN);
        }
    }

    @Override
    public String getViewMode(){
        return viewMode;
    }

    /**
     * Reads UI search flags, scope, simple-search fields and operation from listSearchOptions.
     * When the options are enabled, it also rebuilds the server search conditions. Fields are
     * appended to simpleSearchFields without clearing it.
     */
    private void parseSearchOptions(JsonElement listSearchOptionsObj, Config cfg) {
        JsonObject searchObj = listSearchOptionsObj.getAsJsonObject();

        setShowAdvancedSearchButton(searchObj.get("showAdvancedSearch") != null && searchObj.get("showAdvancedSearch").getAsBoolean());

        setShowSimpleSearch(searchObj.get("showSimpleSearch") != null && searchObj.get("showSimpleSearch").getAsBoolean());

        final JsonElement searchScopeEl = searchObj.get("searchScope");
        if (searchScopeEl != null) {
            setSearchScope(DataSource.Scope.fromValue(searchScopeEl.getAsString()));
        }else{
            // With no searchScope key the scope is GLOBAL.
            setSearchScope(DataSource.Scope.GLOBAL);
        }

        final JsonElement fieldsObj = searchObj.get("searchFields");
        if (fieldsObj != null) {
            final JsonArray fieldsArr = fieldsObj.getAsJsonArray();
            for (int i = 0; i < fieldsArr.size(); i++) {
                final JsonElement jsonFieldNode = fieldsArr.get(i);
                // "all" is a placeholder, not a field id. If it is the only entry, the list stays
                // empty, and getSimpleSearchFields later fills it with every eligible field.
                if (!jsonFieldNode.getAsString().equals("all")) {
                    final DataField field = new DataField();
                    field.setId(jsonFieldNode.getAsString());
                    simpleSearchFields.add(field);
                }
            }
        }

        final JsonElement operationObj = searchObj.get("simpleSearchOperation");
        if (operationObj != null) {
            // The operator is resolved against the first listed field only, or null when no fields
            // are listed.
            DataField simpleSearchField = simpleSearchFields.isEmpty() ? null : simpleSearchFields.get(0);

            simpleSearchOperation = AdvancedSearchCondition.fromServerOperator(
                    operationObj.getAsString(), simpleSearchField);
            // An operator that maps to DEFAULT_VALUE falls back to CONTAINS, the same result as
            // having no simpleSearchOperation key.
            if (simpleSearchOperation == AdvancedSearchCondition.DEFAULT_VALUE) {
                simpleSearchOperation = AdvancedSearchCondition.CONTAINS;
            }
        } else {
            simpleSearchOperation = AdvancedSearchCondition.CONTAINS;
        }

        if (searchObj.get("isEnabled") != null && searchObj.get("isEnabled").getAsBoolean()) {
            // Replaces the whole server search object, including any filter values set before, and
            // uses the data source loaded earlier in fromJson.
            serverSearchOptions = ParsingUtils.parseServerConditions(listSearchOptionsObj, cfg.getDataSourceById(getDataSourceId()));
        }
    }

    @Override
    public int getDataSourceId() {
        return dataSourceId;
    }

    protected void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    @Override
    public boolean isShowHeaderPanel() {
        return showHeaderPanel;
    }

    @Override
    public boolean isShowShareButton() {
        return showShareButton;
    }

    protected void setShowShareButton(boolean showShareButton) {
        this.showShareButton = showShareButton;
    }

    @Override
    public List<Control> getCellControls() {
        return cellControls;
    }

    public void setCellControls(List<Control> cellControls) {
        this.cellControls = cellControls;
    }

    @Override
    public boolean isAllowChangeToOwner() {
        return allowChangeToOwner;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public boolean isShowRefreshButton() {
        return showRefreshButton;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getEmailButtonTitle() {
        return emailButtonTitle;
    }

    public void setEmailButtonTitle(String emailButtonTitle) {
        this.emailButtonTitle = emailButtonTitle;
    }

    @Override
    public String getEmailSuccessMessage() {
        return emailSuccessMessage;
    }

    public void setEmailSuccessMessage(String emailSuccessMessage) {
        this.emailSuccessMessage = emailSuccessMessage;
    }

    @Override
    public int getEmailFormat() {
        return emailFormat;
    }

    public void setEmailFormat(int emailFormat) {
        this.emailFormat = emailFormat;
    }

    @Override
    public int getCellViewHeight() {
        return cellViewHeight;
    }

    public void setCellViewHeight(int cellViewHeight) {
        this.cellViewHeight = cellViewHeight;
    }

    @Override
    public int getCellViewWidth() {
        return cellViewWidth;
    }

    public void setCellViewWidth(int cellViewWidth) {
        this.cellViewWidth = cellViewWidth;
    }

    @Override
    public List<String> getShareOptions() {
        return shareOptions;
    }

    /**
     * True if at least one field of the data source is sortable; false when the data source is not
     * found in the config.
     */
    @Override
    public boolean isSortable() {
        boolean sortable = false;
        final DataSource dataSourceById = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);

        if (dataSourceById != null) {
            final Map<String, DataField> fields = dataSourceById.getFields();
            for (Map.Entry<String, DataField> entry: fields.entrySet()) {
                if (entry.getValue().isSortable()) {
                    sortable = true;
                }
            }
        }
        return sortable;
    }

    @Override
    public boolean isSearchable() {
        boolean searchable = false;
        // When the server where clause is always applied, user search is reported as unavailable,
        // whatever the field flags say.
        if (isAlwaysApplyServerSearchWhereClause()) {
            return false;
        }
        final DataSource dataSourceById = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        if (dataSourceById != null) {
            final Map<String, DataField> fields = dataSourceById.getFields();
            for (Map.Entry<String, DataField> entry: fields.entrySet()) {
                if (entry.getValue().isSearchable()) {
                    searchable = true;
                }
            }
        }
        return searchable;
    }

    public boolean isAlwaysApplyServerSearchWhereClause() {
        return serverSearchOptions.isAlwaysApply;
    }

    /**
     * Matches the current user's type against the add list; without login info the type is
     * "anonymous". Example: list ["admin", "anonymous"] with no logged-in user gives true, while a
     * "member" user gives false.
     */
    @Override
    public boolean isUserHasAddPermission() {
        if (addPermissions == null) {
            return false;
        }
        final UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        final String currentUserType = userInfo != null ? userInfo.getUserType() : "anonymous";
        return addPermissions.contains(currentUserType);
    }

    /**
     * Same rule as the add check, using the update list.
     */
    @Override
    public boolean isUserHasUpdatePermission() {
        if (updatePermissions == null) {
            return false;
        }
        final UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        final String currentUserType = userInfo != null ? userInfo.getUserType() : "anonymous";
        return updatePermissions.contains(currentUserType);
    }

    /**
     * Same rule as the add check, using the delete list.
     */
    @Override
    public boolean isUserHasDeletePermission() {
        if (deletePermissions == null) {
            return false;
        }
        final UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        final String currentUserType = userInfo != null ? userInfo.getUserType() : "anonymous";
        return deletePermissions.contains(currentUserType);
    }

    @Override
    public List<WhereItem> getAdvancedSearchWhereItems() {
        return advancedSearchWhereItems;
    }

    @Override
    public void setAdvancedSearchWhereItems(List<WhereItem> advancedSearchWhereItems) {
        this.advancedSearchWhereItems = advancedSearchWhereItems;
    }

    @Override
    public List<SortOption> getClientSortOptions() {
        return clientSortOptions;
    }

    @Override
    public void setClientSortOptions(List<SortOption> clientSortOptions) {
        this.clientSortOptions = clientSortOptions;
    }

    /**
     * Builds or fills a query for the simple search box. It applies the text to the chosen fields
     * with the configured operation, adds the where clause chosen by assignSearchFilter, and sets
     * the data source, page size and sort order.
     */
    @Override
    public SelectDataQuery getSimpleSearchQuery(String query, SelectDataQuery selectDataQuery) {
        // A null query is replaced by a new one, so callers may pass null to start from scratch.
        if (selectDataQuery == null) {
            selectDataQuery = new SelectDataQuery();
        }
        final List<DataField> fields = getSimpleSearchFields();

        selectDataQuery.setSearchText(query);
        if (!fields.isEmpty()) {
            // Overrides the plain search text set just above with a field-scoped search; fields is
            // empty only when the data source has no eligible fields.
            selectDataQuery.setSearchText(query, fields, getSimpleSearchOperation());
        } else {
            selectDataQuery.setSearchText(query);
        }

        assignSearchFilter(selectDataQuery);

        selectDataQuery.setDataSourceId(getDataSourceId());
        // Integer.MAX_VALUE as the page size asks for all matching rows in one page.
        selectDataQuery.setPageSize(Integer.MAX_VALUE);
        selectDataQuery.setSortOptions(getSortOptions());

        return selectDataQuery;
    }

    /**
     * Fills the list in place on first use, so later calls return the same list. If no field is
     * eligible, the list stays empty and the data source is scanned again on every call.
     */
    protected List<DataField> getSimpleSearchFields() {
        if (simpleSearchFields.isEmpty()) {
            simpleSearchFields.addAll(getAllDataSourceFields(dataSourceId));
        }

        return simpleSearchFields;
    }

    /**
     * Takes every visible field of type "address", "numeric" or "text"; the data source must exist
     * in the config, since its field map is read without a null check.
     */
    private List<DataField> getAllDataSourceFields(int dataSourceId) {
        List<DataField> filterFields = new ArrayList<>();
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);

        for (Map.Entry<String,DataField> entry: dataSource.getFields().entrySet()) {
            final DataField dataField = entry.getValue();
            final boolean acceptableByType = "address".equals(dataField.getFieldType()) ||
                    "numeric".equals(dataField.getFieldType()) ||
                    "text".equals(dataField.getFieldType());

            if (!dataField.isHidden() && acceptableByType) {
                filterFields.add(dataField);
            }
        }
        return filterFields;
    }

    /**
     * Wraps the detail controls in one page; null when there is no detail view.
     */
    @Override
    public List<SnappiiPage> getPages() {
        final List<Control> detailViewControls = getDetailViewControls();
        if (detailViewControls == null || detailViewControls.isEmpty()){
            return null;
        }
        final SnappiiPage singlePage = new SnappiiPage();
        singlePage.setControls(detailViewControls);
        return Collections.singletonList(singlePage);
    }

    /**
     * Precedence is always-apply server order, then non-empty client order, then server order.
     * Example: always-apply false with client options [name asc] gives [name asc], and setting
     * them to an empty list returns to the server order.
     */
    @Override
    public List<SortOption> getSortOptions() {
        if (isAlwaysApplyServerSortOptions()) {
            return serverSortOptions.serverSortOptions;
        }
        if (clientSortOptions != null && ! clientSortOptions.isEmpty()) {
            return clientSortOptions;
        }
        return serverSortOptions.serverSortOptions;
    }

    @Override
    public boolean isAlwaysApplyServerSortOptions() {
        return serverSortOptions.alwaysApplyServerSortOptions;
    }

    public boolean isShowDetailOnScroll() {
        return showDetailOnScroll;
    }

    public void setShowDetailOnScroll(boolean showDetailOnScroll) {
        this.showDetailOnScroll = showDetailOnScroll;
    }

    @Override
    public String getReportFileName() {
        return reportFileName;
    }

    public void setReportFileName(String reportFileName) {
        this.reportFileName = reportFileName;
    }

    public boolean isCustomAddForm() {
        return isCustomAddForm;
    }

    public void setCustomAddForm(boolean customAddForm) {
        isCustomAddForm = customAddForm;
    }

    public boolean isCustomUpdateForm() {
        return isCustomUpdateForm;
    }

    public void setCustomUpdateForm(boolean customUpdateForm) {
        isCustomUpdateForm = customUpdateForm;
    }

    @Override
    public String getAddFormControlId() {
        return addFormControlId;
    }

    public void setAddFormControlId(String addFormControlId) {
        this.addFormControlId = addFormControlId;
    }

    @Override
    public String getUpdateFormControlId() {
        return updateFormControlId;
    }

    public void setUpdateFormControlId(String updateFormControlId) {
        this.updateFormControlId = updateFormControlId;
    }

    @Override
    public String getEmptyDataMessage() {
        return emptyDataMessage;
    }

    public void setEmptyDataMessage(String emptyDataMessage) {
        this.emptyDataMessage = emptyDataMessage;
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return showAdvancedSearchButton;
    }

    public void setShowAdvancedSearchButton(boolean showAdvancedSearchButton) {
        this.showAdvancedSearchButton = showAdvancedSearchButton;
    }

    @Override
    public boolean isShowSimpleSearch() {
        return showSimpleSearch;
    }

    public void setShowSimpleSearch(boolean showSimpleSearch) {
        this.showSimpleSearch = showSimpleSearch;
    }

    public AdvancedSearchCondition getSimpleSearchOperation() {
        return simpleSearchOperation;
    }

    public void setSearchScope(DataSource.Scope searchScope) {
        this.searchScope = searchScope;
    }

    @Override
    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    @Override
    public boolean isFilterReady( String p_filterName ){
        return serverSearchOptions.isFilterReady( p_filterName );
    }

    @Override
    public void clearFilterValues(){
        serverSearchOptions.clearValues();
    }

    @Override
    public String getSharingBinding() {
        return sharingBinding;
    }

    @Override
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        return emailFormatForSharingFromApp;
    }

    @Override
    public String getIncludeUserInfoToShare() {
        return includeUserInfoToShare;
    }

    @Override
    public int getPdfReportTemplateId() {
        return pdfReportTemplateId;
    }

    /**
     * -1 is the value fromJson stores when no template id is configured.
     */
    @Override
    public boolean hasPdfReportTemplate(){
        return pdfReportTemplateId != -1;
    }

    /**
     * Returns the field's name unchanged, with no localization at this level.
     */
    @Override
    public String getLocalizedFieldName(DataField dataField) {
        return dataField.getName();
    }

    @Override
    public List<Control> getDetailViewControls() {
        return detailViewControls;
    }

    @Override
    public String getDetailViewControlId() {
        return detailViewControlId;
    }

    @Override
    public String getDetailViewTitle() {
        return detailViewTitle;
    }

    /**
     * Sets the flag read by isAvailableForSubscribersOnly; fromJson never sets it, so it stays
     * false unless this is called.
     */
    public void setAvailableForSubscribersOnly(boolean availableForSubscribers){
        this.availableForSubscribers = availableForSubscribers;
    }

    @Override
    public boolean isAvailableForSubscribersOnly(){
        return availableForSubscribers;
    }

    public String getListTitle() {
        return listTitle;
    }

    /**
     * Fixed at 1 for every control built on this class.
     */
    @Override
    public int getCheckboxPosition() {
        return 1;
    }
}
