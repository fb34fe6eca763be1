/*
 * Map view over a favorites datasource whose rows are either copies or references to rows in
 * another datasource. When data loads, a background task fetches the referenced rows not yet
 * cached into referencedItemsMap. It drops favorites whose referenced row was not returned and
 * only then hands the adapter to the parent's onDataLoaded. getLocations, showDetails and
 * onItemEdit all rely on that cache. Reference rows are drawn through their mapped items and
 * opened with the referenced row and the detail form the favorite names. Editing a reference only
 * renames the favorite.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class FavoritesMapView extends AdvancedMapView {

    /**
     * Keys have the form "datasourceId_primaryKey". The background task writes entries and the
     * UI-thread methods read them; nothing here removes entries, so they persist across loads.
     */
    private HashMap<String, DatasourceItem> referencedItemsMap = new HashMap();

    public FavoritesMapView(Context context, AdvancedMapControl control) {
        super(context, control);
    }

    public static SView createView(Context context, AdvancedMapControl control, DatasourceItem datasourceItem) {
        AdvancedMapView mapView = new FavoritesMapView(context, control);
        mapView.setParentDatasourceItem(datasourceItem);
        return mapView;
    }

    /**
     * The passed items are ignored; the parent receives the adapter later from
     * LoadReferencedItemsTask, after it has been filtered.
     */
    @Override
    public void onDataLoaded(final DataSourceAdapter adapter, List<DatasourceItem> items) {
        new LoadReferencedItemsTask().execute(adapter);
    }

    /**
     * Returns one location per adapter row, in adapter order. Reference rows are replaced by
     * FavoritesUtils' mapping of the favorite onto its cached referenced row.
     */
    @Override
    protected List<DatasourceItem> getLocations(DataSourceAdapter adapter) {
        List<DatasourceItem> items = new ArrayList();
        int count = adapter.getCurrentCount();
        for (int i = 0; i < count; i++) {
            DatasourceItem item = adapter.getItem(i);
            if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
                DatasourceItem referencedItem = referencedItemsMap.get(getMapKeyFromFavoritesItem(item));
                items.add(FavoritesUtils.getMappedItem(item, referencedItem));
            } else {
                items.add(item);
            }
        }
        return items;
    }

    @Override
    protected void showDetails(UniversalForm form, DatasourceItem item) {
        // For a reference row this opens the cached referenced row rather than the favorite
        // itself.
        DatasourceItem itemToEdit = getOriginalItem(item);
        UniversalFormControl detailsControl = getDetailsControl(item);
        // Copy rows, and reference rows whose detail view id resolves to no control, fall back to
        // the form passed in.
        UniversalForm formToUse = detailsControl != null ? detailsControl : form;
        super.showDetails(formToUse, itemToEdit);
    }

    private UniversalFormControl getDetailsControl(DatasourceItem item) {
        UniversalFormControl detailsControl = null;
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String detailViewId = FavoritesUtils.getDetailViewId(item);
            detailsControl = (UniversalFormControl) SnappiiApplication.getConfig().getControlById(detailViewId);
        }
        return detailsControl;
    }

    private DatasourceItem getOriginalItem(DatasourceItem item) {
        DatasourceItem itemToEdit;
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String key = getMapKeyFromFavoritesItem(item);
            itemToEdit = referencedItemsMap.get(key);
        } else {
            itemToEdit = item;
        }
        return itemToEdit;
    }

    /**
     * Must produce the same key as getMapKeyFromFavoritesItem for matching rows: datasource 12
     * with primary key "abc" gives "12_abc" on both sides.
     */
    private String getMapKeyFromReferencedItem(DatasourceItem referencedItem) {
        int parentDatasource = referencedItem.getDataSourceId();
        String parentItemPk = referencedItem.getPrimaryKey();
        return String.valueOf(parentDatasource) + "_" + parentItemPk;
    }

    private String getMapKeyFromFavoritesItem(DatasourceItem item) {
        int parentDatasource = FavoritesUtils.getParentDataSourceId(item);
        String parentItemPk = FavoritesUtils.getParentPk(item);
        return String.valueOf(parentDatasource) + "_" + parentItemPk;
    }

    /**
     * Copy rows use the normal edit flow. Reference rows only get a dialog to rename the favorite,
     * prefilled from its favoritesRowName value, which must be present.
     */
    @Override
    protected void onItemEdit(final DatasourceItem item) {
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.COPY) {
            super.onItemEdit(item);
        } else {
            String rowNameValue = item.getValues().get("favoritesRowName").getTextValue();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle("Enter name");

            final EditText input = new EditText(getContext());
            builder.setView(input);
            input.setText(rowNameValue);

            builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newName = input.getText().toString();
                    // An empty name closes the dialog with nothing changed.
                    if (StringUtils.isEmpty(newName)) {
                        return;
                    }
                    // Written into the raw values first because those are what the update call
                    // sends.
                    item.getRawValues().put("favoritesRowName", newName);
                    String message;
                    try {
                        DataSourceManager manager = DataSourceManager.getInstance();

                        if (manager.update(item.getDataSourceId(), item.getPrimaryKey(), item.getRawValues()).isSuccess()) {
                            message = Utils.getLocalString("formSubmissionMessage");
                            // The displayed value is changed only after a successful update, and
                            // refresh then redraws the map.
                            item.getValues().get("favoritesRowName").setTextValue(newName);

                            refresh();
                        } else {
                            message = Utils.getLocalString("error");
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                        message = Utils.getLocalString("error");
                    }

                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            });
            // Does nothing; the dialog simply closes.
            builder.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * Takes the adapter, brings the reference cache up to date and filters the adapter in the
     * background. It then returns the adapter so onPostExecute can pass it on.
     */
    private class LoadReferencedItemsTask extends AsyncTask<DataSourceAdapter, Void, DataSourceAdapter> {
        @Override
        protected DataSourceAdapter doInBackground(DataSourceAdapter... params) {
            DataSourceAdapter adapter = params[0];

            // load all items of the "references" type that previously have not been loaded
            List<DatasourceItem> itemsToLoad = new ArrayList();
            for (int i = 0; i < adapter.getCurrentCount(); i++) {
                DatasourceItem item = adapter.getItem(i);
                // The key is computed for every row, but only reference rows missing from the
                // cache are queued, so rows already cached are not fetched again.
                if (!referencedItemsMap.containsKey(getMapKeyFromFavoritesItem(item)) &&
                        FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
                    itemsToLoad.add(item);
                }
            }
            List<DatasourceItem> loadedReferencedItems = FavoritesUtils.loadReferencedItems(itemsToLoad);
            for (DatasourceItem item : loadedReferencedItems) {
                // Keyed by the referenced row's own datasource id and primary key, which must
                // match the parent ids stored in the favorite.
                referencedItemsMap.put(getMapKeyFromReferencedItem(item), item);
            }

            // remove items which have been deleted in original datasource
            List<DatasourceItem> toRemove = new ArrayList();
            for (int i = 0; i < adapter.getCurrentCount(); i++) {
                DatasourceItem item = adapter.getItem(i);
                if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
                    String key = getMapKeyFromFavoritesItem(item);
                    // A reference whose row is still not cached after loading was not returned, so
                    // the favorite is dropped.
                    if (!referencedItemsMap.containsKey(key)) {
                        toRemove.add(item);
                    }
                }
            }
            // Removal runs after the scan so removing rows does not shift the indices the loop
            // above is reading.
            for (DatasourceItem item : toRemove) {
                adapter.remove(item);
            }

            // should return updated adapter
            return adapter;
        }

        @Override
        protected void onPostExecute(DataSourceAdapter adapter) {
            // Calls the parent implementation directly; calling this class's onDataLoaded would
            // start another load task.
            FavoritesMapView.super.onDataLoaded(adapter, null);
        }
    }
}
