/*
 * Extends the data-source loader for favorites lists, where an entry can be stored in reference
 * mode and its full values are loaded separately. When the base load succeeds, the reference-mode
 * entries that the favorites data provider does not yet hold are loaded in the background, and the
 * results are passed to that provider. When an item is filled from a relationship and has a detail
 * view id, the loader swaps in the referenced item from the provider. The provider is therefore
 * the shared cache that both paths read.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.advanced.list.FavoritesDataProvider;
import com.solrafen.snappii.utils.FavoritesUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FavoritesLoader extends DataSourceLoader {

    public FavoritesLoader(FavoritesDataProvider dataProvider, NewSnappiiRequestor requestor, DataPager<DatasourceItem, SelectDataQuery> dataPager) {
        super(dataProvider, requestor, dataPager);
    }

    /**
     * Narrows the return type so that the favorites-specific methods setReferencedItems,
     * getReferencedItem and isContainsItem can be called; this cast assumes the constructor
     * received a FavoritesDataProvider.
     */
    @Override
    protected FavoritesDataProvider getDataProvider() {
        return (FavoritesDataProvider) super.getDataProvider();
    }

    @Override
    public Single<List<DatasourceItem>> getObservableData() {
        // The referenced load runs as a side effect and is not chained into the returned Single,
        // so subscribers get the base list right away, before the referenced items arrive.
        return super.getObservableData()
                .doOnSuccess(items -> {
                    List<DatasourceItem> referencedItems = getItemsToLoad(items);
                    if (referencedItems.isEmpty()) {
                        // nothing to load;
                        return;
                    }
                    // The load runs on the io scheduler, and the result is delivered on the
                    // Android main thread so that the provider is updated from the UI thread.
                    FavoritesUtils.loadObservableReferencedItems(referencedItems)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<List<DatasourceItem>>() {
                                @Override
                                public void call(List<DatasourceItem> items) {
                                    getDataProvider().setReferencedItems(items);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // referenced items stay unloaded
                                }
                            });
                });
    }

    @Override
    public Single<DatasourceItem> fillItemFromRelationship(DatasourceItem datasourceItem, DataSource dataSource) {
        return super.fillItemFromRelationship(datasourceItem, dataSource)
                .flatMap(item -> {
                    // An empty or null detail view id leaves the item unchanged.
                    if (!StringUtils.isEmpty(FavoritesUtils.getDetailViewId(item))) {
                        // we should load original item values if it is reference mode
                        return Single.just(getOriginalItem(item));
                    } else {
                        return Single.just(item);
                    }
                });
    }

    private DatasourceItem getOriginalItem(DatasourceItem item) {
        // Only reference-mode items are swapped for the provider's cached referenced item; any
        // other mode returns the item itself.
        return FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE ? getDataProvider().getReferencedItem(item) : item;
    }

    /**
     * Get list of reference items whose referenced items are not loaded yet
     * @param items items in which we should look for references
     * @return list of references
     */
    private List<DatasourceItem> getItemsToLoad(List<DatasourceItem> items) {
        List<DatasourceItem> referencedItems = new ArrayList<>();

        for (DatasourceItem item : items) {
            // Skipping items the provider already contains avoids reloading references on every
            // refresh.
            if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE && !getDataProvider().isContainsItem(item)) {
                referencedItems.add(item);
            }
        }

        return referencedItems;
    }
}
