/*
 * Reads the raw fields of favorites rows, builds the queries that link favorites rows with the
 * rows they reference, and merges referenced values into favorites rows. The usual path is
 * loadReferencedItems, or its Observable wrapper, to fetch the referenced rows, then getMappedItem
 * for each favorites row with its referenced row. removeFromFavoritesByParent and
 * requestFromFavorites find a user's favorites rows for a referenced row through the conditions
 * built by whereForParent.
 */
package com.solrafen.snappii.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import rx.Observable;
import timber.log.Timber;

/**
 * Favorites rows. A "Copy" row holds copied values; a "Reference" row points at a row of another data source
 * ("parentDataSourceId", "referencePrimaryKey") and maps its own fields to that row's fields ("referenceMapping").
 */
public final class FavoritesUtils {

    public enum FavoritesMode {
        COPY("Copy"), REFERENCE("Reference");

        private final String value;

        FavoritesMode(String value) {
            this.value = value;
        }

        /**
         * Any value other than "Reference" in any case, null included, gives COPY.
         */
        public static FavoritesMode fromString(String value) {
            return REFERENCE.value.equalsIgnoreCase(value) ? REFERENCE : COPY;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum DetailViewType {
        PARENT("parent"), FAVORITES("favorites");

        private final String value;

        DetailViewType(String value) {
            this.value = value;
        }

        /**
         * Likewise, anything but "favorites" gives PARENT.
         */
        public static DetailViewType fromString(String value) {
            return FAVORITES.value.equalsIgnoreCase(value) ? FAVORITES : PARENT;
        }
    }

    private FavoritesUtils() {
    }

    public static boolean isFavoritesControl(AdvancedControl control) {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());
        return dataSource != null && dataSource.getType() == DataSource.Type.FAVORITES;
    }

    public static FavoritesMode getItemMode(DatasourceItem item) {
        return FavoritesMode.fromString(item.getRawValues().get("favoritesMode"));
    }

    public static int getParentDataSourceId(DatasourceItem item) {
        // A missing or non-numeric value gives 0.
        return NumberUtils.toInt(item.getRawValues().get("parentDataSourceId"));
    }

    public static String getParentPk(DatasourceItem item) {
        return item.getRawValues().get("referencePrimaryKey");
    }

    public static String getDetailViewId(DatasourceItem item) {
        return item.getRawValues().get("referenceElementId");
    }

