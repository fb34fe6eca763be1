/*
 * Presents an AdvancedMapControl as a list control, so the same map configuration can be opened as
 * a full-screen list of its locations. Nearly every AdvancedControl, AdvancedList and
 * DynamicControl method forwards straight to the wrapped map control. Filters, sort options,
 * search where-items and permissions read or written here are therefore the map control's own
 * state. Only the frame, control id, control view, control type, checkbox position and getControl
 * answer are decided locally. AdvancedMapToListWrapper builds an instance and registers it in the
 * Config under getControlId.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.google.common.base.Optional;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;

/**
 * Holds no list data of its own; it is a view over mapControl, so a change made through a setter
 * here is visible to the map control and to any other object holding it.
 */
public class AdvancedMapLocationList implements AdvancedControl, AdvancedList, DynamicControl {
    /**
     * A frame created per instance rather than taken from the map control, so sizing this list
     * never alters the map control's frame.
     */
    private SnappiiFrame frame = new SnappiiFrame(0, 0, -1, -1);
    /**
     * Set only by the one-argument constructor; every forwarding method dereferences it, so on an
     * instance from the no-argument constructor those calls throw NullPointerException.
     */
    private AdvancedMapControl mapControl;

    /**
     * Leaves mapControl null; getFrame, getControlView, getControlType, getControl and
     * getCheckboxPosition are the only methods that work without it.
     */
    public AdvancedMapLocationList() {
    }

    /**
     * Stores a reference to the map control, so both objects see later changes to its filters,
     * sorting and search state.
     */
    public AdvancedMapLocationList(AdvancedMapControl mapControl) {
        this.mapControl = mapControl;
    }

    /**
     * Filter values are looked up by name in the map control, so values set through either object
     * are returned here.
     */
    @Override
    public HashMap<String, SValue> getFilterValues(String name) {
        return mapControl.getFilterValues(name);
    }

    @Override
    public List<String> getFilterVariables() {
        return mapControl.getFilterVariables();
    }

    @Override
    public String getViewMode() {
        return mapControl.getViewMode();
    }

    @Override
    public int getDataSourceId() {
        return mapControl.getDataSourceId();
    }

    @Override
    public boolean isShowHeaderPanel() {
        return mapControl.isShowHeaderPanel();
    }

    @Override
    public boolean isShowShareButton() {
        return mapControl.isShowShareButton();
    }

    @Override
    public List<Control> getCellControls() {
        return mapControl.getCellControls();
    }

    @Override
    public boolean isAllowChangeToOwner() {
        return mapControl.isAllowChangeToOwner();
    }

    @Override
    public String getEmailAddress() {
        return mapControl.getEmailAddress();
    }

    @Override
    public String getSubject() {
        return mapControl.getSubject();
    }

    @Override
    public boolean isShowRefreshButton() {
        return mapControl.isShowRefreshButton();
    }

    @Override
    public String getMessage() {
        return mapControl.getMessage();
    }

    @Override
    public String getEmailButtonTitle() {
        return mapControl.getEmailButtonTitle();
    }

    @Override
    public String getEmailSuccessMessage() {
        return mapControl.getEmailSuccessMessage();
    }

    @Override
    public int getEmailFormat() {
        return mapControl.getEmailFormat();
    }

    @Override
    public int getCellViewHeight() {
        return mapControl.getCellViewHeight();
    }

    @Override
    public int getCellViewWidth() {
        return mapControl.getCellViewWidth();
    }

    /**
     * Client sort choices are kept on the map control, so getClientSortOptions on either object
     * returns what is set here.
     */
    @Override
    public void setClientSortOptions(List<SortOption> clientSortOptions) {
        mapControl.setClientSortOptions(clientSortOptions);
    }

    @Override
    public List<String> getShareOptions() {
        return mapControl.getShareOptions();
    }

    @Override
    public boolean isSortable() {
        return mapControl.isSortable();
    }

    @Override
    public boolean isSearchable() {
        return mapControl.isSearchable();
    }

    @Override
    public boolean isUserHasAddPermission() {
        return mapControl.isUserHasAddPermission();
    }

    @Override
    public boolean isUserHasUpdatePermission() {
        return mapControl.isUserHasUpdatePermission();
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return mapControl.isUserHasDeletePermission();
    }

    @Override
    public List<WhereItem> getAdvancedSearchWhereItems() {
        return mapControl.getAdvancedSearchWhereItems();
    }

    /**
     * Passes the where-items to the map control, and getAdvancedSearchWhereItems reads them back
     * from there.
     */
    @Override
    public void setAdvancedSearchWhereItems(List<WhereItem> whereItems) {
        mapControl.setAdvancedSearchWhereItems(whereItems);
    }

    @Override
    public List<SortOption> getClientSortOptions() {
        return mapControl.getClientSortOptions();
    }

    /**
     * The simple search query is built entirely by the map control from the typed value and the
     * parent query; no conditions are added here.
     */
    @Override
    public SelectDataQuery getSimpleSearchQuery(String value, SelectDataQuery parentQuery) {
        return mapControl.getSimpleSearchQuery(value, parentQuery);
    }

    @Override
    @Deprecated
    public List<SnappiiPage> getPages() {
        // Still forwards although getPages is deprecated.
        return mapControl.getPages();
    }

    @Override
    public List<SortOption> getSortOptions() {
        return mapControl.getSortOptions();
    }

    @Override
    public boolean isAlwaysApplyServerSortOptions() {
        return mapControl.isAlwaysApplyServerSortOptions();
    }

