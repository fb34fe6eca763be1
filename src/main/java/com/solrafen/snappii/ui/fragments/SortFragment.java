/*
 * Shows a dialog of sort options for an advanced list control and saves the user's choice on that
 * control. onCreateView finds the control through the "advancedListId" argument. It builds a
 * working list either from the control's existing client sort options or from the sortable fields
 * of its data source, and passes that list to a SortItemArrayAdapter. The sort button reads the
 * adapter's list back, stores it on the control (or null when nothing is checked), calls the
 * optional Refreshable and closes. onResume attaches drag-and-drop listeners when the list view
 * supports them, so rows can be reordered through the adapter.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.adapters.SortItemArrayAdapter;
import com.solrafen.snappii.ui.view.draganddrop.DragListener;
import com.solrafen.snappii.ui.view.draganddrop.DragNDropListView;
import com.solrafen.snappii.ui.view.draganddrop.DropListener;
import com.solrafen.snappii.ui.view.draganddrop.RemoveListener;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class SortFragment extends DialogFragment {

    private ListView listView;
    private AdvancedControl advancedControl;
    /**
     * Null means the control has no saved client sort, which makes onCreateView build options from
     * the data source fields instead.
     */
    private List<SortOption> clientSortOptionList = null;
    private Refreshable refreshable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config config = SnappiiApplication.getConfig();
        // Without a config no control or data source can be looked up, so no view is created.
        if (config == null) {
            Timber.d("Config is null");
            return null;
        }
        View layout = inflater.inflate(R.layout.sort_layout, container, false);

        // requestFeature only works before the window's content is set, so it is called here while
        // the view is still being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        listView = (ListView) layout.findViewById(R.id.list);
        Bundle args = getArguments();
        // The cast requires the id in the arguments to name an AdvancedControl.
        advancedControl = (AdvancedControl) config.getControlById(args.getString("advancedListId"));
        DataSource currentDataSource = config.getDataSourceById(advancedControl.getDataSourceId());
        clientSortOptionList = advancedControl.getClientSortOptions();
        ArrayList<SortOption> sort = new ArrayList<>();
        // With no saved options, each sortable field gets one SortOption that has only its field
        // id set, in the map's iteration order.
        if (clientSortOptionList == null) {
            for (Map.Entry<String, DataField> entry:currentDataSource.getFields().entrySet()) {
                DataField df = entry.getValue();
                if (df.isSortable()) {
                    SortOption newSort = new SortOption();
                    newSort.setFieldId(df.getId());
                    sort.add(newSort);
                }
            }
        } else {
            for (SortOption option:clientSortOptionList) {
                // Each saved option is wrapped in a new SortOption, and the adapter gets its own
                // list rather than the control's list.
                sort.add(new SortOption(option));
            }
        }
        SortItemArrayAdapter sortAdapter = new SortItemArrayAdapter(getActivity(),
                                                                              currentDataSource,
                                                                              sort,
                                                                              advancedControl);

        listView.setAdapter(sortAdapter);

        SystemButton btn = (SystemButton) layout.findViewById(R.id.sort_button);
        btn.setText(Utils.getLocalString("sortButton"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clientSortOptionList == null) {
                    clientSortOptionList = new ArrayList<>();
                }

                clientSortOptionList.clear();

                clientSortOptionList = ((SortItemArrayAdapter) listView.getAdapter()).getSortOptionList();
                // Counts the checked rows. For example, three rows with one checked give 1 and the
                // list is kept, while zero checked sets the list to null so the control has no
                // client sort.
                int selectedCount = 0;
                for (SortOption sortOption:clientSortOptionList) {
                    if (sortOption.isChecked()) {
                        selectedCount++;
                    }
                }
                if (selectedCount == 0) {
                    clientSortOptionList = null;
                }
                advancedControl.setClientSortOptions(clientSortOptionList);

                // The refresh is optional, and without setRefreshable the choice is stored but
                // nothing is redrawn here.
                if (refreshable != null) {
                    refreshable.refresh();
                }

                dismiss();
            }
        });
        ViewUtils.setBackgroundDrawable(layout, new ColorDrawable(SnappiiApplication.getAppTheme()
                                                                         .getBackgroundColor()));
        return layout;
    }

    /**
     * Hands the reorder to the adapter, then redraws the visible rows so the moved item shows in
     * its new slot.
     */
    private DropListener mDropListener = new DropListener() {
        @Override
        public void onDrop(int from, int to) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof SortItemArrayAdapter) {
                ((SortItemArrayAdapter) adapter).onDrop(from, to);
                listView.invalidateViews();
            }
        }
    };

    private RemoveListener mRemoveListener = new RemoveListener() {
    };

    /**
     * While a row is dragged it is hidden and tinted, and its earlier drawing-cache color is kept
     * so onStopDrag can restore it.
     */
    private DragListener mDragListener = new DragListener() {

        int backgroundColor = 0xe0103010;
        int defaultBackgroundColor;

        @Override
        public void onDrag(int x, int y, ListView listView) {
        }

        @Override
        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            // Captured before the tint is applied. It is a single field, so it holds the color of
            // one drag at a time.
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
            itemView.setBackgroundColor(backgroundColor);
        }

        @Override
        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(defaultBackgroundColor);
        }

    };

    @Override
    public void onResume() {
        super.onResume();
        // When config was null, listView is still null and this check skips wiring. A plain
        // ListView just displays the options without drag support.
        if (listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(mDropListener);
            ((DragNDropListView) listView).setRemoveListener(mRemoveListener);
            ((DragNDropListView) listView).setDragListener(mDragListener);
        }
    }

    /**
     * Must be set before the sort button is pressed for the list to be refreshed.
     */
    public void setRefreshable(Refreshable refreshable) {
        this.refreshable = refreshable;
    }
}
