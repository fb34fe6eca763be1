/*
 * Android view for a multiline entry control: a header with "Add New" and an optional "Remove All"
 * button, and a bordered container that shows either a vertical list of rows or a placeholder.
 * createView sets the id, frame and required flag before init, which looks up the control's
 * configuration by id, inflates the layout and builds the adapter and the formulas manager.
 * setValue is the path through which rows are shown. It recalculates formulas for every row, gives
 * the rows to the adapter, refreshes the empty view, border state and instructions, and notifies
 * the SViewListener. Adding and editing rows push a separate form for result with this table's id
 * in a bundle, while deleting goes through the adapter in place.
 */
package com.solrafen.snappii.ui.view.MultilineEntry;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.MultilineEntryInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.ui.drawable.GradientStateListDrawable;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.TableSelectionClick;
import com.solrafen.snappii.ui.view.CustomViewStates;
import com.solrafen.snappii.ui.view.InstructionsPresenter;
import com.solrafen.snappii.ui.view.MultilineEntry.factories.ItemFactory;
import com.solrafen.snappii.ui.view.MultilineEntry.factories.MultilineItemFactory;
import com.solrafen.snappii.ui.view.MultilineEntry.presenters.ItemPresenter;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SCanBeCleared;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MultilineEntryView extends FrameLayout implements View.OnClickListener,
        ItemPresenter.OnItemListener, SCanBeChanged, SCanBeCleared, SView<STableInputValue> {

    /**
     * Hidden while the table has no rows, when the placeholder view is shown instead.
     */
    private SubViewImpl subView;
    private String controlId;
    /**
     * Set from the control before init; read by needRequiredState to draw the required border.
     */
    private boolean required;
    private SnappiiFrame frame;
    private FrameLayout container;
    private FrameLayout subViewContainer;
    private View emptyView;
    private MultilineEntryInput multilineEntryInput;
    private MultilineEntryAdapter adapter;
    private MultilineEntryFormulasManager formulasManager;
    private int foregroundColor;
    /**
     * Derived from the foreground color, white and 0.3, and used for the container border and the
     * row dividers.
     */
    private int dimForegroundColor;
    private int backgroundColor;
    private STableInputValue value;
    private List<STableInputValue.TableRow> tableRows;
    /**
     * Starts as the DUMMY listener so notifications need no null check; wantReceive gates every
     * onValueChanged call.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private InstructionsPresenter instructionsPresenter;
    private UserInputListener userInputListener;

    /**
     * The order matters: init looks up the configuration through getControlId, so the id must be
     * set before init runs.
     */
    public static MultilineEntryView createView(Context context, MultilineEntryInput control) {
        MultilineEntryView view = new MultilineEntryView(context);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.setRequired(control.isRequired());
        view.init();
        return view;
    }

    private MultilineEntryView(Context context) {
        super(context);
    }

    /**
     * Colors are read first because the header, border, dividers and placeholder all use them, and
     * the sub view must exist before initSubViewAdapter attaches the adapter to it.
     */
    private void init() {
        multilineEntryInput = (MultilineEntryInput) SnappiiApplication.getConfig()
                .getControlById(getControlId());
        foregroundColor = SnappiiApplication.getAppTheme().getForegroundColor();
        dimForegroundColor = ViewUtils.adjustAlpha(foregroundColor, Color.WHITE, 0.3f);
        backgroundColor = SnappiiApplication.getAppTheme().getListBackgroundColor();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true, inflate returns the root, so container is this view itself and
        // later findViewById calls search the inflated children.
        container = (FrameLayout) inflater.inflate(R.layout.multiline_entry_view, this, true);
        headerInit();
        subViewContainerInit(inflater);
        initSubViewAdapter();
    }

    private void headerInit() {
        int sidePadding = (int) getResources().getDimension(R.dimen.standard_padding_size);
        final SystemButton addAmtButton = (SystemButton) container.findViewById(R.id.btn_add);
        addAmtButton.setPadding(sidePadding, 0, sidePadding, 0);
        addAmtButton.setText(Utils.getLocalString("multientryAddNewButton", "Add New"));
        addAmtButton.setOnClickListener(this);
        // The remove-all button is configured and made visible only when the control asks for it;
        // otherwise it keeps its layout visibility.
        if (multilineEntryInput.isShowRemoveAllButton()) {
            final SystemButton removeAllButton = (SystemButton) container.findViewById(R.id.btn_remove_all);
            removeAllButton.setPadding(sidePadding, 0, sidePadding, 0);
            removeAllButton.setText(Utils.getLocalString("removeAllButton", "Remove All"));
            removeAllButton.setOnClickListener(this);
            removeAllButton.setVisibility(View.VISIBLE);
        }
    }

    private void subViewContainerInit(LayoutInflater inflater) {
        subViewContainer = (FrameLayout) container.findViewById(R.id.sub_view_container);
        // The border uses the dimmed foreground color, and the drawable is set up to switch to red
        // in the required state and to a disabled color when disabled.
        subViewContainer.setBackgroundDrawable(makeSubViewBackground(dimForegroundColor));
        subView = getSubView(inflater);
        // The view starts in the empty state, with the list hidden and the placeholder shown,
        // until setValue supplies rows.
        subView.setVisibility(View.GONE);
        subViewContainer.addView(subView.getView());
        emptyView = getEmptyView(inflater);
        emptyView.setVisibility(View.VISIBLE);
        subViewContainer.addView(emptyView);
    }

    private Drawable makeSubViewBackground(int strokeColor) {
        int strokeWidth = getResources().getDimensionPixelOffset(R.dimen.stroke_size);
        int disabledColor = getResources().getColor(R.color.disabled_input_background_color);
        // Passing the same color twice gives a flat fill inside the border.
        return new GradientStateListDrawable(new int[] {backgroundColor, backgroundColor}, strokeWidth, strokeColor)
                .setCornerRadius(strokeWidth)
                .setBorderDisableColor(disabledColor)
                .setBorderRequiredColor(Color.RED);
    }

    private SubViewImpl getSubView(LayoutInflater inflater) {
        // Inflated with attachToRoot false so the list is added to subViewContainer below rather
        // than to this view.
        VerticalListSubView subView = (VerticalListSubView) inflater.inflate(R.layout.sub_view_vertical_list,
                this, false);
        Drawable divider = getResources().getDrawable(R.drawable.divider_horizontal_1);
        if (divider != null) {
            // MULTIPLY tints the divider with the dimmed foreground color.
            divider.setColorFilter(dimForegroundColor, PorterDuff.Mode.MULTIPLY);
            subView.setDividerDrawable(divider);
        }
        return subView;
    }

    private View getEmptyView(LayoutInflater inflater) {
        TextView view = (TextView) inflater.inflate(R.layout.item_empty_view, this, false);
        view.setText(multilineEntryInput.getPlaceholderMessage());
        Typeface typeface = StylingUtils.getTypeFaceOneOf(SnappiiApplication.getAppTheme().getGlobalFont(), "Verdana");
        view.setTypeface(typeface);
        view.setTextColor(foregroundColor);
        return view;
    }

    private void initSubViewAdapter() {
        List<Control> controls = multilineEntryInput.getControls();
        List<Control> tableControls = null;
        // tableControls is always null here, so the formulas manager always takes its default
        // strategy.
        formulasManager = new MultilineEntryFormulasManager(tableControls, controls);
        ItemFactory itemsFactory = getItemsFactory(controls);
        adapter = new MultilineEntryAdapter(makeActionView(), itemsFactory);
        adapter.setOnItemListener(this);
        subView.setAdapter(adapter);
    }

    private ActionView makeActionView() {
        ColorStateList colorsCL = makeColorStateList();
        ActionView view = new ActionView(getContext());
        view.setTextCancel(Utils.getLocalString("cancelButton", "Cancel").toUpperCase(),
                colorsCL);
        view.setTextRemove(Utils.getLocalString("removeItemButton", "Remove item").toUpperCase(),
                colorsCL);
        view.setActionDividerColor(0xffb6b6b6);
        view.setActionViewBackgroundColor(0xfff44336);
        view.setDismissViewBackgroundColor(backgroundColor);
        return view;
    }

    private ColorStateList makeColorStateList() {
        // ColorStateList uses the first matching state set. Pressed and selected share one color,
        // and the empty set, which matches any state, must stay last.
        int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_selected },
                new int[] {}
        };
        int[] colors = new int[] {
                0xffffbdbd,
                0xffffbdbd,
                0xffffffff
        };
        return new ColorStateList(states, colors);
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
    public STableInputValue getValue() {
        return value;
    }

    @Override
    public void setValue(STableInputValue value) {
        // A null value throws on getTableRow. Formulas are recalculated before setItems so the
        // adapter receives already-computed cells, and refreshView runs afterwards so the empty
        // check sees the new row count.
        this.value = value;
        tableRows = value.getTableRow();
        formulasManager.recalculateAll(tableRows);
        adapter.setParentValue(value.getParentValue());
        adapter.setItems(tableRows);
        refreshView();
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }
    }

    private void refreshView() {
        updateState();
        // A missing adapter counts as empty.
        updateEmptyView(adapter == null || adapter.isEmpty());
        refreshInstructions();
    }

    private ItemFactory getItemsFactory(List<Control> controls) {
        AppTheme appTheme = SnappiiApplication.getAppTheme();
        // Normal color 0 is fully transparent, so rows show a fill only while pressed, focused or
        // activated.
        StateListDrawable backgroundById = getStateListDrawable(0, appTheme.getButtonTheme().getPressColor());
        Typeface typeface = StylingUtils.getTypeFaceOneOf(appTheme.getGlobalFont(), "Verdana");

        return new MultilineItemFactory(controls, foregroundColor, typeface, backgroundById, dimForegroundColor);
    }

    /**
     * States are tried in insertion order, so the WILD_CARD fallback must be added last or it
     * would match every state.
     */
    public static StateListDrawable getStateListDrawable(int normalColor, int pressColor) {
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressColor));
        stateList.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(pressColor));
        stateList.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(pressColor));
        stateList.addState(StateSet.WILD_CARD, new ColorDrawable(normalColor));
        return stateList;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String control_id) {
        this.controlId = control_id;

    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;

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
    public void onClick(View v) {
        // Clicks are dispatched by view id; ids other than the two header buttons are ignored.
        switch (v.getId()) {

            case R.id.btn_add:
                int dataSourceId = multilineEntryInput.getDataSourceId();
                createNewItem(controlId, dataSourceId);
                break;

            case R.id.btn_remove_all:
                clear();
                break;
        }
    }

    /**
     * Closes the keyboard, then opens the table selection form instead of a blank row form when a
     * table-selection button targets this table and disallows creating new rows.
     */
    private void createNewItem(final String controlId, final Integer dataSourceId) {

        // Hide soft keyboard for the focused control
        hideKeyboard();

        String tableButtonId = checkTableSelection();
        boolean goToTableSelectionForm = false;
        if (StringUtils.isNotBlank(tableButtonId)) {
            SnappiiButton button = (SnappiiButton) SnappiiApplication.getConfig().getControlById(tableButtonId);

            TableSelectionControl tableSelectionControl = TableSelectionControl.getTableSelectionWrapperControl(button);
            goToTableSelectionForm = !tableSelectionControl.isAllowCreateNewRows();
        }

        if (goToTableSelectionForm) {
            SFormValue parentValue = SnappiiApplication.getFormManager().getCurrentValue();
            TableSelectionClick tsc = new TableSelectionClick(tableButtonId, parentValue);
            tsc.execute();
        } else {
            createFormItem(controlId, dataSourceId);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Scans every configured control and returns the id of the first table-selection wrapper whose
     * table input id equals this view's id, or null when none matches; with several matches, the
     * map's iteration order decides which one is returned.
     */
    private String checkTableSelection() {
        Collection<Control> controls = SnappiiApplication.getConfig().getControlMap().values();
        for (Control control : controls) {
            TableSelectionControl tableSelectionControl = TableSelectionControl.getTableSelectionWrapperControl(control);
            if (tableSelectionControl != null) {
                if (controlId.equals(tableSelectionControl.getTableInputId())) {
                    return control.getControlId();
                }
            }
        }
        return null;
    }

    /**
     * Builds a new row form with an empty DatasourceItem that carries only the data source id, and
     * the parent of the current value; getValue must already be set or this throws.
     */
    private void createFormItem(String controlId, Integer dataSourceId) {
        DatasourceItem dSItem = new DatasourceItem();
        dSItem.setDataSourceId(dataSourceId);
        SFormValue formValue = new SFormValue(controlId);
        formValue.setParentValue(getValue().getParentValue());
        formValue.setDatasourceItem(dSItem);
        Bundle bundle = new Bundle();
        bundle.putString("table_id", getControlId());
        SnappiiApplication.getFormManager().pushFormForResult(formValue, NavigationAction.ENTER_TABLE_ADD_FORM, bundle);
    }

    /**
     * The adapter removes the row by position, then the empty view, border and instructions are
     * refreshed and both listeners are told of the change.
     */
    @Override
    public void onItemDelete(SFormValue value, int position) {
        adapter.removeItem(position);
        refreshView();
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    @Override
    public void onItemEdit(SFormValue formValue, int position) {
        // The row is read from the current value by position rather than from the formValue
        // argument, so position must be a valid index into getTableRow.
        SFormValue form = getValue().getTableRow().get(position).getRow();
        if (form != null) {
            // The pushed form gets the object returned by clone for the row's control id, with the
            // row's parent attached to it.
            SFormValue specialCaseDetailValue = form.clone(form.getControlId());
            specialCaseDetailValue.setParentValue(form.getParentValue());
            Bundle bundle = new Bundle();
            bundle.putString("table_id", getControlId());
            // Unlike adding a row, the edit bundle also carries the row position and the parent
            // control id.
            bundle.putInt("position", position);
            bundle.putString("parentControlId", getControlId());
            SnappiiApplication.getFormManager().pushFormForResult(specialCaseDetailValue, NavigationAction.ENTER_TABLE_EDIT_FORM, bundle);
        }
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled state is applied recursively to every descendant, and the whole view is faded to
        // about 27% opacity when disabled.
        super.setEnabled(enabled);
        setChildrenEnabled(this, enabled);
        setAlpha(enabled ? 1.0f : 0.27450982f);
    }

    private void setChildrenEnabled(ViewGroup viewContainer, boolean enabled) {
        for (int i = 0; i < viewContainer.getChildCount(); i++) {
            View child = viewContainer.getChildAt(i);
            child.setEnabled(enabled);

            if (child instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup) child, enabled);
            }
        }
    }

    @Override
    public void clear() {
        // Clearing goes through setValue with a fresh empty value, so formulas, adapter, empty
        // view and listeners are all updated by the same path.
        STableInputValue empty = new STableInputValue(controlId);
        empty.setEmpty(true);
        setValue(empty);
    }

    private void updateEmptyView(boolean empty) {
        // Without a placeholder view the list stays visible even when empty.
        if (emptyView == null) {
            subView.setVisibility(View.VISIBLE);
            return;
        }
        subView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    public void setInstructionsPresenter(InstructionsPresenter instructionsPresenter) {
        this.instructionsPresenter = instructionsPresenter;
        View instructionsView = instructionsPresenter.getView();
        LinearLayout view = (LinearLayout) container.findViewById(R.id.container);
        // The instructions view is inserted at index 1 of the inner layout, directly after its
        // first child, and starts with its error hidden until refreshInstructions runs.
        view.addView(instructionsView, 1);
        instructionsPresenter.hideError();
    }

    private void refreshInstructions() {
        if (instructionsPresenter == null) return;
        // The error is shown when the control is required and the value is missing or empty.
        if (multilineEntryInput.isRequired() && (getValue() == null || getValue().isEmpty())) {
            instructionsPresenter.showError();
        } else {
            instructionsPresenter.hideError();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates writes the required state into
        // the array's free space.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        return drawableState;
    }

    private boolean needRequiredState() {
        // The required border applies only while the view is enabled and has no value or an empty
        // one.
        return required && isEnabled() && (getValue() == null || getValue().isEmpty());
    }

    private void setRequired(boolean required) {
        this.required = required;
    }

    protected void updateState() {
        // Makes the bordered container re-query its drawable state so its background can follow
        // the current required and enabled state.
        subViewContainer.refreshDrawableState();
    }

}
