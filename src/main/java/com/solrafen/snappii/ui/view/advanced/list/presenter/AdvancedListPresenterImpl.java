/*
 * Connects an AdvancedControlView to one configured data source. It builds a SelectDataQuery from
 * the control's sort, server-search and filter settings, and runs DataLoader observables on the io
 * scheduler. Results arrive on the main thread and are reported to the view, while items are read
 * from the DataSourceDataProvider. A CheckManager, shared with the provider, tracks checked rows
 * for select-all and sharing. Page and detail loads live in one subscription set that each new
 * load and onDestroy clear. Share jobs live in a separate set, so a reload does not cancel them.
 * After onDestroy the view is null and loadData returns early.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.snappii.ui.view.advanced.list.view.ListEditPermissions;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class AdvancedListPresenterImpl implements AdvancedListPresenter {
    /**
     * Holds page loads and item-detail loads. Each new query clears it, so a stale result cannot
     * be delivered after the provider has been emptied.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * Kept apart from loading so that reloading or searching does not cancel a running PDF build
     * or send. Only onDestroy clears it.
     */
    private final CompositeSubscription shareSubscriptions = new CompositeSubscription();
    private AdvancedControl control;
    private DatasourceItem parentDatasourceItem;
    private DataSource dataSource;
    protected AdvancedControlView view;
    protected DataSourceInteractor dataSourceInteractor;
    private DataSourceDataProvider dataProvider;
    private DataLoader dataLoader;
    private NewSnappiiRequestor requestor;
    /**
     * Created in the constructor by the overridable createCheckManager. Several methods check it
     * for null before use.
     */
    private CheckManager<DatasourceItem> checkManager;

    public AdvancedListPresenterImpl(final AdvancedControl control, DatasourceItem parentDatasourceItem, DataSourceDataProvider provider, DataLoader dataLoader, NewSnappiiRequestor requestor, DataSourceInteractor dataSourceInteractor, AdvancedControlView view) {
        this.control = control;
        this.parentDatasourceItem = parentDatasourceItem;
        // Resolved once from the app config by the control's data-source id.
        // onDataSourceInvalidated guards against it being null.
        this.dataSource = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());
        this.view = view;
        this.dataSourceInteractor = dataSourceInteractor;
        this.dataProvider = provider;
        this.dataLoader = dataLoader;
        this.requestor = requestor;

        this.view.setPresenter(this);
        // The check manager is created and given to the provider before initAdapter, so the
        // adapter starts with selection tracking in place.
        checkManager = createCheckManager();
        dataProvider.setCheckManager(checkManager);
        // Edit permissions combine the control's update, delete and change-to-owner flags with the
        // current user's id.
        view.initAdapter(provider, new ListEditPermissions(control.isUserHasUpdatePermission(), control.isUserHasDeletePermission(), control.isAllowChangeToOwner(), SnappiiApplication.getInstance().getUserInfo().getID()));
    }

    protected AdvancedControlView getView() {
        return view;
    }

    @Override
    public void loadData() {
        // After onDestroy the view is null, so late invalidation callbacks reaching here do
        // nothing.
        if (view == null) {
            return;
        }
        // When the server search filter is not ready, the list is emptied instead of being loaded
        // without its filter.
        if (!control.getServerSearchOptions().isFilterReady(null)) {
            Timber.d("search filter is not ready");
            clearItems();
            return;
        }

        SelectDataQuery query = createSelectQuery();
        load(query);
    }

    protected void load(SelectDataQuery query) {
        // If the loader's changeQuery returns false, nothing is cleared or reloaded, and the
        // current items and subscriptions stay as they are.
        if (!dataLoader.changeQuery(query)) {
            return;
        }
        // Cancels any earlier page or detail load before the provider is cleared, so it cannot add
        // rows to the new result.
        unsubscribeLoading();
        clearSelection();
        dataProvider.clear();

        view.showLoading();
        // The first page uses the full-screen loading indicator. Later pages from onScrollChanged
        // use the per-item indicator instead.
        loadMore(new SingleSubscriber<List<DatasourceItem>>() {
            @Override
            public void onSuccess(List<DatasourceItem> value) {
                view.hideLoading();
                onItemsLoaded(value);
            }

            @Override
            public void onError(Throwable error) {
                view.hideLoading();
                onDataLoadingError(error);
            }
        });
    }

    private void unsubscribeLoading() {
        compositeSubscription.clear();
        Timber.v("Unsubscribed from loading subscription");
    }

    protected boolean hasMoreData() {
        return dataLoader.hasMoreData();
    }

    protected void loadMore(final SingleSubscriber<List<DatasourceItem>> subscriber) {
        // Work runs on the io scheduler and the subscriber is called on the main thread. This lets
        // the callbacks touch the view directly.
        Subscription subscription = dataLoader.getObservableData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(subscription);
    }

    @Override
    public void onItemClick(int position) {
        // Base behaviour only opens the detail view. Subclasses can add to it after calling super.
        DatasourceItem itemReference = dataProvider.getItem(position);
        onItemLoad(itemReference);
    }

    protected void onItemLoad(final DatasourceItem itemReference) {
        Timber.d("onItemLoaded");
        view.getDetailView().showLoading();
        // The subscribeOn position does not matter in RxJava, so the relationship fill runs on io
        // and the results come back on the main thread.
        Subscription subscription = dataLoader.fillItemFromRelationship(itemReference, dataSource)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(item -> {
                    Timber.d("onPostExecute");
                    view.getDetailView().hideLoading();
                    view.getDetailView().show(item, itemReference);
                }, error -> {
                    Timber.e(error);
                    view.getDetailView().hideLoading();
                });
        compositeSubscription.add(subscription);
    }

    @Override
    public void onItemCheck(int position, boolean isChecked) {
        DatasourceItem item = dataProvider.getItem(position);
        checkItemInternal(item, position, isChecked);
        // Only the changed row is redrawn.
        view.itemChanged(position);
    }

    protected void checkItemInternal(DatasourceItem item, int position, boolean isChecked) {
        if (checkManager != null) {
            checkManager.setItemChecked(item, isChecked);
        }
    }

    private boolean isAllItemsChecked() {
        if (checkManager != null) {
            // True when the checked count equals the loaded row count, for example 5 of 5. An
            // empty list with nothing checked also gives true (0 == 0).
            return checkManager.getItemCheckedCount() == dataProvider.getCount();
        }
        return false;
    }

    private boolean isEmptyItemsChecked() {
        // A missing manager counts as nothing checked.
        return checkManager == null || checkManager.getItemCheckedCount() <= 0;
    }

    @Override
    public void addItem() {
        DatasourceItem emptyItem = DatasourceItem.createEmpty();
        // The new item is tagged with the data source and parent, so the edit view saves it in the
        // right place.
        emptyItem.setDataSourceId(control.getDataSourceId());
        emptyItem.setParentItem(parentDatasourceItem);

        view.getEditView().add(emptyItem, parentDatasourceItem);
    }

    @Override
    public void editItem(int position) {
        DatasourceItem item = dataProvider.getItem(position);
        view.getEditView().edit(item, parentDatasourceItem);
    }

    @Override
    public void deleteItem(int position) {
        try {
            DatasourceItem item = dataProvider.getItem(position);
            // The row leaves the provider and the view before the delete request runs. If the
            // delete fails, only a toast is shown and the row is not put back.
            dataProvider.remove(item);
            view.onItemRemoved(position);

            dataSourceInteractor.removeItem(item)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        if (!result.isSuccess()) {
                            view.showToast("Delete item failed");
                        }
                    }, error -> view.showToast("Delete item failed"));
        } catch (Exception e) {
            // Catches only synchronous failures such as a bad position. Asynchronous delete errors
            // go to the error lambda above.
            Timber.e(e);
        }
    }

    @Override
    public void clearItems() {
        dataProvider.clear();
        view.dataInvalidated();
    }

    @Override
    public void onShareClicked() {
        // The checks run in order: something must be selected first, then there must be a
        // connection, and only then are options offered.
        if (isEmptyItemsChecked()) {
            view.showToast(Utils.getLocalString("noneSelectedMessage", "None selected"));
        } else if (!Utils.isConnected()) {
            view.showMessage(Utils.getLocalString("noInternetConnection", "No internet connection"));
        } else {
            CharSequence[] shareOptions = getShareOptions();
            // With a single option the dialog is skipped and sharing starts at once.
            if (shareOptions.length == 1) {
                share(shareOptions[0].toString());
            } else {
                view.showShareDialog(shareOptions);
            }
        }
    }

    private CharSequence[] getShareOptions() {
        if (control.getShareOptions().isEmpty()) {
            // A control with no share options falls back to the one "email" option.
            return new CharSequence[]{"email"};
        }
        CharSequence[] result = new CharSequence[control.getShareOptions().size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (CharSequence) control.getShareOptions().get(i);
        }
        return result;
    }

    @Override
    public void share(final String shareType) {
        // The checked items are taken before onCloseShare, because that call clears the selection.
        final Collection items = getCheckedItems();
        view.onCloseShare();
        ShareListItemsInteractorImpl interactor = new ShareListItemsInteractorImpl(control);
        // With email format 0 the PDF is built and then emailed or shown. Any other value uses
        // sendPdf and shows only the success message.
        if (control.getEmailFormat() == 0) {
            shareSubscriptions.add(interactor.makePdf(items, this.dataSource, requestor)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<File>() {
                        @Override
                        public void call(File file) {
                            if ("email".equals(shareType)) {
                                // For email, the video and audio values of the shared items are
                                // passed along as extra attachments.
                                List<String> attachFiles = collectAttachesForEmail(items, dataSource);
                                view.openEmailClient(file, attachFiles);
                            } else {
                                view.showPdf(file);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            view.showError(throwable);
                        }
                    }));
        } else {
            shareSubscriptions.add(interactor.sendPdf(items, this.dataSource, requestor)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action0() {
                        @Override
                        public void call() {
                            view.showMessage(control.getEmailSuccessMessage());
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            view.showError(throwable);
                        }
                    }));
        }
    }

    private List<DatasourceItem> getCheckedItems() {
        List<DatasourceItem> result = new ArrayList<>();
        List<DatasourceItem> items = dataProvider.getItems();
        for (DatasourceItem item : items) {
            if (checkManager.isItemChecked(item)) {
                result.add(item);
            }
        }
        return result;
    }

    private List<String> collectAttachesForEmail(Collection<DatasourceItem> items, DataSource ds) {
        List<String> result = new ArrayList<>();
        for (DatasourceItem item : items) {
            for (Map.Entry<String, SValue> entry : item.getValues().entrySet()) {
                DataField column = ds.getFieldById(entry.getKey());
                if (column != null) {
                    String type = column.getFieldType();
                    // A value counts only if its field exists in the data source, its type is
                    // "video" or "audio", and its string form is not empty. That string is used as
                    // the attachment entry.
                    if ((type.equals("video") || type.equals("audio")) && StringUtils.isNotEmpty(entry.getValue().toString())) {
                        result.add(entry.getValue().toString());
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void search(String searchTextValue) {
        view.onSearchStarted();

        // Starts from the normal query, so sort, server conditions and filter are kept, and the
        // control then adds the text condition on top.
        SelectDataQuery baseQuery = createSelectQuery();
        SelectDataQuery query = control.getSimpleSearchQuery(searchTextValue, baseQuery);
        query.setParentDataSourceItem(parentDatasourceItem);
        load(query);
    }

    @Override
    public void selectAll(boolean select) {
        if (select) {
            List<DatasourceItem> items = dataProvider.getItems();
            // Select-all checks only the rows loaded so far, not pages not yet fetched.
            checkManager.setCheckedItems(items);
        } else {
            clearSelection();
        }
        view.dataInvalidated();
    }

    public void clearSelection() {
        if (checkManager != null) {
            checkManager.uncheckAllItems();
        }
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, DataSourceInvalidateListener.Reason reason, List<String> primaryKeys) {
        // Reacts only to its own data source. Deletions are skipped because deleteItem already
        // removed the row locally.
        if (dataSource != null && dataSource.getId() == dataSourceId) {
            if (reason != DataSourceInvalidateListener.Reason.RECORD_DELETED) {
                loadData();
            }
        }
    }

    @Override
    public void onScrollChanged(int firstVisibleItem, int visibleItemCount) {
        // Asks for the next page when the visible count is one less than the loaded count and the
        // loader reports more data. For example, 19 visible out of 20 loaded triggers a load.
        if (visibleItemCount == dataProvider.getCount() - 1 && hasMoreData()) {
            view.showItemLoadingIndicator();
            loadMore(new SingleSubscriber<List<DatasourceItem>>() {
                @Override
                public void onSuccess(List<DatasourceItem> value) {
                    view.hideItemLoadingIndicator();
                    onItemsLoaded(value);
                }

                @Override
                public void onError(Throwable error) {
                    view.hideItemLoadingIndicator();
                    onDataLoadingError(error);
                }
            });
        }
    }

    @Override
    public void syncSelectAllButtonState() {
        // Passes toolbar mode 3 when every loaded row is checked and mode 4 otherwise.
        int mode = isAllItemsChecked() ? 3 : 4;
        view.setToolbarMode(mode);
    }

    @Override
    public void enableShareMode() {
        view.setToolbarMode(1);
        view.dataInvalidated();
    }

    @Override
    public void onCloseShare() {
        clearSelection();
        // Leaving share mode clears the selection and sets toolbar mode 0, the opposite of
        // enableShareMode's mode 1.
        view.setToolbarMode(0);
        view.dataInvalidated();
    }

    @Override
    public final void onAttachedToWindow() {
    }

    @Override
    public final void onDetachedFromWindow() {
    }

    @Override
    public void onDestroy() {
        // Cancels both subscription sets and detaches the provider's listeners before dropping the
        // view, so no callback reaches a null view.
        unsubscribeLoading();
        shareSubscriptions.clear();
        dataProvider.unregisterAll();
        dataProvider.clear();
        view = null;
    }

    public void onItemsLoaded(List<DatasourceItem> items) {
        // The provider count is read after the loader added the page. For example, a count of 30
        // after a 10-item page gives itemRangeChanged(20, 40). When the count equals the page
        // size, as on a first page, the whole list is invalidated instead.
        if (items != null && dataProvider.getCount() != items.size()) {
            view.itemRangeChanged(dataProvider.getCount() - items.size(), dataProvider.getCount() + items.size());
        } else {
            view.dataInvalidated();
        }
        view.onDataLoaded();
    }

    private void onDataLoadingError(Throwable e) {
        Timber.e(e);
        view.showDataLoadingError(e);
    }

    protected SelectDataQuery createSelectQuery() {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        query.setSortOptions(control.getSortOptions());
        // Variables in the server search options are resolved here, with a null argument, into
        // request parameters and where items.
        ServerSearchConditions conditions = control.getServerSearchOptions().replaceVariables(null);
        query.setRequestParams(conditions.requestParams);
        query.setWhereItems(conditions.whereItems);
        control.assignSearchFilter(query);
        query.setParentDataSourceItem(parentDatasourceItem);
        // Cache reads are turned off, so each load goes to the data source.
        query.setAllowSelectFromCache(false);
        return query;
    }

    protected CheckManager<DatasourceItem> createCheckManager() {
        // Subclasses can override this to supply different selection behaviour.
        return new DatasourceMultipleItemCheckManager();
    }

    protected AdvancedControl getControl() {
        return control;
    }

    protected CheckManager<DatasourceItem> getCheckManager() {
        return checkManager;
    }

    public DataSourceDataProvider getDataProvider() {
        return dataProvider;
    }

    protected NewSnappiiRequestor getRequestor() {
        return requestor;
    }
}
