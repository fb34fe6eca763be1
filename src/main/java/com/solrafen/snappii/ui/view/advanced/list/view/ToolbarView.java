/*
 * Turns an inflated toolbar layout into a list toolbar. Most buttons share one click handler that
 * forwards to ActionListener, and optional sort, simple search and advanced search controls are
 * shown only when the constructor flags allow them. An integer mode picks which buttons are
 * visible: setMode stores it and calls toolbarUpdate, which runs one apply method. Those apply
 * methods ask StateCallback about add, edit, share and select-all at that moment. The select-all
 * button carries a Boolean tag that says whether its next click selects or deselects. The search
 * field sends its text on the IME search action or its button, and asks for a refresh when its
 * text becomes empty.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class ToolbarView extends ToolbarViewWrapper implements View.OnClickListener {
	/**
	 * Root view in which every button is looked up by id; toolbarInit calls setText on each result
	 * straight away, so the layout must contain each id it asks for.
	 */
	private final View toolbarView;

	private SystemButton toolbarAddButton;
	private SystemButton toolbarEditButton;
	private SystemButton toolbarDoneButton;
	private SystemButton toolbarShareButton;
	private SystemButton toolbarCancelButton;
	private SystemButton toolbarSendButton;
	private SystemButton toolbarRefreshButton;
	/**
	 * Its tag is a Boolean: true means the next click reports select all, false reports deselect
	 * all.
	 */
	private SystemButton selectAllButton;
	
	/**
	 * Assigned only when isShowSimpleSearch is true and null otherwise, which is why the refresh
	 * click checks that flag before touching it.
	 */
	private SEditTextView toolbarSearchField;
	
	/**
	 * Starts at 0, which toolbarUpdate treats through its default branch as normal mode; 1 to 5
	 * select the other layouts.
	 */
	private int toolbarMode = 0;
	private StateCallback stateCallback;
	private boolean isShowRefresh;
	private boolean isShowSimpleSearch;
	
	private ActionListener actionListener;
	private String shareButtonTitle;
	private String advancedControlId;

    /**
     * Consumes only the IME search action and hands the typed text to onSimpleSearch; any other
     * action returns false so the field's default handling still runs.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				String query = v.getText().toString();
				actionListener.onSimpleSearch(query);
				return true;
			}
			return false;
		}
    };

    private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Fires on every change that leaves the field empty, such as deleting the last
			// character or a setText(""), so clearing the query reloads the unfiltered list.
			if (StringUtils.isEmpty(s)) {
				actionListener.onRefresh();
			}
		}
	};
    
	/**
	 * Fields are stored before toolbarInit because it reads shareButtonTitle, advancedControlId,
	 * isShowSimpleSearch and the listeners. No mode is applied here, so button visibility stays as
	 * the layout defines it until setMode or toolbarUpdate is called.
	 */
	public ToolbarView(View toolbarView, StateCallback stateCallback, ActionListener actionListener, boolean isShowRefresh, boolean isShowSimpleSearch, boolean isShowAdvancedSearch, boolean isShowSort, String shareButtonTitle, String advancedControlId) {
		this.toolbarView = toolbarView;
		this.stateCallback = stateCallback;
		this.actionListener = actionListener;
		this.isShowRefresh = isShowRefresh;
		this.isShowSimpleSearch = isShowSimpleSearch;
		this.shareButtonTitle = shareButtonTitle;
		this.advancedControlId = advancedControlId;
		toolbarInit(isShowAdvancedSearch, isShowSort);
	}

	/**
	 * One callback per toolbar control; all are invoked on the view's click or editor events.
	 */
	public interface ActionListener {
		void onAdd();
		void onEdit();
		void onDone();
		void onShare();
		void onCancel();
		void onSend();
		void onSelectAll(boolean isSelectAll);
		void onRefresh();
		void onSort();
		void onAdvancedSearch();
		void onSimpleSearch(String query);
	}

	/**
	 * Queried afresh on each toolbarUpdate in normal and select modes, so its answers may change
	 * between updates.
	 */
	public interface StateCallback {
		boolean isShowAdd();
		boolean isShowEdit();
		boolean isShowShare();
		boolean isShowSelectAll();
	}

	public void toolbarInit(boolean isShowAdvancedSearch, boolean isShowSort) {
		
		toolbarAddButton = (SystemButton) toolbarView.findViewById(R.id.addToolbarButton);
		toolbarAddButton.setText(Utils.getLocalString("addButton", "Add"));
		toolbarAddButton.setOnClickListener(this);
		
		toolbarEditButton = (SystemButton) toolbarView.findViewById(R.id.editToolbarButton);
		toolbarEditButton.setText(Utils.getLocalString("editButton", "Edit"));
		toolbarEditButton.setOnClickListener(this);
		
		toolbarDoneButton = (SystemButton) toolbarView.findViewById(R.id.doneToolbarButton);
		toolbarDoneButton.setText(Utils.getLocalString("doneButton", "Done"));
		toolbarDoneButton.setOnClickListener(this);
		
		
		toolbarShareButton = (SystemButton) toolbarView.findViewById(R.id.shareToolbarButton);
		toolbarShareButton.setText(shareButtonTitle);
		toolbarShareButton.setOnClickListener(this);

		toolbarCancelButton = (SystemButton) toolbarView.findViewById(R.id.cancelToolbarButton);
		toolbarCancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
		toolbarCancelButton.setOnClickListener(this);

		toolbarSendButton = (SystemButton) toolbarView.findViewById(R.id.sendToolbarButton);
		toolbarSendButton.setText(Utils.getLocalString("sendButton", "Send"));
		toolbarSendButton.setOnClickListener(this);

		selectAllButton = (SystemButton) toolbarView.findViewById(R.id.selectAllButton);
		selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
		// Starts as true to match the Select All label set just above.
		selectAllButton.setTag(true);
		selectAllButton.setOnClickListener(this);

		toolbarRefreshButton = (SystemButton) toolbarView.findViewById(R.id.refreshToolbarButton);
		toolbarRefreshButton.setText(Utils.getLocalString("rssRefreshButton", "Refresh"));
		toolbarRefreshButton.setOnClickListener(this);
		
		//if sorting is allowed
		if (isShowSort) {
			SystemButton sortToolbarButton = (SystemButton) toolbarView.findViewById(R.id.sortToolbarButton);
			sortToolbarButton.setText(Utils.getLocalString("sortButton", "Sort"));
			sortToolbarButton.setOnClickListener(this);
			sortToolbarButton.setVisibility(View.VISIBLE);
		}

		if (isShowSimpleSearch) {
			LinearLayout simpleSearchToolbarLayout = (LinearLayout) toolbarView.findViewById(R.id.simpleSearchToolbar);			
			simpleSearchToolbarLayout.setVisibility(View.VISIBLE);

			Config config = SnappiiApplication.getConfig();
			
			toolbarSearchField = (SEditTextView) simpleSearchToolbarLayout.findViewById(R.id.simpleSearchInput);
			// Text is two units smaller than the configured base size, scaled to pixels; for
			// example a base of 16 and scale 1.5 gives (16 - 2) * 1.5 = 21 px.
			toolbarSearchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((config.getInitTextSize() - 2.0f) * config.getScale()));
			toolbarSearchField.setHistoryEnabled(true);
			// Input history is keyed by advancedControlId, so lists sharing that id share
			// suggestions.
			InputHistoryManager.setInputHistory(advancedControlId, toolbarSearchField);
			toolbarSearchField.setVisibility(View.VISIBLE);
			toolbarSearchField.setTypeface(StylingUtils.getAppTypeFace());
			
			// Weight 1 with the button at weight 0 lets the field take all row width the
			// wrap-content search button leaves.
			LinearLayout.LayoutParams searchFieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			toolbarSearchField.setLayoutParams(searchFieldParams);
			toolbarSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
			toolbarSearchField.setSingleLine();
			toolbarSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			toolbarSearchField.setOnEditorActionListener(editorActionListener);
			toolbarSearchField.addTextChangedListener(textWatcher);
			
			SystemButton simpleSearchButton = (SystemButton) simpleSearchToolbarLayout.findViewById(R.id.simpleSearchButton);
			simpleSearchButton.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams searchButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
			simpleSearchButton.setLayoutParams(searchButtonParams);
			simpleSearchButton.setText(Utils.getLocalString("searchButton"));
			simpleSearchButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reads the field at click time, giving the same query path as the IME search
					// action.
					actionListener.onSimpleSearch(toolbarSearchField.getText().toString());
				}
			});
		}
		
		//if advanced search is allowed
		if (isShowAdvancedSearch) {
			SystemButton advancedSearchToolbarButton = (SystemButton) toolbarView.findViewById(R.id.advancedSearchToolbarButton);
			advancedSearchToolbarButton.setText(Utils.getLocalString("advSearchButton"));		
						
			// Single line with end ellipsis keeps a long localized label from widening the
			// toolbar.
			advancedSearchToolbarButton.setSingleLine(true);
			advancedSearchToolbarButton.setEllipsize(TextUtils.TruncateAt.END);
			
			advancedSearchToolbarButton.setOnClickListener(this);
			advancedSearchToolbarButton.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public void setMode(int toolbarMode) {
		this.toolbarMode = toolbarMode;
		toolbarUpdate();
	}
	
	@Override
	public int getMode() {
		return toolbarMode;
	}


	@Override
	public void toolbarUpdate() {
		
		switch(toolbarMode) 
		{
			case 2:
				applyEditMode();
				break;
			case 1:
				applyShareMode();
				break;
			case 5:
				applyNoItemsMode();
				break;
			case 4:
				applySelectAllMode();
				break;
			case 3:
				applyDeselectAllMode();
				break;
			default:
				applyNormalMode();
				break;
		}
		
	}

	/**
	 * Swaps the normal buttons for Cancel, Send and select-all; here select-all is shown without
	 * consulting StateCallback, unlike modes 3 and 4.
	 */
	protected void applyShareMode() {
		toolbarSetShareVisible(false);
		toolbarSetAddVisible(false);
		toolbarSetEditVisible(false);
		toolbarSetRefreshVisible(false);
		toolbarSetDoneVisible(false);
		toolbarSetCancelVisible(true);
		toolbarSetSendVisible(true);		
		toolbarSelectAllVisible(true);
	}
	
	/**
	 * Leaves every button as the previous mode left it.
	 */
	protected void applyNoItemsMode() {
	}
	
	/**
	 * Hides everything this class manages except Done.
	 */
	protected void applyEditMode() {
		toolbarSetShareVisible(false);
		toolbarSetAddVisible(false);
		toolbarSetEditVisible(false);
		toolbarSetRefreshVisible(false);
		toolbarSetCancelVisible(false);
		toolbarSetSendVisible(false);
		toolbarSelectAllVisible(false);
		toolbarSetDoneVisible(true);
	}
	
	/**
	 * Refresh follows the constructor flag while Share, Add and Edit follow StateCallback; the
	 * share-mode buttons are all hidden.
	 */
	protected void applyNormalMode() {
		toolbarSetRefreshVisible(isShowRefresh);
		toolbarSetShareVisible(stateCallback.isShowShare());
		toolbarSetAddVisible(stateCallback.isShowAdd());
		toolbarSetEditVisible(stateCallback.isShowEdit());
		toolbarSetDoneVisible(false);
		toolbarSetCancelVisible(false);
		toolbarSetSendVisible(false);
		toolbarSelectAllVisible(false);
	}

	/**
	 * Touches only the select-all button, so other buttons keep whatever the previous mode set;
	 * the false tag makes the next click report onSelectAll(false).
	 */
	protected void applyDeselectAllMode() {
		toolbarSelectAllVisible(stateCallback.isShowSelectAll());
		selectAllButton.setText(Utils.getLocalString("deselectAllButton", "Deselect All"));
		selectAllButton.setTag(false);
	}

	/**
	 * Mirror of applyDeselectAllMode: restores the Select All label and a true tag, leaving other
	 * buttons untouched.
	 */
	protected void applySelectAllMode() {
		toolbarSelectAllVisible(stateCallback.isShowSelectAll());
		selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
		selectAllButton.setTag(true);
	}

	private void toolbarSetEditVisible(boolean visible) {
		toolbarEditButton.setVisibility(visible ? View.VISIBLE : View.GONE);

	}
	private void toolbarSetShareVisible(boolean visible) {
		toolbarShareButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void toolbarSetSendVisible(boolean visible) {
		toolbarSendButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void toolbarSelectAllVisible(boolean visible) {
		selectAllButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void toolbarSetRefreshVisible(boolean visible) {
		toolbarRefreshButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void toolbarSetAddVisible(boolean visible) {
		toolbarAddButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void toolbarSetCancelVisible(boolean visible) {
		toolbarCancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void toolbarSetDoneVisible(boolean visible) {
		toolbarDoneButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	
	
	@Override
	public void onClick(View v) {
		// Dispatches on view id; the simple search button has its own listener and never reaches
		// this method.
		switch (v.getId()) {
		case R.id.addToolbarButton:
			actionListener.onAdd();
			break;
		case R.id.editToolbarButton:
			actionListener.onEdit();
			break;
		case R.id.doneToolbarButton:
			actionListener.onDone();
			break;
		case R.id.shareToolbarButton:
			actionListener.onShare();
			break;
		case R.id.cancelToolbarButton:
			actionListener.onCancel();
			break;
		case R.id.sendToolbarButton:
			actionListener.onSend();
			break;
		
		case R.id.selectAllButton:
			// Unboxes the tag set in toolbarInit or the select and deselect modes; the label and
			// the reported flag always change together.
			boolean isSelectAll = (Boolean) v.getTag();
			actionListener.onSelectAll(isSelectAll);
			break;
		case R.id.refreshToolbarButton:
			// Clearing the field drops the current filter before the list refreshes.
			if (isShowSimpleSearch)
				toolbarSearchField.setText("");
			actionListener.onRefresh();
			break;
		case R.id.sortToolbarButton:
			actionListener.onSort();
			break;
		case R.id.advancedSearchToolbarButton:
			actionListener.onAdvancedSearch();
			break;

		}
	}


}
