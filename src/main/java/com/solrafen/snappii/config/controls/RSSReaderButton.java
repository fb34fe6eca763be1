/*
 * RSS reader button settings: a tab id and type, and a feed given either as a direct URL or as a
 * FieldId, with empty values as defaults.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

public class RSSReaderButton extends SnappiiButton {
    private String tabId = "";
    private String tabType = "";
    private String url = "";
    /**
     * Starts as FieldId.EMPTY instead of null.
     */
    private FieldId urlFieldId = FieldId.EMPTY;

    public RSSReaderButton() {
    }

    public RSSReaderButton(String controlId) {
        setControlId(controlId);
    }

    public void setTabId(String value) {
        tabId = value;
    }

    public void setTabType(String value) {
        tabType = value;
    }

    public void setUrl(String value) {
        url = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrlFieldId(FieldId value) {
        urlFieldId = value;
    }
}
