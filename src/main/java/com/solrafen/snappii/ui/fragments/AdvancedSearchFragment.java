/*
 * Shows a dialog in which the user builds an advanced search over the searchable fields of the
 * data source behind an AdvancedControl, found through the "guid" argument. onCreate builds or
 * restores a map from field id to WhereItem. Each onStart clears the container and regenerates one
 * block per field: a label, a condition spinner, inputs chosen by field type, and an AND/OR
 * spinner between fields. Spinner listeners and text watchers write straight into the WhereItem
 * objects held in the map, so the rows read and edit that shared state. Search hands the ready
 * items to the control and refreshes the Refreshable given through setRefreshable, Clear rebuilds
 * the map, and location picking goes out to LocationInActivity and comes back through
 * onActivityResult.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.adapters.AdvancedSearchSpinnerAdapter;
import com.solrafen.snappii.ui.listeners.SearchValueChangeListener;
import com.solrafen.snappii.ui.view.SDateInputView;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.SLocationInputView;
import com.solrafen.snappii.ui.view.styled.SSpinnerAdapter;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SLocationValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * The arguments bundle must hold "guid" naming an AdvancedControl in the global Config, because
 * onCreate reads the bundle, casts the control and asks it for its data source id directly.
 */
public class AdvancedSearchFragment extends DialogFragment {

    private Config config;
    private DataSource dataSource;
    private Refreshable refreshable;
    private DisplayMetrics displayMetrics;
    private View view;
    /**
     * Maps DataField id to its WhereItem; initQueryItemMap builds it as a LinkedHashMap, and the
     * Search button walks its values in that order.
     */
    private Map<String, WhereItem> searchQueryItemMap;
    /**
     * Field id of the location row whose view was last tapped; onActivityResult uses it to find
     * the WhereItem that receives the picked point, and it is saved with the instance state so it
     * outlives a recreation while the picker is open.
     */
    private String imageItemId;
    /**
     * Set only when onCreate received a saved state; onActivityResult uses it to decide whether to
     * rebuild the rows itself.
     */
    private boolean fromSavedState = false;
    private AdvancedControl advancedControl;
    private Button buttonCancel;
    private Button buttonClear;
    private Button buttonSearch;
    /**
     * Read from the application on every onStart; createLocationInput writes it into each location
     * item under "distanceUnit".
     */
    private String distanceUnit;
    /**
     * Null until the first generateLayout, which is why onStart checks it before clearing old
     * rows.
     */
    private LinearLayout mainVerticalLayout;

    /**
     * Each condition list begins with DEFAULT_VALUE, the choice that hides a row's inputs and that
     * the Search button does not treat as an error when the row is not ready.
     */
    private static final AdvancedSearchCondition[] ARRAY_TEXT_SPINNER = {
            AdvancedSearchCondition.DEFAULT_VALUE,
            AdvancedSearchCondition.EQUALS,
            AdvancedSearchCondition.NOT_EQUALS,
            AdvancedSearchCondition.CONTAINS,
            AdvancedSearchCondition.DOES_NOT_CONTAIN};

    /**
     * Numbers, dates and times share this list; RANGE is the only entry that keeps the second
     * ("to") box visible.
     */
    private static final AdvancedSearchCondition[] ARRAY_TIME_NUMBER_SPINNER = {
            AdvancedSearchCondition.DEFAULT_VALUE,
            AdvancedSearchCondition.EQUALS,
            AdvancedSearchCondition.NOT_EQUALS,
            AdvancedSearchCondition.GREATER,
            AdvancedSearchCondition.LESS,
            AdvancedSearchCondition.GREATER_OR_EQUAL,
            AdvancedSearchCondition.LESS_OR_EQUAL,
            AdvancedSearchCondition.RANGE};

    /**
     * Location rows offer only distance conditions; the distance itself goes into the item's
     * "distance" value.
     */
    private static final AdvancedSearchCondition[] ARRAY_LOCATION_SPINNER = {
            AdvancedSearchCondition.DEFAULT_VALUE,
            AdvancedSearchCondition.BEYOND_X_MILES,
            AdvancedSearchCondition.WITHIN_X_MILES};

    /**
     * Boolean rows allow only equality tests, against the "true" or "false" text picked in the
     * chooser.
     */
    private static final AdvancedSearchCondition[] ARRAY_BOOLEAN_SPINNER = {
            AdvancedSearchCondition.DEFAULT_VALUE,
            AdvancedSearchCondition.EQUALS,
            AdvancedSearchCondition.NOT_EQUALS};

