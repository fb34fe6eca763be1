/*
 * Extends SImageValue with three URL strings, kept as plain fields with getters and setters; clone
 * builds a copy of the value under another control id.
 */
package com.solrafen.snappii.values;

public class SPdfButtonValue extends SImageValue {

	private static final long serialVersionUID = -4775283974110137347L;

	private String pdfUrl;
	private String notLoadedImageUrl;
	private String loadedImageUrl;

	public SPdfButtonValue() {
	}

	public SPdfButtonValue(String controlId) {
		super(controlId);
	}

	@Override
	public SPdfButtonValue clone(String controlId) {
		// The copy is bound to the given controlId rather than this one's; copyTo handles the
		// inherited state.
		SPdfButtonValue data = new SPdfButtonValue(controlId);
		copyTo(data);
		// Strings are immutable, so sharing these references leaves the copy independent of later
		// changes here.
		data.pdfUrl = pdfUrl;
		data.notLoadedImageUrl = notLoadedImageUrl;
		data.loadedImageUrl = loadedImageUrl;
		return data;
	}

	public String getPdfUrl() {
		return pdfUrl;
	}

	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}

	public String getNotLoadedImageUrl() {
		return notLoadedImageUrl;
	}

	public void setNotLoadedImageUrl(String notLoadedImageUrl) {
		this.notLoadedImageUrl = notLoadedImageUrl;
	}

	public String getLoadedImageUrl() {
		return loadedImageUrl;
	}

	public void setLoadedImageUrl(String loadedImageUrl) {
		this.loadedImageUrl = loadedImageUrl;
	}
}
