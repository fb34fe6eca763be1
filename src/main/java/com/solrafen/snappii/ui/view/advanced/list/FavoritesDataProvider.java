/*
 * Serves favorites items and resolves the ones in reference mode to the items they point at.
 * setReferencedItems fills a map keyed by data source id and primary key. Lookups build the same
 * key from a favorite's parent fields. remove and clear keep the map in step with the list.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataSourceDataProvider;
import com.solrafen.snappii.utils.FavoritesUtils;

import java.util.HashMap;
import java.util.List;

public class FavoritesDataProvider extends DataSourceDataProvider {

    /**
     * Keys have the form dataSourceId_primaryKey, so id 7 and key "a1" give "7_a1". Both key
     * builders must produce this shape for lookups to hit.
     */
    private final HashMap<String, DatasourceItem> referencedItemsMap = new HashMap<>();

    @Override
    protected void remove(DatasourceItem item) {
        super.remove(item);
        // Only reference-mode items have an entry, found through the item's parent id and key.
        removeReferencedItemsMap(item);
    }

    @Override
    protected void clear() {
        super.clear();
        clearReferencedItemsMap();
    }

    private void clearReferencedItemsMap() {
        referencedItemsMap.clear();
    }

    private void removeReferencedItemsMap(DatasourceItem item) {
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String mapKeyFromFavoritesItem = getMapKeyFromFavoritesItem(item);
            referencedItemsMap.remove(mapKeyFromFavoritesItem);
        }
    }

    /**
     * Adds entries without clearing earlier ones, and an item with a key already present replaces
     * the old entry.
     */
    public void setReferencedItems(List<DatasourceItem> referencedItems) {
        for (DatasourceItem item : referencedItems) {
            referencedItemsMap.put(getMapKeyFromReferencedItem(item), item);
        }
    }

    /**
     * Built from the referenced item's own data source id and primary key.
     */
    private String getMapKeyFromReferencedItem(DatasourceItem item) {
        int parentDSId = item.getDataSourceId();
        String parentItemPk = item.getPrimaryKey();
        return String.valueOf(parentDSId) + "_" + parentItemPk;
    }

    public boolean isContainsItem(DatasourceItem item) {
        return referencedItemsMap.containsKey(getMapKeyFromFavoritesItem(item));
    }

    public DatasourceItem getReferencedItem(int position) {
        DatasourceItem item = getItem(position);
        // Non-reference items are returned as stored, while reference items are merged with their
        // target via getMappedItem.
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            DatasourceItem referencedItem = getReferencedItem(item);
            return FavoritesUtils.getMappedItem(item, referencedItem);
        }
        return item;
    }

    public DatasourceItem getReferencedItem(DatasourceItem item) {
        String key = getMapKeyFromFavoritesItem(item);
        // Falls back to the favorites item itself when no referenced item was loaded for its key.
        return referencedItemsMap.containsKey(key) ? referencedItemsMap.get(key) : item;
    }

    /**
     * Uses the favorite's parent fields so the key equals the one its target got in
     * setReferencedItems.
     */
    private String getMapKeyFromFavoritesItem(DatasourceItem item) {
        int referencedItemParentDSId = FavoritesUtils.getParentDataSourceId(item);
        String referencedItemPK = FavoritesUtils.getParentPk(item);
        return String.valueOf(referencedItemParentDSId) + "_" + referencedItemPK;
    }
}
