/*
 * Data-set value whose items are photos, each pairing a url with a thumbnail. The item list and
 * its copying come from the generic superclass, and this class only adds the item type and a typed
 * clone.
 */
package com.solrafen.snappii.values;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SPhotoSetValue extends SDataSetValue<SPhotoSetValue.PhotoItem> {

	private static final long serialVersionUID = 2454843277913733654L;

	public SPhotoSetValue() {
    }

    public SPhotoSetValue(String controlId) {
        super(controlId);
    }

    /**
     * Relies on the superclass copyTo for the items, then gives the copy the new control id.
     */
    @Override
    public SPhotoSetValue clone(String controlId) {
    	SPhotoSetValue dst = new SPhotoSetValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

	static public class PhotoItem implements Serializable {

		private static final long serialVersionUID = 16939056159424779L;

		/**
		 * Gson reads and writes these fields under the keys url and thumbnail.
		 */
		@SerializedName("url")
		private String url;
		@SerializedName("thumbnail")
		private String thumbnail;

		public PhotoItem(String url, String thumbnail) {
			this.url = url;
			this.thumbnail = thumbnail;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getThumbnail() {
			return thumbnail;
		}

		public void setThumbnail(String thumbnail) {
			this.thumbnail = thumbnail;
		}

		/**
		 * Two items are equal when both url and thumbnail match, with null matching only null. The
		 * instanceof check lets subclass instances compare equal as well.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof PhotoItem)) return false;

			PhotoItem photoItem = (PhotoItem) o;

			if (getUrl() != null ? !getUrl().equals(photoItem.getUrl()) : photoItem.getUrl() != null) return false;
			return getThumbnail() != null ? getThumbnail().equals(photoItem.getThumbnail()) : photoItem.getThumbnail() == null;

		}

		/**
		 * Hashes the same two fields as equals, using 0 for null, so equal items always hash
		 * alike.
		 */
		@Override
		public int hashCode() {
			int result = getUrl() != null ? getUrl().hashCode() : 0;
			result = 31 * result + (getThumbnail() != null ? getThumbnail().hashCode() : 0);
			return result;
		}
	}
}
