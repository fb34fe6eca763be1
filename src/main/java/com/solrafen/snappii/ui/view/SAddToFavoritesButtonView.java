/*
 * Shows a favorites toggle button, wrapped with a loading indicator, for one data-source item. In
 * reference mode, refresh() asks the favorites data source, on an IO thread, whether the current
 * user has already saved the item. On the main thread it then switches the button between its add
 * look (POSITIVE) and its remove look (NEGATIVE), and it remembers the matching favorites record
 * key. While attached to a window, the view listens for invalidations of the control's data source
 * and refreshes when the change concerns its item.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class SAddToFavoritesButtonView extends SViewProgressWrapper<SImageValue, SCustomButtonView<SImageValue, AddToFavoritesButton>, AddToFavoritesButton> implements DataSourceInvalidateListener, Refreshable, StatesSupporting {

    /**
     * Item the button refers to; while it is null, refresh() does nothing and needToRefresh()
     * cannot match an added record.
     */
    private DatasourceItem datasourceItem;
    private Control linkedControl;
    /**
     * Primary key of the favorites record found by the last refresh, or empty when none was found;
     * an empty key makes needToRefresh() ignore removals.
     */
    private String favoritesItemPrimaryKey = "";
    /**
     * Holds the refresh queries and any subscriptions passed to addSubscription(); clear() on
     * detach unsubscribes them all, and the container stays usable if the view is attached again.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * Starts as POSITIVE in init() and is updated only by setButtonState() calls that find a
     * non-null value.
     */
    private ButtonState buttonState;
    public SAddToFavoritesButtonView(SCustomButtonView<SImageValue, AddToFavoritesButton> button, AddToFavoritesButton control) {
        super(button, control);
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    @SuppressWarnings("unused")
    public static SAddToFavoritesButtonView createView(Context context, AddToFavoritesButton control, DatasourceItem datasourceItem) {
        SAddToFavoritesButtonView button = new SAddToFavoritesButtonView(new SCustomButtonView<>(context, control), control);
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        button.setDatasourceItem(datasourceItem);
        return button;
    }

   @Override
    protected void init() {
        // The linked control is looked up in the app config once, here; with a blank id it stays
        // null, and setButtonState() then uses the button's own title.
        super.init();
        String linkedControlId = getControl().getLinkedControlId();
        if (StringUtils.isNotBlank(linkedControlId)) {
            linkedControl = SnappiiApplication.getConfig().getControlById(linkedControlId);
        }
        buttonState = ButtonState.POSITIVE;
    }

    private Control getLinkedControl() {
        return linkedControl;
    }

    @Override
    public void refresh() {
        final AddToFavoritesButton control = getControl();

        if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE && datasourceItem != null) {

            // The indicator shown here is hidden again in onCompleted or onError.
            showLoadingIndicator(true);

            compositeSubscription.add(Observable.create(new Observable.OnSubscribe<DataSourceSelectResult>() {
                @Override
                public void call(final Subscriber<? super DataSourceSelectResult> subscriber) {
                    try {
                        // The callback-style favorites request is wrapped in an Observable so that
                        // it runs on the IO scheduler and its result is delivered on the main
                        // thread, where views may be touched.
                        FavoritesUtils.requestFromFavorites(datasourceItem, SnappiiApplication.getInstance().getUserInfo().getID(), control.getDataSourceId(), new AsyncHandler<DataSourceSelectResult>() {
                                    @Override
                                    public void onSuccess(DataSourceSelectResult args) {
                                        subscriber.onNext(args);
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        subscriber.onError(e);
                                        subscriber.onCompleted();
                                    }
                                }
                        );
                    } catch (Exception e) {
                        // An exception thrown while starting the request takes the same error
                        // path, so the loading indicator is still hidden.
                        subscriber.onError(e);
                        subscriber.onCompleted();
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<DataSourceSelectResult>() {
                        @Override
                        public void onCompleted() {
                            showLoadingIndicator(false);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e);
                            showLoadingIndicator(false);
                        }

                        @Override
                        public void onNext(DataSourceSelectResult dataSourceSelectResult) {
                            // Example: a successful result with total 1 gives NEGATIVE and the
                            // first item's key; a failed result or a total of 0 gives POSITIVE and
                            // an empty key.
                            if (dataSourceSelectResult.isSuccess() && dataSourceSelectResult.getTotal() > 0) {
                                setButtonState(ButtonState.NEGATIVE);
                                favoritesItemPrimaryKey = dataSourceSelectResult.getItems().get(0).getPrimaryKey();
                            } else {
                                setButtonState(ButtonState.POSITIVE);
                                favoritesItemPrimaryKey = "";
                            }
                        }
                    })
            );
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Registration is keyed by the control's data-source id, and onDetachedFromWindow()
        // unregisters with the same id.
        super.onAttachedToWindow();
        int dataSourceId = getControl().getDataSourceId();
        DataSourceManager.getInstance().registerInvalidateListener(this, dataSourceId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending queries are cancelled before unregistering, so no result arrives for a detached
        // view.
        compositeSubscription.clear();
        int dataSourceId = getControl().getDataSourceId();
        DataSourceManager.getInstance().unregisterInvalidateListener(this, dataSourceId);
    }

    /**
     * Returns without recording the state when the view has no value yet. NEGATIVE takes the
     * remove image and title; POSITIVE takes the normal image, plus the linked control's title if
     * there is one. The existing value object is changed and then set again.
     */
    public void setButtonState(ButtonState state) {
        SImageValue value = getValue();
        if(value == null) {
            Timber.d("Value of AddToFavoritesButton is null");
            return;
        }
        buttonState = state;
        AddToFavoritesButton control = getControl();
        String imageUrl;
        String title;
        if(state == ButtonState.NEGATIVE) {
            imageUrl = control.getRemoveImageUrl();
            title = control.getRemoveTitle();
        } else {
            imageUrl = control.getImageUrl();
            // the linked control's title takes priority
            if(getLinkedControl() != null) {
                title = getLinkedControl().getTitle();
            } else {
                title = control.getTitle();
            }
        }
        value.setPath(imageUrl);
        value.setTextValue(title);

        setValue(value);

        // keep the linked label's text in sync
        SView linkedLabel = getLinkedLabel();
        if(linkedLabel != null) {
            SValue labelValue = linkedLabel.getValue();
            labelValue.setTextValue(title);
            linkedLabel.setValue(labelValue);
        }
    }

    public ButtonState getButtonState() {
        return this.buttonState;
    }

    @Override
    public void onDataSourceInvalidated(int id, Reason reason, List<String> removedIds, Map<String, String> extras) {
        final AddToFavoritesButton control = getControl();
        if (id == control.getDataSourceId() && control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE && needToRefresh(reason, removedIds, extras)) {
            if (ViewUtils.isInUIThread()) {
                refresh();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }
    }

    /**
     * Example: RECORD_ADDED with extras {referencePrimaryKey="42"} while the bound item's key is
     * "42" gives true; otherwise the result is true only if removedIds contains the stored
     * favorites key.
     */
    private boolean needToRefresh(Reason reason, List<String> removedIds, Map<String, String> extras) {
        boolean justAdded = false;
        String referencePrimaryKey = datasourceItem != null ? datasourceItem.getPrimaryKey() : null;
        if (reason == Reason.RECORD_ADDED && extras != null && extras.containsKey("referencePrimaryKey") && referencePrimaryKey != null && referencePrimaryKey.equals(extras.get("referencePrimaryKey"))) {
            justAdded = true;
        }
        return justAdded || (StringUtils.isNotEmpty(favoritesItemPrimaryKey) && removedIds.contains(favoritesItemPrimaryKey));
    }

    /**
     * Ties an outside subscription to this view's lifetime, so it is cleared on detach.
     */
    public void addSubscription(Subscription subscription) {
        compositeSubscription.add(subscription);
    }
}
