/*
 * Immutable store product that implements Parcelable so it can travel in a Bundle or an Intent.
 * writeToParcel and CREATOR must use one field order, sku then type then price, because parcels
 * carry no names.
 */
package com.solrafen.snappii.iap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product the store sells: its id, its type ("subs" or "inapp") and its price as the store formats it.
 */
public class SkuDetails implements Parcelable {

    private final String sku;
    private final String type;
    private final String price;

    public SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel, which reads sku, type and price in the same
        // order.
        dest.writeString(sku);
        dest.writeString(type);
        dest.writeString(price);
    }

    public static final Creator<SkuDetails> CREATOR = new Creator<SkuDetails>() {
        @Override
        public SkuDetails createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three readString calls return sku,
            // type and price in that order.
            return new SkuDetails(in.readString(), in.readString(), in.readString());
        }

        @Override
        public SkuDetails[] newArray(int size) {
            return new SkuDetails[size];
        }
    };
}
