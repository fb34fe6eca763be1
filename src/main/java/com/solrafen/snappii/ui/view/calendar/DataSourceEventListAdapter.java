/*
 * Turns a data provider's items into calendar event items. An observer registered in the
 * constructor rebuilds the list on every change, keeping only items that the transformer does not
 * map to null. A parallel list maps each kept item to its provider index, so selection is read
 * from the provider when an item is fetched.
 */
package com.solrafen.snappii.ui.view.calendar;

import android.database.DataSetObserver;

import com.solrafen.snappii.calendar.BaseEventListAdapter;
import com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataSourceDataProvider;

import java.util.ArrayList;

public class DataSourceEventListAdapter extends BaseEventListAdapter {

    private final DataSourceDataProvider dataProvider;
    private final EventItemTransformer transformer;
    private final ArrayList<EventItem> items;
    /**
     * Entry i holds the provider index of entry i in items.
     */
    private final ArrayList<Integer> providerPositions;

    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateItems();
        }

        @Override
        public void onInvalidated() {
            updateItems();
        }
    };

    public DataSourceEventListAdapter(DataSourceDataProvider dataProvider,
                                      EventItemTransformer transformer) {
        this.dataProvider = dataProvider;
        // Until the provider notifies the observer, both lists stay empty and getCount returns 0.
        dataProvider.registerObserver(observer);
        this.transformer = transformer;
        this.items = new ArrayList<>();
        this.providerPositions = new ArrayList<>();
    }

    private void updateItems() {
        items.clear();
        providerPositions.clear();
        int providerPosition = 0;
        for(DatasourceItem di : dataProvider.getItems()) {
            final EventItem ei = transformer.transform(di);
            if (ei != null) {
                items.add(ei);
                // Example: if provider item 1 of three maps to null, items holds two entries with
                // provider positions 0 and 2.
                providerPositions.add(providerPosition);
            }
            providerPosition++;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public EventItem getItem(int position) {
        final EventItem item = items.get(position);
        item.setSelected(dataProvider.isItemChecked(providerPositions.get(position)));
        return item;
    }
}
