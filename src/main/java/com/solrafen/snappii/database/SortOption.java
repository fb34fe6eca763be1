/*
 * Holds one field's sort setting; a new object starts with sortType "ASC", no field and unchecked.
 * The copy constructor takes over all three fields, and equals and hashCode compare the same
 * three.
 */
package com.solrafen.snappii.database;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Sorting of a select by one field: "ASC" or "DESC", used when checked.
 */
public class SortOption implements Serializable {
    private static final long serialVersionUID = 6018313651426406416L;

    private String fieldId;
    /**
     * The setter accepts any string; nothing here checks it against "ASC" or "DESC".
     */
    private String sortType = "ASC";
    private boolean checked;

    public SortOption() {
    }

    /**
     * All copied fields are strings or a boolean, so later setter calls on either object do not
     * change the other.
     */
    public SortOption(SortOption that) {
        fieldId = that.fieldId;
        sortType = that.sortType;
        checked = that.checked;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SortOption)) return false;
        SortOption that = (SortOption) o;
        return checked == that.checked && Objects.equal(fieldId, that.fieldId) && Objects.equal(sortType, that.sortType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fieldId, sortType, checked);
    }
}