     /**
      * Enum rows allow only equality tests, against one of the field's enum values picked in the
      * chooser.
      */
     private static final AdvancedSearchCondition[] ARRAY_ENUM_SPINNER = {
            AdvancedSearchCondition.DEFAULT_VALUE,
            AdvancedSearchCondition.EQUALS,
            AdvancedSearchCondition.NOT_EQUALS};

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the map into a LinkedHashMap so the Bundle gets a Serializable map; every
        // WhereItem in it must therefore be serializable, and the key must match the one onCreate
        // reads back.
        outState.putSerializable("search-query-tems-map", new LinkedHashMap<>(searchQueryItemMap));
        outState.putString("image-item-id", imageItemId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resolves the control and its data source from the global Config on every creation,
        // before deciding between restoring and building the map.
        super.onCreate(savedInstanceState);

        config = SnappiiApplication.getConfig();
        displayMetrics = getResources().getDisplayMetrics();
        Bundle bundle = getArguments();
        String guid = bundle.getString("guid");

        advancedControl = (AdvancedControl) config.getControlById(guid);
        dataSource = config.getDataSourceById(advancedControl.getDataSourceId());

        if (savedInstanceState != null) {
            fromSavedState = true;
            //noinspection unchecked
            searchQueryItemMap = (HashMap<String, WhereItem>) savedInstanceState.getSerializable("search-query-tems-map");
            // The empty-string default keeps imageItemId non-null when no location pick was in
            // progress.
            imageItemId = savedInstanceState.getString("image-item-id", StringUtils.EMPTY);
        } else {
            // Builds the map only when this instance holds none yet, so an existing map and the
            // user's edits in it are kept.
            if (searchQueryItemMap == null) {
                searchQueryItemMap = initQueryItemMap(advancedControl, dataSource);
            }
        }

    }

    /**
     * Builds the map in two passes. The first pass adds the where items already stored on the
     * control, so a reopened dialog shows the last search. The second adds a blank WhereItem for
     * each searchable field not yet covered. Example: stored items for fields A and C and
     * searchable fields A, B, C give entries A (stored), C (stored), B (new), in that order.
     * Stored items for fields that are not searchable also stay in the map, so the Search button
     * still walks them although generateLayout draws no row for them.
     */
    private Map<String,WhereItem> initQueryItemMap(AdvancedControl advancedControl, DataSource dataSource) {
        Map<String, WhereItem> queryItemMap = new LinkedHashMap<>();
        List<WhereItem> whereItems = advancedControl.getAdvancedSearchWhereItems();
        // The control holds null after a Clear, or after a Search in which no item was ready.
        if (whereItems != null) {
            for (WhereItem whereItem : whereItems) {
                queryItemMap.put(whereItem.getField().getId(), whereItem);
            }
        }
        for (DataField dataField: dataSource.getSearchableFields()) {
            // Adds an entry only when the field id is absent, so a stored item is never replaced
            // by a blank one.
            if (queryItemMap.get(dataField.getId()) == null) {
                queryItemMap.put(dataField.getId(), new WhereItem(dataField));
            }
        }
        return queryItemMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the shell is built here; the field rows come later from generateLayout in onStart,
        // which relies on view and the three buttons being set in this method.
        view = inflater.inflate(R.layout.advanced_search, container, false);
        view.setBackgroundColor(SnappiiApplication.getAppTheme().getBackgroundColor());

        View headerView = view.findViewById(R.id.header);
        headerView.setBackgroundColor(SnappiiApplication.getAppTheme().getNavBarColor());

        buttonCancel = (Button) view.findViewById(R.id.cancel);
        buttonClear = (Button) view.findViewById(R.id.clear);
        buttonSearch = (Button) view.findViewById(R.id.search);

        // requestFeature must be called before the dialog window gets its content, which
        // DialogFragment sets after onCreateView returns, so dropping the title bar has to happen
        // here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    @Override
    public void onStart() {
        // Rebuilds every row each time the dialog starts, including a return from
        // LocationInActivity, so the views show the current WhereItem values.
        super.onStart();

        if (mainVerticalLayout != null) {
            // Without this, a second onStart would append a full second set of rows below the
            // first.
            mainVerticalLayout.removeAllViews();
        }

        distanceUnit = SnappiiApplication.getInstance().getDistanceUnits();
        generateLayout();
    }

    /**
     * Text and address fields get one free-text box bound to the item's "single" value; the shared
     * spinner listener hides it while DEFAULT_VALUE is chosen.
     */
    private void createTextInput(Spinner spinner, WhereItem item, RelativeLayout rl) {
        ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter(
                getActivity(), android.R.layout.simple_spinner_item, ARRAY_TEXT_SPINNER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // getPosition looks the stored condition up in the adapter, so the spinner reopens on the
        // condition the item holds.
        spinner.setSelection(adapter.getPosition(item.getCondition()));

        SEditTextView editText = new SEditTextView(getActivity(), "defaultInputTheme");
        editText.setTypeface(StylingUtils.getAppTypeFace());
        editText.setRequired(true);
        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The stored text is set before the watcher is attached, so loading it does not run
        // SearchValueChangeListener and write it back.
        editText.setText(item.getQueryVarValue("single"));
        editText.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        editText.addTextChangedListener(new SearchValueChangeListener(item, "single"));
        rl.addView(editText);

        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, editText));
    }