    @Override
    public String getReportFileName() {
        return mapControl.getReportFileName();
    }

    @Override
    public String getAddFormControlId() {
        return mapControl.getAddFormControlId();
    }

    @Override
    public String getUpdateFormControlId() {
        return mapControl.getUpdateFormControlId();
    }

    @Override
    public String getEmptyDataMessage() {
        return mapControl.getEmptyDataMessage();
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return mapControl.isShowAdvancedSearchButton();
    }

    @Override
    public boolean isShowSimpleSearch() {
        return mapControl.isShowSimpleSearch();
    }

    @Override
    public ServerSearchConditions getServerSearchOptions() {
        return mapControl.getServerSearchOptions();
    }

    @Override
    public boolean isFilterReady(String filterName) {
        return mapControl.isFilterReady(filterName);
    }

    /**
     * Clears the map control's filter values, so the map itself loses them as well.
     */
    @Override
    public void clearFilterValues() {
        mapControl.clearFilterValues();
    }

    @Override
    public String getSharingBinding() {
        return mapControl.getSharingBinding();
    }

    @Override
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        return mapControl.getEmailFormatForSharingFromApp();
    }

    @Override
    public String getDetailViewTitle() {
        return mapControl.getDetailViewTitle();
    }

    @Override
    public String getDetailViewControlId() {
        return mapControl.getDetailViewControlId();
    }

    @Override
    public List<Control> getDetailViewControls() {
        return mapControl.getDetailViewControls();
    }

    @Override
    public String getLocalizedFieldName(DataField f) {
        return mapControl.getLocalizedFieldName(f);
    }

    @Override
    public boolean hasPdfReportTemplate() {
        return mapControl.hasPdfReportTemplate();
    }

    @Override
    public int getPdfReportTemplateId() {
        return mapControl.getPdfReportTemplateId();
    }

    @Override
    public String getIncludeUserInfoToShare() {
        return mapControl.getIncludeUserInfoToShare();
    }

    @Override
    public void assignSearchFilter(SelectDataQuery q) {
        // The map control adds its search filter to the query, so the list queries with the same
        // conditions as the map.
        mapControl.assignSearchFilter(q);
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String filterName) {
        mapControl.setFilterValues(values, filterName);
    }

    @Override
    @Deprecated
    public Control.ControlView getControlView() {
        // Fixed at BUTTON whatever the map control's view, while getControlViewType still
        // forwards, so the two answers can disagree.
        return Control.ControlView.BUTTON;
    }

    @Override
    public int getControlViewType() {
        return mapControl.getControlViewType();
    }

    @Override
    public String getControlTypeConfig() {
        return mapControl.getControlTypeConfig();
    }

    @Override
    public ControlType getControlType() {
        // Always FULL_SCREEN regardless of the map control's type, so the list opens as its own
        // screen.
        return ControlType.FULL_SCREEN;
    }

    @Override
    public Formula getEnablingFormula() {
        return mapControl.getEnablingFormula();
    }

    @Override
    public Formula getViewingFormula() {
        return mapControl.getViewingFormula();
    }

    @Override
    public String getTitle() {
        return mapControl.getTitle();
    }

    @Override
    public List<Control> getControls() {
        return mapControl.getControls();
    }

    @Override
    public String getImageUrl() {
        return mapControl.getImageUrl();
    }

    @Override
    public String getLabel() {
        return mapControl.getLabel();
    }

    @Override
    public String getControlId() {
        // Prefixes the map control's id so the list gets a distinct id in the Config registry; for
        // a map control id "42" this gives "map-to-list42", while the wrapper's button uses
        // "map-to-list-wrapper42".
        return "map-to-list" + mapControl.getControlId();
    }

    @Override
    public ButtonTheme getTheme() {
        return mapControl.getTheme();
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return mapControl.getAllowedUserTypes();
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return mapControl.isAutoMoveIfHidden();
    }

    @Override
    public String getTableInputId() {
        return mapControl.getTableInputId();
    }

    @Override
    public AdSettings getAdSettings() {
        return mapControl.getAdSettings();
    }

    @Override
    public String getName() {
        return mapControl.getName();
    }

    @Override
    public SnappiiFrame getFrame() {
        // Returns the local frame, not the map control's.
        return frame;
    }

    @Override
    public boolean isControlContainer() {
        return mapControl.isControlContainer();
    }

    @Override
    public Control getWrappedControl() {
        return mapControl.getWrappedControl();
    }

    @Override
    public Control getControl(Config config) {
        // Already a concrete control, so resolving it against a Config returns this instance and
        // ignores the argument.
        return this;
    }

    @Override
    public Control getControlByControlId(String controlId) {
        // Child lookup goes through the map control, matching getControls and getCellControls,
        // which also expose the map's children.
        return mapControl.getControlByControlId(controlId);
    }

    @Override
    public String getLinkedControlId() {
        return mapControl.getLinkedControlId();
    }

    @Override
    public String getCustomFontName() {
        return mapControl.getCustomFontName();
    }

    @Override
    public String getCustomFontStyle() {
        return mapControl.getCustomFontStyle();
    }

    @Override
    public int getCheckboxPosition() {
        // Fixed checkbox position of 1, not read from the map control.
        return 1;
    }

    @Override
    public boolean isSharingEnabled() {
        // Sharing follows the map control, together with the share options, email settings and
        // sharing binding forwarded above.
        return mapControl.isSharingEnabled();
    }
}
