/*
 * Contract for a data-bound control that also takes server-side filtering: it exposes its data
 * source, cell and detail-view layouts and controls, client and server sort options, simple and
 * advanced search, sharing by email or PDF report, user permissions, header-panel switches and
 * view mode. Implementations answer each query; the interface itself holds no state.
 */
package com.solrafen.snappii.config.controls;

import com.google.common.base.Optional;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.List;

public interface AdvancedControl extends Control, ServerFilteredControl {

    void assignSearchFilter(SelectDataQuery query);

    String getAddFormControlId();

    List<Control> getCellControls();

    int getCellViewWidth();
    int getCellViewHeight();

    List<SortOption> getClientSortOptions();

    int getDataSourceId();

    String getDetailViewControlId();

    String getDetailViewTitle();

    List<Control> getDetailViewControls();

    List<String> getShareOptions();

    String getUpdateFormControlId();

    List<WhereItem> getAdvancedSearchWhereItems();

    /**
     * Pairs with getAdvancedSearchWhereItems, letting callers replace the advanced search
     * conditions.
     */
    void setAdvancedSearchWhereItems(List<WhereItem> advancedSearchWhereItems);

    String getLocalizedFieldName(DataField f);

    String getSharingBinding();

    String getReportFileName();

    String getSubject();

    String getMessage();

    /**
     * Guava Optional, so callers test isPresent instead of checking for null.
     */
    Optional<Integer> getEmailFormatForSharingFromApp();

    int getEmailFormat();

    String getEmailButtonTitle();

    String getEmailAddress();

    String getEmailSuccessMessage();

    ServerSearchConditions getServerSearchOptions();

    List<SortOption> getSortOptions();

    boolean isSortable();

    /**
     * Builds a query for the given search text starting from baseQuery.
     */
    SelectDataQuery getSimpleSearchQuery(String text, SelectDataQuery baseQuery);

    boolean isSearchable();

    /**
     * Pairs with getClientSortOptions, letting callers replace the client sort list.
     */
    void setClientSortOptions(List<SortOption> clientSortOptions);

    boolean isAlwaysApplyServerSortOptions();

    int getPdfReportTemplateId();
    boolean hasPdfReportTemplate();

    boolean isAllowChangeToOwner();
    String getIncludeUserInfoToShare();

    boolean isShowHeaderPanel();
    boolean isShowAdvancedSearchButton();
    boolean isShowSimpleSearch();
    boolean isShowRefreshButton();

    boolean isUserHasAddPermission();
    boolean isUserHasUpdatePermission();
    boolean isUserHasDeletePermission();

    String getEmptyDataMessage();

    int getCheckboxPosition();
    boolean isShowShareButton();

    String getViewMode();
}
