/*
 * Button storing data source, tab id and tab type strings, each empty by default; it offers
 * setters only, and its string constructor assigns the control id.
 */
package com.solrafen.snappii.config.controls;

public class NearbyButton extends SnappiiButton {
    private String dataSource = "";
    private String tabId = "";
    private String tabType = "";

    public NearbyButton(){
    }
    public NearbyButton(String controlId){
        this.setControlId(controlId);
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

}
