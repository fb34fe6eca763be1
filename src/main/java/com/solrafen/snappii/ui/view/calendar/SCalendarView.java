/*
 * Builds a calendar screen on top of the advanced list view. It adds a month pager, an agenda view
 * and a day view to the toolbar layout, and feeds the agenda and day views from one event adapter
 * over the presenter's data provider. Taps either toggle selection, open the detail view, or open
 * an action dialog that adds, edits or deletes through the presenter. getToolbarLayout must run
 * before initAdapter, because initAdapter uses the views and colors it sets up. initAdapter then
 * picks the active view, which onDataLoaded and the item callbacks refresh.
 */
package com.solrafen.snappii.ui.view.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.calendar.AddEventDialog;
import com.solrafen.snappii.calendar.AgendaAdapter;
import com.solrafen.snappii.calendar.CalendarEvents;
import com.solrafen.snappii.calendar.CalendarHelper;
import com.solrafen.snappii.calendar.CalendarListeners;
import com.solrafen.snappii.calendar.CellView;
import com.solrafen.snappii.calendar.CellViewAdapter;
import com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.snappii.calendar.CellViewAdapterItem.NoEventItem;
import com.solrafen.snappii.calendar.DayAdapter;
import com.solrafen.snappii.calendar.DayView;
import com.solrafen.snappii.calendar.EventListAdapter;
import com.solrafen.snappii.calendar.EventTimeTitleHelper;
import com.solrafen.snappii.calendar.InfinitePagerAdapter;
import com.solrafen.snappii.calendar.MonthDayView;
import com.solrafen.snappii.calendar.SelectActionDialog;
import com.solrafen.snappii.config.controls.CalendarButton;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CalendarPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class SCalendarView extends SAdvancedListView<SValue> implements CalendarListeners.OnDateSelectListener,
        CalendarListeners.OnMonthChangeListener, WantToAppMenu {

    /**
     * List and alternate list background colors from the app theme, filled in getToolbarLayout and
     * handed to both the agenda and day views in initAdapter; null before the toolbar is built.
     */
    int[] colors;

    /**
     * Shared date-tap channel: the month pager adapter fires it and this view receives it in
     * onEvent(View, Calendar), registered at the end of initCalendarLayout.
     */
    final CalendarEvents.OnDateSelectEvent dateSelectEvt = new CalendarEvents.OnDateSelectEvent();

    /**
     * Both dialogs are created lazily by their getters and reused on later calls.
     */
    private AddEventDialog addEventDialog;
    private SelectActionDialog selectActionDialog;

    private CellViewAdapter cellViewAdapter;
    /**
     * Points at whichever of agendaView or dayView is showing, set by setDayCellView or
     * setAgendaCellView; it stays null until initAdapter runs setViewType, so every cellView call
     * here depends on that order.
     */
    private CellView cellView;

    private AgendaAdapter agendaAdapter;
    private CustomAgendaView agendaView;

    private DayAdapter dayAdapter;
    private DayView dayView;

    private CalendarViewPager viewPager;
    private MonthPagerAdapter monthPagerAdapter;
    private EventListAdapter eventListAdapter;

    public SCalendarView(Context context) {
        super(context);
    }

    @Override
    public void onDataLoaded() {
        super.onDataLoaded();
        // Calendar.MONTH is zero-based, which is the form setEventsCount and the event adapter
        // receive.
        Calendar targetMonth = getPresenter().getTargetMonth();
        int month = targetMonth.get(Calendar.MONTH);
        int year = targetMonth.get(Calendar.YEAR);
        cellView.notifyDataSetChanged();
        monthPagerAdapter.setSelectedCalendar(targetMonth);
        setEventsCount(year, month);
    }

    @Override
    protected View getToolbarLayout(LayoutInflater inflater) {
        // Built here rather than in initAdapter because this runs first and initAdapter passes the
        // array straight to the cell views.
        colors = new int[]{
                SnappiiApplication.getAppTheme().getListBackgroundColor(),
                SnappiiApplication.getAppTheme().getListAltBackgroundColor()
        };
        View result = super.getToolbarLayout(inflater);
        ViewGroup vg = (ViewGroup) result;
        // Inflated without attaching, then appended so the calendar sits after the existing
        // toolbar children.
        LinearLayout calendarLayout = (LinearLayout) inflater.inflate(R.layout.calendar_layout, vg, false);
        vg.addView(calendarLayout);
        initCalendarLayout(calendarLayout);
        return result;
    }

    private void initCalendarLayout(LinearLayout calendarLayout) {
        long selectedDate = getAdvancedControl().getSelectedTimeCalendar().getTimeInMillis();
        Calendar mCalendar = CalendarHelper.getCalendar(selectedDate);
        // "LLLL yyyy" gives the stand-alone month name followed by the four-digit year for the
        // month pages.
        SimpleDateFormat mFormatter = new SimpleDateFormat(
                "LLLL yyyy", Locale.getDefault());
        monthPagerAdapter = new MonthPagerAdapter(mCalendar, mFormatter);
        monthPagerAdapter.setOnDateSelectEvent(dateSelectEvt);
        viewPager = (CalendarViewPager) calendarLayout.findViewById(R.id.viewPager);
        viewPager.setAdapter(new InfinitePagerAdapter(monthPagerAdapter));

        // One click listener and one change listener are shared by the agenda and day views, so
        // both react to taps the same way.
        CalendarListeners.OnItemClickListener clickListener = createOnItemClickListener();
        CalendarListeners.OnItemChangeListener changeListener = createOnItemChangeListener();

        agendaView = (CustomAgendaView) calendarLayout.findViewById(R.id.agenda_view);
        agendaView.setListener(new CustomAgendaView.OnDayChangeListener() {
            @Override
            public void onSelectedDayChange(Calendar day, boolean needToRefresh) {
                // The presenter reports whether the day landed in a newly selected month; only
                // then is the pager moved, for example with 200 pages and an offset of -1 it jumps
                // to page 99.
                boolean selectedDayIsNew = SCalendarView.this.onMonthChanged(day, needToRefresh);
                if (selectedDayIsNew) {
                    // The infinite pager is centered on the opening month; offset from its middle
                    int newSelection = viewPager.getAdapter().getCount() / 2 + getPresenter().getOffsetOfMonths();
                    viewPager.setCurrentItem(newSelection);
                }
            }
        });
        agendaView.setEventClickListener(clickListener);
        agendaView.setEventChangeListener(changeListener);

        dayView = (DayView) calendarLayout.findViewById(R.id.day_view);
        dayView.setEventClickListener(clickListener);
        dayView.setEventChangeListener(changeListener);

        // Pager page changes arrive in onEvent(int) as a month offset.
        viewPager.setMonthChangeListener(this);
        dateSelectEvt.setOnDateSelectListener(this);
    }

    private void setViewType() {
        // View type 2 shows the day view with one visible day; any other value falls back to the
        // agenda, and the chosen setter writes 1 or 2 back to the control.
        if (getAdvancedControl().getViewType() == 2)
            setDayCellView(1);
        else
            setAgendaCellView();
        // Restores the stored selected time into the newly active view and the month pager.
        cellView.setSelectedDay(getAdvancedControl().getSelectedTimeCalendar().getTimeInMillis());
        monthPagerAdapter.setSelectedCalendar(getAdvancedControl().getSelectedTimeCalendar());
    }

    private CalendarListeners.OnItemClickListener createOnItemClickListener() {
        return new CalendarListeners.OnItemClickListener() {
            @Override
            public void onEvent(View view, EventItem event) {
                // Modes 1, 3 and 4 count as selection modes; any other mode opens the event's
                // record in the detail view.
                int mode = getToolbar().getMode();
                boolean isSelectMode = mode == 1
                        || mode == 4
                        || mode == 3;
                if (isSelectMode) {
                    // Empty-slot placeholders have no record, so they cannot be selected.
                    if (!(event instanceof NoEventItem)) {
                        getPresenter().toggleSelect(event);
                        cellView.notifyDataSetChanged();
                    }
                } else {
                    // Matches by comparing each record's primary key with the event id as a
                    // string; the scan stops at the first match, and nothing is shown if none
                    // matches.
                    String id = String.valueOf(event.getId());
                    Iterator<DatasourceItem> iterator = getPresenter().getDataProvider().getItems().iterator();
                    while (iterator.hasNext()) {
                        DatasourceItem d = iterator.next();
                        if (d.getPrimaryKey().equals(id)) {
                            getDetailView().show(d, getAdvancedControl().getDetailViewControlId());
                            return;
                        }
                    }
                }
            }
        };
    }

    private CalendarListeners.OnItemChangeListener createOnItemChangeListener() {
        return new CalendarListeners.OnItemChangeListener() {
            @Override
            public void onEvent(View view, EventItem event) {
                EventItem editEvent = event;
                // A tap on an empty slot is ignored without add permission; otherwise it becomes a
                // blank event over the slot's time range with id -1, the marker this class uses
                // for an unsaved event.
                if (editEvent instanceof NoEventItem) {
                    if (!getAdvancedControl().isUserHasAddPermission()) {
                        return;
                    }
                    editEvent = new EventItem("", "", event.getStartTimeInMillis(), event.getEndTimeInMillis());
                    editEvent.setId(-1);
                }
                editEventItem(editEvent);
            }
        };
    }

    /**
     * Returns the presenter's answer on whether the selection moved to a new month.
     */
    private boolean onMonthChanged(Calendar calendar, boolean needToSelect) {
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        return getPresenter().onMonthChanged(month, year, needToSelect);
    }

    private void setEventsCount(int year, int month) {
        // Per-day counts for one month are stored against a calendar set to the first day of that
        // month.
        int[] eventsCount = eventListAdapter.getMonthEventsCount(year, month);
        monthPagerAdapter.setEventsCount(eventsCount, CalendarHelper.getCalendar(year, month, 1));
    }

    @Override
    public void onItemRemoved(int position) {
        // The removed position is not used; counts are recomputed only for the presenter's current
        // target month.
        cellView.notifyDataSetChanged();
        Calendar targetMonth = getPresenter().getTargetMonth();
        int year = targetMonth.get(Calendar.YEAR);
        int month = targetMonth.get(Calendar.MONTH);
        setEventsCount(year, month);
    }

    public void onItemCreatedUpdated(EventItem item) {
        cellView.notifyDataSetChanged();
        // A created or updated event may span several months, so every month it touches is
        // recounted.
        updateEventsCount(item);
    }

    @Override
    public void dataInvalidated() {
        super.dataInvalidated();
    }

    @Override
    public void initAdapter(
            CheckableDataProvider<DatasourceItem> provider,
            final com.solrafen.snappii.ui.view.advanced.list.view.CellViewAdapter.EditPermissions editPermissions) {
        super.initAdapter(provider, editPermissions);
        CalendarPresenter presenter = getPresenter();
        // The agenda and day adapters both get this single event adapter, so they show the same
        // events converted from the presenter's records.
        eventListAdapter = new DataSourceEventListAdapter(presenter.getDataProvider(),
                new EventItemTransformer(getAdvancedControl()));
        // The control's empty-data message becomes the title shown where a day has no events.
        EventTimeTitleHelper titleHelper = new EventTimeTitleHelper.Builder()
                .setNoEvent(getAdvancedControl().getEmptyDataMessage()).create();
        agendaAdapter = new AgendaAdapter(getContext(), titleHelper);
        agendaAdapter.setEventListAdapter(eventListAdapter);
        agendaView.setAdapter(agendaAdapter);
        agendaView.setColors(colors);

        dayAdapter = new DayAdapter(getContext());
        dayAdapter.setEventListAdapter(eventListAdapter);
        dayView.setAdapter(dayAdapter);
        dayView.setColors(colors);

        viewPager.requestLayout();

        // Runs last because it needs both views and both adapters before it can choose and refresh
        // the active one.
        setViewType();
    }

    private void setDayCellView(int numDays) {
        // Stores the type as 2 so the settings toggle and setViewType see the day view as current.
        getAdvancedControl().setViewType(2);
        cellView = dayView;
        cellViewAdapter = dayAdapter;
        // Only one of the two views is visible at a time; the other is set to GONE.
        agendaView.setVisibility(GONE);
        dayView.setVisibility(VISIBLE);
        dayView.setNumberOfVisibleDays(numDays);
        cellView.notifyDataSetChanged();
    }

    private void setAgendaCellView() {
        getAdvancedControl().setViewType(1);
        cellView = agendaView;
        cellViewAdapter = agendaAdapter;
        dayView.setVisibility(GONE);
        agendaView.setVisibility(VISIBLE);
        cellView.notifyDataSetChanged();
    }

    public void addEventItem() {
        // With a custom add form the presenter handles adding. Otherwise a one-hour event starts
        // at the selected time with seconds and milliseconds cleared, for example 10:15:42.300
        // becomes 10:15:00.000 to 11:15:00.000, since 60 * 60 * 1000 is 3,600,000 ms.
        if (getAdvancedControl().isCustomAddForm()) {
            getPresenter().addItem();
        } else {
            Calendar addDate = CalendarHelper.getCalendar(getAdvancedControl().getSelectedTimeCalendar().getTimeInMillis());
            addDate.set(Calendar.SECOND, 0);
            addDate.set(Calendar.MILLISECOND, 0);
            EventItem item = new EventItem("", "", addDate.getTimeInMillis(), addDate.getTimeInMillis() + (60 * 60 * 1000));
            item.setId(-1);
            editEventItem(item);
        }
    }

    public void editEventItem(final EventItem eventItem) {
        // Unsaved events, including ones made from empty-slot taps, go to the presenter's custom
        // add form when one is configured; everything else gets the action dialog.
        if (eventItem.getId() == -1 && getAdvancedControl().isCustomAddForm()) {
            getPresenter().addItem();
        } else {
            showSelectActionDialog(eventItem);
        }
    }

    private void showSelectActionDialog(final EventItem eventItem) {
        SelectActionDialog dialog = getSelectActionDialog();
        // Delete is hidden for unsaved events, and edit is shown for unsaved events or when the
        // user may update.
        dialog.setDeleteVisible(eventItem.getId() != -1);
        dialog.setEditVisible(getAdvancedControl().isUserHasUpdatePermission() || eventItem.getId() == -1);
        // On save the dialog's values are written into the same eventItem, which is then added if
        // its id is -1 or updated otherwise; cancel discards the input.
        final CalendarListeners.OnEditEventListener listener = new CalendarListeners.OnEditEventListener() {
            @Override
            public void onSave(String title, String description, long startTimeInMillis, long endTimeInMillis) {
                eventItem.setTitle(title);
                eventItem.setDescription(description);
                eventItem.setStartTime(startTimeInMillis);
                eventItem.setEndTime(endTimeInMillis);
                if (eventItem.getId() == -1) {
                    getPresenter().addItem(eventItem);
                } else {
                    getPresenter().updateItem(eventItem);
                }
            }

            @Override
            public void onCancel(String title, String description, long startTimeInMillis, long endTimeInMillis) {

            }

            @Override
            public void onDelete() {
                getPresenter().deleteItem(eventItem);
            }
        };
        dialog.addSelectActionEvent(new CalendarListeners.OnActionSelectListener() {
            @Override
            public void onEditSelected() {
                // A saved event with a custom update form is edited by the presenter at the
                // event's position in the data provider; otherwise the add/edit dialog opens
                // prefilled with the event's current values.
                if (eventItem.getId() != -1 && getAdvancedControl().isCustomUpdateForm()) {
                    getPresenter().editItem(EventItemTransformer.findPosition(eventItem, getPresenter().getDataProvider()));
                } else {
                    AddEventDialog editDialog = getAddEventDialog();
                    editDialog.setOnEditListener(listener);
                    editDialog.updateData(eventItem.getTitle(), eventItem.getDescription(),
                            eventItem.getStartTimeInMillis(), eventItem.getEndTimeInMillis(), true);
                    editDialog.show();
                }
            }

            @Override
            public void onDeleteSelected() {
                // Asks for confirmation first; Yes deletes through the presenter, and both buttons
                // close the prompt.
                new AlertDialog.Builder(getContext())
                        .setMessage(Utils.getLocalString("deleteMultientryMessage", "Do you want to " +
                                "delete this record?"))
                        .setPositiveButton(Utils.getLocalString("yesButton", "Yes"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        listener.onDelete();
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(Utils.getLocalString("noButton", "No"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).show();
            }
        });
        dialog.show();
    }

    private AddEventDialog getAddEventDialog() {
        if (addEventDialog == null) {
            AddEventDialog.Builder builder = new AddEventDialog.Builder(getContext());
            // Button labels are localized, with the English text as fallback.
            builder.setOkText(Utils.getLocalString("okButton", "Ok"));
            builder.setCancelText(Utils.getLocalString("cancelButton", "Cancel"));
            addEventDialog = builder.create();
        }
        return addEventDialog;
    }

    /**
     * Permissions are read only when the dialog is first built, so the cached dialog keeps those
     * availability flags; edit is available with either update or add permission.
     */
    private SelectActionDialog getSelectActionDialog() {
        if (selectActionDialog == null) {
            SelectActionDialog.Builder builder = new SelectActionDialog.Builder(getContext());
            builder.setEditText(Utils.getLocalString("editButton"));
            builder.setDeleteText(Utils.getLocalString("deleteButton"));
            builder.setDeleteAvailable(getAdvancedControl().isUserHasDeletePermission());
            builder.setEditAvailable(getAdvancedControl().isUserHasUpdatePermission() ||
                    getAdvancedControl().isUserHasAddPermission());
            selectActionDialog = builder.create();
        }
        return selectActionDialog;
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        List<CustomMenuItem> customItems = new ArrayList<>();

        // The add entry appears only with add permission, while the settings entry is always
        // added; errors from either action are logged, not rethrown.
        if (getAdvancedControl().isUserHasAddPermission()) {
            CustomMenuItem add = new CustomMenuItem();
            add.action = new Runnable() {
                @Override
                public void run() {
                    try {
                        addEventItem();
                    } catch (Exception e) {
                        Timber.e(e, "On add event menu");
                    }
                }
            };
            add.title = Utils.getLocalString("addButton");
            add.icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_plus, null);
            customItems.add(add);
        }

        CustomMenuItem settings = new CustomMenuItem();
        settings.action = new Runnable() {
            @Override
            public void run() {
                try {
                    // Toggles 1 to 2 and any other value to 1, then setViewType applies the new
                    // type.
                    if (getAdvancedControl().getViewType() == 1)
                        getAdvancedControl().setViewType(2);
                    else
                        getAdvancedControl().setViewType(1);
                    setViewType();
                } catch (Exception e) {
                    Timber.e(e, "On add event menu");
                }
            }
        };
        settings.title = Utils.getLocalString("settingsButton");
        settings.icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_horiz_white_48dp, null);
        customItems.add(settings);

        return customItems;
    }

    private void updateEventsCount(EventItem item) {
        // Starts at the first day of the start month and recounts month by month while the cursor
        // is before the end. For example, 20 Jan to 5 Mar recounts Jan, Feb and Mar, then stops at
        // 1 Apr. The do-while still counts the start month when the end is not after it.
        Calendar startTime = item.getStartTime(), endTime = item.getEndTime();
        startTime.set(Calendar.DATE, 1);
        startTime = CalendarHelper.setStartOfDay(startTime);
        do {
            int y = startTime.get(Calendar.YEAR);
            int m = startTime.get(Calendar.MONTH);
            setEventsCount(y, m);
            startTime.add(Calendar.MONTH, 1);
        } while (startTime.before(endTime));
    }

    @Override
    protected CalendarPresenter getPresenter() {
        return (CalendarPresenter) super.getPresenter();
    }

    @Override
    public CalendarButton getAdvancedControl() {
        return (CalendarButton) super.getAdvancedControl();
    }

    @Override
    public boolean isShowAdd() {
        return false;
    }

    @Override
    public boolean isShowEdit() {
        return false;
    }

    @Override
    public void onEvent(int number) {
        if (getPresenter().getOffsetOfMonths() == number) return;
        Calendar calendar = CalendarHelper.getCalendar(getPresenter().getCalendarOnOpen().getTimeInMillis());
        calendar.add(Calendar.MONTH, number);
        boolean selectedDayIsNew = onMonthChanged(calendar, true);
        if (selectedDayIsNew) {
            cellView.setSelectedDay(getPresenter().getTargetMonth().getTimeInMillis());
        }
    }

    @Override
    public void onEvent(View view, Calendar calendar) {
        if (calendar.equals(monthPagerAdapter.getSelectedCalendar())) return;
        Calendar selectedDay = getAdvancedControl().getSelectedTimeCalendar();
        int day = ((MonthDayView) view).getDayNumber();
        selectedDay.setTimeInMillis(calendar.getTimeInMillis());
        selectedDay.set(Calendar.DAY_OF_MONTH, day);
        cellView.setSelectedDay(selectedDay.getTimeInMillis());
    }
}
