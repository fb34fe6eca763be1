/*
 * Search button settings kept as strings, including the yes/no switches, which are stored as the
 * words "Yes" and "No" rather than booleans. searchType defaults to "business", the online switch
 * to "No" and the search bar to "Yes". Callers read these as text, so a value such as "yes" is a
 * different string from "Yes".
 */
package com.solrafen.snappii.config.controls;

public class SearchButton extends SnappiiButton {
   private String initNavigationBarTitle = ""; 
    private String searchType = "business";
    private String showOnlineSwitch = "No";
    private String showSearchBar = "Yes";
    private String findDestinationText = ""; 
    private String forceResultMatch = "";
    private String searchRestrictionText = "";
    private String websiteUrl = "";
    /**
     * Null until assigned, unlike the string fields, which start empty.
     */
    private SearchResult[] searchResults = null;


    public SearchButton() {
    }

    /**
     * Only the control id is set, and every other field keeps its default.
     */
    public SearchButton(String controlId) {
        setControlId(controlId);
    }
    
    public void setSearchType(String value) {
        searchType = value;
    }
    
    public String getSearchType() {
        return searchType;
    }

    public void setShowOnlineSwitch(String value) {
        showOnlineSwitch = value;
    }

    public String getShowOnlineSwitch() {
        return showOnlineSwitch;
    }
    
    public void setShowSearchBar(String value) {
        showSearchBar = value;
    }
    
    public String getShowSearchBar() {
        return showSearchBar;
    }

    public void setFindDestinationText(String value) {
        findDestinationText = value;
    }

    public void setForceResultMatch(String value) {
        forceResultMatch = value;
    }
    
    public String getForceResultMatch() {
        return forceResultMatch;
    }

    public void setSearchRestrictionText(String value) {
        searchRestrictionText = value;
    }
    
    public void setWebsiteUrl(String value) {
        websiteUrl = value;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }
}
