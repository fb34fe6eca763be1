/*
 * A form field that shows the chosen labels of a multiple-choice control as delimiter-joined text
 * and opens a selection dialog. Choices come either from the control's own option set or from a
 * data source query. At init a factory picks one of two strategy objects. The strategy keeps the
 * set of checked keys, builds the dialogs and writes the confirmed choice back through setValue,
 * which then re-syncs the checked keys from the new labels. Data-source loads can be narrowed by a
 * parent multichoice's selection. They run on the io scheduler and deliver on the main thread,
 * either silently (refresh) or ending in a dialog (showDialog).
 */
package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.ChoiceFromDBOptions;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.ui.adapters.FilteredChoiceListAdapter;
import com.solrafen.snappii.ui.adapters.FilteredChoiceListAdapter.ChooseItemTransformer;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataSourceDataPager;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataSourceInteractor;
import com.solrafen.snappii.ui.view.customListDialog.CustomListDialog;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Clicks are passed on to the registered SButtonListener; opening the dialog is left to that
 * listener, through showChoicesDialog. The stored SListValue is kept apart from the displayed
 * text, and init must run before setValue, clear or showChoicesDialog, because those read control
 * and choiceSourceImpl.
 */
public class SMultiChoiceView extends SEditTextView implements View.OnClickListener, ViewLifecycleListener,
		SCanBeChanged, SCanBeCleared, SClickable, SView<SListValue> {

	/**
	 * Told about user input by the strategy's notifyUserInputListener when a choice dialog is
	 * confirmed with OK.
	 */
	private UserInputListener listener;
	private SButtonListener sButtonListener;
	/**
	 * Starts as DUMMY so setValue can notify before a listener is set; onDestroyView later sets it
	 * to null, which setValue also checks for.
	 */
	private SViewListener sViewListener = SViewListener.DUMMY;
	/**
	 * Set once in init by ChoiceSourceFactory. Every dialog, refresh and label-to-key sync goes
	 * through it.
	 */
	private AbstractChoicesSource choiceSourceImpl;

	/**
	 * Shown only while a data-source load runs in auto-loading mode; it is added ahead of the text
	 * in init.
	 */
	private ProgressBar progressBar;
	private MultipleChoiceList control;
	private SnappiiFrame frame;
	/**
	 * Only stored and returned here; nothing in this class applies it to value.
	 */
	private SValue defaultValue;
	/**
	 * Null until the first setValue; it holds the clone made there with this view's control id.
	 */
	private SListValue value;

	public SMultiChoiceView(Context context, String theme) {
		super(context, theme);
	}

	/**
	 * Builds the hidden progress bar, applies placeholder, font and required flag, then creates
	 * the strategy, which keeps this view and the control until its onDestroy.
	 */
	public void init(MultipleChoiceList control) {
		// TODO move creating progressBar to xml
		progressBar = new ProgressBar(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		progressBar.setLayoutParams(params);
		((LinearLayout.LayoutParams) progressBar.getLayoutParams()).gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		progressBar.setVisibility(View.GONE);
		beforeTextGroup.addView(progressBar);

		this.control = control;

		// A blank placeholder leaves the hint inherited from the theme untouched.
		if (StringUtils.isNotBlank(control.getPlaceHolder())) {
			setHint(control.getPlaceHolder());
		}
		//Font choose
		setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()), StylingUtils.getStyleByName(control.getCustomFontStyle()));

		setOnClickListener(this);

		setRequired(control.isRequired());
		// A DATA_SOURCE list gets the data-source strategy with its own pager; any other source
		// gets the static strategy.
		choiceSourceImpl = ChoiceSourceFactory.getChoiceSourceImpl(control, this);
	}

	/**
	 * Control id and frame are set before init, so they are already in place when init runs.
	 * Focusable is turned off so a tap reaches onClick and does not give the field focus.
	 */
	public static SView createView(Context context, MultipleChoiceList cont) {
		SMultiChoiceView mcv = new SMultiChoiceView(context, cont.getInputThemeName());
		mcv.setControlId(cont.getControlId());
		mcv.setFocusable(false);
		mcv.setFrame(cont.getFrame());
		mcv.init(cont);
		mcv.setOnClickListener(mcv);
		return mcv;
	}

	@Override
	public void onClick(View v) {
		// Both the platform enabled flag and the view-enabled flag must be true; with no
		// SButtonListener the click does nothing.
		if (isEnabled() && isViewEnabled()) {
			//TODO review functionality
			if (sButtonListener != null)
				sButtonListener.onSButtonClick(this);
		}
	}

	/**
	 * The control's option set is passed as the list to show; the data-source strategy ignores it
	 * and loads its own items.
	 */
	public void showChoicesDialog() {
		getImplementation().showDialog(control.getOptions());
	}

	private AbstractChoicesSource getImplementation() {
		return choiceSourceImpl;
	}

	@Override
	public void setSButtonClickListener(SButtonListener listener) {
		this.sButtonListener = listener;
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
	public SListValue getValue() {
		return value;
	}

	/**
	 * value must not be null. Text is the labels joined by the control's delimiter, e.g.
	 * {"Red","Blue"} with ", " gives "Red, Blue". Options are extended before the strategy
	 * re-syncs its checked keys. Note that checkByLabels gets the data source items of the
	 * argument, not of the clone.
	 */
	@Override
	public void setValue(SListValue value) {
		this.value = value.clone(getControlId());
		Set<String> data = this.value.getData();
		super.setText(StringUtils.join(data, control.getDelimiter()));
		addSaveOptions(data);
		getImplementation().checkByLabels(data, value.getDataSourceItems());
		refreshInstructions();
		if (sViewListener != null && sViewListener.wantReceive()) {
			sViewListener.onValueChanged(this.value);
		}
	}

	/**
	 * The error shows only when the control is required and the value is missing or empty; without
	 * a presenter nothing happens.
	 */
	private void refreshInstructions() {
		InstructionsPresenter instructionsPresenter = getInstructionsPresenter();
		if (instructionsPresenter != null) {
			if (control.isRequired() &&
					(getValue() == null || getValue().isEmpty())) {
				instructionsPresenter.showError();
			} else {
				instructionsPresenter.hideError();
			}
		}
	}

	/**
	 * Options form a set, so labels already present are not duplicated. Static lists always take
	 * the labels; data-source lists take them only when adding options is allowed.
	 */
	private void addSaveOptions(Set<String> data) {
		if (control.isAllowAddOptions() || control.getChoiceListSource() != MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
			for (String s : data) {
				control.getOptions().add(s);
			}
		}
	}

	public SValue getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(SValue value) {
		this.defaultValue = value;
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	/**
	 * Needs an existing value. It builds an emptied clone and routes it through setValue, so the
	 * text, checked keys, error state and listener are all updated together.
	 */
	@Override
	public void clear() {
		SListValue newVal = getValue().clone(getControlId());
		newVal.setEmpty(true);
		newVal.getData().clear();
		setValue(newVal);
	}

	@Override
	public void setSViewListener(SViewListener sViewListener) {
		this.sViewListener = sViewListener;
	}

	@Override
	public boolean isViewEnabled() {
		return super.isViewEnabled();
	}

	@Override
	public void setViewEnabled(boolean enable) {
		super.setViewEnabled(enable);
	}

	@Override
	public void setVisible(boolean visible) {
		ViewUtils.setVisible(this, visible);
	}

	/**
	 * Nothing changes while the view is not VISIBLE. The hint is emptied while the bar shows and
	 * set back to the placeholder afterwards.
	 */
	private void showInternalProgress(boolean inProgress) {
		if (this.getVisibility() != View.VISIBLE) return;
		if (inProgress) {
			progressBar.setVisibility(View.VISIBLE);
			setHint("");
		} else {
			progressBar.setVisibility(View.GONE);
			setHint(control.getPlaceHolder());
		}
	}

	/**
	 * With nothing selected there is nothing to re-match, so no reload is started.
	 */
	public void updateSelection() {
		if (value == null || value.getData().isEmpty()) {
			return;
		}
		getImplementation().refresh();
	}

	/**
	 * While the server filter is not ready, any existing selection is cleared, since it may not
	 * match the filtered data; otherwise the strategy decides whether to reload.
	 */
	public void filterChanged() {
		if (!control.getServerFilter().isFilterReady(null)) {
			Timber.d("search filter is not ready");
			if (value != null && !value.getData().isEmpty()) {
				clear();
			}
			return;
		}
		getImplementation().refresh();
	}

	@Override
	public void setUserInputListener(UserInputListener listener) {
		this.listener = listener;
	}

	/**
	 * Drops the listeners so later callbacks reach none of them. The data-source strategy's
	 * onDestroy cancels its loads and closes the progress dialog. The base version, used by the
	 * static strategy, drops its view and control references instead.
	 */
	@Override
	public void onDestroyView() {
		sViewListener = null;
		listener = null;
		sButtonListener = null;
		if (choiceSourceImpl != null) {
			choiceSourceImpl.onDestroy();
		}
	}

	/**
	 * Strategy base shared by both choice sources. T is the item type shown in the dialog, and the
	 * transformer maps each item to a label and a key. checkedHashes is the state handed to dialog
	 * adapters. Every call back into the view is guarded by a parentView null check, so after the
	 * base onDestroy these calls quietly do nothing.
	 */
	abstract static class AbstractChoicesSource<T> {
		private SMultiChoiceView parentView;
		/**
		 * Keys of the currently checked items in insertion order. setCheckedHashes replaces the
		 * whole set with the instance passed in.
		 */
		private Set<String> checkedHashes = new LinkedHashSet<>();
		private MultipleChoiceList control;

		AbstractChoicesSource(MultipleChoiceList control, SMultiChoiceView parentView) {
			this.control = control;
			this.parentView = parentView;
		}

		public void onDestroy() {
			this.parentView = null;
			this.control = null;
		}

		protected MultipleChoiceList getControl() {
			return control;
		}

		/**
		 * Returns null once detached; loadDataFromDataSource checks for this before starting any
		 * work.
		 */
		protected Context getContext() {
			return parentView == null ? null : parentView.getContext();
		}

		void notifyUserInputListener() {
			if (parentView != null && parentView.listener != null)
				parentView.listener.onUserInput();
		}

		SListValue getParentValue() {
			return parentView != null ? parentView.getValue() : null;
		}

		void setParentValue(SListValue val) {
			if (parentView != null) {
				parentView.setValue(val);
			}
		}

		void clearParent() {
			if (parentView != null) {
				parentView.clear();
			}
		}

		void showInternalProgress(boolean inProgress) {
			if (parentView != null) {
				parentView.showInternalProgress(inProgress);
			}
		}

		/**
		 * Builds a plain checkable list over items. Single or multiple mode comes from this
		 * strategy's stored control. Checked keys are preloaded, and OK notifies the input
		 * listener, dismisses the dialog and hands the adapter's checked items to onItemsSelected;
		 * exceptions from that path are only logged.
		 */
		CustomListDialog createStandardDialog(Collection<T> items, MultipleChoiceList control) {
			final CustomListDialog dialog = new CustomListDialog(getContext());
			boolean isMultipleSelection = this.control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;
			ChooseItemTransformer<T> itemTransformer = getItemTransformer();
			final FilteredChoiceListAdapter<T> listAdapter = new FilteredChoiceListAdapter<T>(getContext(), isMultipleSelection, items, null, itemTransformer);
			dialog.setTitle(Utils.getLocalString("choicesButtonTitle"));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), (di, which) -> {
                try {
                    notifyUserInputListener();
                    di.dismiss();
                    onItemsSelected(listAdapter.getCheckedItems());
                } catch (Exception e) {
                    Timber.e(e, "Error on choice dialog");
                }
            });
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton"), (di, which) -> {

            });
			// Checked keys are given to the adapter before it is attached, so the list opens with
			// the current selection ticked.
			listAdapter.setCheckedKeys(getCheckedHashes());
			dialog.getListView().setAdapter(listAdapter);
			dialog.getListView().setEmptyView(makeEmptyView(getContext()));
			dialog.getListView().setChoiceMode(isMultipleSelection ?
					ListView.CHOICE_MODE_MULTIPLE :
					ListView.CHOICE_MODE_SINGLE);
			// Clearing only unticks rows in the adapter; the stored keys and value stay as they
			// are until OK is pressed.
			dialog.getClearButton().setOnClickListener(view -> ((FilteredChoiceListAdapter) dialog.getListView().getAdapter()).setCheckedKeys(null));

			dialog.getClearButton().setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));

			// The empty view set while building has no parent in the layout. On show another one
			// is inflated and added to the list's parent so the "No data" text can actually
			// appear.
			dialog.setOnShowListener(di -> {
                CustomListDialog listDialog = (CustomListDialog) di;
                addEmptyView(listDialog);
            });
			return dialog;
		}

		/**
		 * Subclasses call this first so the checked keys match the confirmed items before they
		 * write the view's value.
		 */
		protected void onItemsSelected(Set<T> items) {
			setCheckedHashes(getKeysForItems(items));
		}

		/**
		 * Keys keep selection order, and items sharing a key collapse to one entry, e.g. two items
		 * keyed "A" give {"A"}.
		 */
		private Set<String> getKeysForItems(Set<T> items) {
			Set<String> keys = new LinkedHashSet<>();
			ChooseItemTransformer<T> itemTransformer = getItemTransformer();
			for (T selectedItem : items) {
				keys.add(itemTransformer.getKey(selectedItem));
			}
			return keys;
		}

		/**
		 * Inflated without a parent, so the caller decides where it is attached; the text is the
		 * fixed string "No data".
		 */
		View makeEmptyView(Context context) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.multichoice_empty_view, null);
			TextView multichoiceEmptyTextView = (TextView) v
					.findViewById(R.id.multichoice_empty_text_view);
			multichoiceEmptyTextView.setText("No data");
			return v;
		}

		/**
		 * Assumes the list view's parent is a ViewGroup; the cast fails otherwise.
		 */
		void addEmptyView(CustomListDialog listDialog) {
			View v = makeEmptyView(listDialog.getContext());
			View parent = (View) listDialog.getListView().getParent();
			((ViewGroup) parent).addView(v);
			listDialog.getListView().setEmptyView(v);
		}

		void setCheckedHashes(Set<String> checkedHashes) {
			this.checkedHashes = checkedHashes;
		}

		Set<String> getCheckedHashes() {
			return checkedHashes;
		}

		public abstract void checkByLabels(Set<String> labels, Set<DatasourceItem> items);

		protected abstract ChooseItemTransformer<T> getItemTransformer();

		public abstract void showDialog(Set<String> items);

		public abstract void refresh();
	}

	/**
	 * Choices are plain strings from the control's option set, and each string is both its own
	 * label and its own key.
	 */
	static class StaticChoicesImpl extends AbstractChoicesSource<String> {
		private StringItemTransformer stringItemTransformer;

		StaticChoicesImpl(MultipleChoiceList control, SMultiChoiceView parentView) {
			super(control, parentView);
		}

		/**
		 * Does nothing before the view has a value. If the value has labels but no keys are
		 * checked yet, the keys are seeded from those labels. An extra button for typing a new
		 * option is added when the control allows it.
		 */
		@Override
		public void showDialog(final Set<String> items) {
			final SListValue value = getParentValue();
			if (value == null) return;
			final Set<String> valueItems = value.getData();
			Set<String> checkedHashes = getCheckedHashes();
			if (!valueItems.isEmpty() && checkedHashes.isEmpty()) {
				checkItems(valueItems);
			}
			final MultipleChoiceList control = getControl();
			final CustomListDialog dialog = createStandardDialog(
					items, control);
			if (control.isAllowAddOptions() &&
					control.getChoiceListSource() != MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
						Utils.getLocalString("multichoiceEnterNewOption"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface di,
												int which) {
								// The adapter is read back from the dialog that was clicked, so
								// the new option is merged with whatever is ticked at that moment.
								final FilteredChoiceListAdapter<String> adapter = (FilteredChoiceListAdapter<String>) ((CustomListDialog) di).getListView().getAdapter();
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								builder.setTitle(Utils.getLocalString("multichoiceEnterNewOption", "Enter new option"));

								// Set up the input
								final EditText input = new EditText(getContext());
								input.setSingleLine(true);
								builder.setView(input);

								// Set up the buttons
								builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String savedValue = input.getText().toString();
                                        items.add(savedValue);
                                        Set<String> checkedItems = adapter.getCheckedItems();
                                        value.setData(checkedItems);
                                        value.setEmpty(checkedItems.isEmpty());
                                        Set<String> newItems = new LinkedHashSet<>(checkedItems);
                                        if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
                                            newItems.clear();
                                        }
                                        newItems.add(savedValue);
                                        value.setData(newItems);
                                        value.setEmpty(false);
                                        setParentValue(value);
                                        if (control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE) {
                                            showDialog(items);
                                        }
                                    }
                                });

								AlertDialog addNewOptionDialog = builder.create();
								// OK stays disabled for blank input, e.g. "   ", and is enabled
								// once any non-blank text is present.
								input.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        if (StringUtils.isNotBlank(input.getText())) {
                                            addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                        } else {
                                            addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                        }
                                    }
                                });
								// Show the new dialog
								addNewOptionDialog.show();
								// An AlertDialog creates its buttons when shown, so the first
								// disable can only happen after show.
								addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
							}
						});
			}

			dialog.show();
		}

		/**
		 * Labels and keys are the same strings here, so the data source items are not needed.
		 */
		@Override
		public void checkByLabels(Set<String> labels, Set<DatasourceItem> dsItems) {
			checkItems(labels);
		}

		/**
		 * Labels are added to the options so that values set from outside still appear in the
		 * list. The same set instance becomes the checked keys.
		 */
		public void checkItems(Set<String> items) {
			getControl().getOptions().addAll(items);
			setCheckedHashes(items);
		}

		/**
		 * Static options need no reloading when filters or parents change.
		 */
		@Override
		public void refresh() {
			//do nothing
		}

		@Override
		protected ChooseItemTransformer<String> getItemTransformer() {
			if (stringItemTransformer == null) {
				stringItemTransformer = new StringItemTransformer();
			}
			return stringItemTransformer;
		}

		/**
		 * Writes the confirmed strings into the view's current value and routes it through
		 * setValue, which re-checks the same strings as keys.
		 */
		@Override
		protected void onItemsSelected(Set<String> items) {
			super.onItemsSelected(items);
			SListValue parentValue = getParentValue();
			if (parentValue != null) {
				parentValue.setData(items);
				setParentValue(parentValue);
			}
		}

		/**
		 * Identity mapping: getLabels and getKeys return the very set they are given.
		 */
		private static class StringItemTransformer implements ChooseItemTransformer<String> {
			@Override
			public String getLabel(String value) {
				return value;
			}

			@Override
			public String getKey(String value) {
				return value;
			}

			@Override
			public Set<String> getLabels(Set<String> items) {
				return items;
			}

			@Override
			public Set<String> getKeys(Set<String> items) {
				return items;
			}
		}
	}

	/**
	 * Called once per view from init; only the DATA_SOURCE choice list source leads to the
	 * data-source strategy.
	 */
	private static class ChoiceSourceFactory {
		static AbstractChoicesSource getChoiceSourceImpl(MultipleChoiceList control, SMultiChoiceView view) {
			if (control.getChoiceListSource() == MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
				DataSourceInteractor interactor = new DataSourceInteractor();
				DataSourceDataPager dataPager = new DataSourceDataPager(interactor);
				return new DatasourceChoicesImpl(control, view, dataPager);
			} else {
				return new StaticChoicesImpl(control, view);
			}
		}
	}

	/**
	 * Items are data source rows. isAutoLoading is set before each load and read by the callbacks.
	 * When true (refresh) the result silently updates the value and a spinner shows in the field.
	 * When false (showDialog) a progress dialog is shown and the load ends in the choice dialog.
	 * compositeSubscription holds the running load.
	 */
	static class DatasourceChoicesImpl extends AbstractChoicesSource<DatasourceItem> {
		private final CompositeSubscription compositeSubscription = new CompositeSubscription();
		private DataSourceDataPager dataPager;

		private DsChooseItemTransformer dsItemTransformer;
		private boolean isAutoLoading;
		private ProgressDialog progressDialog;

		public DatasourceChoicesImpl(MultipleChoiceList control, SMultiChoiceView view, DataSourceDataPager dataPager) {
			super(control, view);
			this.dataPager = dataPager;
		}

		/**
		 * The passed items are ignored; the choices always come from a fresh load.
		 */
		@Override
		public void showDialog(Set<String> items) {
			isAutoLoading = false;
			loadDataFromDataSource();
		}

		/**
		 * Loads when the parent multichoice has a non-empty value, when server variables exist and
		 * the filter is ready, or when there is no parent and the value has labels with no matched
		 * rows. Otherwise, if a parent is configured and its value is empty, this value is
		 * cleared. A configured parent whose value cannot be found counts as non-empty, so a load
		 * follows.
		 */
		@Override
		public void refresh() {
			boolean hasServerVariablese = !getControl().getDbOptions().getServerSearchOptions().getVariables().isEmpty();
			boolean isFilterReady = getControl().getServerFilter().isFilterReady(null);
			boolean hasParent = StringUtils.isNotBlank(getControl().getDbOptions().getParentMultipleInputId());
			boolean isAutoFilling = isAutoFilling();
			boolean isParentEmpty = false;
			if (hasParent) {
				SValue value = getParentMultichoiceValue(getControl());
				if (value != null) {
					isParentEmpty = value.isEmpty();
				}
			}
			boolean needAutoLoad = (hasParent && !isParentEmpty) ||
					(hasServerVariablese && isFilterReady) ||
					(isAutoFilling && !hasParent);
			boolean needClearAll = hasParent && isParentEmpty;
			if (needAutoLoad) {
				isAutoLoading = true;
				loadDataFromDataSource();
			} else if (needClearAll) {
				clearParent();
			}
		}

		/**
		 * True when the value carries labels but no rows, as with labels set directly through
		 * setValue; such labels must be matched to loaded rows.
		 */
		private boolean isAutoFilling() {
			SListValue parentValue = getParentValue();
			return parentValue != null && !parentValue.getData().isEmpty() && parentValue.getDataSourceItems().isEmpty();
		}

		/**
		 * Ignored while the pager is loading. For each label only the first row in iteration order
		 * whose label matches is checked, e.g. labels {"X"} and two rows labelled "X" check only
		 * the first.
		 */
		@Override
		public void checkByLabels(Set<String> labels, Set<DatasourceItem> items) {
			if (dataPager.isLoading()) {
				return;
			}
			ChooseItemTransformer<DatasourceItem> itemTransformer = getItemTransformer();
			Set<DatasourceItem> checkedItems = new LinkedHashSet<>();
			Set<String> checkedLabels = new HashSet<>();
			for (DatasourceItem dsItem : items) {
				String labelValue = itemTransformer.getLabel(dsItem);
				if (labels.contains(labelValue) && checkedLabels.add(labelValue)) {
					checkedItems.add(dsItem);
				}
			}
			checkItems(checkedItems);
		}

		/**
		 * Writes the rows straight into the view's value without going through setValue, so no
		 * text refresh or listener call happens here.
		 */
		public void checkItems(Set<DatasourceItem> items) {
			if (dataPager.isLoading()) {
				return;
			}
			SListValue listValue = getParentValue();
			if (listValue != null) {
				listValue.setDataSourceItems(items);
			}
			setCheckedHashes(getItemTransformer().getKeys(items));
		}

		/**
		 * Clearing the CompositeSubscription unsubscribes any running load while leaving it usable
		 * for later loads. This override does not detach the view, so the base references are
		 * kept.
		 */
		@Override
		public void onDestroy() {
			compositeSubscription.clear();
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		/**
		 * Built once with the bound field id read on first use; later changes to that id are not
		 * picked up.
		 */
		@Override
		protected ChooseItemTransformer<DatasourceItem> getItemTransformer() {
			if (dsItemTransformer == null) {
				String boundFieldId = getControl().getDbOptions().getFieldId();
				dsItemTransformer = new DsChooseItemTransformer(boundFieldId);
			}
			return dsItemTransformer;
		}

		/**
		 * STANDARD view mode gets the plain list; every other mode gets the list with a search box
		 * and a chip row.
		 */
		private void showChoiceDialog(Set<DatasourceItem> items, MultipleChoiceList control) {
			CustomListDialog dialog;
			if (getControl().getViewMode() == MultipleChoiceList.ViewMode.STANDARD) {
				dialog = createStandardDialog(items, control);
			} else {
				dialog = createExtendedDialog(items, control);
			}
			dialog.show();
		}

		/**
		 * The custom title holds a search field and a FlowLayout of removable chips for checked
		 * rows. Single selection hides the chip row, and the chip listener returns early in that
		 * mode. OK and Cancel behave as in the standard dialog.
		 */
		private CustomListDialog createExtendedDialog(
				final Collection<DatasourceItem> items, final MultipleChoiceList control) {
			boolean isMultiSelection = control
					.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;
			final ChooseItemTransformer<DatasourceItem> itemTransformer = getItemTransformer();
			final FilteredChoiceListAdapter<DatasourceItem> listAdapter = new FilteredChoiceListAdapter<>(getContext(), isMultiSelection, items, null, itemTransformer);
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View extendedDialogHeader = inflater
					.inflate(R.layout.extended_multichoice_header, null);
			final FlowLayout choicesContainer = (FlowLayout) extendedDialogHeader
					.findViewById(R.id.choicesContainer);

			final TextView searchInput = (TextView) extendedDialogHeader
					.findViewById(R.id.searchInput);

			final CustomListDialog dialog = new CustomListDialog(getContext());

			dialog.setCustomTitle(extendedDialogHeader);

			if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
				choicesContainer.setVisibility(View.GONE);
			}

			dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    try {
                        notifyUserInputListener();
                        di.dismiss();
                        onItemsSelected(listAdapter.getCheckedItems());
                    } catch (Exception ex) {
                        Timber.e(ex, "Error on choice dialog");
                    }
                }
            });

			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    di.dismiss();
                }
            });

			// Keeps the chip row in step with the adapter: a newly checked row adds a chip tagged
			// with the row's unfiltered item id, and an unchecked row removes the chip with that
			// tag.
			listAdapter.setChoicesListener(new FilteredChoiceListAdapter.ChoicesListener<DatasourceItem>() {
                @Override
                public void itemCheckedChanged(FilteredChoiceListAdapter<DatasourceItem> adapter, final int finalPosition,
                                               boolean isChecked) {
                    if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
                        return;
                    }
                    long itemId = adapter.getNotFilteredItemId(finalPosition);
                    if (isChecked) {
                        LinearLayout selectionItem = (LinearLayout) inflater.inflate(
                                R.layout.choice_selection_item, null);
                        TextView choiceTitle = (TextView) selectionItem
                                .findViewById(R.id.choiceTitle);
                        DatasourceItem item = adapter.getNotFilteredItem(finalPosition);
                        String label = getItemTransformer().getLabel(item);
                        // Rows without a value in the bound field are shown as "Unknown".
                        choiceTitle.setText(label == null ? "Unknown" : label);
                        ImageView rcb = (ImageView) selectionItem
                                .findViewById(R.id.removeChoiceButton);
                        rcb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Unchecks the row by its unfiltered position, so the chip works
                                // even while a search filter hides that row.
                                adapter.setNonFilteredItemCheck(finalPosition, false);
                            }
                        });
                        selectionItem.setTag(itemId);
                        choicesContainer.addView(selectionItem);
                    } else {
                        View existingView = choicesContainer
                                .findViewWithTag(itemId);
                        if (existingView != null) {
                            choicesContainer
                                    .removeView(existingView);
                        }
                    }
                }

                // Rebuilds every chip from scratch. i counts only rows whose key has not been seen
                // before and is passed as the unfiltered position, so rows with duplicate keys are
                // skipped without using a position.
                @Override
                public void choicesListChanged(FilteredChoiceListAdapter<DatasourceItem> baseChoiceListAdapter) {
                    choicesContainer.removeAllViews();
                    Set<String> seenKeys = new HashSet<>();
                    int i = 0;
                    for (DatasourceItem item : items) {
                        if (!seenKeys.add(itemTransformer.getKey(item))) {
                            continue;
                        }
                        boolean isChecked = listAdapter.isChecked(item);
                        if (isChecked) {
                            this.itemCheckedChanged(baseChoiceListAdapter, i, isChecked);
                        }
                        i++;
                    }
                }
            });

			// Preloads the stored keys so rows checked earlier are ticked when the dialog opens.
			listAdapter.setCheckedKeys(getCheckedHashes());
			dialog.getListView().setAdapter(listAdapter);
			dialog.getListView().setEmptyView(makeEmptyView(getContext()));
			dialog.getListView().setChoiceMode(isMultiSelection ?
					ListView.CHOICE_MODE_MULTIPLE :
					ListView.CHOICE_MODE_SINGLE);
			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                /**
                 * Callback method to be invoked when an item in this
                 * AdapterView has been clicked.
                 * <p>
                 * Implementers can call getItemAtPosition(position) if they need
                 * to access the data associated with the selected item.
                 *
                 * @param parent   The AdapterView where the click happened.
                 * @param view     The view within the AdapterView that was clicked
                 * @param position The position of the view in the adapter.
                 * @param id       The row id of the item that was clicked.
                 */
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                }
            });
			dialog.getClearButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FilteredChoiceListAdapter<DatasourceItem>) dialog.getListView().getAdapter()).setCheckedKeys(null);
                }
            });

			dialog.getClearButton().setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));

			// Clearing these window flags lets the search field in the title take focus and bring
			// up the soft keyboard, and adjust-resize shrinks the dialog to make room for it. The
			// search controls are wired here because they are looked up through the shown dialog.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface di) {
                    final CustomListDialog listDialog = (CustomListDialog) di;
                    addEmptyView(listDialog);

                    listDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    listDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    listDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    final Button searchButton = (Button) listDialog.findViewById(R.id.searchButton);

                    searchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An empty query removes the filter; any other text filters the
                            // adapter, and the keyboard is hidden first.
                            String searchStr = searchInput.getText().toString();
                            searchInput.setSelected(false);
                            Utils.hideKeyboard(getContext(), searchInput);
                            ListAdapter adapter = listDialog.getListView().getAdapter();
                            if (StringUtils.isEmpty(searchStr)) {
                                ((FilteredChoiceListAdapter<DatasourceItem>) adapter).clearFilter();
                            } else {
                                ((FilteredChoiceListAdapter<DatasourceItem>) adapter).filter(searchStr);
                            }
                        }
                    });

                    searchInput
                            .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                                @Override
                                public boolean onEditorAction(TextView v,
                                                              int actionId, KeyEvent event) {
                                    // The keyboard's search action runs the same path as tapping
                                    // the search button.
                                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                        searchButton.performClick();
                                        return true;
                                    }
                                    return false;
                                }
                            });

                    searchInput.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s,
                                                  int start, int before, int count) {
                            // When the field is emptied the filter is dropped at once, without
                            // waiting for the user to press search.
                            if (s.length() == 0) {
                                searchButton.performClick();
                                searchInput.clearFocus();
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                                      int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }
            });
			return dialog;
		}

		/**
		 * Nothing happens when detached or when this control's own server search is not ready.
		 * Earlier subscriptions are cleared so only the newest load can deliver. With a parent
		 * multichoice, its clause is computed first and fed into load.
		 */
		private void loadDataFromDataSource() {
			if (getContext() == null) {
				return;
			}
			final MultipleChoiceList control = getControl();
			ChoiceFromDBOptions dsOptions = control.getDbOptions();
			if (!dsOptions.getServerSearchOptions().isFilterReady(null)) {
				Timber.d("search filter is not ready");
				return;
			}
			compositeSubscription.clear();
			onDataLoadingStarted();
			Single<List<DatasourceItem>> single;
			String parentControlId = dsOptions.getParentMultipleInputId();
			if (StringUtils.isNotBlank(parentControlId)) {
				// The parent control id must refer to a MultipleChoiceList in the config,
				// otherwise this cast fails.
				MultipleChoiceList parentControl = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(parentControlId);
				Single<List<WhereItem>> loadParentClause = loadParentClauseToWhere(parentControl, control);
				single = loadParentClause.flatMap(this::load);
			} else {
				single = load(new ArrayList<>());
			}
			Subscription subscription = single.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(this::onDataLoaded,
							this::onDataLoadingError);
			compositeSubscription.add(subscription);
		}

		/**
		 * The given where list is extended in place with this control's substituted conditions.
		 * The page size of Integer.MAX_VALUE lets one nextPage call return everything. The second
		 * setRequestParams, with the substituted conditions' params, replaces the first. The
		 * pager's query is changed before nextPage is chained, and checkByLabels and checkItems
		 * test that same pager for loading.
		 */
		private Single<List<DatasourceItem>> load(List<WhereItem> whereItems) {
			return Single.create(subscriber -> {
                MultipleChoiceList control = getControl();
                ServerSearchConditions conditions = control.getDbOptions().getServerSearchOptions().replaceVariables(null);
                whereItems.addAll(conditions.whereItems);
                SelectDataQuery query = new SelectDataQuery();
                query.setDataSourceId(control.getDbOptions().getDataSourceId());
                query.setWhereItems(whereItems);
                query.setRequestParams(control.getDbOptions().getServerSearchOptions().requestParams);
                query.setSortOptions(control.getDbOptions().getSortOptions());
                query.setPageSize(Integer.MAX_VALUE);
                query.setRequestParams(conditions.requestParams);
                dataPager.changeQuery(query);
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onSuccess(true);
                }
            }).flatMap((aBoolean -> dataPager.nextPage()));
		}

		/**
		 * First the parent's selected labels are used to fetch the parent rows, using the parent's
		 * conditions followed by a bracketed OR group on its bound field. For {"A","B"} this is
		 * "(", field=A OR, field=B OR, ")". Then the relationship between the two data sources
		 * turns each parent row that is not deleted into childIdField = parentId inside a second
		 * bracketed OR group, which load adds to this control's query.
		 */
		private Single<List<WhereItem>> loadParentClauseToWhere(MultipleChoiceList parentControl,
																MultipleChoiceList control) {
			return getParentData(control).flatMap(selectedItems -> {
                ChoiceFromDBOptions parentOptions = parentControl.getDbOptions();
                List<WhereItem> whereItems = new ArrayList<>();
                ServerSearchConditions conditions = parentOptions.getServerSearchOptions().replaceVariables(null);
                whereItems.addAll(conditions.whereItems);
                DataField field = SnappiiApplication.getConfig()
                        .getDataSourceById(parentOptions.getDataSourceId())
                        .getFieldById(parentOptions.getFieldId());
                whereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
                for (String s : selectedItems) {
                    whereItems.add(new WhereItem(field, AdvancedSearchCondition.EQUALS,
                            s, "OR"));
                }
                whereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
                SelectDataQuery query = new SelectDataQuery();
                query.setWhereItems(whereItems);
                query.setRequestParams(conditions.requestParams);
                query.setDataSourceId(parentOptions.getDataSourceId());
                query.setSortOptions(parentOptions.getSortOptions());
                query.setPageSize(Integer.MAX_VALUE);
                DataSourceSelectResult selectResult;
                try {
                    // selectSync blocks, which is acceptable here because the chain is subscribed
                    // on the io scheduler; failures are rethrown unchecked through
                    // Exceptions.propagate.
                    selectResult = DataSourceManager.getInstance()
                            .selectSync(query);
                } catch (Exception e) {
                    throw Exceptions.propagate(e);
                }
                return Single.just(selectResult.getItems());
            }).flatMap((List<DatasourceItem> parentDsItems) -> {
                List<WhereItem> parentClauses = new ArrayList<>();
                ChoiceFromDBOptions parentOptions = parentControl.getDbOptions();
                ChoiceFromDBOptions currentOptions = control.getDbOptions();
                Relationship relationship = RelationshipUtils.getCommonRelationship(
                        currentOptions.getDataSourceId(), parentOptions.getDataSourceId());
                String parentIdFieldId = relationship.getParentIdField();
                DataField filterField = SnappiiApplication.getConfig()
                        .getDataSourceById(currentOptions.getDataSourceId())
                        .getFieldById(relationship.getChildIdField());
                parentClauses.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
                for (DatasourceItem dsItem : parentDsItems) {
                    if (dsItem.isSnappiiIsDeleted()) {
                        continue;
                    }
                    SValue value = dsItem.getValues().get(parentIdFieldId);
                    String parentId = value.getTextValue();
                    parentClauses.add(new WhereItem(filterField, AdvancedSearchCondition.EQUALS,
                            parentId, "OR"));
                }
                parentClauses.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
                return Single.just(parentClauses);
            });
		}

		/**
		 * Throws IllegalArgumentException when the parent's value is missing or is not an
		 * SListValue; otherwise it emits the parent's label set.
		 */
		private static Single<Set<String>> getParentData(MultipleChoiceList control) {
			return Single.create(singleSubscriber -> {
                SValue parentValue = getParentMultichoiceValue(control);
                if (parentValue == null || (!(parentValue instanceof SListValue))) {
                    throw new IllegalArgumentException("Parent value for multiChoice is null. May be it is invalid controlId for parentMultiChoice");
                }
                Set<String> dataValueList = ((SListValue) parentValue).getData();
                if (!singleSubscriber.isUnsubscribed()) {
                    singleSubscriber.onSuccess(dataValueList);
                }
            });
		}

		/**
		 * Reads the parent's value from the form manager's current value by the configured parent
		 * control id.
		 */
		private static SValue getParentMultichoiceValue(MultipleChoiceList control) {
			String parentControlId = control.getDbOptions().getParentMultipleInputId();
			return SnappiiApplication.getFormManager().getCurrentValue().getValueByControlId(parentControlId);
		}

		/**
		 * The progress dialog is dismissed but kept, so a later explicit load can show it again.
		 */
		private void cancelDataLoading() {
			showInternalProgress(false);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		/**
		 * Stores the confirmed rows, sets the labels from their bound-field raw values and the
		 * empty flag, then goes through setValue, which maps those labels back to rows and checked
		 * keys.
		 */
		@Override
		protected void onItemsSelected(Set<DatasourceItem> items) {
			super.onItemsSelected(items);
			SListValue parentValue = getParentValue();
			if (parentValue == null) {
				return;
			}
			parentValue.setDataSourceItems(items);
			getItemTransformer().getLabels(items);
			parentValue.setData(getSelectedItemsFromDSItems(parentValue.getDataSourceItems()));
			parentValue.setEmpty(items.isEmpty());
			setParentValue(parentValue);
		}

		/**
		 * Order is kept, and rows with equal bound values collapse to one label; a row without the
		 * field adds null.
		 */
		private Set<String> getSelectedItemsFromDSItems(Set<DatasourceItem> dataSourceItems) {
			String boundCell = getControl().getDbOptions().getFieldId();
			Set<String> result = new LinkedHashSet<>();
			for (DatasourceItem item : dataSourceItems) {
				result.add(item.getRawValues().get(boundCell));
			}
			return result;
		}

		/**
		 * Auto-loading shows the in-field spinner and closes any open progress dialog. An explicit
		 * load shows a cancelable progress dialog, created once and reused later; cancelling it
		 * clears the subscriptions, so the result is dropped. A failure to create it is only
		 * logged.
		 */
		private void onDataLoadingStarted() {
			if (isAutoLoading) {
				showInternalProgress(true);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} else {
				showInternalProgress(false);
				if (progressDialog == null) {
					try {
						progressDialog = ProgressDialog.show(getContext(), "",
								Utils.getLocalString("loadingLabel"), true, true,
								dialog -> compositeSubscription.clear());
					} catch (Exception ex) {
						Timber.e(ex.toString());
					}
				} else {
					progressDialog.show();
				}

			}
		}

		/**
		 * Results are dropped when the view has no value. Rows go into a LinkedHashSet, keeping
		 * their order and removing equal duplicates. Without a usable bound field id (empty or
		 * "_nodata_"), an explicit load opens an empty dialog and an auto load just stops the
		 * spinner.
		 */
		private void onDataLoaded(List<DatasourceItem> dsItems) {
			final SListValue parentValue = getParentValue();
			if (parentValue == null) {
				return;
			}
			Set<DatasourceItem> setItems = new LinkedHashSet<>(dsItems);
			String boundFieldId = getControl().getDbOptions().getFieldId();
			if (StringUtils.isEmpty(boundFieldId) || "_nodata_".equals(boundFieldId)) {
				Timber.e("Empty bound fieldId. Can't show any data");
				if (!isAutoLoading) {
					checkByLabels(parentValue.getData(), setItems);
					showChoiceDialog(new LinkedHashSet<>(), getControl());
					try {
						// The dismiss is wrapped because progressDialog stays null when its
						// creation failed.
						progressDialog.dismiss();
					} catch (Exception ex) {
						Timber.e(ex.toString());
					}
				} else {
					showInternalProgress(false);
				}
				return;

			}

			// If the value had labels but no rows, the labels are matched to rows first. Then one
			// row per checked key is kept, so checked keys missing from the new results drop out
			// of the selection. Example: keys {"A","C"} with results A, B leaves only A selected.
			// The value is rewritten through setValue and the keys are reset to match.
			if (isAutoLoading) {
				if (isAutoFilling()) {
					checkByLabels(parentValue.getData(), setItems);
				}
				Set<DatasourceItem> selectedItems = new LinkedHashSet<>();
				ChooseItemTransformer<DatasourceItem> itemTransformer = getItemTransformer();
				Set<String> checkedUids = getCheckedHashes();
				Set<String> processedUids = new HashSet<>();
				for (DatasourceItem dsItem : setItems) {
					String dsItemUid = itemTransformer.getKey(dsItem);
					if (com.solrafen.snappii.utils.StringUtils.containsTrimSpaces(checkedUids, dsItemUid) &&
							processedUids.add(dsItemUid)) {
						selectedItems.add(dsItem);
					}
				}
				parentValue.setDataSourceItems(selectedItems);
				parentValue.setData(itemTransformer.getLabels(selectedItems));
				parentValue.setEmpty(selectedItems.isEmpty());
				setParentValue(parentValue);
				checkItems(selectedItems);
				showInternalProgress(false);
			} else {
				checkByLabels(parentValue.getData(), setItems);
				showChoiceDialog(setItems, getControl());
				try {
					progressDialog.dismiss();
				} catch (Exception ex) {
					Timber.e(ex.toString());
				}
			}
		}

		/**
		 * Only explicit loads show a toast; an error without a message falls back to the localized
		 * no-connection text.
		 */
		private void onDataLoadingError(Throwable error) {
			cancelDataLoading();
			if (!isAutoLoading) {
				String message = error.getMessage();
				if (StringUtils.isEmpty(message)) {
					message = Utils.getLocalString("noInternetConnection", "No internet connection");
				}
				Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Label and key are both the raw value of the bound field, so rows sharing that value
		 * share one key. getLabels and getKeys build Guava sets that keep iteration order and drop
		 * duplicates.
		 */
		private static final class DsChooseItemTransformer implements ChooseItemTransformer<DatasourceItem> {
			private String fieldId;

			public DsChooseItemTransformer(String fieldId) {
				this.fieldId = fieldId;
			}

			@Override
			public String getLabel(DatasourceItem value) {
				return value.getRawValues().get(fieldId);
			}

			@Override
			public String getKey(DatasourceItem value) {
				return getLabel(value);
			}

			@Override
			public Set<String> getLabels(Set<DatasourceItem> items) {
				return FluentIterable.from(items)
						.transform(new Function<DatasourceItem, String>() {
                            @Override
                            public String apply(DatasourceItem input) {
                                return getLabel(input);
                            }
                        })
						.toSet();
			}

			@Override
			public Set<String> getKeys(Set<DatasourceItem> values) {
				return FluentIterable.from(values)
						.transform(new Function<DatasourceItem, String>() {
                            @Override
                            public String apply(DatasourceItem input) {
                                return getKey(input);
                            }
                        })
						.toSet();
			}
		}
	}
}
