/*
 * Toggles whether the form's current data source item is in the user's favorites, driven by the
 * button view's state. POSITIVE adds and NEGATIVE removes; any other state does nothing. Adding
 * resolves a row name from the button's default value, lets the user edit it when allowed, builds
 * a column map and inserts it on an io thread. The result is delivered on the main thread to
 * ResultSubscriber, which holds the view weakly. Removal is only done in REFERENCE mode. Both
 * paths show the view's loading indicator and register their subscription with the view through
 * addSubscription. On success they flip the button state: REFERENCE adds go to NEGATIVE and
 * removals go back to POSITIVE.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.StatesSupporting;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SAddToFavoritesClick implements Executor {

    private Context context;
    private Control button;
    private SFormValue formValue;
    private View parentView;


    private SAddToFavoritesButtonView currentView;


    public SAddToFavoritesClick(Context context, SAddToFavoritesButtonView view, View parentView, Control button, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
        this.parentView = parentView;
        this.currentView = view;
    }

    @Override
    public void execute() {
        // The button's visual state decides the action, so the view must keep it in step with
        // whether the item is a favorite.
        switch (currentView.getButtonState()) {
            case POSITIVE:
                addToFavorites();
                break;
            case NEGATIVE:
                removeFromFavorites();
                break;
            default:
                break;
        }
    }

    private void removeFromFavorites() {
        DatasourceItem item = formValue.getDatasourceItem();
        if (item == null) return;
        AddToFavoritesButton atb = (AddToFavoritesButton) button;
        // Removal is only supported by reference; other modes return before the loading indicator
        // is shown.
        if(atb.getFavoritesMode() != FavoritesUtils.FavoritesMode.REFERENCE)
            return;
        int userId = SnappiiApplication.getInstance().getUserInfo().getID();
        currentView.showLoadingIndicator(true);
        Observable<Boolean> o = FavoritesUtils.removeFromFavoritesByParent(item, userId, atb.getDataSourceId());
        // Work runs on the io scheduler and callbacks on the main thread, so the view calls below
        // are made on the UI thread. An error or a false result only hides the indicator and
        // leaves the state unchanged.
        currentView.addSubscription(o
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        currentView.showLoadingIndicator(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        currentView.showLoadingIndicator(false);

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean) {
                            currentView.setButtonState(StatesSupporting.ButtonState.POSITIVE);
                        }
                    }
                }));
    }

    private void addToFavorites() {
        final DatasourceItem item = formValue.getDatasourceItem();
        if (item == null) return;
        final AddToFavoritesButton atb = (AddToFavoritesButton) button;

        // Tags are resolved in a fixed order: data source item tags first, then device tags, then
        // user tags.
        String destination = atb.getNameDefaultValue();

        destination = ControlValueFormulasManager.replaceDataSourceItemTagsInString(destination, formValue.getDatasourceItem());
        destination = Utils.replaceDeviceTags(destination);
        destination = UserLoginInfo.replaceUserTags(destination, SnappiiApplication.getInstance().getUserInfo());

        // The dialog is prefilled with the resolved name; an emptied field makes OK close without
        // adding anything.
        if (atb.isAllowEnterName()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Enter name");
            final EditText input = new EditText(context);
            builder.setView(input);
            input.setText(destination);
            builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (StringUtils.isEmpty(input.getText().toString())) return;
                    addToFavorites(item, atb, input.getText().toString());
                }
            });

            builder.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.show();
        } else {
            addToFavorites(item, atb, destination);
        }
    }

    private void addToFavorites(final DatasourceItem item, final AddToFavoritesButton control, final String rowName) {
        currentView.showLoadingIndicator(true);

        // Building the map inside OnSubscribe makes getValues run on the io thread as well,
        // because subscribeOn applies to this source. The isUnsubscribed check avoids emitting to
        // a subscription the view has already dropped.
        final Observable<Map<String, String>> observable = Observable.create(new Observable.OnSubscribe<Map<String, String>>() {
            @Override
            public void call(Subscriber<? super Map<String, String>> subscriber) {
                Map<String, String> values = getValues(item, control, rowName);
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(values);
                    subscriber.onCompleted();
                }
            }
        });
        currentView.addSubscription(
                observable.concatMap(new Func1<Map<String, String>, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Map<String, String> values) {
                        Observable<Boolean> ret;
                        try {
                            ret = Observable.just(DataSourceManager.getInstance().add(control.getDataSourceId(), values).isSuccess());
                        } catch (Exception e) {
                            ret = Observable.error(e);
                        }

                        return ret;
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ResultSubscriber(currentView, FavoritesUtils.FavoritesMode.REFERENCE.equals(control.getFavoritesMode()))));
    }

    /**
     * The fixed keys come first; the mode then decides whether the favorite stores a reference to
     * the parent row or a copy of its values.
     */
    private Map<String, String> getValues(DatasourceItem item, AddToFavoritesButton control, String rowName) {
        Map<String, String> values = new HashMap<>();
        values.put("favoritesRowName", rowName);
        values.put("snappii_userid", String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()));
        values.put("favoritesMode", control.getFavoritesMode().toString());
        values.put("parentDataSourceId", String.valueOf(item.getDataSourceId()));

        if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
            values.put("referencePrimaryKey", item.getPrimaryKey());
            if (control.getDetailViewType() == FavoritesUtils.DetailViewType.PARENT) {
                // the detail view is found again through the parent control id
                String parentControlId = (parentView instanceof FormView) ? ((FormView) parentView).getParentControlId() : ((SView) parentView).getControlId();

                // A blank control id leaves referenceElementId out of the row entirely.
                if(StringUtils.isNotBlank(parentControlId)) {
                    values.put("referenceElementId", parentControlId);
                }
            }
            // The JSON stores field names, not values: a mapping of favoritesFieldId title to
            // parentFieldId name yields {"title":"name"}, so values are read from the parent row
            // later.
            JsonObject jsonObject = new JsonObject();
            for (AddToFavoritesButton.FavoritesMappingItem fmi : control.getFavoritesMapping()) {
                jsonObject.addProperty(fmi.favoritesFieldId, fmi.parentFieldId);
            }
            values.put("referenceMapping", jsonObject.toString());
        } else {
            // Copy mode writes the parent row's raw values directly under the favorites field ids,
            // skipping entries that have no parent field.
            for(AddToFavoritesButton.FavoritesMappingItem fmi : control.getFavoritesMapping()) {
                if(StringUtils.isEmpty(fmi.parentFieldId)) continue;
                values.put(fmi.favoritesFieldId, item.getRawValues().get(fmi.parentFieldId));
            }
        }

        return values;
    }


    /**
     * A static class holding the view through a WeakReference keeps the pending io work from
     * keeping the view and its context alive; results that arrive after the view is collected are
     * dropped.
     */
    private static class ResultSubscriber extends Subscriber<Boolean> {

        private final WeakReference<SAddToFavoritesButtonView> viewRef;
        private final boolean isReference;

        ResultSubscriber(SAddToFavoritesButtonView view, boolean isReference) {
            viewRef = new WeakReference<>(view);
            this.isReference = isReference;
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            Timber.e(e);
            SAddToFavoritesButtonView buttonView = viewRef.get();
            if (buttonView != null) {
                buttonView.showLoadingIndicator(false);
            }
        }

        @Override
        public void onNext(Boolean success) {
            SAddToFavoritesButtonView buttonView = viewRef.get();
            if (buttonView == null) return;
            buttonView.showLoadingIndicator(false);

            // A false result shows a generic error toast. Only REFERENCE adds switch the button to
            // NEGATIVE, since removal is supported only in that mode.
            if (success) {
                Toast.makeText(buttonView.getContext(),
                        Utils.getLocalString("addToFavoritesSuccess", "Item was added on Favorites successfully"),
                        Toast.LENGTH_LONG).show();
                if (isReference)
                    buttonView.setButtonState(StatesSupporting.ButtonState.NEGATIVE);
            } else {
                Toast.makeText(buttonView.getContext(), Utils.getLocalString("error", "Error"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

}
