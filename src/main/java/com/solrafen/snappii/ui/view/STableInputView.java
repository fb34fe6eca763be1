/*
 * Stacks a header and one child view per adapter row in a single vertical column for a table input
 * control. setValue pushes the value's rows into the adapter and updates the header's required
 * mark, and the adapter's data set observer rebuilds every child. The header's click is forwarded
 * once to the button listener until the next setValue resets it. onDestroyView releases the
 * adapter and listeners, after which setValue skips notification.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.ui.adapters.STableInputItemsAdapter;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;

import java.util.List;

import timber.log.Timber;

public class STableInputView extends ViewGroup implements View.OnClickListener, ViewLifecycleListener, SCanBeChanged, SCanBeCleared,
		SClickable, SView<STableInputValue> {
	private STableInputItemsAdapter adapter;
	private TableHeaderLayout header;
	private UserInputListener listener;
	private TableInput tableInput;


	/**
	 * Starts as the DUMMY listener so setValue can notify before one is set; onDestroyView sets it
	 * to null, hence the null test in setValue.
	 */
	private SViewListener sViewListener = SViewListener.DUMMY;
	private SButtonListener sButtonClickListener;
	private SnappiiFrame frame;
	private STableInputValue value;
	private String controlId;

	// Ignores further header clicks until a new value is set
	boolean clicked = false;

	/**
	 * The context must be an Activity, since the header is inflated through its layout inflater;
	 * it is inflated without attaching, and populateFromAdapter adds it as child 0.
	 */
	public STableInputView(Context context, TableInput tableInput) {
		super(context);

		this.controlId = tableInput.getControlId();
		this.tableInput = tableInput;
		frame = this.tableInput.getFrame();
		value = new STableInputValue(controlId);

		header = (TableHeaderLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.table_input_list_header, this, false);
		header.setOnClickListener(this);
		setAdapter(new STableInputItemsAdapter(getContext(), this, tableInput));
	}

	public static STableInputView createView(Context context, TableInput tableInput) {
		return new STableInputView(context, tableInput);
	}

	/**
	 * setSButtonClickListener must have been called before the first header click.
	 */
	@Override
	public void onClick(View v) {
		if (!clicked) {
			sButtonClickListener.onSButtonClick(this);
		}
		clicked = true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only a real change propagates, reaching the adapter's row views, the value, the header
		// and every current child.
		if (isEnabled() != enabled) {
			super.setEnabled(enabled);
			if (adapter != null) {
				adapter.setViewsAreEnabled(enabled);
			}
			if (value != null) {
				value.setEnabled(enabled);
			}
			header.setEnabled(enabled);
			final int count = getChildCount();
			for (int index = 0; index < count; ++index) {
				getChildAt(index).setEnabled(enabled);
			}
		}
	}

	@Override
	public boolean isVisible() {
		return ViewUtils.isVisible(this);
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
	public STableInputValue getValue() {
		return value;
	}

	/**
	 * An empty value is cleared so no stale rows remain, and the header shows required only for a
	 * required control whose value is empty. Each row is given the table value's parent value
	 * before the adapter receives the rows, and resetting clicked lets the header click through
	 * again.
	 */
	@Override
	public void setValue(STableInputValue value) {
		this.value = value;
		if (value.isEmpty()) {
			value.clear();
		}
		header.setRequired(tableInput.isRequired() && value.isEmpty());
		final List<SFormValue> rows = value.getRows();
		for (SFormValue row : rows) {
			row.setParentValue(value.getParentValue());
		}
		if (adapter != null) {
			adapter.setValues(rows);
		}

		if (sViewListener != null && sViewListener.wantReceive()) {
			sViewListener.onValueChanged(this.value);
		}
		clicked = false;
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
	public void setSViewListener(SViewListener listener) {
		this.sViewListener = listener;
		if (adapter != null) {
			adapter.setSViewListener(listener);
		}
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
	public void setSButtonClickListener(SButtonListener listener) {
		this.sButtonClickListener = listener;
	}


	/**
	 * Marks the current value empty and routes it through setValue, which clears it, refreshes the
	 * header and notifies the listener.
	 */
	@Override
	public void clear() {
		final STableInputValue value = getValue();
		value.setEmpty(true);
		setValue(value);
	}

	/**
	 * The old adapter's observer is unregistered so it stops rebuilding this view. Children are
	 * removed without a layout request per removal, and a single requestLayout follows. Passing
	 * null leaves no children, not even the header.
	 */
	public void setAdapter(STableInputItemsAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		removeAllViewsInLayout();
		this.adapter = adapter;
		if (this.adapter != null) {
			this.adapter.registerDataSetObserver(dataSetObserver);
			populateFromAdapter();

		} else {
			Timber.e("No adapter attached.");
		}
		requestLayout();
	}

	@Override
	public void setUserInputListener(UserInputListener userInputListener) {
		listener = userInputListener;
	}

	public UserInputListener getUserInputListener() {
		return listener;
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	@Override
	public void onDestroyView() {
		if (adapter != null) {
			adapter.onDestroy();
			adapter = null;
		}
		header.setOnClickListener(null);
		sViewListener = null;
		listener = null;
	}

	/**
	 * May throw NullPointerException if called before {@link #setAdapter(STableInputItemsAdapter)}
	 */
	private void populateFromAdapter() {
		// The header always sits at index 0 and row views at 1 + position; rows are requested
		// without a convert view, so each rebuild creates fresh views.
		final View headerView = header;
		addViewInLayout(headerView, 0, header.getLayoutParams(), true);
		if (adapter.isEmpty()) {
			Timber.e("Adapter is empty");
			return;
		}
		for (int position = 0; position < adapter.getCount(); ++position) {
			final View view = adapter.getView(position, null, this);
			addViewInLayout(view, 1 + position, view.getLayoutParams(), true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the spec size whatever its mode, and height is the sum of child heights without
		// padding; for example a 48px header and two 100px rows give 248.
		final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			measuredHeight += child.getMeasuredHeight();
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children stack downward from the top padding at the start padding, each at its measured
		// size; with top padding 8 and heights 48 and 100, the tops are 8 and 56.
		int top = getPaddingTop();
		final int left = getPaddingStart();
		for(int i = 0, count = getChildCount(); i < count; i++){
			final View child = getChildAt(i);
			final int right = left + child.getMeasuredWidth();
			final int bottom = top + child.getMeasuredHeight();
			child.layout(left, top, right, bottom);
			top = bottom;
		}
	}

	private final AdapterDataSetObserver dataSetObserver = new AdapterDataSetObserver();

	/**
	 * Both a change and an invalidation rebuild every child from the adapter.
	 */
	class AdapterDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			removeAllViewsInLayout();
			populateFromAdapter();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			removeAllViewsInLayout();
			populateFromAdapter();
			requestLayout();
		}
	}
}