    /**
     * Numeric fields get two number boxes: the first holds "single" (the value, or the start of a
     * range) and the second holds "to", shown only for RANGE.
     */
    private void createNumberInput(Spinner spinner, WhereItem item, RelativeLayout rl) {
        ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter(
                getActivity(), android.R.layout.simple_spinner_item, ARRAY_TIME_NUMBER_SPINNER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        SEditTextView textBox1 = new SEditTextView(getActivity(), "defaultInputTheme");
        textBox1.setRequired(true);
        // The first box needs an id so the second can be placed with RelativeLayout.BELOW; the id
        // is taken from the current millisecond of the clock.
        textBox1.setId(Calendar.getInstance().get(Calendar.MILLISECOND));
        textBox1.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        textBox1.setLayoutParams(rp1);
        rl.addView(textBox1);

        SEditTextView textBox2 = new SEditTextView(getActivity(), "defaultInputTheme");
        textBox2.setRequired(true);
        textBox2.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp2.addRule(RelativeLayout.BELOW, textBox1.getId());
        textBox2.setLayoutParams(rp2);
        rl.addView(textBox2);

        // TYPE_CLASS_NUMBER with no sign or decimal flags accepts digits only, so values such as
        // -3 or 2.5 cannot be typed.
        textBox1.setInputType(InputType.TYPE_CLASS_NUMBER);
        textBox2.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Values are loaded before the watchers are attached, so restoring them does not echo back
        // into the item.
        textBox1.setText(item.getQueryVarValue("single"));
        textBox2.setText(item.getQueryVarValue("to"));

        // Both boxes first follow the DEFAULT_VALUE rule, then the check below hides "to" for
        // every other condition except RANGE; for example, GREATER shows only the first box and
        // RANGE shows both.
        textBox1.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        textBox2.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);

        textBox1.addTextChangedListener(new SearchValueChangeListener(item, "single"));
        textBox2.addTextChangedListener(new SearchValueChangeListener(item, "to"));

        if (!AdvancedSearchCondition.RANGE.equals(item.getCondition())) {
            textBox2.setVisibility(View.GONE);
        }
        // The stored condition is selected only once all views exist, and the listener below
        // receives both boxes so it can switch them later.
        spinner.setSelection(adapter.getPosition(item.getCondition()));
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, textBox1, textBox2));
    }

    /**
     * Date, time and datetime fields use two picker views instead of typed text; fieldType tells
     * createDateTimeOnClickListener which format each view gets.
     */
    private void createDateInput(Spinner spinner, WhereItem item, RelativeLayout rl, String fieldType) {
        ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter(
                getActivity(), android.R.layout.simple_spinner_item, ARRAY_TIME_NUMBER_SPINNER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Converts 5dp into pixels for the margins; on a screen with density 2.0 this gives 10
        // pixels.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
        SDateInputView textBox1 = new SDateInputView(getActivity(), "defaultInputTheme");
        textBox1.setRequired(true);
        textBox1.setBackgroundResource(android.R.drawable.edit_text);
        // As in createNumberInput, the first view gets an id so the second can be placed below it.
        textBox1.setId(Calendar.getInstance().get(Calendar.MILLISECOND));
        textBox1.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rp1.setMargins(pixels, pixels, pixels, pixels);
        textBox1.setLayoutParams(rp1);
        rl.addView(textBox1);


        SDateInputView textBox2 = new SDateInputView(getActivity(), "defaultInputTheme");
        textBox2.setRequired(true);
        textBox2.setBackgroundResource(android.R.drawable.edit_text);
        textBox2.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp2.addRule(RelativeLayout.BELOW, textBox1.getId());
        rp2.setMargins(pixels,pixels,pixels,pixels);
        textBox2.setLayoutParams(rp2);
        rl.addView(textBox2);

        // TYPE_NULL and the non-focusable state keep the soft keyboard away, so a value can only
        // come from the view's own click handling.
        textBox1.setInputType(InputType.TYPE_NULL);
        textBox2.setInputType(InputType.TYPE_NULL);
        textBox1.setFocusable(false);
        textBox2.setFocusable(false);

        // Must run before the stored values are applied below, because it replaces each view's
        // value with an empty SCalendarValue in the right format.
        createDateTimeOnClickListener(textBox1, fieldType);
        createDateTimeOnClickListener(textBox2, fieldType);

        String single = item.getQueryVarValue("single");
        // A null stored value is passed as an empty string; when parsing returns null, the box
        // keeps the empty value set above.
        Calendar cal1 = DateTimeUtils.parseLocalDateTime(item.getField().getFieldType(), single != null ? single : StringUtils.EMPTY);
        if (cal1 != null) {
            // Reuses the view's own SCalendarValue, so the format chosen by
            // createDateTimeOnClickListener is kept and only the calendar and the non-empty flag
            // change.
            SCalendarValue value1 = textBox1.getValue();
            value1.setEmpty(false);
            value1.setCalendar(cal1);
            textBox1.setValue(value1);
        }
        String to = item.getQueryVarValue("to");
        Calendar cal2 = DateTimeUtils.parseLocalDateTime(item.getField().getFieldType(), to != null ? to : StringUtils.EMPTY);
        if (cal2 != null) {
            SCalendarValue value2 = textBox2.getValue();
            value2.setEmpty(false);
            value2.setCalendar(cal2);
            textBox2.setValue(value2);
        }

        // The watchers are attached after the stored dates are set, so filling them in does not
        // fire the watchers.
        textBox1.addTextChangedListener(new SearchValueChangeListener(item, "single"));
        textBox2.addTextChangedListener(new SearchValueChangeListener(item, "to"));
        textBox1.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        textBox2.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        if (!AdvancedSearchCondition.RANGE.equals(item.getCondition())) {
            textBox2.setVisibility(View.GONE);
        }
        spinner.setSelection(adapter.getPosition(item.getCondition()));
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, textBox1, textBox2));
    }

    /**
     * Location fields get a distance box on the left and a location view to its right. The
     * distance goes to "distance", the unit to "distanceUnit", and the point to "location" in the
     * "lat,lng" form that onActivityResult writes.
     */
    private void createLocationInput(Spinner spinner, WhereItem item, RelativeLayout rl) {
        ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter(
                getActivity(), android.R.layout.simple_spinner_item, ARRAY_LOCATION_SPINNER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        SEditTextView textBox = new SEditTextView(getActivity(), "defaultInputTheme");
        textBox.setRequired(true);
        // The id lets the location view be placed RIGHT_OF this box.
        textBox.setId(Calendar.getInstance().get(Calendar.MILLISECOND));
        textBox.setTypeface(StylingUtils.getAppTypeFace());

        // The box is 100dp wide with 5dp margins, both converted to pixels for the current screen
        // density.
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
        int pixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);

        RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rp1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rp1.topMargin = pixels;
        rp1.rightMargin = pixels;
        textBox.setLayoutParams(rp1);
        textBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        rl.addView(textBox);
        textBox.setText(item.getQueryVarValue("distance"));
        textBox.addTextChangedListener(new SearchValueChangeListener(item, "distance"));
        // Written on every build, so the item carries the unit read at the last onStart even if
        // the user never edits this row.
        item.setQueryVarValue("distanceUnit", distanceUnit);

        SLocationInputView imageLocationDetails = new SLocationInputView(getActivity());
        imageLocationDetails.setRequired(true);
        width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, displayMetrics);
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, displayMetrics);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(height, width);
        rp.addRule(RelativeLayout.RIGHT_OF, textBox.getId());
        rp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        rp.topMargin = pixels;
        imageLocationDetails.setLayoutParams(rp);
        rl.addView(imageLocationDetails);
        // Tapping the view sends this row's field id to LocationViewListener, which opens the
        // picker.
        imageLocationDetails.setOnClickListener(new LocationViewListener(item.getField().getId()));
        // Starts from an empty value and fills in coordinates only when the item holds a non-empty
        // "location" string, parsed back from the "lat,lng" text.
        SLocationValue value = SLocationValue.createEmpty();
        if (!StringUtils.isEmpty(item.getQueryVarValue("location"))) {
            SLocationValue locationValue = LocationUtils.parseLocation(item.getQueryVarValue("location"), null);
            double latitude = locationValue.getLatitude();
            double longitude = locationValue.getLongitude();
            value.setLatitude(latitude);
            value.setLongitude(longitude);
            value.setEmpty(false);
        }
        imageLocationDetails.setValue(value);
        // Both views hide for DEFAULT_VALUE. The listener below receives the location view as its
        // mapView, which is shown or hidden with the distance box but is not affected by the RANGE
        // rule.
        textBox.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        imageLocationDetails.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        spinner.setSelection(adapter.getPosition(item.getCondition()));
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, textBox, imageLocationDetails));
    }

    /**
     * Boolean fields use a read-only box filled through a true/false chooser; the text "true" or
     * "false" becomes the item's "single" value.
     */
    private void createBooleanInput(Spinner spinner, WhereItem item, RelativeLayout rl) {
        ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter(
                getActivity(), android.R.layout.simple_spinner_item, ARRAY_BOOLEAN_SPINNER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getPosition(item.getCondition()));

        SEditTextView editText = new SEditTextView(getActivity(), "defaultInputTheme");
        editText.setRequired(true);
        editText.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        editText.setLayoutParams(rp);
        // Without a keyboard or focus, a tap reaches the click listener set in
        // connectBooleanOnClickListener instead of starting text entry.
        editText.setInputType(InputType.TYPE_NULL);
        editText.setFocusable(false);
        rl.addView(editText);

        editText.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        // Text first, watcher second, so the stored value is not written back to the item while
        // loading.
        editText.setText(item.getQueryVarValue("single"));
        editText.addTextChangedListener(new SearchValueChangeListener(item, "single"));
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, editText));

        connectBooleanOnClickListener(editText);
    }

    /**
     * Enum fields work like booleans, but the chooser lists the field's own enum values.
     */
    private void createEnumInput(DataField field, Spinner spinner, WhereItem item, RelativeLayout rl) {
        ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter(
                getActivity(), android.R.layout.simple_spinner_item, ARRAY_ENUM_SPINNER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getPosition(item.getCondition()));

        SEditTextView editText = new SEditTextView(getActivity(), "defaultInputTheme");
        editText.setRequired(true);
        editText.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        editText.setLayoutParams(rp);
        // The box cannot be typed into, so values can only come from the enum chooser wired at the
        // end of this method.
        editText.setInputType(InputType.TYPE_NULL);
        editText.setFocusable(false);
        rl.addView(editText);

        editText.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
        editText.setText(item.getQueryVarValue("single"));
        editText.addTextChangedListener(new SearchValueChangeListener(item, "single"));
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, editText));

        connectEnumOnClickListener(field, editText);
    }

    /**
     * Builds the blocks in the data source's searchable-field order, then sets the text and
     * handlers of the Search, Clear and Cancel buttons. Any exception is logged, and the rows not
     * yet built are then not shown.
     */
    private void generateLayout() {
        final Typeface typeFace = StylingUtils.getAppTypeFace();
        try {
            mainVerticalLayout = (LinearLayout) view.findViewById(R.id.search_item_layout);
            mainVerticalLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            //Create items
            float initTextSize = config.getInitTextSize();
            Iterator<DataField> iterator = dataSource.getSearchableFields().iterator();
            while (iterator.hasNext()) {
                final DataField dataField = iterator.next();
                // Relies on the map holding an item for each searchable field, which
                // initQueryItemMap provides for a freshly built map.
                WhereItem item = searchQueryItemMap.get(dataField.getId());

                RelativeLayout rl = new RelativeLayout(getActivity());
                rl.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView fieldName = new TextView(getActivity());
                fieldName.setTypeface(typeFace);
                fieldName.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
                fieldName.setText(advancedControl.getLocalizedFieldName(dataField) + ":");
                // Size in raw pixels is the configured base size times the config scale; for
                // example, 16 and 1.5 give 24 pixels.
                fieldName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (initTextSize * config.getScale()));
                fieldName.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                fieldName.setLayoutParams(rp);
                rl.addView(fieldName);

                Spinner spinner = new Spinner(getActivity());
                RelativeLayout.LayoutParams rtlp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rtlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                rtlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                spinner.setLayoutParams(rtlp);
                rl.addView(spinner);

                RelativeLayout rl2 = new RelativeLayout(getActivity());
                rl2.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Both rows of this field are added before any connector row, so the AND/OR
                // spinner sits between this field's inputs and the next field's label.
                mainVerticalLayout.addView(rl);
                mainVerticalLayout.addView(rl2);

                // A connector is drawn only when another field follows, so three fields get two
                // AND/OR spinners, and each one sets the comparator of the field above it.
                if (iterator.hasNext()) {
                    RelativeLayout andOrRl = new RelativeLayout(getActivity());
                    andOrRl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    Spinner spinnerAndOr = new Spinner(getActivity());
                    RelativeLayout.LayoutParams aolp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    aolp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    aolp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    spinnerAndOr.setLayoutParams(aolp);

                    // The localized label strings are what the spinner shows and what gets stored
                    // as the comparator, so setSelection finds the saved comparator only when it
                    // equals one of these two labels; getPosition returns -1 otherwise.
                    final CharSequence[] ARRAY_ANDOR_SPINNER = {Utils.getLocalString("andConnector", "AND"),
                            Utils.getLocalString("orConnector", "OR")};

                    ArrayAdapter<CharSequence> adapterAndOr = new SSpinnerAdapter(
                            getActivity(), android.R.layout.simple_spinner_item, ARRAY_ANDOR_SPINNER);
                    spinnerAndOr.setAdapter(adapterAndOr);
                    spinnerAndOr.setSelection(adapterAndOr.getPosition(item.getComparator()));
                    spinnerAndOr.setOnItemSelectedListener(new AdvancedSearchComparatorSpinnerSelectItem(item));
                    andOrRl.addView(spinnerAndOr);

                    mainVerticalLayout.addView(andOrRl);
                }

                // The field type string picks the builder: text and address share the text input,
                // and the three time-based types share createDateInput. Any other type keeps its
                // label and a spinner with no adapter, and no inputs are added to its second row.
                if (dataField.getFieldType().equals("text") || dataField.getFieldType().equals("address")) {
                    createTextInput(spinner, item, rl2);
                } else if (dataField.getFieldType().equals("numeric")) {
                    createNumberInput(spinner, item, rl2);
                } else if ("datetime".equals(dataField.getFieldType()) || "date".equals(dataField.getFieldType()) || "time".equals(dataField.getFieldType())) {
                    createDateInput(spinner, item, rl2, dataField.getFieldType());
                } else if (dataField.getFieldType().equals("location")) {
                    createLocationInput(spinner, item, rl2);
                } else if (dataField.getFieldType().equals("boolean")) {
                    createBooleanInput(spinner, item, rl2);
                } else if (dataField.getFieldType().equals("enum")) {
                    createEnumInput(dataField, spinner, item, rl2);
                }
            }

            // Search, clear and cancel buttons
            LinearLayout butonLayout = new LinearLayout(getActivity());
            // An empty horizontal layout with weight 2 is appended after the rows; the three
            // buttons themselves come from the inflated layout.
            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 2);
            butonLayout.setLayoutParams(lllp);
            butonLayout.setOrientation(LinearLayout.HORIZONTAL);

            buttonSearch.setText(Utils.getLocalString("searchButton", "Search"));
            buttonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Hides the keyboard before validating, so any alert that follows is not
                        // covered by it.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // Collects only items reporting isFullReady. An item that is not ready but
                        // has a condition other than DEFAULT_VALUE stops the whole search with an
                        // alert and leaves the control unchanged; an unready item on DEFAULT_VALUE
                        // is skipped. Example: if field A is ready and field B is set to LESS but
                        // not ready, the alert shows and nothing is saved; with B back on
                        // DEFAULT_VALUE, only A is saved.
                        List<WhereItem> whereItems = new ArrayList<>();
                        for (WhereItem whereItem : searchQueryItemMap.values()) {
                            if (whereItem.isFullReady()) {
                                whereItems.add(whereItem);
                            } else if (!AdvancedSearchCondition.DEFAULT_VALUE.equals(whereItem.getCondition())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setMessage(Utils.getLocalString("filledMandatoryFields", "Please fill all required fields"))
                                        .setCancelable(false)
                                        .setPositiveButton(Utils.getLocalString("okButton", "OK"),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                                return;
                            }
                        }
                        // An empty result is stored as null, the same value Clear stores, so the
                        // control never receives an empty list.
                        if (whereItems.isEmpty()) {
                            whereItems = null;
                        }

                        advancedControl.setAdvancedSearchWhereItems(whereItems);
                        // Refreshable is set only through setRefreshable; without it, the items
                        // are saved but nothing is reloaded.
                        if (refreshable != null) {
                            refreshable.refresh();
                        }
                        dismiss();
                    } catch (Exception e) {
                        Timber.e(e, "AdvancedSearchActivity on Search button clicked:");
                    }
                }
            });

            buttonClear.setText(Utils.getLocalString("clearButton", "Clear"));
            buttonClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The control's stored items are dropped first because initQueryItemMap reads
                    // them; in the opposite order the old search would be rebuilt. With them gone,
                    // every searchable field gets a blank WhereItem.
                    advancedControl.setAdvancedSearchWhereItems(null);
                    searchQueryItemMap.clear();
                    searchQueryItemMap = initQueryItemMap(advancedControl, dataSource);

                    // The old rows are removed before regenerating, or the new set would be added
                    // below them.
                    mainVerticalLayout.removeAllViews();
                    generateLayout();
                }
            });

            buttonCancel.setText(Utils.getLocalString("cancelButton", "Cancel"));
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the dialog without calling setAdvancedSearchWhereItems or refreshing.
                    dismiss();
                }
            });

            mainVerticalLayout.addView(butonLayout);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Gives the view an empty value and sets both the view's data type and that value's format
     * from the field type; generateLayout only passes one of the three strings tested here. The
     * view is then made its own click listener, so it handles taps itself.
     */
    private void createDateTimeOnClickListener(SDateInputView editText, String fieldType) {
        editText.setValue(SCalendarValue.createEmpty());
        if (fieldType.equals("datetime")) {
            editText.setDataType(DataType.DATETIME);
            editText.getValue().setFormat(DataType.DATETIME);
        } else if (fieldType.equals("date")) {
            editText.setDataType(DataType.DATE);
            editText.getValue().setFormat(DataType.DATE);
        } else if (fieldType.equals("time")) {
            editText.setDataType(DataType.TIME);
            editText.getValue().setFormat(DataType.TIME);
        }
        editText.setOnClickListener(editText);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void connectBooleanOnClickListener(final SEditTextView editText) {
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                // -1 tells setSingleChoiceItems to check no entry, which is the case when the box
                // is empty or holds any other text.
                int selectedItem = -1;
                // "true" maps to index 0 and "false" to index 1, matching the order of the choices
                // passed below.
                if (editText.getText().toString().equals("true")) {
                    selectedItem = 0;
                } else if (editText.getText().toString().equals("false")) {
                    selectedItem = 1;
                }
                alertDialog.setSingleChoiceItems(new CharSequence[]{"true", "false"}, selectedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Setting the text fires the watcher attached in
                                // createBooleanInput, which stores the choice as the item's
                                // "single" value.
                                editText.setText(which == 0 ? "true" : "false");
                            }
                        });
                AlertDialog alertDialog1 = alertDialog.create();
                alertDialog1.show();
            }
        });
    }

    /**
     * Same pattern as the boolean chooser, with the field's enum values read fresh on every tap
     * and the current text pre-checked by exact string match.
     */
    private void connectEnumOnClickListener(final DataField dataField, final SEditTextView editText) {
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                // Converts the enum collection into an array, because the chooser and the click
                // callback both index into it.
                final String[] enumValuesArray = dataField.getEnumValues().toArray(new String[dataField.getEnumValues().size()]);
                int selectedItem = -1;
                String editTextValue = editText.getText().toString();
                // The loop stops at the first equal entry, so with duplicate enum values the
                // earlier one is checked; no match leaves -1 and nothing is checked.
                for (int i = 0; i < enumValuesArray.length; i++) {
                    if (enumValuesArray[i].equals(editTextValue)) {
                        selectedItem = i;
                        break;
                    }
                }
                alertDialog.setSingleChoiceItems(enumValuesArray, selectedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The chosen value reaches the item through the text watcher, as
                                // with booleans.
                                editText.setText(enumValuesArray[which]);
                            }
                        });
                AlertDialog alertDialog1 = alertDialog.create();
                alertDialog1.show();
            }
        });
    }

    /**
     * Stores the selected AND/OR label text as the item's comparator, so the saved comparator is
     * the localized word shown in the spinner.
     */
    public static class AdvancedSearchComparatorSpinnerSelectItem implements AdapterView.OnItemSelectedListener {
        private WhereItem item;

        public AdvancedSearchComparatorSpinnerSelectItem(WhereItem item) {
            this.item = item;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String comparator = (String) parent.getItemAtPosition(position);
            item.setComparator(comparator);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Shared condition listener for every input type: it shows the row's views for any condition
     * except DEFAULT_VALUE, lets only RANGE keep the "to" box visible, and finally stores the
     * condition on the item. Views it was not given stay null and are skipped.
     */
    public static class AdvancedSearchSpinnerSelectItem implements AdapterView.OnItemSelectedListener {
        private WhereItem item;
        private SEditTextView singleEditText;
        private SEditTextView toEditText;
        private SLocationInputView mapView;

        public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText) {
            this.item = item;
            this.singleEditText = singleEditText;
        }

        /**
         * Used by number and date rows; date rows pass SDateInputView views, which this
         * constructor accepts as SEditTextView.
         */
        public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText, SEditTextView toEditText) {
            this(item, singleEditText);
            this.toEditText = toEditText;
        }

        /**
         * Used by location rows: the distance box is the single view and the location view is
         * shown or hidden alongside it.
         */
        public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText, SLocationInputView mapView) {
            this(item, singleEditText);
            this.mapView = mapView;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The cast holds because every condition spinner in this class uses an
            // AdvancedSearchSpinnerAdapter over AdvancedSearchCondition arrays.
            AdvancedSearchCondition condition = (AdvancedSearchCondition) parent.getItemAtPosition(position);
            if (AdvancedSearchCondition.DEFAULT_VALUE.equals(condition)) {
                if (singleEditText != null) {
                    singleEditText.setVisibility(View.GONE);
                }
                if (toEditText != null) {
                    toEditText.setVisibility(View.GONE);
                }
                if (mapView != null) {
                    mapView.setVisibility(View.GONE);
                }
            } else {
                if (singleEditText != null) {
                    singleEditText.setVisibility(View.VISIBLE);
                }
                if (toEditText != null) {
                    toEditText.setVisibility(View.VISIBLE);
                }
                if (mapView != null) {
                    mapView.setVisibility(View.VISIBLE);
                }
            }
            // Runs after the block above, so the RANGE rule wins: for GREATER the block above
            // first shows the "to" box and this one hides it again, while RANGE leaves both boxes
            // showing.
            if (AdvancedSearchCondition.RANGE.equals(condition)) {
                if (toEditText != null) {
                    toEditText.setVisibility(View.VISIBLE);
                }
            } else {
                if (toEditText != null) {
                    toEditText.setVisibility(View.GONE);
                }
            }
            // The condition is stored last, after visibility, so the item always matches the
            // spinner's latest choice.
            item.setCondition(condition);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * An inner class rather than a static one, because it writes the fragment's imageItemId and
     * reads its map.
     */
    class LocationViewListener implements View.OnClickListener {

        private String id;

        LocationViewListener(String id) {
            this.id = id;
        }

        @Override
        public void onClick(View view) {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard that the distance box may have opened before leaving for the
                // picker.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Saved before launching, so onActivityResult can tell which row the returned
                // point belongs to.
                imageItemId = id;
                WhereItem item = searchQueryItemMap.get(id);
                Intent intent = new Intent(view.getContext(), LocationInActivity.class);

                // The current point is passed to the picker only when the item already has a
                // non-empty location.
                if (!StringUtils.isEmpty(item.getQueryVarValue("location"))) {
                    SLocationValue locationValue = LocationUtils.parseLocation(item.getQueryVarValue("location"), null);
                    intent.putExtra("latitude", locationValue.getLatitude());
                    intent.putExtra("longitude", locationValue.getLongitude());
                }
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult. That method handles every RESULT_OK the same way, and this is
                // the only activity the fragment starts.
                startActivityForResult(intent, 1452);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Bundle.getDouble gives 0.0 for a missing key, and string concatenation turns each
            // double into text.
            String latitude = data.getExtras().getDouble("latitude") + "";
            String longitude = data.getExtras().getDouble("longitude") + "";
            WhereItem item = searchQueryItemMap.get(imageItemId);
            // Stores the point as "lat,lng"; for example, 40.5 and -3.25 become "40.5,-3.25", the
            // form createLocationInput and LocationViewListener parse back.
            item.setQueryVarValue("location", latitude + "," + longitude);
            // The rows are rebuilt here only when the fragment was restored from saved state;
            // otherwise the new point is stored on the item without redrawing the rows in this
            // method.
            if (fromSavedState) {
                mainVerticalLayout.removeAllViews();
                generateLayout();
            }
        }
    }

    /**
     * Not kept in the saved instance state, so a recreated fragment has no Refreshable until the
     * host calls this again.
     */
    public void setRefreshable(Refreshable refreshable) {
        this.refreshable = refreshable;
    }
}
