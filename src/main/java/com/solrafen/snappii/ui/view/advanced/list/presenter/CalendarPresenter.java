/*
 * Shows data-source records as calendar events one month at a time and writes calendar edits back
 * to the data source. The constructor seeds the queried month and the opening month from the
 * control's selected time. createSelectQuery narrows the inherited select to that month with a
 * page size of 500. onMonthChanged moves the month and calls loadData, but only after
 * onItemsLoaded has set isLoaded, which loadMore clears. addItem and updateItem turn an event into
 * a field-id-to-value map, run it through DataSourceInteractor on an io thread and report back to
 * the SCalendarView on the main thread.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.calendar.CalendarHelper;
import com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.CalendarButton;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.snappii.ui.view.calendar.EventItemTransformer;
import com.solrafen.snappii.ui.view.calendar.SCalendarView;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CalendarPresenter extends AdvancedListPresenterImpl {

    /**
     * False from the start of each loadMore until onItemsLoaded runs; onMonthChanged refuses to
     * switch months while it is false, so a month change cannot start a second load while a page
     * is still in flight.
     */
    private boolean isLoaded = false;
    /**
     * The month the select query is built for. onMonthChanged changes this object in place, and
     * getTargetMonth returns the same reference, so holders of that reference see later month
     * changes.
     */
    private Calendar targetMonth;
    /**
     * Comes from its own getCalendar call rather than sharing targetMonth's reference, because
     * targetMonth is changed in place.
     */
    private Calendar calendarOnOpen;
    /**
     * Opening month as an absolute month count, cached once as the baseline for getOffsetOfMonths.
     */
    private int numberOfMonthsOnOpen;

    public CalendarPresenter(CalendarButton control,
                             DatasourceItem item,
                             DataSourceDataProvider dataProvider,
                             DataLoader dataLoader,
                             NewSnappiiRequestor requestor,
                             DataSourceInteractor dataSourceInteractor,
                             AdvancedControlView view) {
        super(control, item, dataProvider, dataLoader, requestor, dataSourceInteractor, view);

        // Reads the instant once so that both calendars start from the same moment.
        long selectedTimeCalendar = control.getSelectedTimeCalendar().getTimeInMillis();
        targetMonth = CalendarHelper.getCalendar(selectedTimeCalendar);
        calendarOnOpen = CalendarHelper.getCalendar(selectedTimeCalendar);
        numberOfMonthsOnOpen = getNumberOfMonths(calendarOnOpen);
    }

    @Override
    protected void loadMore(SingleSubscriber<List<DatasourceItem>> singleSubscriber) {
        // Cleared before delegating so that month changes are blocked for the whole load.
        isLoaded = false;
        super.loadMore(singleSubscriber);
    }

    @Override
    public void onItemsLoaded(List<DatasourceItem> items) {
        // Marks the load finished, so later onMonthChanged calls can reload.
        isLoaded = true;
        super.onItemsLoaded(items);
    }

    @Override
    public void selectAll(boolean selected) {
        super.selectAll(selected);
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
    }

    /**
     * Flips the checked state of the data-source item that EventItemTransformer matches to this
     * event, using the shared check manager.
     */
    public void toggleSelect(EventItem eventItem) {
        final DatasourceItem datasourceItem = findItem(eventItem);
        final CheckManager<DatasourceItem> checkManager = getCheckManager();
        checkManager.setItemChecked(datasourceItem, !checkManager.isItemChecked(datasourceItem));
    }

    /**
     * Linear scan comparing each primary key string with the event id rendered by Long.toString;
     * for example, id 42 matches key "42". Only the first match is removed, through the
     * index-based deleteItem, and no match removes nothing.
     */
    public void deleteItem(EventItem eventItem) {
        final DataSourceDataProvider dataProvider = getDataProvider();
        for (int i = 0; i < dataProvider.getCount(); i++) {
            DatasourceItem dItem = dataProvider.getItem(i);
            if (dItem.getPrimaryKey().equals(Long.toString(eventItem.getId()))) {
                deleteItem(i);
                break;
            }
        }
    }

    /**
     * Creates a record from the event: start and end go out as UTC "datetime" strings under the
     * control's field ids. On success, the returned primary key is parsed with Integer.parseInt
     * into the event id, so later updateItem and deleteItem calls can find the record; a
     * non-numeric key makes parseInt throw NumberFormatException.
     */
    public void addItem(EventItem eventItem) {
        final CalendarButton control = (CalendarButton) getControl();
        String sTime = DateTimeUtils.formatLocalDateTimeToUTC(
                "datetime",
                eventItem.getStartTime().getTime());
        String eTime = DateTimeUtils.formatLocalDateTimeToUTC(
                "datetime",
                eventItem.getEndTime().getTime());
        HashMap<String, String> rawValues = new HashMap<>();
        rawValues.put(control.getEventTitleFieldId(), eventItem.getTitle());
        // The description is written only when the control configures a description field.
        if (control.getEventDescFieldId() != null) {
            rawValues.put(control.getEventDescFieldId(), eventItem.getDescription());
        }
        rawValues.put(control.getEventStartFieldId(), sTime);
        rawValues.put(control.getEventEndFieldId(), eTime);
        final AddDataQuery query = AddDataQuery.create(control.getDataSourceId(), rawValues);

        // subscribeOn(io) keeps the synchronous DataSourceManager call off the caller's thread;
        // observeOn(main) makes the toast and view callbacks run on the UI thread.
        dataSourceInteractor.addItem(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataSourceAddResult>() {
                    @Override
                    public void call(DataSourceAddResult result) {
                        if (!result.isSuccess()) {
                            view.showToast("Delete item failed");
                        } else {
                            eventItem.setId(Integer.parseInt(result.getSnappiiPrimaryKey()));
                            onEventItemAdded(eventItem);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.showToast("Add item failed");
                    }
                });
    }

    /**
     * Casts the presenter's view to SCalendarView, so add and update callbacks require the view to
     * be one; otherwise a ClassCastException is thrown.
     */
    private void onEventItemAdded(EventItem eventItem) {
        SCalendarView calendarView = (SCalendarView) getView();

        calendarView.onItemCreatedUpdated(eventItem);
    }

    /**
     * Builds the same field map as addItem but sends it as an update keyed by the event id. The
     * event keeps its id, and success reuses the add callback to refresh the view.
     */
    public void updateItem(EventItem eventItem) {
        final CalendarButton control = (CalendarButton) getControl();
        String sTime = DateTimeUtils.formatLocalDateTimeToUTC(
                "datetime",
                eventItem.getStartTime().getTime());
        String eTime = DateTimeUtils.formatLocalDateTimeToUTC(
                "datetime",
                eventItem.getEndTime().getTime());
        HashMap<String, String> rawValues = new HashMap<>();
        rawValues.put(control.getEventTitleFieldId(), eventItem.getTitle());
        if (control.getEventDescFieldId() != null) {
            rawValues.put(control.getEventDescFieldId(), eventItem.getDescription());
        }
        rawValues.put(control.getEventStartFieldId(), sTime);
        rawValues.put(control.getEventEndFieldId(), eTime);
        // The event id, as a decimal string, selects the record to update, so it must already hold
        // the primary key, for example one set by addItem.
        final UpdateDataQuery query = UpdateDataQuery.create(control.getDataSourceId(), String.valueOf(eventItem.getId()), rawValues);

        dataSourceInteractor.updateItem(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataSourceUpdateResult>() {
                    @Override
                    public void call(DataSourceUpdateResult result) {
                        if (!result.isSuccess()) {
                            view.showToast("Delete item failed");
                        } else {
                            onEventItemAdded(eventItem);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.showToast("Add item failed");
                    }
                });
    }

    private DatasourceItem findItem(EventItem eventItem) {
        return EventItemTransformer.findItem(eventItem, getDataProvider());
    }

    @Override
    protected SelectDataQuery createSelectQuery() {
        // Starts from the parent's query so that its own conditions are kept and the month range
        // is added on top.
        SelectDataQuery query = super.createSelectQuery();
        addMonthSelectionClouse(query,
                targetMonth,
                (CalendarButton) getControl());
        query.setPageSize(500);
        return query;
    }

    /**
     * Rewrites the query's where list. Parent items, if any, go inside their own AND brackets, and
     * the whole list is then wrapped again with the month's start and stop conditions inside the
     * outer bracket. Parent [A] becomes [L, L, A, R, start, stop, R]; a null or empty parent gives
     * [L, start, stop, R].
     */
    private static void addMonthSelectionClouse(SelectDataQuery query,
                                                Calendar targetMonth,
                                                CalendarButton control) {
        // The start condition is bounded by the month's first second and the stop condition by its
        // last second.
        List<WhereItem> whereItems = Arrays.asList(
                EventItemTransformer.getStartWhereItem(control, DateTimeUtils.getFirstSecondOfMonth(targetMonth)),
                EventItemTransformer.getStopWhereItem(control, DateTimeUtils.getLastSecondOfMonth(targetMonth)));
        List<WhereItem> whereItemList = query.getParentWhereItems();
        if (whereItemList == null || whereItemList.isEmpty()) {
            whereItemList = new ArrayList<>();
        } else {
            whereItemList.add(0, SelectDataQuery.makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
            whereItemList.add(SelectDataQuery.makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
        }


        whereItemList.add(0, SelectDataQuery.makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
        whereItemList.addAll(whereItems);
        whereItemList.add(SelectDataQuery.makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
        query.setWhereItems(whereItemList);
    }

    /**
     * Returns false and does nothing while a load is pending or when the month and year are
     * unchanged. Otherwise it moves to day 1 of the new month, reloads, and returns true. newMonth
     * is compared with Calendar.MONTH, so it is zero-based.
     */
    public boolean onMonthChanged(int newMonth, int newYear, boolean forward) {
        if (!isLoaded) {
            return false;
        }
        if (targetMonth.get(Calendar.YEAR) == newYear &&
                targetMonth.get(Calendar.MONTH) == newMonth) {
            return false;
        }
        targetMonth.set(Calendar.MONTH, newMonth);
        targetMonth.set(Calendar.YEAR, newYear);
        // Day 1 keeps lenient Calendar from rolling over: a target of the 31st moved to February
        // without this would normalise into March.
        targetMonth.set(Calendar.DATE, 1);
        loadData();
        return true;
    }

    public Calendar getTargetMonth() {
        return targetMonth;
    }

    public Calendar getCalendarOnOpen() {
        return calendarOnOpen;
    }

    /**
     * Absolute month count, year*12 + zero-based month; for example, year 5 with month index 2
     * gives 62.
     */
    public static int getNumberOfMonths(Calendar targetMonth) {
        return targetMonth.get(Calendar.YEAR) * 12 + targetMonth.get(Calendar.MONTH);
    }

    /**
     * Months moved since opening, positive forward. Opening in December (index 11) of year Y and
     * now at February (index 1) of Y+1 gives (Y+1)*12+1 - (Y*12+11) = 2.
     */
    public int getOffsetOfMonths() {
        return getNumberOfMonths(targetMonth) - numberOfMonthsOnOpen;
    }
}
