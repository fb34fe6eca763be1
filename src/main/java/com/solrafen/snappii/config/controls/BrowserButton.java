/*
 * Holds the settings of a button that shows web content: a fixed URL or HTML, the fields that can
 * supply either, a zipped code bundle with its index path, and flags for opening in a new tab or
 * downloading a file. String settings default to empty rather than null. The static helpers find a
 * BrowserButton either in the control itself or in the control it wraps directly, so callers can
 * handle wrapped controls the same way.
 */
package com.solrafen.snappii.config.controls;

import java.util.HashMap;

public class BrowserButton extends SnappiiButton {
    public BrowserButton() {
        super();
    }

    public BrowserButton(SnappiiButton wrappedControl) {
        super(wrappedControl);
    }

    /**
     * Sets only the control id, and every other setting keeps its default.
     */
    public BrowserButton(String id) {
        setControlId(id);
    }

    private String url = "";
    private String html = "";

    private String urlFieldId = "";
    private String htmlFieldId = "";

    private String zipFileUrl = "";
    private String codeSource = "";
    private String indexPath = "";

    private String type = "";

    private HashMap<String, String> data = null;

    private boolean newWebTab;

    private boolean fileDownload;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }

    public void setUrlFieldId(String urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    public String getUrlFieldId() {
        return urlFieldId;
    }

    public void setHtmlFieldId(String htmlFieldId) {
        this.htmlFieldId = htmlFieldId;
    }

    public String getHtmlFieldId() {
        return htmlFieldId;
    }

    public String getZipFileUrl() {
        return zipFileUrl;
    }

    public void setZipFileUrl(String zipFileUrl) {
        this.zipFileUrl = zipFileUrl;
    }

    public String getCodeSource() {
        return codeSource;
    }

    public void setCodeSource(String codeSource) {
        this.codeSource = codeSource;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isNewWebTab() {
        return newWebTab;
    }

    public void setNewWebTab(boolean newWebTab) {
        this.newWebTab = newWebTab;
    }

    public boolean isFileDownload() {
        return fileDownload;
    }

    public void setFileDownload(boolean fileDownload) {
        this.fileDownload = fileDownload;
    }

    /**
     * Looks only one level deep: a BrowserButton wrapped inside another wrapper is not found, and
     * the method returns null. The argument must be non-null, since getWrappedControl is called on
     * it whenever it is not itself a BrowserButton.
     */
    public static BrowserButton getBrowserControl(Control control){
        if (control instanceof  BrowserButton){
            return (BrowserButton) control;
            }

        Control wrappedControl = control.getWrappedControl();

        if (wrappedControl instanceof BrowserButton) {
            return (BrowserButton) wrappedControl;
        }

        return null;
    }

    public static boolean isBrowserControl(Control control){
        return getBrowserControl(control)!=null;
    }
}
