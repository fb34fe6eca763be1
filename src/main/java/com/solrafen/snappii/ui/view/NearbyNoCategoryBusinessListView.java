/*
 * Shows a list of nearby businesses for a search value, loading it from one of two sources chosen
 * by the control's configured data source. createView builds the view, gives it the control id,
 * the frame of the control that the app config holds under that id, and the requestor, then calls
 * init. loadData uses the current value: with "Google" it sends the value's text as a search
 * query, and with "Database" it asks for the nearby list by control id. Each success callback
 * stores the businesses with setData before calling renderList.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.NearbyNoCategoriesButton;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class NearbyNoCategoryBusinessListView extends NearbyBusinessListView {

    public NearbyNoCategoryBusinessListView(Context context) {
        super(context);
    }

    public static SView createView(Context context, NearbyNoCategoriesButton control, NewSnappiiRequestor requestor) {
        NearbyNoCategoryBusinessListView view = new NearbyNoCategoryBusinessListView(context);
        NearbyNoCategoriesButton control1 = (NearbyNoCategoriesButton) SnappiiApplication.getConfig().getControlById(control.getControlId());
        view.setControlId(control.getControlId());
        // The frame is read from the config's control found by the passed control's id, not from
        // the passed object itself.
        view.setFrame(control1.getFrame());
        view.setRequestor(requestor);
        view.init();
        return view;
    }

    @Override
    public void setValue(SValue value) {
        super.setValue(value);
    }

    @Override
    protected void loadData() {
        // With no value there is nothing to search for, so no request is made.
        if (value != null) {
            NearbyNoCategoriesButton control = (NearbyNoCategoriesButton) SnappiiApplication.getConfig().getControlById(getControlId());
            if (value != null && "Google".equals(control.getDataSource())) {
                // For example, text "pizza" with exclude term "chain" gives the query "pizza
                // -chain"; a null or empty exclude term adds nothing.
                String excludeExpression = StringUtils.isNotEmpty(control.getExcludeFromSearch()) ? " -" + control.getExcludeFromSearch() : "";
                getRequestor().getBusinessesListFromGoogle(value.getTextValue() + excludeExpression, new BaseAsyncHandler<List<Business>>() {
                    @Override
                    public void onSuccess(List<Business> response) {
                        setData(response);
                        renderList();
                    }
                });
            } else if ("Database".equals(control.getDataSource())) {
                try {
                    getRequestor().getNearbyList(getControlId(), new BaseAsyncHandler<List<Business>>() {
                        @Override
                        public void onSuccess(List<Business> response) {
                            setData(response);
                            renderList();
                        }
                    });
                } catch (Exception e) {
                    // An exception thrown while starting the request is only logged, so no data is
                    // set and renderList is not called.
                    Timber.e(e);
                }
            }
        }
    }
}
