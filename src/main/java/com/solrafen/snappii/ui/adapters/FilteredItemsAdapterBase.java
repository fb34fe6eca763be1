/*
 * Base for list adapters that show a filtered view of a shared item list through the platform
 * Filter machinery. Subclasses decide matching in isItemSatisfyFilter, while getCount and getItem
 * read filteredItems, which publishResults replaces once filtering finishes. add and remove change
 * the underlying items under a lock and then re-run the filter with the stored filterString, so
 * the visible list updates when the Filter publishes rather than immediately.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

abstract public class FilteredItemsAdapterBase<T> extends BaseAdapter implements Filterable {
    private List<T> items;
    private ArrayList<T> filteredItems;
    private HashMap<Integer, Integer> filteredToRealMap;
    private Filter filter;
    private boolean isFiltered = false;
    private String filterString = "";

    private final Object locker = new Object();
    protected Context context;
    private boolean canBeFiltered = true;

    /**
     * items is kept by reference, so add and remove also change the caller's list. filteredItems
     * starts as a full copy.
     */
    public FilteredItemsAdapterBase(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        filteredItems = new ArrayList<>(items);
        filteredToRealMap = new HashMap<>();
    }

    public List<T> getNonFilteredItems() {
        // Returns a copy taken under the lock, so callers can iterate it without seeing later
        // changes.
        synchronized (locker) {
            return new ArrayList<>(items);
        }
    }

    public void add(int location, T object) {
        synchronized (locker) {
            items.add(location, object);
        }
        applyFilter();
    }

    public void remove(T object) {
        synchronized (locker) {
            items.remove(object);
        }
        applyFilter();
    }

    public int getCount() {
        return filteredItems.size();
    }

    public Object getItem(final int position) {
        return filteredItems.get(position);
    }

    @Override
    public Filter getFilter() {
        // Created on first use and then reused, so every filter request goes through one
        // ItemsFilter.
        if (filter == null) {
            filter = new ItemsFilter();
        }
        return filter;
    }

    public void setCanBeFiltered(boolean canBeFiltered) {
        this.canBeFiltered = canBeFiltered;
    }

    private void applyFilter() {
        getFilter().filter(filterString);
    }

    public long getItemId(int position) {
        return position;
    }

    abstract public boolean isItemSatisfyFilter(T obj, String filterText);

    private class ItemsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // A null items list is rebuilt from the current filteredItems before filtering.
            if(items==null){
                synchronized (locker) {
                    items = new ArrayList<>(filteredItems);
                }
            }
            if (charSequence == null || charSequence.length() == 0 || !canBeFiltered) {
                synchronized (locker) {
                    ArrayList<T> list = new ArrayList<>(items);
                    filterResults.values = list;
                    filterResults.count = list.size();
                }
            } else {
                String filteredString = charSequence.toString().toLowerCase();
                List<T> values;
                synchronized (locker) {
                    values = new ArrayList<>(items);
                }
                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    T value = values.get(i);
                    if (isItemSatisfyFilter(value, filteredString)) {
                        newValues.add(value);
                        synchronized (locker) {
                            // Records, for each kept item, its index in the unfiltered list. If
                            // items 0 and 2 match, the map gets 0→0 and 1→2.
                            filteredToRealMap.put(newValues.size() - 1, i);
                        }
                    }
                }

                filterResults.values = newValues;
                filterResults.count = newValues.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            filteredItems = (ArrayList<T>) filterResults.values;
            // A non-empty result notifies a change; an empty one invalidates the data set instead.
            if (filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