    /**
     * @return favorites field id to referenced field id
     */
    public static Map<String, String> parseMapping(String mapping) {
        Map<String, String> result = new LinkedHashMap<>();
        if (StringUtils.isBlank(mapping)) {
            return result;
        }
        // Entries keep the JSON's order, and each value is read as a string.
        JsonObject json = new JsonParser().parse(mapping).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getAsString());
        }
        return result;
    }

    /**
     * A copy of the favorites row showing the values of the row it references.
     */
    public static DatasourceItem getMappedItem(DatasourceItem favoritesItem, DatasourceItem referencedItem) {
        // With nothing to merge, the same instance is returned uncopied.
        if (referencedItem == null || referencedItem == favoritesItem) {
            return favoritesItem;
        }
        // Only the copy is changed, so the favorites row keeps its own values.
        DatasourceItem mapped = favoritesItem.copy();
        for (Map.Entry<String, String> entry : parseMapping(favoritesItem.getRawValues().get("referenceMapping")).entrySet()) {
            // For the mapping {"title":"name"}, the favorites field title gets the referenced
            // row's name value. A missing typed value leaves the copy's own value, while the raw
            // value is always overwritten, with "" when absent.
            SValue value = referencedItem.getValues().get(entry.getValue());
            if (value != null) {
                mapped.getValues().put(entry.getKey(), value);
            }
            String raw = referencedItem.getRawValues().get(entry.getValue());
            mapped.getRawValues().put(entry.getKey(), raw != null ? raw : "");
        }
        return mapped;
    }

    /**
     * Loads the rows the reference favorites rows point at, one select per referenced data source.
     */
    public static List<DatasourceItem> loadReferencedItems(List<DatasourceItem> favoritesItems) {
        // LinkedHashMap keeps the data sources in the order their first favorites row appears, and
        // so fixes the order of the result.
        Map<Integer, List<String>> keysByDataSource = new LinkedHashMap<>();
        for (DatasourceItem item : favoritesItems) {
            String key = getParentPk(item);
            // Rows without a referenced key can't be looked up and are skipped.
            if (StringUtils.isBlank(key)) {
                continue;
            }
            // A missing parent id puts the key in the group for 0.
            int dataSourceId = getParentDataSourceId(item);
            List<String> keys = keysByDataSource.get(dataSourceId);
            if (keys == null) {
                keys = new ArrayList<>();
                keysByDataSource.put(dataSourceId, keys);
            }
            keys.add(key);
        }

        List<DatasourceItem> result = new ArrayList<>();
        for (Map.Entry<Integer, List<String>> entry : keysByDataSource.entrySet()) {
            DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(entry.getKey());
            // A data source unknown to the config, or one without a primary key field, can't be
            // matched and is skipped.
            if (dataSource == null || dataSource.getPrimaryKeyField() == null) {
                continue;
            }
            SelectDataQuery query = new SelectDataQuery();
            query.setDataSourceId(dataSource.getId());
            query.setStart(0);
            // Example: three favorites rows, two pointing at data source 5 and one at 7, give two
            // selects. The first asks for 2 rows with two equals conditions on the primary key,
            // joined by OR. The page size equals the key count, so all matches fit on one page; a
            // duplicated key counts twice.
            query.setPageSize(entry.getValue().size());
            List<WhereItem> whereItems = new ArrayList<>();
            for (String key : entry.getValue()) {
                whereItems.add(new WhereItem(dataSource.getPrimaryKeyField(), AdvancedSearchCondition.EQUALS, key, WhereItem.COMPARATOR_OR));
            }
            query.setWhereItems(whereItems);
            try {
                result.addAll(DataSourceManager.getInstance().selectSync(query).getItems());
            } catch (Exception e) {
                Timber.e(e, "on loading referenced items of data source %d", dataSource.getId());
            }
        }
        return result;
    }

    public static Observable<List<DatasourceItem>> loadObservableReferencedItems(final List<DatasourceItem> favoritesItems) {
        // fromCallable defers the selects until subscription and runs them on the subscriber's
        // scheduler.
        return Observable.fromCallable(() -> loadReferencedItems(favoritesItems));
    }

    /**
     * Removes the user's reference favorites rows pointing at the item.
     *
     * @return emits whether the removal succeeded
     */
    public static Observable<Boolean> removeFromFavoritesByParent(final DatasourceItem item, final int userId, final int favoritesDataSourceId) {
        // Nothing is removed until the Observable is subscribed.
        return Observable.fromCallable(() -> {
            RemoveDataQuery query = new RemoveDataQuery();
            query.setDataSourceId(favoritesDataSourceId);
            query.setWhereItems(whereForParent(item, userId));
            return DataSourceManager.getInstance().remove(query, null).isSuccess();
        });
    }

    /**
     * Selects the user's reference favorites rows pointing at the item.
     */
    public static void requestFromFavorites(DatasourceItem item, int userId, int favoritesDataSourceId, AsyncHandler<DataSourceSelectResult> handler) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(favoritesDataSourceId);
        query.setWhereItems(whereForParent(item, userId));
        // Runs through the asynchronous select, unlike the remove above, and reports the result to
        // the handler.
        DataSourceManager.getInstance().select(query, handler);
    }

    private static List<WhereItem> whereForParent(DatasourceItem item, int userId) {
        // The three conditions are joined by AND on fields built from their ids alone; the HashMap
        // gives them no fixed order, which AND makes irrelevant.
        Map<String, String> values = new HashMap<>();
        values.put("parentDataSourceId", String.valueOf(item.getDataSourceId()));
        values.put("referencePrimaryKey", item.getPrimaryKey());
        values.put("snappii_userid", String.valueOf(userId));
        List<WhereItem> whereItems = new ArrayList<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            DataField field = new DataField();
            field.setId(entry.getKey());
            whereItems.add(new WhereItem(field, AdvancedSearchCondition.EQUALS, entry.getValue(), WhereItem.COMPARATOR_AND));
        }
        return whereItems;
    }
}
