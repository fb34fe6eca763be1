/*
 * Holds one datasource row: typed and raw values keyed by field id, the owning datasource id, an
 * optional parent row, and bookkeeping fields for the deleted flag, last update, user id and
 * primary key. Factory methods create empty rows and child rows that take the parent's user id.
 * copy builds new maps that still hold the same value objects and parent. equals compares rows by
 * datasource id, primary key and last update, where the primary key is the explicit one if set,
 * otherwise read from the configured primary key field.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.values.SValue;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Datasource row representation
 */
public class DatasourceItem implements Serializable {
    private static final long serialVersionUID = -5939341609282154525L;

    public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    private Integer dataSourceId;
    private DatasourceItem parentItem;

    /**
     * Both maps start empty and become null only if setValues is given null.
     */
    private Map<String, SValue> values = new HashMap<>();
    private Map<String, String> rawValues = new HashMap<>();

    private boolean snappiiIsDeleted;
    private Date snappiiLastUpdate;
    private String snappiiUserId;
    private String snappiiPrimaryKey;

    public static DatasourceItem createEmpty() {
        return new DatasourceItem();
    }

    /**
     * The parent must be non-null because its user id is read. The child starts with no values and
     * no primary key of its own.
     */
    public static DatasourceItem createEmptyChild(DatasourceItem parent, Integer dataSourceId) {
        DatasourceItem child = createEmpty();
        child.setParentItem(parent);
        child.setDataSourceId(dataSourceId);
        child.setSnappiiUserId(parent.getSnappiiUserId());
        return child;
    }

    /**
     * An item counts as valid once it has a datasource id, even if it holds no values.
     */
    public static boolean isItemValid(DatasourceItem item) {
        return item != null && item.getDataSourceId() != null;
    }

    /**
     * Only the two maps are new. The SValue objects and the parent are shared with the original,
     * so changing a value object through the copy also changes the original.
     */
    public DatasourceItem copy() {
        DatasourceItem copiedItem = new DatasourceItem();
        copiedItem.values.putAll(this.values);
        copiedItem.rawValues.putAll(this.rawValues);
        copiedItem.setParentItem(this.getParentItem());
        copiedItem.dataSourceId = this.dataSourceId;
        copiedItem.snappiiIsDeleted = this.snappiiIsDeleted;
        copiedItem.snappiiUserId = this.snappiiUserId;
        copiedItem.snappiiPrimaryKey = this.snappiiPrimaryKey;
        copiedItem.snappiiLastUpdate = this.snappiiLastUpdate;
        return copiedItem;
    }

    public String getSnappiiUserId() {
        return snappiiUserId;
    }

    public void setSnappiiUserId(String snappiiUserId) {
        this.snappiiUserId = snappiiUserId;
    }

    /**
     * Resolution order: the explicit snappiiPrimaryKey, then "" if there is no datasource id or
     * the datasource is not in the config, then the text of the value stored under the primary key
     * field's id, then "". The result is never null.
     */
    public String getPrimaryKey() {
        if (snappiiPrimaryKey != null) {
            return snappiiPrimaryKey;
        }

        if (getDataSourceId() == null) {
            return "";
        }

        DataSource ds = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
        if (ds == null) {
            return "";
        }

        DataField pkField = ds.getPrimaryKeyField();

        SValue primaryKeyValue = values.get(pkField.getId());

        return primaryKeyValue == null ? "" : primaryKeyValue.getTextValue();
    }

    public void setSnappiiPrimaryKey(String snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
    }

    public Date getSnappiiLastUpdate() {
        return snappiiLastUpdate;
    }

    public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
        this.snappiiLastUpdate = snappiiLastUpdate;
    }

    public boolean isSnappiiIsDeleted() {
        return snappiiIsDeleted;
    }

    public void setSnappiiIsDeleted(boolean snappiiIsDeleted) {
        this.snappiiIsDeleted = snappiiIsDeleted;
    }

    public Map<String, SValue> getValues() {
        return values;
    }

    public Map<String, String> getRawValues() {
        return rawValues;
    }

    public void setValues(Map<String, SValue> values) {
        this.values = values;
    }

    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public DatasourceItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(DatasourceItem parentItem) {
        this.parentItem = parentItem;
    }

    /**
     * The wrapper keeps the datasource id, parent, last update and user id. It gets no values and
     * no explicit primary key, and it is always marked as not deleted.
     */
    public DatasourceItem createParentWrapper() {
        DatasourceItem parentItem = new DatasourceItem();
        parentItem.setParentItem(this.parentItem);
        parentItem.setDataSourceId(this.getDataSourceId());
        parentItem.setSnappiiIsDeleted(false);
        parentItem.setSnappiiLastUpdate(this.getSnappiiLastUpdate());
        parentItem.setSnappiiUserId(this.getSnappiiUserId());
        return parentItem;
    }

    /**
     * Only the typed values are checked. Raw values do not make an item non-empty.
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DatasourceItem)) {
            return false;
        }
        DatasourceItem another = (DatasourceItem) obj;

        // Field values are never compared, so two rows with the same datasource id, the same
        // primary key (possibly "") and the same last update are equal even if their data differs.
        if (dataSourceId != null ? !dataSourceId.equals(another.dataSourceId) : another.dataSourceId != null)
            return false;
        if (getPrimaryKey() != null ? !getPrimaryKey().equals(another.getPrimaryKey()) : another.getPrimaryKey() != null)
            return false;
        if (getSnappiiLastUpdate() != null ? !getSnappiiLastUpdate().equals(another.getSnappiiLastUpdate()) : another.getSnappiiLastUpdate() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = dataSourceId != null ? dataSourceId.hashCode() : 0;

        // With a non-empty key, the hash mixes the key and the last update. For datasource 7 with
        // key "a" and no last update, 31*7+97=314 and then 31*314+0=9734. Without a key, the
        // values map is hashed instead.
        if (StringUtils.isNotEmpty(getPrimaryKey())) {
            result = 31 * result + (getPrimaryKey() != null ? getPrimaryKey().hashCode() : 0);
            result = 31 * result + (snappiiLastUpdate != null ? snappiiLastUpdate.hashCode() : 0);
        } else {
            result = 31 * result + (values != null ? values.hashCode() : 0);
        }

        return result;
    }

}
