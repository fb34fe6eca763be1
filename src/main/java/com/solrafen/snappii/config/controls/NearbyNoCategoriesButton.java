/*
 * Button settings for a nearby search: a data source name, search text and an exclusion string,
 * each with a getter and a setter.
 */
package com.solrafen.snappii.config.controls;

public class NearbyNoCategoriesButton extends SnappiiButton {
    /**
     * Starts as "Google" and the search text starts empty until a setter replaces them.
     * excludeFromSearch stays null unless it is set.
     */
    private String dataSource = "Google";
    private String searchText = "";
    private String excludeFromSearch;

    public NearbyNoCategoriesButton() {
    }
    public NearbyNoCategoriesButton(String controlId){
        this.setControlId(controlId);
    }

    public void setDataSource(String dataSource){
        this.dataSource = dataSource;
    }
    public String getDataSource(){return dataSource;}

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getExcludeFromSearch() {
        return excludeFromSearch;
    }

    public void setExcludeFromSearch(String excludeFromSearch) {
        this.excludeFromSearch = excludeFromSearch;
    }
}
