/*
 * Shows a vertical screen of saved favorite businesses: a row with one button that toggles delete
 * mode, and below it a list filled from the "favorites" shared preferences. The constructor builds
 * the button row, then the list, then loads the data. Tapping an item wraps its Business in a form
 * value under this view's control id and pushes that form through the application's form manager.
 * createView builds the view and copies the control id and frame from the control model.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.FavoritesControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.ui.adapters.FavoritesArrayAdapter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

public class FavoritesView extends LinearLayout implements AdapterView.OnItemClickListener, SView<SValue> {

    private String controlId;
    private SnappiiFrame frame;
    private ListView listView;
    private Button buttonDelete;
    private SValue value;

    FavoritesArrayAdapter adapter;

    public FavoritesView(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        addButtonsLayout(context);

        addListView(context);

        // Must run after addListView because it calls listView.setAdapter, and listView is null
        // until addListView creates it.
        initDataFromPreferences();
    }

    public void initDataFromPreferences() {
        SharedPreferences prefs = PreferenceManager.getSharedPreferences("favorites");
        // The store keeps a count under "bizcount" and each business as JSON under "biz0", "biz1",
        // and so on; with a count of 3 the loop reads biz0 to biz2. A missing count gives zero and
        // an empty list.
        int bizcount = prefs.getInt("bizcount", 0);
        List<Business> bizList = new ArrayList<>();
        for (int i = 0; i < bizcount; i++) {
            String jsonBiz = prefs.getString("biz" + i, "");
            // A missing key is read as an empty string, and every entry for which
            // getBusinessFromJson returns null is skipped, so the list can be shorter than
            // bizcount.
            Business biz = Business.getBusinessFromJson(jsonBiz);
            if (biz != null) {
                bizList.add(biz);
            }
        }

        // The toast reports how many entries were actually parsed, not the stored count.
        Toast.makeText(getContext(), bizList.size() + " favorites loaded.", Toast.LENGTH_LONG).show();

        // A new adapter replaces the old one, so calling this again reloads the list from storage.
        adapter = new FavoritesArrayAdapter(this.getContext(), bizList);
        listView.setAdapter(adapter);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public void setValue(SValue value) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is taken from whatever adapter the list holds at the moment of the tap.
        Business biz = (Business) listView.getAdapter().getItem(position);
        SBusinessValue business = new SBusinessValue();
        // The business value always uses the id "nearby-item", while the enclosing form value
        // carries this view's own control id.
        business.setControlId("nearby-item");
        business.setBusiness(biz);

        SFormValue value = new SFormValue(this.getControlId());
        value.addControlValue(business);

        SnappiiApplication.getFormManager().pushForm(value);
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
    public SValue getValue() {
        return value;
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

    /**
     * Builds the view from its control model; the favorites data is already loaded by the
     * constructor before the id and frame are set.
     */
    public static SView createView(Context context, FavoritesControl model) {
        FavoritesView view = new FavoritesView(context);
        view.setControlId(model.getControlId());
        view.setFrame(model.getFrame());
        return view;
    }

    private void addButtonsLayout(Context context) {
        LinearLayout layout = new LinearLayout(this.getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams parms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(parms);
        buttonDelete = new Button(context);
        buttonDelete.setText(Utils.getLocalString("deleteButton", "Delete"));
        buttonDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Flips the adapter's deleting mode, and the button then names the action that
                // ends the current mode: "Done" while deleting, "Delete" otherwise.
                // notifyDataSetChanged redraws the rows so they match the new mode.
                boolean deletingMode = !adapter.isDeletingMode();
                adapter.setDeletingMode(deletingMode);
                if (deletingMode) {
                    buttonDelete.setText(Utils.getLocalString("doneButton", "Done"));
                } else {
                    buttonDelete.setText(Utils.getLocalString("deleteButton", "Delete"));
                }
                adapter.notifyDataSetChanged();
            }

        });
        layout.addView(buttonDelete);
        addView(layout, parms);

    }

    private void addListView(Context context) {
        listView = new ListView(context);
        addView(listView);
        // Item taps are routed to onItemClick on this view.
        listView.setOnItemClickListener(this);

    }
}
