/*
 * Shows a list of notifications fetched from the network, with a loading spinner and an
 * empty-state message, and opens a form for a tapped item. createView builds the view and calls
 * init, which inflates the layout, wires up the adapter and click listener, shows the progress bar
 * and starts loadData. The asynchronous result goes to addItems, which switches to either the list
 * or the empty message. Any request error also ends at the empty message. Tapping an item wraps it
 * in a form value and pushes that form onto the application's form manager.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NotificationsArrayAdapter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SDealValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import timber.log.Timber;

public class SNotificationView extends FrameLayout implements AdapterView.OnItemClickListener, SView<SValue>{

    private ListView listView;
    private NotificationsArrayAdapter adapter;
    private SnappiiFrame frame;
    private ContentLoadingProgressBar progressBar;
    private TextView emptyView;
    private String controlId;

    public SNotificationView(Context context) {
        super(context);
    }

    /**
     * Must run before the view is used, and createView is the only caller here. The layout is
     * inflated into this FrameLayout itself, so the findViewById lookups below search its newly
     * inflated children.
     */
    private void init(NotificationsControl control) {
        frame = control.getFrame();
        controlId = control.getControlId();
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.listwiew_loading_layout, this);
        listView = (ListView) this.findViewById(R.id.notification_list);

        adapter = new NotificationsArrayAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        progressBar = (ContentLoadingProgressBar) this.findViewById(R.id.content_progress_bar);
        // The spinner stays visible until showListView or showEmptyView hides it, so a request
        // that never completes leaves it spinning.
        progressBar.show();
        emptyView = (TextView) this.findViewById(R.id.empty_text);
        emptyView.setText(Utils.getLocalString("offersNoneAvailableMessage", "No offers currently available."));

        loadData();
    }

    /**
     * Failures reach the empty view by two paths: a synchronous throw while starting the request
     * is caught here, and an asynchronous failure arrives in onError.
     */
    private void loadData(){
        try {
            NewSnappiiRequestor.getSharedInstance().getNotifications(new BaseAsyncHandler<List<SDealValue>>() {
                @Override
                public void onSuccess(List<SDealValue> result) {
                    addItems(result);
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                    Timber.e(e);
                    showEmptyView();
                }
            });
        } catch (Exception e){
            Timber.e(e);
            showEmptyView();
        }
    }

    private void showListView() {
        listView.setVisibility(VISIBLE);
        progressBar.hide();
        emptyView.setVisibility(GONE);
    }

    private void showEmptyView() {
        listView.setVisibility(GONE);
        progressBar.hide();
        emptyView.setVisibility(VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item for the tapped position is ignored, so nothing is pushed.
        SDealValue item = adapter.getItem(position);
        if (item != null) {
            // The item's control id is overwritten with a fixed key, and the form is keyed by this
            // view's own control id, so the pushed form holds exactly this one control value.
            item.setControlId("notification-item");
            SFormValue form = new SFormValue(getControlId());
            form.addControlValue(item);
            SnappiiApplication.getFormManager().pushForm(form);
        }
    }

    /**
     * A null or empty list shows the empty message. Otherwise the items are appended to whatever
     * the adapter already holds, so two calls show both batches.
     */
    protected void addItems(List<SDealValue> items) {
        if (items == null || items.isEmpty()) {
            showEmptyView();
        } else {
            adapter.addAll(items);
            showListView();
        }
    }

    public static SView createView(Context context, NotificationsControl control) {
        SNotificationView view = new SNotificationView(context);
        view.init(control);
        return view;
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

    /**
     * The view holds no form value: getValue always returns null and setValue ignores its
     * argument.
     */
    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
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
    public void setViewEnabled(boolean viewEnabled) {
        setEnabled(viewEnabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        //nothing
    }
}
