package com.solrafen.snappii.values;

/**
 * What a web view shows: a url, html, or a zip of web files opened at an index path; or a pdf.
 */
public class SWebViewValue extends SValue {

    private static final long serialVersionUID = -2611339802520395432L;

    private String url;
    private String html;
    private String zipFileUrl;
    private String codeSource;
    private String indexPath;
    private boolean newWebTab;
    private boolean pdfViewer;

    public SWebViewValue() {
        super();
    }

    public SWebViewValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SWebViewValue dst) {
        super.copyTo(dst);
        dst.url = url;
        dst.html = html;
        dst.zipFileUrl = zipFileUrl;
        dst.codeSource = codeSource;
        dst.indexPath = indexPath;
        dst.newWebTab = newWebTab;
        dst.pdfViewer = pdfViewer;
    }

    @Override
    public SWebViewValue clone(String controlId) {
        SWebViewValue dst = new SWebViewValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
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

    public boolean isNewWebTab() {
        return newWebTab;
    }

    public void setNewWebTab(boolean newWebTab) {
        this.newWebTab = newWebTab;
    }

    public boolean isPDFViewer() {
        return pdfViewer;
    }

    public void setPDFViewer(boolean pdfViewer) {
        this.pdfViewer = pdfViewer;
    }
}
