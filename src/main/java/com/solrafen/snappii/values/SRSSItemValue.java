/*
 * Wraps a single RSS item as a control value.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.rssfeeds.RssItem;

public class SRSSItemValue extends SValue {

    private static final long serialVersionUID = 812534158852358927L;

	private RssItem rssItem;

	public SRSSItemValue() {
	}

	public SRSSItemValue(String controlId) {
		super(controlId);
	}

	public RssItem getRssItem() {
		return rssItem;
	}

	public void setRssItem(RssItem rssItem) {
		this.rssItem = rssItem;
	}

	/**
	 * The clone shares the same item reference.
	 */
	protected final void copyTo(SRSSItemValue dst) {
		super.copyTo(dst);
		dst.rssItem = rssItem;
	}

	/**
	 * Emptiness depends only on whether an item is set, not on the inherited empty flag.
	 */
	@Override
	public boolean isEmpty() {
		return rssItem == null;
	}

	/**
	 * Requires the superclass state to match as well as the items, which are compared null-safely.
	 * hashCode mixes the same two parts.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		SRSSItemValue that = (SRSSItemValue) o;

		return rssItem != null ? rssItem.equals(that.rssItem) : that.rssItem == null;

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (rssItem != null ? rssItem.hashCode() : 0);
		return result;
	}

	@Override
	public SRSSItemValue clone(String controlId) {
		SRSSItemValue dst = new SRSSItemValue();
		copyTo(dst);
		dst.setControlId(controlId);
		return dst;
	}
}
