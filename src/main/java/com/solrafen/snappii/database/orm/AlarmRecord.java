/*
 * Persists one alarm as a row of the "alarms" table and holds its scheduling rules. The type is
 * fixed at creation by the three factory methods, and it decides how the single repeatData column
 * is read. REPEATBLE records store a repeat count paired with repeatUnit, ALARM records store a
 * weekday bit mask, and ONE_SHOT records use neither. Getters return 0 or an empty set for the
 * wrong type, while the matching setters throw IllegalStateException.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The column constants are also used in queries, as in AlarmHelper.getActiveAlarms, so changing a
 * constant's value changes both the stored schema and those queries.
 */
@DatabaseTable(tableName = "alarms")
public class AlarmRecord implements Serializable {

    public static final String ID_COLUMN = "_id";
    public static final String NAME_COLUMN = "name";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String TYPE_COLUMN = "type";
    public static final String REPEAT_UNIT_COLUMN = "repeatUnit";
    public static final String REPEAT_DATA_COLUMN = "repeatData";
    public static final String IS_ACTIVE_COLUMN = "isActive";
    public static final String VIBRATE_DATA_COLUMN = "vibrate";
    public static final String RINGTONE_URI_DATA_COLUMN = "ringtoneUri";
    public static final String SNOOZE_DURATION_COLUMN = "snoozeDuraionInSec";
    public static final String APP_NAME_COLUMN = "appName";

    /**
     * Java serialization checks this value, so changing it stops previously serialized instances
     * from being read back.
     */
    private static final long serialVersionUID = -7842894900849495198L;

    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private long id;

    @DatabaseField(columnName = NAME_COLUMN)
    private String name;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = START_TIME_COLUMN)
    private Date startTime;

    @DatabaseField(columnName = TYPE_COLUMN)
    private Type type;

    @DatabaseField(columnName = REPEAT_UNIT_COLUMN)
    private RepeatUnit repeatUnit = RepeatUnit.NONE;

    /**
     * Holds a count of repeatUnit steps for REPEATBLE records and a seven-bit day mask for ALARM
     * records; 0 means no period or no days.
     */
    @DatabaseField(columnName = REPEAT_DATA_COLUMN)
    private int repeatData = 0;

    @DatabaseField(columnName = IS_ACTIVE_COLUMN)
    private boolean isActive;

    @DatabaseField(columnName = VIBRATE_DATA_COLUMN)
    private boolean vibrate;

    @DatabaseField(columnName = RINGTONE_URI_DATA_COLUMN)
    private String ringtoneUri;

    @DatabaseField(columnName = SNOOZE_DURATION_COLUMN)
    private int snoozeDuraionInSec;

    @DatabaseField(columnName = AlarmRecord.APP_NAME_COLUMN)
    private String appName;

    /**
     * The only place type is assigned, since it has no setter; when reading rows, ORMLite fills
     * every field, type included, through the private no-argument constructor.
     */
    private static AlarmRecord create(Type type) {
        AlarmRecord res = new AlarmRecord();
        res.type = type;
        return res;
    }

    public static AlarmRecord createOnce() {
        return create(Type.ONE_SHOT);
    }

    public static AlarmRecord createAlarm() {
        return create(Type.ALARM);
    }

    public static AlarmRecord createRepeatable() {
        return create(Type.REPEATBLE);
    }

    private AlarmRecord() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Type getType() {
        return type;
    }

    public RepeatUnit getRepeatUnit() {
        return repeatUnit;
    }

    public int getRepeatPeriod() {
        if (getType() != Type.REPEATBLE) return 0;
        return repeatData;
    }

    /**
     * Multiplies the stored count by the unit's length in seconds, e.g. repeatData 2 with HOURLY
     * gives 2 * 60 * 60 = 7200. The units NONE and MONTHLY reach an IllegalStateException.
     */
    public int getRepeatPeriodInSec() {
        if (getType() != Type.REPEATBLE) return 0;
        switch (getRepeatUnit()) {
            case MINUTE:
                return getRepeatPeriod() * 60;
            case HOURLY:
                return getRepeatPeriod() * 60 * 60;
            case DAILY:
                return getRepeatPeriod() * 60 * 60 * 24;
            case WEEKLY:
                return getRepeatPeriod() * 60 * 60 * 24 * 7;
            case MONTHLY:
                throw new IllegalStateException("Not implemented Yet");
        }
        throw new IllegalStateException("Unknown repeat period");
    }

    public void setRepeating(int repeatPeriod, RepeatUnit period) throws IllegalStateException {
        // Only REPEATBLE records accept a period, so an ALARM record's day mask cannot be
        // overwritten with a count.
        if (getType() != Type.REPEATBLE) throw new IllegalStateException("Type of alarm is not REPEATABLE");
        this.repeatData = repeatPeriod;
        this.repeatUnit = period;
    }

    public Set<Integer> getActiveDays() {
        if (type != Type.ALARM) return Collections.emptySet();
        Set<Integer> res = new HashSet<>();
        // Bit i stands for day index i from 0 to 6, so a mask of 5 (binary 101) yields {0, 2}.
        int bit = 1 << 0;
        for (int i = 0; i < 7; i++, bit <<= 1) {
            if ((repeatData & bit) != 0) res.add(i);
        }

        return res;
    }

    /**
     * Inverse of getActiveDays: {0, 2} becomes 1 | 4 = 5. Indexes outside 0 to 6 are dropped
     * without error, and the whole mask is replaced rather than merged.
     */
    public void setActiveDays(Set<Integer> days) throws IllegalStateException {
        if (getType() != Type.ALARM) throw new IllegalStateException("Type of alarm is not ALARM");
        int res = 0;
        int bit = 1 << 0;
        for (int i = 0; i < 7; i++, bit <<= 1) {
            if (days.contains(i)) res |= bit;
        }
        repeatData = res;
    }

    public enum RepeatUnit {NONE, MINUTE, HOURLY, DAILY, WEEKLY, MONTHLY}

    public enum Type {ONE_SHOT, ALARM, REPEATBLE}

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public String getRingtoneUri() {
        return ringtoneUri;
    }

    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    public int getSnoozeDuraionInSec() {
        return snoozeDuraionInSec;
    }

    public void setSnoozeDuraionInSec(int snoozeDuraionInSec) {
        this.snoozeDuraionInSec = snoozeDuraionInSec;
    }

    /**
     * A snooze duration of zero or less means snoozing is off.
     */
    public boolean canSnooze() {
        return snoozeDuraionInSec > 0;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
