/*
 * Keeps an ordered list of event groups together with a running total of their item counts. Every
 * group adds one header row plus its items to a flat list, so groupAndChildrenSize gives the flat
 * length without walking the groups. getGroupOrItem and getGroup do walk the groups to map a flat
 * position back to a header or child item. The add, remove and clear methods keep the running
 * total in step with the list.
 */
package com.solrafen.snappii.calendar.CalendarViewHolder;

import com.solrafen.snappii.calendar.CellViewAdapterItem.AdapterItem;
import com.solrafen.snappii.calendar.CellViewAdapterItem.EventGroup;

import java.util.ArrayList;
import java.util.Collection;

public class EventGroupList {
    private ArrayList<EventGroup> items;
    /**
     * The sum of itemCount() over all groups, each read at the moment that group was added or
     * removed.
     */
    private int mChildrenSize = 0;

    public EventGroupList(int initialCapacity) {
        items = new ArrayList<>(initialCapacity);
    }

    public void addGroup(int location, EventGroup object) {
        mChildrenSize += object.itemCount();
        items.add(location, object);
    }


    public boolean addGroup(EventGroup object) {
        mChildrenSize += object.itemCount();
        return items.add(object);
    }

    public boolean addGroups(Collection<? extends EventGroup> collection) {
        // An empty collection leaves the list unchanged and returns false; otherwise each group is
        // added in order and the result is true.
        if (collection.isEmpty()) return false;
        for (EventGroup t : collection) {
            addGroup(t);
        }
        return true;
    }

    public EventGroup removeGroup(int location) {
        EventGroup group = items.remove(location);
        // The list removal runs first, so an invalid location throws before the total is touched.
        mChildrenSize -= group.itemCount();
        return group;
    }

    public void clear() {
        items.clear();
        mChildrenSize = 0;
    }

    public int groupAndChildrenSize() {
        // Example: two groups holding 3 and 1 items give 2 headers + 4 items = 6 flat rows.
        return items.size() + mChildrenSize;
    }

    public int getGroupsCount() {
        return items.size();
    }

    public EventGroup get(int location) {
        return items.get(location);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Translate a flat position value to the group or item it identifies
     *
     * @param position Int value of position
     * @return Group or Item in this position or null if not found
     */
    public AdapterItem getGroupOrItem(int position) {
        // count is the flat position of the current group's header. Example with groups of 3 and 1
        // items: position 0 is header 0, positions 1 to 3 are its items 0 to 2, position 4 is
        // header 1, position 5 is its item 0, and position 6 walks past the end and returns null.
        int count = 0;
        for (int ig = 0; ig < getGroupsCount(); ig++) {
            // True when position lies in this group's block, from its header at count up to count
            // + itemCount().
            if (position < count + 1 + get(ig).itemCount()) {
                if (position == count) return get(ig);
                else return get(ig).getItem(position - count - 1);
            }
            // Skips the header and all items of this group.
            count += get(ig).itemCount() + 1;
        }
        return null;
    }

    public EventGroup getGroup(int position) {
        int count = 0;
        for (int ig = 0; ig < getGroupsCount(); ig++) {
            // Uses the same walk as getGroupOrItem but returns the owning group for a header or a
            // child position.
            if (position < count + 1 + get(ig).itemCount()) {
                return get(ig);
            }
            count += get(ig).itemCount() + 1;
        }
        return null;
    }

    /**
     * Returns the backing list itself; mChildrenSize is only kept in step by the methods of this
     * class.
     */
    public ArrayList getGroups() {
        return items;
    }
}
