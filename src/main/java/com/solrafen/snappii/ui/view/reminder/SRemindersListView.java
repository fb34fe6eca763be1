/*
 * Shows every stored alarm as a list with alternating row colours, where each row has an on/off
 * switch, a delete button and tap-to-edit. Records are loaded through AlarmHelper into a
 * RemindersAdapter, and each row's ViewHolder forwards switch, delete and tap events to the
 * ItemListener built in createAdapter, which writes changes to the database and to
 * SnappiiAlarmManager. Editing a row and the app-menu add action both launch AddAlarmActivity for
 * a result keyed by this control's id. onActivityResult then replaces the stored record, schedules
 * it again and rebuilds the list. The hosting context must be a TabBottomAppActivity, because
 * startAlarmActivity casts to it.
 */
package com.solrafen.snappii.ui.view.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.service.alarms.SnappiiAlarmManager;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.activities.AddAlarmActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class SRemindersListView extends FrameLayout implements Refreshable, SView, WaitActivityResult, WantToAppMenu {
    private static String TAG = "SRemindersListView";
    private SnappiiFrame frame;
    /**
     * Tags outgoing activity requests so that onActivityResult can recognise which results belong
     * to this view.
     */
    private String controlId;

    private ListView listView;
    /**
     * Created in init and shared by createAdapter and the row callbacks; onActivityResult opens
     * and closes its own separate helper instead.
     */
    private AlarmHelper alarmHelper;

    public SRemindersListView(Context context) {
        super(context);
        init();
    }

    /**
     * The control id must be set before any activity result is delivered, since onActivityResult
     * calls equals on it.
     */
    public static SView createView(Context context, Control control){
        SRemindersListView listView = new SRemindersListView(context);
        listView.setFrame(control.getFrame());
        listView.setControlId(control.getControlId());
        return listView;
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
    public void setSViewListener(SViewListener sViewListener) {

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
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue sValue) {

    }

    /**
     * Registers an SBundle carrying this control id on the ActivityResultBus to get a request
     * code, so the result can be routed back to onActivityResult with a matching id.
     */
    private void startAlarmActivity(Intent intent){
        SBundle sBundle = new SBundle(getControlId());

        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);

        ((TabBottomAppActivity) getContext())
                .startActivityForResult(intent, requestCode);
    }

    private void init(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot set to true, inflate returns this view itself, so the list is looked
        // up among its new children.
        View localView=inflater.inflate(R.layout.reminders_list,this,true);
        listView = (ListView)localView.findViewById(R.id.reminders_list);


        alarmHelper = new AlarmHelper(getContext());

        // The list is filled from the database as soon as the view is constructed.
        createAdapter();
    }

    /**
     * Reads all alarms afresh and installs a brand-new adapter on every call, from init, refresh
     * and onActivityResult; if the query throws, the previous adapter stays in place.
     */
    private void createAdapter() {
        try {
            List<AlarmRecord> listItems = alarmHelper.getAllAlarms();
            // The resource id only satisfies the ArrayAdapter constructor, because getView
            // inflates the row layout itself.
            RemindersAdapter adapter = new RemindersAdapter(getContext(), R.layout.reminders_list, listItems);
            adapter.setItemsListener(new ItemListener() {
                @Override
                public void itemClicked(int index, AlarmRecord record) {
                    Intent intent = new Intent(getContext(), AddAlarmActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The record is passed under the key "alarm", the same key onActivityResult
                    // reads from the returned data.
                    intent.putExtra("alarm", record);

                    startAlarmActivity(intent);
                }

                @Override
                public void itemDelete(int index, AlarmRecord record) {
                    try {
                        // The database row is removed first, then the scheduled alarm is
                        // cancelled, then the adapter entry is dropped; if removeAlarm throws, the
                        // alarm stays scheduled and listed.
                        alarmHelper.removeAlarm(record);
                        SnappiiAlarmManager.deactivateAlarm(getContext(), record);
                        ((RemindersAdapter)listView.getAdapter()).remove(record);
                    } catch (SQLException e) {
                        Timber.e(e);
                    }


                }

                @Override
                public void itemChanged(int index, AlarmRecord record) {
                    try {
                        // The switch has already changed the record's active flag, so this
                        // persists that change, reschedules or cancels through the alarm manager,
                        // and rebinds the rows.
                        alarmHelper.updateAlarm(record);
                        SnappiiAlarmManager.updateAlarm(getContext(), record);
                        ((RemindersAdapter) listView.getAdapter()).notifyDataSetChanged();
                    } catch (SQLException e) {
                        Timber.e(e);
                    }

                }
            });

            listView.setAdapter(adapter);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refresh() {

        // Rebuilds the list from the database so that changes made elsewhere show up.
        createAdapter();
    }

    @Override
    public boolean onActivityResult(SBundle sBundle) {
        // Ignores results that were started by other controls or that the activity cancelled.
        if (getControlId().equals(sBundle.getControlId())){
            if ((sBundle.getResultCode().intValue() == Activity.RESULT_OK)) {
                AlarmRecord alarmRecord = (AlarmRecord) sBundle.getData().getSerializableExtra("alarm");
                AlarmHelper alarmHelper = new AlarmHelper(getContext());
                try {
                    // The old schedule is cancelled and the stored row replaced by
                    // delete-then-add, so the same path works for an edited record and for a new
                    // one; the alarm is then scheduled again.
                    SnappiiAlarmManager.deactivateAlarm(getContext(), alarmRecord);
                    alarmHelper.removeAlarm(alarmRecord);
                    alarmHelper.add(alarmRecord);
                    SnappiiAlarmManager.activateAlarm(getContext(), alarmRecord);
                } catch (SQLException e) {
                    Timber.e(e, "Errror");
                }finally {
                    // This helper is closed here, unlike the long-lived field instance.
                    alarmHelper.close();
                }
                // Runs even when the database work threw, so the list always reflects what is
                // actually stored.
                createAdapter();
            }
        }
        return false;
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        // Offers one add action that opens AddAlarmActivity without an "alarm" extra, unlike the
        // edit path in itemClicked.
        CustomMenuItem customMenuItem = new CustomMenuItem();
        customMenuItem.action = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getContext(), AddAlarmActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startAlarmActivity(intent);
            }
        };
        customMenuItem.title = getResources().getString(R.string.addButton);
        customMenuItem.icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_plus);
        return Collections.singletonList(customMenuItem);
    }


    /**
     * Binds AlarmRecord rows through a recycled ViewHolder and keeps even and odd rows in separate
     * view types.
     */
    private static class RemindersAdapter extends ArrayAdapter<AlarmRecord> {
        private LayoutInflater inflater;
        private ItemListener itemsListener;

        public RemindersAdapter(Context context, int resource, List<AlarmRecord> items) {
            super(context, resource, items);


            inflater = LayoutInflater.from(context);

        }

        public void setItemsListener(ItemListener itemsListener) {
            this.itemsListener = itemsListener;
        }


        /**
         * Two view types make the list recycle even rows only into even positions and odd rows
         * only into odd ones.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // For example, position 0 gives type 0 and position 3 gives type 1; bind uses this
            // type to pick the normal or the alternate background colour.
            return (position % 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder;
            // New rows are inflated and their holder is stored as the tag; recycled rows reuse
            // that holder.
            if (view == null) {

                view = inflater.inflate(R.layout.reminders_list_item, parent, false);
                viewHolder = new ViewHolder(view, itemsListener);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.bind(position, getItem(position), getItemViewType(position));
            return viewHolder.itemView;
        }
    }

    /**
     * Caches one row's child views; theme colours are applied once when the holder is created, and
     * bind refreshes the content and listeners for each position.
     */
    private static class ViewHolder {

        private ItemListener itemListener;

        private ViewGroup itemView;

        private TextView reminderName;

        private TextView reminderText;

        private TextView reminderDate;

        private Switch enabler;

        private ImageButton deleteButton;

        public ViewHolder(View view, ItemListener itemListener) {
            itemView = (ViewGroup) view;
            this.itemListener = itemListener;

            reminderName = (TextView) view.findViewById(R.id.reminder_name);
            reminderText = (TextView) view.findViewById(R.id.reminder_text);
            reminderDate = (TextView) view.findViewById(R.id.reminder_date);
            enabler = (Switch) view.findViewById(R.id.reminder_enabler);
            deleteButton = (ImageButton) view.findViewById(R.id.remove_button);

            AppTheme appTheme = SnappiiApplication.getAppTheme();

            reminderName.setTextColor(appTheme.getListHeaderColor());
            reminderText.setTextColor(appTheme.getListTextColor());
            reminderDate.setTextColor(appTheme.getListTextColor());
            enabler.setTextColor(appTheme.getListHeaderColor());
            // MULTIPLY tints the delete icon with the theme's header colour.
            deleteButton.setColorFilter(new PorterDuffColorFilter(appTheme.getListHeaderColor(), PorterDuff.Mode.MULTIPLY));
        }

        public void bind(final int position, final AlarmRecord alarmRecord, int itemViewType) {
            reminderText.setText(alarmRecord.getDescription());
            reminderName.setText(alarmRecord.getName());
            // The old listener is cleared before setChecked, so that on a recycled row the
            // previous record's listener does not fire and write this state to the wrong alarm.
            enabler.setOnCheckedChangeListener(null);
            enabler.setChecked(alarmRecord.isActive());

            // One-shot and repeating records show their full local date and time; ALARM records
            // show only the time, followed by their active days.
            switch (alarmRecord.getType()){
                case REPEATBLE:
                case ONE_SHOT:
                    reminderDate.setText(DateTimeUtils.convertDateToLocalString(alarmRecord.getStartTime(), DataType.DATETIME));
                    break;
                case ALARM:
                    String days = getDaysString(alarmRecord);
                    reminderDate.setText(DateTimeUtils.convertDateToLocalString(alarmRecord.getStartTime(), DataType.TIME)+" "+days);
                    break;
            }



            if (itemViewType == 0) {
                itemView.setBackgroundColor(SnappiiApplication.getAppTheme().getListBackgroundColor());
            } else {
                itemView.setBackgroundColor(SnappiiApplication.getAppTheme().getListAltBackgroundColor());
            }

            // Listeners are replaced on every bind so that they capture the current position and
            // record rather than those from an earlier use of the row.
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemListener != null) {
                        itemListener.itemDelete(position, alarmRecord);
                    }
                }
            });
            enabler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    alarmRecord.setActive(b);
                    if (itemListener != null) {
                        itemListener.itemChanged(position, alarmRecord);
                    }
                }
            });

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemListener.itemClicked(position, alarmRecord);
                }
            });
        }

        // Joins runs of consecutive active days into single entries or "first - last" ranges
        private String getDaysString(AlarmRecord record) {
            if (record.getActiveDays().isEmpty()){
                return "";
            }
            // Flags each active day by its index; every stored day index must fall within the
            // range of dayShortNames.
            boolean[] days = new boolean[DateTimeUtils.dayShortNames.size()];
            Arrays.fill(days, false);
            for (Integer day: record.getActiveDays()) {
                days[day.intValue()] = true;
            }

            List<String> stringList = new ArrayList<>();

            int i = 0;

            // Each pass of the loop either skips one inactive day or consumes one whole run of
            // consecutive active days.
            while (i<days.length){
                int firstChecked=-1;
                int lastChecked = days.length;

                while (i<days.length && days[i]){
                    if (firstChecked == -1){
                        firstChecked = i;
                    }
                    i++;
                }

                if (firstChecked == -1){
                    i++;
                    continue;
                }else {
                    // lastChecked is the exclusive end of the run, one past its last active day.
                    lastChecked = i;
                }

                String firstDay = DateTimeUtils.dayShortNames.get(firstChecked);
                String lastDay = DateTimeUtils.dayShortNames.get(lastChecked-1);
                // Run length minus one decides the format: 0 gives a single name, 1 gives two
                // names joined by a comma, and more gives a "first - last" range. For example,
                // days {0,1,2,4,5} give "names[0] - names[2]" and then "names[4], names[5]".
                int firstLastDaylength = lastChecked - firstChecked - 1;

                if (firstLastDaylength == 0){
                    stringList.add(firstDay);
                }else if (firstLastDaylength== 1){
                    stringList.add(firstDay+", "+lastDay);
                }else {
                    stringList.add(firstDay+" - "+lastDay);
                }

                i = lastChecked;


            }

            // Runs are joined with ", "; an empty active-day set has already returned an empty
            // string.
            return Joiner.on(", ").join(stringList);

        }
    }

    /**
     * Callbacks from the row widgets, each passing the row position and its record.
     */
    interface ItemListener {
        void itemClicked(int index, AlarmRecord record);
        void itemDelete(int index, AlarmRecord record);
        void itemChanged(int index, AlarmRecord record);
    }
}
