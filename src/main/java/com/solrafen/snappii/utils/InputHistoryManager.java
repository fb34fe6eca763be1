/*
 * Stores, per control id, the values typed into inputs, most recent first, in the app preferences,
 * and feeds them to inputs as filtered drop-down suggestions. setInputHistory attaches an adapter
 * built from a copy of the stored list; addInputHistory later saves the input's current value and
 * adds it to the input's own items when new.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.ui.adapters.FilteredItemsAdapterBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the values typed into inputs that save their history (per control id, in the app prefs)
 * and hands them to the inputs as drop-down suggestions.
 */
public class InputHistoryManager {

    public static void setInputHistory(String controlId, HasInputHistory input) {
        // A copy is handed to the adapter, so later changes to the stored history do not touch it.
        List<String> history = new ArrayList<>(getHistory(controlId));
        input.setHistoryAdapter(new HistoryAdapter(SnappiiApplication.getContext(), history));
    }

    public static void addToHistory(String controlId, String text) {
        List<String> history = new ArrayList<>(getHistory(controlId));
        // Removing before inserting at the front moves a repeated value to the top: [b, a] plus a
        // gives [a, b].
        history.remove(text);
        history.add(0, text);
        getAppPrefs().setHistoryForControl(controlId, history);
    }

    public static void addInputHistory(String controlId, HasInputHistory input) {
        String text = input.getCurrentValue();
        // Blank or null values are never saved.
        if (StringUtils.isBlank(text)) {
            return;
        }
        addToHistory(controlId, text);
        // The input's items only gain values they lack, so the drop-down shows no duplicates,
        // though their order is not refreshed.
        if (!input.getHistoryItems().contains(text)) {
            input.addHistoryItem(text);
        }
    }

    private static List<String> getHistory(String controlId) {
        return getAppPrefs().getHistoryForControl(controlId);
    }

    private static AppPrefs getAppPrefs() {
        return SnappiiApplication.getInstance().getAppModule().getAppPrefsProvider().getAppPrefs();
    }

    private static class HistoryAdapter extends FilteredItemsAdapterBase<String> {

        HistoryAdapter(Context context, List<String> items) {
            super(context, items);
        }

        @Override
        public boolean isItemSatisfyFilter(String item, String filterText) {
            // A substring match against the lowercased item.
            return item.toLowerCase().contains(filterText);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one, otherwise inflates the platform's
            // one-line drop-down row.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            }
            view.setText((String) getItem(position));
            return view;
        }
    }
}
