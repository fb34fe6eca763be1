/*
 * Shows an RSS feed in a list. Each setValue call takes the value's text as a feed URL, then
 * downloads and parses the feed on an I/O thread and delivers the items on the main thread. A
 * progress bar shows until the load ends; then either the list or an error text appears. Only one
 * load subscription is kept: a new load cancels the previous one, and detaching from the window
 * cancels the current one. Tapping an item points the button control at a target control and
 * pushes a form that holds either the item itself or its link.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.imageloader.GlideRequests;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.rssfeeds.RSS;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.ui.adapters.RSSArrayAdapter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SRSSItemValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SWebViewValue;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Single;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SRSSView extends FrameLayout implements AbsListView.RecyclerListener, AdapterView.OnItemClickListener, SView<SValue> {

    private ContentLoadingProgressBar progressBar;
    private TextView emptyView;
    private SValue value;
    private Control control;
    private SnappiiFrame frame;
    private String controlId;
    private ListView listView;
    private RSSArrayAdapter adapter;
    /**
     * The DUMMY default lets setValue query the listener without a null check before any listener
     * is set.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Holds the current feed load; loadData replaces it and onDetachedFromWindow cancels it.
     */
    private Subscription subscription;

    public SRSSView(Context context, Control control) {
        super(context);

        this.control = control;
        this.controlId = control.getControlId();
        this.frame = control.getFrame();

        LayoutInflater.from(getContext()).inflate(R.layout.listwiew_loading_layout, this);

        listView = (ListView) this.findViewById(R.id.notification_list);
        Config config = SnappiiApplication.getConfig();
        // Scaled text size for rows; for example, an initial size of 14 with a scale of 1.5 gives
        // 21.
        float textSize = (float) (config.getInitTextSize() * config.getScale());
        GlideRequests requests = GlideApp.with(context);
        adapter = new RSSArrayAdapter(getContext(), textSize, requests);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setRecyclerListener(this);

        progressBar = (ContentLoadingProgressBar) findViewById(R.id.content_progress_bar);
        // The spinner stays up until the first result or error. The error text is set now because
        // the empty view is used both for failures and for feeds with no items.
        progressBar.show();
        emptyView = (TextView) findViewById(R.id.empty_text);
        emptyView.setText(Utils.getLocalString("rssLoadingError"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RssItem item = adapter.getItem(position);
        String targetId;
        SValue value;

        // An item without a link is shown in the item control; an item with a link is opened by
        // URL in the web control.
        if (item.getLink().isEmpty()) {
            targetId = "rss-item-control";
            value = new SRSSItemValue();
            ((SRSSItemValue) value).setRssItem(item);
        } else {
            targetId = "web-item";
            value = new SWebViewValue();
            ((SWebViewValue) value).setUrl(item.getLink());
        }

        // The control must be a SnappiiButton or this cast throws. Swapping its target makes the
        // pushed form open in the chosen control.
        SnappiiButton button = (SnappiiButton) control;
        //Change element to target
        Config config = SnappiiApplication.getConfig();
        button.setControl(config.getControlById(targetId));

        // The value carries the target control's id, while the form is keyed by this view's own
        // id.
        value.setControlId(targetId);
        SFormValue form = new SFormValue(controlId);
        form.addControlValue(value);
        SnappiiApplication.getFormManager().pushForm(form);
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
        // The listener is notified before the new feed starts loading.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }

        // Every setValue call starts a fresh fetch of this URL.
        String url = value.getTextValue();
        loadData(url);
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
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        this.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Lets the adapter release per-row resources when a row is recycled.
        adapter.clear(view);
    }

    private void addItems(RssItem[] items) {
        // A null array and an empty array both end in the error text.
        if (items != null && items.length > 0) {
            adapter.addAll(items);
            showListView();
        } else {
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

    private void loadData(final String url) {
        // Cancels an earlier load that is still running, so its late result cannot reach the
        // adapter.
        if (subscription != null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }

        // The subscriber holds the view only weakly, so a pending request does not keep a detached
        // view alive.
        RssSubscriber rssSubscriber = new RssSubscriber(this);

        subscription = Single.create((SingleSubscriber<? super RssItem[]> singleSubscriber) -> {
            try {
                Request request = new Request.Builder()
                        .get()
                        .url(url)
                        .build();
                OkHttpClient httpClient = HttpClientFactory.createHttpClient();
                Call c = httpClient.newCall(request);

                // The response is closed on every path out of this block.
                try (Response response = c.execute()) {
                // Checked after the blocking call returns, so a load cancelled during the request
                // does no parsing.
                if (singleSubscriber.isUnsubscribed()) {
                    return;
                }
                if (!response.isSuccessful()) {
                    singleSubscriber.onError(new IOException("Unexpected code " + response));
                    return;
                }
                RSS rss = new RSS();
                rss.parse(response.body().byteStream());
                RssItem[] rssItems = rss.getChannel().getItems();
                // Checked again after parsing, which can take a while on large feeds.
                if (singleSubscriber.isUnsubscribed()) {
                    return;
                }
                singleSubscriber.onSuccess(rssItems);
                }
            } catch (Exception e) {
                // Any failure, including bad URLs and parse errors, reaches onError unless the
                // load was cancelled.
                if (singleSubscriber.isUnsubscribed()) {
                    return;
                }
                singleSubscriber.onError(e);
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(rssSubscriber);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops results from being delivered after the view leaves the window.
        if (subscription!=null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Static, so it holds no implicit strong reference to the enclosing view.
     */
    static class RssSubscriber extends SingleSubscriber<RssItem[]> {

        private final WeakReference<SRSSView> viewRef;

        RssSubscriber(SRSSView view) {
            this.viewRef = new WeakReference<SRSSView>(view);
        }

        @Override
        public void onSuccess(RssItem[] rssItems) {
            SRSSView view = viewRef.get();
            // The view has been garbage-collected, so the items are dropped.
            if (view == null) {
                return;
            }
            view.addItems(rssItems);
        }

        @Override
        public void onError(Throwable e) {
            // The error is logged even when the view is already gone.
            Timber.e(e);
            SRSSView view = viewRef.get();
            if (view == null) {
                return;
            }
            view.showEmptyView();
        }
    }
}
