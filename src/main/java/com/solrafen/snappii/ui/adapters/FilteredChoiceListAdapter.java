/*
 * Backs a single- or multiple-choice dialog list whose rows can be narrowed by a text filter,
 * while checked state is kept separately by key. The constructor drops items whose transformer key
 * repeats, keeps the rest in items, and copies them to filteredItems, which is what the list
 * displays. filter rebuilds that copy by matching, case-insensitively, the start of the label or
 * of any space-separated word. Checked state lives in checkedKeys rather than the ListView, so it
 * survives filtering. A click maps the visible row back to its index in items and goes through
 * setNonFilteredItemCheck, which notifies the ChoicesListener.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class FilteredChoiceListAdapter<T> extends BaseAdapter {
    public interface ChoicesListener<T> {
        void itemCheckedChanged(FilteredChoiceListAdapter<T> adapter, int position, boolean checked);
        void choicesListChanged(FilteredChoiceListAdapter<T> adapter);
    }

    /**
     * Turns an item into the label shown in its row and the key used for de-duplication and
     * checked state.
     */
    public interface ChooseItemTransformer<T> {
        String getLabel(T object);
        String getKey(T object);
        Set<String> getKeys(Set<T> objects);
        Set<String> getLabels(Set<T> objects);
    }

    private List<T> items;
    private List<T> filteredItems;
    private Set<String> checkedKeys = new LinkedHashSet<>();
    private final ChooseItemTransformer<T> transformer;

    private LayoutInflater inflater;
    private int resource;
    private ChoicesListener<T> choicesListener;
    private boolean isFiltered = false;
    private String filter;

    public Set<T> getCheckedItems() {
        // Walks the full unfiltered list, so items hidden by the current filter are still
        // returned, in list order.
        Set<T> result = new LinkedHashSet<>();
        for (T item : items) {
            if (isChecked(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public FilteredChoiceListAdapter(Context context, boolean multipleChoice, Collection<T> items, Set<String> checkedKeys, ChooseItemTransformer<T> transformer) {
        this.transformer = transformer;

        //Create an inflater
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Create resource
        if (multipleChoice) {
            // Both platform layouts are a single checkable text row, which createViewFromResource
            // casts to TextView and getView finds as text1.
            resource = android.R.layout.select_dialog_multichoice;
        } else {
            resource = android.R.layout.select_dialog_singlechoice;
        }

        // Duplicates are removed first, so each position in items refers to a distinct key.
        this.items = new ArrayList<>(applyDistinctFilter(items, transformer));
        this.filteredItems = new ArrayList<>(this.items);


        setCheckedKeys(checkedKeys);
    }

    /**
     * Keeps the first item for each key and drops later ones; for keys a, b, a, the result is the
     * first a and then b. The HashSet records the keys already seen.
     */
    private static <T> ArrayList<T> applyDistinctFilter(Collection<T> items, ChooseItemTransformer<T> transformer) {
        Set<String> uniqueSet = new HashSet<>();
        ArrayList<T> result = new ArrayList<>();

        for(T item : items) {
            String key = transformer.getKey(item);
            if(!uniqueSet.add(key)) {
                continue;
            }
            result.add(item);
        }

        return result;
    }

    /**
     * Guards the copies of items taken during a rebuild.
     */
    private final Object mLock = new Object();

    public void filter(String filterStr){
        filter = filterStr;
        rebuildItems();
    }

    public void clearFilter(){
        // An empty string makes rebuildItems show every item again.
        filter("");
    }

    /**
     * Null or empty filter text shows all items. Otherwise matching is lower-cased: "new" accepts
     * "New York" by its start and "Old new town" by its second word, but not "Renewal". Order from
     * items is preserved, and the list is invalidated at the end.
     */
    private void rebuildItems(){
        filteredItems.clear();

        if(filter==null || filter.length() == 0){
            isFiltered = false;
            synchronized (mLock) {
                filteredItems.addAll(items);
            }
        }else{
            isFiltered = true;
            String lowerFilter = filter.toLowerCase();
            List<T> values;

            synchronized (mLock) {
                values = new ArrayList<>(items);
            }

            final int count = values.size();

            for (T each : values) {
                T value = each;
                boolean isSatisfy = false;
                String valueText = transformer.getLabel(value).toLowerCase();

                if (valueText.startsWith(lowerFilter)) {
                    isSatisfy = true;
                } else {
                    String[] words = valueText.split(" ");
                    final int wordCount = words.length;

                    for (int k = 0; k < wordCount; k++) {
                        if (words[k].startsWith(lowerFilter)) {
                            isSatisfy = true;
                            break;
                        }
                    }
                }

                if (isSatisfy) {
                    filteredItems.add(value);
                }
            }
        }

        notifyDataSetInvalidated();
    }

    public void setChoicesListener(ChoicesListener<T> choicesListener) {
        this.choicesListener = choicesListener;
    }

    /**
     * The position indexes the unfiltered items, not the visible rows. Checking adds the key
     * unless StringUtils.containsTrimSpaces reports it already present; unchecking removes the key
     * as given.
     */
    public void setNonFilteredItemCheck(int position, boolean checked) {
        T item = getNotFilteredItem(position);
        String key = transformer.getKey(item);
        if (checked) {
            if (!StringUtils.containsTrimSpaces(checkedKeys, key)) {
                checkedKeys.add(key);
            }
        } else {
            checkedKeys.remove(key);
        }
        notifyDataSetChanged();
        if (choicesListener != null) {
            choicesListener.itemCheckedChanged(this, position, checked);
        }
    }

    public Set<String> getCheckedKeys() {
        // Returns the live set, not a copy, so a caller that changes it changes the adapter's
        // checked state.
        return checkedKeys;
    }

    public void setCheckedKeys(Set<String> checkedKeys) {
        // A null argument empties the current set in place. Otherwise the set is replaced by a
        // copy, so later changes to the caller's set do not reach the adapter.
        if (checkedKeys == null) {
            this.checkedKeys.clear();
        } else {
            this.checkedKeys = new LinkedHashSet<>(checkedKeys);
        }
        notifyDataSetChanged();
        if (choicesListener != null) {
            choicesListener.choicesListChanged(this);
        }
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public T getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isChecked(T item) {
        // Membership is tested through StringUtils.containsTrimSpaces rather than plain contains.
        String key = transformer.getKey(item);
        return StringUtils.containsTrimSpaces(getCheckedKeys(), key);
    }

    public long getNotFilteredItemId(int position) {
        return position;
    }

    public T getNotFilteredItem(int position) {
        return items.get(position);
    }

    /**
     * Reuses convertView when one is given. The whole row must be a TextView; any other root type
     * is logged and turned into IllegalStateException.
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent,
            int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            text = (TextView) view;
        } catch (ClassCastException e) {
            Timber.e("You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        T item = getItem(position);
        text.setText(transformer.getLabel(item));

        return view;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The parent is assumed to be a ListView, and its choice mode decides the single-choice
        // behavior below.
        final ListView listView = ((ListView)parent);

        View view = createViewFromResource(position, convertView, parent, resource);

        final T item = getItem(position);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = isChecked(item);

                // In single-choice mode, clicking an unchecked row first clears every key, so only
                // the clicked item ends up checked. Clicking the already checked row just unchecks
                // it.
                if(listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE && !checked){
                    checkedKeys.clear();

                    if (choicesListener != null) {
                        choicesListener.choicesListChanged(FilteredChoiceListAdapter.this);
                    }
                }

                // Finds the row's item in the unfiltered list by reference, giving the position
                // that setNonFilteredItemCheck expects; filteredItems is filled from items, so the
                // same object is there.
                int notFilteredPosition = 0;
                while (items.get(notFilteredPosition) != item) {
                    notFilteredPosition++;
                }
                setNonFilteredItemCheck(notFilteredPosition, !checked);

            }
        });

        // Both the ListView's checked state and the row's Checkable are synced from checkedKeys on
        // every bind, because a recycled row may carry another item's state.
        String key = transformer.getKey(item);
        boolean isChecked = checkedKeys.contains(key);
        listView.setItemChecked(position, isChecked);

        Checkable ctv = (Checkable) view.findViewById(android.R.id.text1);

        if(ctv!=null){
            ctv.setChecked(isChecked);
        }

        return view;
    }
}
