package com.solrafen.snappii.values;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A value made of a list of items (e.g. the photos of a photo set); empty when the list is.
 */
public class SDataSetValue<T> extends SValue {

    private static final long serialVersionUID = -8741092245601427358L;

    private ArrayList<T> data = new ArrayList<>();

    public SDataSetValue() {
        super();
    }

    public SDataSetValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SDataSetValue<T> dst) {
        super.copyTo(dst);
        dst.data = new ArrayList<>(data);
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data != null ? new ArrayList<>(data) : new ArrayList<T>();
    }

    public void addAll(Collection<? extends T> items) {
        data.addAll(items);
    }

    public void addAll(int index, Collection<? extends T> items) {
        data.addAll(index, items);
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public String getTextValue() {
        return data.isEmpty() ? "" : new Gson().toJson(data);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && data.equals(((SDataSetValue<?>) o).data);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + data.hashCode();
    }
}
