/*
 * Shows a chart (line, bar or pie) built from data source query results, with an optional legend,
 * refresh and share controls, and a timed auto-refresh. createView stores the control id, frame
 * and item, then init resolves the ChartControl and builds the layout, toolbar, chart sub view and
 * legend in that order. refresh packs one query per axis data item, runs it on the io scheduler,
 * turns the results into ChartDataSet lists and switches between the progress bar, chart and empty
 * message on the main thread. A main-looper Handler reruns refresh while auto-refresh is on, and
 * getChartBitmapFile snapshots the chart for sharing and for the lazy value.
 */
package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ChartAxisDataItem;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.PackedDataQuery;
import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.ChartUtils.ChartLegendPosition;
import com.solrafen.snappii.utils.ChartUtils.ChartRefresh;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SChartValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Single;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class SChartsView extends FrameLayout implements DataSourceInvalidateListener, LazyView, Refreshable,
        ViewLifecycleListener, SView<SChartValue>, WantToAppMenu, OnChartListener {

    /**
     * Resolved from the config by control id in init; most methods read it, so init must have run
     * before any of them are called.
     */
    private ChartControl chartControl;
    /**
     * Created on first getValue or replaced by a clone in setValue; finishUpdate and getLazyValue
     * write the empty flag and image path into this same object.
     */
    private SChartValue value;

    private String controlId;
    private SnappiiFrame frame;
    private DatasourceItem datasourceItem;

    private LinearLayout container;
    private ProgressBar progressBar;
    private TextView emptyView;

    private IChartSubView subView;
    private SystemButton toolbarRefreshSwitch;
    private SChartLegendView legendView;

    private SViewListener sViewListener;

    /**
     * Bound to the main looper, so DataUpdaterRunnable and its refresh always run on the UI
     * thread, whatever thread schedules them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while an auto-refresh cycle is scheduled; startDataAutoUpdate checks for
     * null so that a second start does not post a second cycle.
     */
    private Runnable dataUpdaterRunnable = null;
    /**
     * Interval in minutes; DataUpdaterRunnable converts it to milliseconds, so a value of 5
     * becomes 5 * 60 * 1000 = 300000 ms between runs.
     */
    private int autoRefreshInterval = 1;
    /**
     * Current state of the auto-refresh toggle; it only changes through setAutoRefreshEnabled,
     * which keeps the button label in step.
     */
    private boolean autoRefreshEnabled = false;

    /**
     * Holds the one in-flight data request; it is cleared before each refresh and in
     * onDestroyView, so a stale result never reaches the views.
     */
    private final CompositeSubscription compositeSubscription;

    {
        // The instance initializer runs before the constructor body, so a view gets a do-nothing
        // listener until setSViewListener replaces it.
        sViewListener = SViewListener.DUMMY;
        compositeSubscription = new CompositeSubscription();
    }

    /**
     * Leaves the view unbuilt; createView is the path that calls init.
     */
    public SChartsView(Context context) {
        super(context);
    }

    /**
     * Create an instance of  a new SChartsView
     * from the supplied ChartControl
     *
     * @pre chartControl != null
     */
    public static SChartsView createView(Context context, ChartControl chartControl, final DatasourceItem datasourceItem) {
        final SChartsView view = new SChartsView(context);
        // The control id has to be set before init, because init looks the ChartControl up by this
        // id.
        view.setControlId(chartControl.getControlId());
        view.setFrame(chartControl.getFrame());
        view.setDatasourceItem(datasourceItem);
        view.init();
        return view;
    }

    private void init() {
        final Config config = SnappiiApplication.getConfig();
        // The cast assumes the config entry for this id is a ChartControl.
        chartControl = (ChartControl) config.getControlById(getControlId());

        // containerInit must come first because toolbarInit and initLegend find their views inside
        // container, and subViewInit must come before initLegend, which adds the sub view's chart
        // view to the layout.
        containerInit();
        toolbarInit(config);
        subViewInit();
        initLegend();

        // Registering this view as the OnChartListener routes legend callbacks to
        // onStartLegendDraw and touch callbacks to onValueTouched.
        subView.setOnChartListener(this);
        subView.createChart(chartControl);
        final ChartReplacer chartReplacer;
        subView.setChartAxis(chartControl.getChartAxisX(), chartControl.getChartAxisY());
        // The replacer is built from the control's rates expression and handed to the sub view.
        chartReplacer = new ChartReplacer(chartControl.getRatesExpression());
        subView.setChartReplacer(chartReplacer);
    }

    private void containerInit() {
        final AppTheme theme = SnappiiApplication.getAppTheme();
        setBackgroundColor(theme.getBackgroundColor());
        // Picks the theme's global font, with "Verdana" as the alternative, for the title and the
        // empty message.
        final Typeface typeface = StylingUtils.getTypeFaceOneOf(theme.getGlobalFont(), "Verdana");
        // Inflated without attaching to this view; addView at the end of the method attaches it
        // once all child views are set up.
        final FrameLayout rootContainer = (FrameLayout) ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chart_layout, this, false);

        container = (LinearLayout) rootContainer.findViewById(R.id.chart_container);
        container.findViewById(R.id.chart_view).setBackgroundColor(theme.getBackgroundColor());

        // The title is shown only when it is non-blank after trimming; a title of spaces leaves
        // the layout's default visibility in place.
        if (!chartControl.getChartTitle().trim().isEmpty()) {
            final TextView title = (TextView) rootContainer.findViewById(R.id.chart_title);
            title.setVisibility(VISIBLE);
            title.setText(chartControl.getChartTitle());
            title.setTypeface(typeface);
            title.setTextColor(theme.getForegroundColor());
        }

        // The empty view stays hidden until finishUpdate reports an empty or failed result.
        emptyView = (TextView) rootContainer.findViewById(R.id.chart_empty_text);
        emptyView.setText(chartControl.getEmptyDataMessage());
        emptyView.setTypeface(typeface);
        emptyView.setTextColor(theme.getForegroundColor());
        emptyView.setBackgroundColor(theme.getBackgroundColor());

        progressBar = (ProgressBar) rootContainer.findViewById(R.id.chart_progress_bar);
        addView(rootContainer);
    }

    private void toolbarInit(Config config) {
        // The inline refresh button exists only for FRAME controls; FULL_SCREEN controls offer the
        // same action through getCustomMenuItem.
        if (ControlType.FRAME.equals(chartControl.getControlType())
                && ChartRefresh.MANUAL.equals(chartControl.getShowRefreshButton())) {
            final SystemButton refreshButton = (SystemButton) container.findViewById(R.id.refresh_btn);
            refreshButton.setVisibility(VISIBLE);
            refreshButton.setText(Utils.getLocalString("refreshButton", "Refresh"));
            refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
        }
        // The auto-refresh switch is set up for any control type whose refresh mode is AUTO.
        if (ChartRefresh.AUTO.equals(chartControl.getShowRefreshButton())) {
            autoRefreshInterval = chartControl.getIntervalRefresh();
            toolbarRefreshSwitch = (SystemButton) container.findViewById(R.id.auto_refresh_btn);
            toolbarRefreshSwitch.setVisibility(View.VISIBLE);
            // The text size is in pixels: (initTextSize - 2) * scale, so an initial size of 16 at
            // scale 1.5 gives 21 px.
            toolbarRefreshSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((config.getInitTextSize() - 2) * config.getScale()));
            Typeface typeface = StylingUtils.getTypeFaceOneOf(SnappiiApplication.getAppTheme().getGlobalFont(), "Verdana");
            toolbarRefreshSwitch.setTypeface(typeface, typeface.isBold() ? Typeface.BOLD : Typeface.NORMAL);
            toolbarRefreshSwitch.setTextColor(SnappiiApplication.getAppTheme().getButtonTheme().getTextColor());
            // autoRefreshEnabled starts false, so this call sets the button label and starts the
            // update cycle; the later start from onAttachedToWindow finds the runnable already set
            // and posts nothing.
            setAutoRefreshEnabled(true);

            toolbarRefreshSwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setAutoRefreshEnabled(!autoRefreshEnabled);
                }
            });
        }

        // As with refresh, the inline share button appears only on FRAME controls.
        if (ControlType.FRAME.equals(chartControl.getControlType()) && chartControl.isSharingEnabled()) {
            final SystemButton shareButton = (SystemButton) container.findViewById(R.id.share_btn);
            shareButton.setVisibility(VISIBLE);
            shareButton.setText(Utils.getLocalString("shareButton", "Share"));
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    share();
                }
            });
        }
    }

    /**
     * Does nothing when the state is unchanged. It requires toolbarRefreshSwitch, which is only
     * assigned in AUTO mode.
     */
    private void setAutoRefreshEnabled(boolean toEnable) {
        if (autoRefreshEnabled != toEnable) {
            autoRefreshEnabled = toEnable;
            toolbarRefreshSwitch.setText(autoRefreshEnabled
                    ? Utils.getLocalString("autoRefreshButtonOn", "Disable auto-refresh")
                    : Utils.getLocalString("autoRefreshButtonOff", "Enable auto-refresh"));

            if (autoRefreshEnabled) {
                startDataAutoUpdate();
            } else {
                stopDataAutoUpdate();
            }
        }
    }

    private void subViewInit() {
        // Any chart type other than BAR or PIE falls back to a line chart.
        switch (chartControl.getChartType()) {
            case LINE:
                subView = new SLineChartView(getContext());
                break;
            case BAR:
                subView = new SBarChartView(getContext());
                break;
            case PIE:
                subView = new SPieChartView(getContext());
                break;
            default:
                subView = new SLineChartView(getContext());
                break;
        }
    }

    private void initLegend() {
        final LinearLayout chartContainer = (LinearLayout) container.findViewById(R.id.chart_container_view);
        chartContainer.setBackgroundColor(SnappiiApplication.getAppTheme().getBackgroundColor());

        // With no legend, the chart fills the container and legendView is never created, so other
        // code checks the position again before using legendView.
        if (ChartLegendPosition.NONE.equals(chartControl.getLegendPosition())) {
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            chartContainer.addView(subView.getChartView(), params);
        } else {
            // The 4 dp margin is the gap between the legend and the chart, applied on the side
            // that faces the chart.
            final int margins = Utils.getPixelsFromDp(getContext(), 4);
            legendView = new SChartLegendView(getContext());
            legendView.setCustomBackground(chartControl.getLegendBgColor());
            // Hidden until the sub view reports legend items through onStartLegendDraw.
            legendView.setVisibility(GONE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;

            // Zero width with weight 1 lets the chart take all horizontal space the legend does
            // not use.
            final LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            switch (chartControl.getLegendPosition()) {
                case LEFT:
                    chartContainer.setOrientation(LinearLayout.HORIZONTAL);
                    params.setMargins(0, 0, margins, 0);
                    legendView.setHasCenter(false);
                    chartContainer.addView(legendView, params);
                    chartContainer.addView(subView.getChartView(), fullParams);
                    break;
                case RIGHT:
                    chartContainer.setOrientation(LinearLayout.HORIZONTAL);
                    params.setMargins(margins, 0, 0, 0);
                    legendView.setHasCenter(false);
                    chartContainer.addView(subView.getChartView(), fullParams);
                    chartContainer.addView(legendView, params);
                    break;
                // Any position other than LEFT or RIGHT places the legend centred below the chart,
                // with both column and row counts capped at 3 on tablets and 2 otherwise.
                default:
                    params.setMargins(0, margins, 0, 0);
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    // Zero height with weight 1 makes the chart fill the height left after the
                    // legend.
                    final LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0,
                            1);
                    final int maxCountPort = Utils.isTablet() ? 3 : 2;
                    legendView.setMaxColumnCount(maxCountPort);
                    legendView.setMaxRowCount(maxCountPort);
                    legendView.setHasCenter(true);
                    chartContainer.addView(subView.getChartView(), fullWidthParams);
                    chartContainer.addView(legendView, params);
                    break;
            }
        }
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;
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
    public SChartValue getValue() {
        // Created lazily, and the text is reset to the chart title on every call, so callers
        // always see the current title.
        if (value == null) {
            value = new SChartValue(getControlId());
        }
        value.setTextValue(chartControl.getChartTitle());
        return value;
    }

    @Override
    public void setValue(SChartValue value) {
        // Stores a clone bound to this view's control id, not the caller's object.
        this.value = value.clone(getControlId());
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
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void refresh() {
        startUpdate();
        // The control is read from the config again here rather than taken from the field.
        final ChartControl chartControl = (ChartControl) SnappiiApplication.getConfig().getControlById(getControlId());
        // When the search filter is not ready, no query runs and the chart is shown in its empty
        // state.
        if (!chartControl.isFilterReady(null)) {
            Timber.d("search filter is not ready");
            finishUpdate(true);
            return;
        }
        final PackedDataQuery packedDataQuery = new PackedDataQuery();

        // LinkedHashMap keeps the axis data items in config order, so the data sets come out in
        // that order; each item is keyed by the request id that addQuery returns.
        final Map<String, ChartAxisDataItem> requests = new LinkedHashMap<>();
        for (ChartAxisDataItem dataItem : chartControl.getChartAxisDataItems()) {
            final String requestId = packedDataQuery.addQuery(chartControl.getSelectQuery(dataItem));
            requests.put(requestId, dataItem);
        }

        // Clearing first cancels any earlier request still in flight, so only the latest refresh
        // can update the views.
        compositeSubscription.clear();
        final Subscription subscription =
                Single.create((SingleSubscriber<? super DataSourcePackedRequestResult> subscriber) -> {
                    try {
                        DataSourcePackedRequestResult result = DataSourceManager.getInstance().packedRequest(packedDataQuery);
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onSuccess(result);
                        }
                    } catch (IOException e) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(e);
                        }
                    }
                }).subscribeOn(Schedulers.io())
                        .flatMap(result -> Single.just(getDataSet(requests, result)))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(chartDataSets -> {
                            // On an empty result the previous data sets stay on the sub view, but
                            // the container is hidden and the empty message is shown.
                            boolean empty = chartDataSets.isEmpty();
                            if (!empty) {
                                subView.setChartDataSets(chartDataSets);
                            }
                            finishUpdate(empty);
                        }, throwable -> {
                            Timber.e(throwable);
                            finishUpdate(true);
                        });
        compositeSubscription.add(subscription);
    }

    /**
     * Builds one ChartDataSet per axis data item whose query succeeded and yielded at least one
     * point. If the whole pack failed, it returns an empty list. For example, with two axis items
     * where the second query returns only deleted rows, the list holds a single set.
     */
    private static List<ChartDataSet> getDataSet(Map<String, ChartAxisDataItem> requests,
                                                 DataSourcePackedRequestResult result) {
        if (!result.isSuccess()) {
            return Collections.emptyList();
        }
        List<ChartDataSet> chartDataSets = new ArrayList<>();
        for (Map.Entry<String, ChartAxisDataItem> entry : requests.entrySet()) {
            ChartAxisDataItem axisDataItem = entry.getValue();
            DataSourceSelectResult selectResult =
                    (DataSourceSelectResult) result.getResultFor(entry.getKey());

            if (selectResult.isSuccess()) {
                ChartDataSet chartDataSet = new ChartDataSet();
                List<ChartDataSet.ChartDataValue> values = new ArrayList<>();
                for (DatasourceItem item : selectResult.getItems()) {
                    // Rows flagged as deleted are never plotted.
                    if (item.isSnappiiIsDeleted()) {
                        continue;
                    }
                    SValue valueX = item.getValues().get(axisDataItem.getFieldIdX());

                    SValue valueY;
                    // When aggregates are configured, Y is read from the field of the first
                    // aggregate function the iterator returns; any further functions are not
                    // plotted.
                    if (axisDataItem.getAggregates() != null && axisDataItem.getAggregates().getAggregateFunctions() != null) {
                        String fieldName = axisDataItem.getAggregates().getAggregateFunctions().entrySet().iterator().next().getValue().getFieldName();
                        valueY = item.getValues().get(fieldName);
                    } else {
                        valueY = item.getValues().get(axisDataItem.getFieldIdY());
                    }
                    // Points with an empty X value are dropped, while an empty Y is kept.
                    if (!valueX.isEmpty()) {
                        values.add(new ChartDataSet.ChartDataValue(valueX, valueY));
                    }
                }
                // A series with no points is left out entirely, so it gets no colour, label or
                // legend entry.
                if (!values.isEmpty()) {
                    chartDataSet.setValue(values);
                    chartDataSet.setColor(axisDataItem.getLineColor());
                    chartDataSet.setLabel(axisDataItem.getDataTitle());
                    chartDataSet.setLineType(axisDataItem.getLineType());
                    chartDataSet.setMarkerType(axisDataItem.getMarkerType());
                    chartDataSets.add(chartDataSet);
                }
            }
        }
        return chartDataSets;
    }

    /**
     * Hides both result views while loading; DataUpdaterRunnable relies on this to skip a refresh
     * while one is already running.
     */
    private void startUpdate() {
        emptyView.setVisibility(GONE);
        container.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Exactly one of the chart container and the empty message ends up visible. The value's empty
     * flag follows, and the listener is told only if it exists and wants updates.
     */
    private void finishUpdate(boolean empty) {
        progressBar.setVisibility(GONE);
        container.setVisibility(empty ? GONE : VISIBLE);
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        value.setEmpty(empty);
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    private void share() {
        // A null file means no snapshot could be taken, for example before the chart has been laid
        // out.
        File file = getChartBitmapFile();
        if (file == null) {
            Timber.w("Chart image is empty");
            Toast.makeText(getContext(), "Nothing to share", Toast.LENGTH_SHORT).show();
            return;
        }
        // The file is exposed as a content URI through the FileProvider conversion, and the
        // read-grant flag lets the receiving app open it.
        Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM,
                FileUtils.convertUriForFileProvider(getContext(), file));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(shareIntent);
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        final ChartControl chartControl = (ChartControl) SnappiiApplication.getConfig().getControlById(getControlId());
        List<CustomMenuItem> menuItems;
        // Menu items exist only for FULL_SCREEN controls and mirror the FRAME buttons; any other
        // control type gets an immutable empty list.
        if (ControlType.FULL_SCREEN.equals(chartControl.getControlType())) {
            menuItems = new ArrayList<>();
            if (ChartRefresh.MANUAL.equals(chartControl.getShowRefreshButton())) {
                CustomMenuItem refreshMenuItem = new CustomMenuItem();
                refreshMenuItem.title = Utils.getLocalString("refreshButton", "Refresh");
                refreshMenuItem.action = new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                };
                menuItems.add(refreshMenuItem);
            }
            if (chartControl.isSharingEnabled()) {
                CustomMenuItem shareMenuItem = new CustomMenuItem();
                shareMenuItem.title = Utils.getLocalString("shareButton", "Share");
                shareMenuItem.action = new Runnable() {
                    @Override
                    public void run() {
                        share();
                    }
                };
                menuItems.add(shareMenuItem);
            }
        } else {
            menuItems = Collections.emptyList();
        }
        return menuItems;
    }

    @Override
    public void onStartLegendDraw(List<SChartLegendView.LegendItem> items) {
        // The check is needed because legendView is null when the legend position is NONE.
        if (!ChartLegendPosition.NONE.equals(chartControl.getLegendPosition())) {
            legendView.setLegendItems(items);
            legendView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onValueTouched(DatasourceItem item) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching to a window starts the cycle and detaching stops it, so a detached chart does
        // no timed refreshes.
        if (ChartRefresh.AUTO.equals(chartControl.getShowRefreshButton())) {
            startDataAutoUpdate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (ChartRefresh.AUTO.equals(chartControl.getShowRefreshButton())) {
            stopDataAutoUpdate();
        }
    }

    public void startDataAutoUpdate() {
        // The first run is posted at once rather than delayed, so turning auto-refresh on triggers
        // a refresh almost immediately when a result is showing.
        if (dataUpdaterRunnable == null) {
            dataUpdaterRunnable = new DataUpdaterRunnable();
            handler.post(dataUpdaterRunnable);
        }
    }

    public void stopDataAutoUpdate() {
        // The runnable is removed and cleared so that the next start schedules a fresh cycle.
        handler.removeCallbacks(dataUpdaterRunnable);
        dataUpdaterRunnable = null;
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> fields,
                                        Map<String, String> calculatedValues) {
        final ChartControl chartControl = (ChartControl) SnappiiApplication.getConfig().getControlById(getControlId());
        // Only invalidations of this chart's own data source trigger a refresh.
        if (dataSourceId == chartControl.getDataSourceId()) {
            // refresh touches views, so calls from other threads are posted to the UI thread.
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

    private class DataUpdaterRunnable implements Runnable {
        @Override
        public void run() {
            // A refresh happens only when the chart or the empty message is showing, which skips
            // runs while a load is in progress. The runnable reschedules itself either way.
            if (container.getVisibility() == VISIBLE || emptyView.getVisibility() == VISIBLE) {
                refresh();
            }
            handler.postDelayed(this, autoRefreshInterval * 60 * 1000);
        }
    }

    @Override
    public void getLazyValue(LazyValueCallback callback) {
        Timber.d("getLazyValue");
        // A null callback is rejected with IllegalArgumentException.
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null");
        }
        // getValue returns the value field itself, so sValue and value are the same object below.
        final SChartValue sValue = getValue();

        // For a non-empty value, the chart image is saved and its path is attached; if no file
        // results, the value is marked empty. The callback runs synchronously before this method
        // returns.
        if (!sValue.isEmpty()) {
            File file = getChartBitmapFile();
            if (file != null && file.exists()) {
                value.setPath(file.getAbsolutePath());
                value.setEmpty(false);
            } else {
                value.setEmpty(true);
            }
        }

        callback.onValueReceived(sValue);
    }

    @Override
    public void onDestroyView() {
        // Auto-refresh is not stopped here; that happens in onDetachedFromWindow.
        sViewListener = null;
        compositeSubscription.clear();
    }

    public File getChartBitmapFile() {
        LinearLayout chartView = (LinearLayout) container.findViewById(R.id.chart_view);

        Bitmap image = null;
        // A GONE view has no drawing cache to read, so it is rendered off-screen using the frame;
        // any exception leaves the image null.
        if (getVisibility() == GONE) {
            try {
                image = ViewUtils.getBitmapFromInvisibleView(chartView, getFrame());
            } catch (Exception e) {
                Timber.e(e);
            }
        } else {
            // The previous drawing-cache setting is saved and restored afterwards, so taking a
            // snapshot does not change how the view caches.
            boolean cacheEnabled = chartView.isDrawingCacheEnabled();
            chartView.setDrawingCacheEnabled(true);
            Bitmap shotedViewNoAlfa = chartView.getDrawingCache();
            //checking for null allows us to process a situation when view is not layouted yet
            if (shotedViewNoAlfa != null) {
                // The cached bitmap is copied because it belongs to the view and may be dropped
                // once caching is turned off again.
                image = Bitmap.createBitmap(shotedViewNoAlfa);
            }
            chartView.setDrawingCacheEnabled(cacheEnabled);
        }

        if (image != null) {
            File file = null;
            try {
                // The file name comes from the control id, for example "chart1.jpg" for id
                // "chart1". If newFile throws, file stays null and null is returned.
                file = InternalStorageProvider.getInstance().getAppStorage().downloads().newFile(controlId + ".jpg");
                Utils.saveBitmapToFile(file, image);
            } catch (IOException e) {
                Timber.e(e);
            } finally {
                // The bitmap is recycled once it has been written, or once writing has failed.
                if (!image.isRecycled()) {
                    image.recycle();
                }
            }
            return file;
        } else {
            return null;
        }
    }
}
