/*
 * Shows a list of nearby businesses that the requestor fetches, using the value's text as the
 * query. The factory builds the child views through init. A load runs when the view is attached,
 * after a location check, and again whenever a value is set while the view is attached. Each load
 * hides the list behind a spinner until a result arrives and is rendered. Tapping an item or the
 * map button pushes a new form that carries the chosen business or the whole loaded list.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.NearbyBusinessListControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessListValue;
import com.solrafen.snappii.values.SBusinessValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import rx.Subscriber;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class NearbyBusinessListView extends FrameLayout implements AdapterView.OnItemClickListener, SView<SValue> {

    private String controlId;
    private SnappiiFrame frame;
    private NewSnappiiRequestor requestor;
    private LinearLayout containerNearBy;
    private ProgressBar progressBar;
    private ListView nearByListView;
    /**
     * Holds the last loaded result, which is null until the first successful load.
     */
    private List<Business> data;

    SValue value;

    public NearbyBusinessListView(Context context) {
        super(context);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The context must be an RxPermissionDispatcherActivity, or this cast throws.
        RxPermissionDispatcherActivity activity = (RxPermissionDispatcherActivity) getContext();
        LocationProvider.getStrategy().checkLocation(activity)
                .subscribe(new Subscriber<Boolean>() {
                    // Loading starts whether the location check completes or fails, and the values
                    // it emits are ignored.
                    @Override
                    public void onCompleted() {
                        load();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        load();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                    }
                });
    }

    List<Business> getData() {
        return data;
    }

    void setData(List<Business> data) {
        this.data = data;
    }


    /**
     * Must run before any load, because startLoading and finishLoading use the container and
     * progress bar created here. The list starts hidden and the spinner starts centered and
     * visible.
     */
    protected void init() {
        containerNearBy = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.nearby_list, this, false);
        containerNearBy.setVisibility(GONE);
        nearByListView = (ListView) containerNearBy.findViewById(R.id.nearby_list);
        nearByListView.setOnItemClickListener(this);


        SystemButton buttonMapView = (SystemButton) containerNearBy.findViewById(R.id.button_map_view);
        buttonMapView.setText(Utils.getLocalString("mapButton","Map"));
        buttonMapView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes the data loaded so far under the ID "nearby-map-view", for which the map
                // view makes no request of its own. Before any load this list is null.
                SBusinessListValue listValue = new SBusinessListValue();
                listValue.setControlId("nearby-map-view");
                listValue.setData(getData());
                SFormValue form = new SFormValue("nearby-map-view-wrapper");
                form.addControlValue(listValue);
                SnappiiApplication.getFormManager().pushForm(form, NavigationAction.NEAR_BY_MAP_VIEW_ENTER);
            }
        });
        addView(containerNearBy);

        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(VISIBLE);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(progressBar, layoutParams);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Business business = (Business) nearByListView.getAdapter().getItem(position);
        SBusinessValue value = new SBusinessValue();
        value.setControlId("nearby-item");
        value.setBusiness(business);
        // The new form takes its ID from this view's value, so a value must be set before an item
        // is tapped.
        SFormValue form = new SFormValue(getValue().getControlId());
        form.addControlValue(value);
        SnappiiApplication.getFormManager().pushForm(form, NavigationAction.NEAR_BY_ITEM_ENTER);
    }


    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // the form hands the value once the view is attached, after the load on attaching found none
        if (isAttachedToWindow()) {
            load();
        }
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    void renderList() {
        finishLoading();
        // Shows a toast with the count, then replaces the adapter with one over the new data.
        Toast.makeText(getContext(), getData().size() + " business loaded.", Toast.LENGTH_LONG).show();
        NearbyListArrayAdapter adapter = new NearbyListArrayAdapter(getContext(),getData());
        nearByListView.setAdapter(adapter);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * The requestor is set and init is called before the view is returned, so both are ready by
     * the time the view is attached.
     */
    public static SView createView(Context context, NearbyBusinessListControl control, NewSnappiiRequestor requestor) {
        NearbyBusinessListView nearByListView = new NearbyBusinessListView(context);
        nearByListView.setControlId(control.getControlId());
        nearByListView.setFrame(control.getFrame());
        nearByListView.setRequestor(requestor);
        nearByListView.init();
        return nearByListView;
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    /**
     * The spinner shows before the request. With no value nothing is requested, and the spinner
     * keeps going until setValue runs while the view is attached.
     */
    protected void load() {
        startLoading();
        loadData();
    }
    protected void loadData() {
        if(value!=null)
        requestor.getBusinessesListFromGoogle(value.getTextValue(),
                new BaseAsyncHandler<List<Business>>() {
                    // Only success is handled: the result is stored, then the spinner is swapped
                    // for the list.
                    @Override
                    public void onSuccess(List<Business> result) {
                        setData(result);
                        renderList();
                    }
                });
    }
    private void startLoading() {
        containerNearBy.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    private void finishLoading() {
        progressBar.setVisibility(GONE);
        containerNearBy.setVisibility(VISIBLE);
    }
}
