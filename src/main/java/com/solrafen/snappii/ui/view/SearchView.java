/*
 * Provides a search screen for a configured search control: a text field, a search button and a
 * result list. The search type and other settings are looked up in the app config by control id,
 * so that id must be set before setValue, a click or an item tap. setValue fills the field and
 * runs a search at once when the text is not blank. onClick copies the field text into the value
 * and asks the requestor for either businesses or site-limited web results. The results replace
 * the list adapter. Tapping a row pushes a new form that holds either the business or its URL.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.SearchButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SWebViewValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as its own button and row click listener, so all events pass through onClick and
 * onItemClick.
 */
public class SearchView extends RelativeLayout implements View.OnClickListener,AdapterView.OnItemClickListener,SView<SValue> {
    private ListView listView;
    private SystemButton btnSearch;
    private EditText txtSearch;
    private SnappiiFrame frame;
    private NewSnappiiRequestor requestor;
    private SValue value;
    private String controlId;

    public SearchView(Context context) {
        super(context);
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        inflater.inflate(R.layout.search_tab_layout, this, true);

        // The result list uses the platform list id from the inflated layout.
        listView = (ListView)findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        btnSearch = (SystemButton)findViewById(R.id.btn_search);
        txtSearch = (EditText)findViewById(R.id.txt_search);
        txtSearch.setTypeface(StylingUtils.getAppTypeFace());
        txtSearch.setBackgroundResource(R.drawable.input_background);
        btnSearch.setOnClickListener(this);
        // Applies the localized label for the search button under the "searchButton" key.
        localize(this);
    }

    /**
     * Sets the requestor, id and frame before anything can trigger a search, since onClick needs
     * all three.
     */
    public static SView createView(Context context, SearchButton searchButton,NewSnappiiRequestor requestor) {
        SearchView searchView = new SearchView(context);
        searchView.setRequestor(requestor);
        searchView.setControlId(searchButton.getControlId());
        searchView.setFrame(searchButton.getFrame());
        // The top panel is hidden only when all three hold: no online switch, no search bar, and
        // business search type.
        if (searchButton.getShowOnlineSwitch().equals("No")
                && searchButton.getShowSearchBar().equals("No")
                && searchButton.getSearchType().equals("business")) {
            ((RelativeLayout) searchView.findViewById(R.id.search_tab_panel_layout)).setVisibility(GONE);
        }
        return searchView;
    }

    private void localize(View view) {
        ViewUtils.localizeView(view, R.id.btn_search, "searchButton");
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
    public void setValue(SValue value) {
        this.value = value;
        SearchButton searchButton = (SearchButton)SnappiiApplication.getConfig().getControlById(controlId);
        // A forced match takes precedence: with "pizza" configured, the field shows "pizza"
        // whatever the value's text is.
        if (StringUtils.isNotEmpty(searchButton.getForceResultMatch()))
            txtSearch.setText(searchButton.getForceResultMatch());
        else
            txtSearch.setText(value.getTextValue());
        // Searches straight away as if the button were pressed; whitespace-only text such as "  "
        // skips this.
        if (StringUtils.isNotBlank(txtSearch.getText()))
            onClick(this);
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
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
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The new form is keyed by the value's control id, so setValue must have run first.
        SFormValue webSearchFormValue = new SFormValue(getValue().getControlId());
        SearchButton searchButton = (SearchButton)SnappiiApplication.getConfig().getControlById(getControlId());

        // Rows are Business objects in both modes; web results use only their URL.
        Business currentItem = (Business)listView.getAdapter().getItem(i);
        // The match is case-sensitive, and any other search type takes the web branch.
        if ("business".equals(searchButton.getSearchType())) {
            SBusinessValue businessValue = new SBusinessValue();
            businessValue.setControlId("nearby-item");
            businessValue.setBusiness(currentItem);
            webSearchFormValue.addControlValue(businessValue);
        } else {
            SWebViewValue url = new SWebViewValue();
            url.setControlId("web-item");
            url.setUrl(currentItem.getUrl());
            webSearchFormValue.addControlValue(url);
        }
        SnappiiApplication.getFormManager().pushForm(webSearchFormValue);
    }

    @Override
    public void onClick(View v) {
        SearchButton searchButton = (SearchButton)SnappiiApplication.getConfig().getControlById(getControlId());


        // Writes the field text back first, so the query below and later reads of the value match
        // what the user typed.
        value.setTextValue(txtSearch.getText().toString());

        // Only success is handled here, and it replaces the whole list.
        BaseAsyncHandler<List<Business>> asyncHandler = new BaseAsyncHandler<List<Business>>() {
            @Override
            public void onSuccess(List<Business> result) {
                renderView(result);
            }
        };
        // Business searches are sent even for blank text; web searches are skipped when the text
        // is blank.
        if ("business".equals(searchButton.getSearchType())) {
            requestor.getBusinessesListFromGoogle(value.getTextValue(), asyncHandler);
        } else {
            if (StringUtils.isNotBlank(value.getTextValue())) {
                // Narrows the query to one site, e.g. "coffee" with website W becomes "coffee
                // site:W".
                String result = value.getTextValue() + " site:" + searchButton.getWebsiteUrl();
                requestor.getSiteFromGoogle(result, asyncHandler);
            }
        }
    }

    private void renderView(List<Business> businesses) {
        SearchButton searchButton = (SearchButton)SnappiiApplication.getConfig().getControlById(getControlId());

        // Shows the count with a type word, e.g. five results in business mode read "5 business
        // loaded", otherwise "5 items loaded".
        Toast.makeText(getContext(),businesses.size()+("business".equals(searchButton.getSearchType())?" business ":
                " items ")+"loaded", Toast.LENGTH_LONG).show();
        // A new adapter is built on every render, so the previous results are dropped.
        NearbyListArrayAdapter adapter = new NearbyListArrayAdapter(getContext(), businesses);
        listView.setAdapter(adapter);
    }
}
