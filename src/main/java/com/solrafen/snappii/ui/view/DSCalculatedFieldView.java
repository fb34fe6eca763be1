/*
 * Shows a control's value computed by a select query on a data source and keeps that value
 * current. While attached, the view listens for invalidation of its data source. Each
 * invalidation, or an explicit refresh, cancels the running RefreshTask and starts a new
 * RefreshTaskAsync seeded with the current value. The task checks the control's server filter and
 * runs the query. It turns the first result row into an SValue for the control, copies the old
 * visibility and enabled state onto it, and returns it through RefreshListener, which toggles the
 * progress bar and sets the value. RefreshTaskSync does the same load but blocks on an AsyncTask.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SCalculatedFieldValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class DSCalculatedFieldView extends SCalculatedFieldView implements DataSourceInvalidateListener, Refreshable {
	private int dataSourceId;

	/**
	 * Last search key passed to refresh(String); the no-argument refresh() reuses it, so
	 * invalidations re-run the query with the same key, which is null until a key is first given.
	 */
	private String key;

	/**
	 * Replacing this task always cancels the previous one first, so only the latest request can
	 * update the view.
	 */
	private RefreshTask refreshTask;

	private ProgressBar progressBar;

	/**
	 * Bound to the thread that creates the view; used to move invalidation callbacks onto it, and
	 * cleared in onDestroyView.
	 */
	private final Handler handler = new Handler();


	public DSCalculatedFieldView(Context context, String inputTheme) {
		super(context, inputTheme);
	}

	public static SView createView(Context context, DSCalculatedField control) {
		// The data source id is set here, before the view can be attached, because
		// onAttachedToWindow registers the listener under that id.
		DSCalculatedFieldView view = new DSCalculatedFieldView(context, control.getInputThemeName());
		view.setControlId(control.getControlId());
		view.setDataSourceId(control.getDataSourceId());
		view.init();
		return view;
	}

	@Override
	public void onDataSourceInvalidated(final int dataSourceId, final Reason reason, final List<String> ids, final Map<String, String> clauses) {
		// Invalidations for other data sources are ignored; reason, ids and clauses are not used,
		// so any change to this source triggers a full refresh.
		if (this.dataSourceId == dataSourceId) {
			if (ViewUtils.isInUIThread()) {
				refresh();
			} else {
				// Refresh touches views, so calls from background threads are posted to the
				// handler instead of run directly.
				handler.post(()-> refresh());
			}
		}
	}

	@Override
	protected void init() {
		super.init();
		progressBar = new ProgressBar(getContext());
		progressBar.setVisibility(View.GONE);
		progressBar.setIndeterminate(true);
		progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
		// Hidden until a query starts; startDownload and stopDownload toggle it.
		beforeTextGroup.addView(progressBar);
	}

	@Override
	public void setValue(SValue value) {
		// A null value is ignored, leaving the current value and text in place.
		if (value == null) {
			return;
		}

		super.setValue(value);
		// Clears the text after the parent has applied the value, so an empty result or an error
		// displays nothing.
		if (value.isEmpty()) {
			setText("");
		}
	}

	@Override
	public void onDestroyView() {
		// Drops refreshes posted by onDataSourceInvalidated and detaches the running task's
		// listener, so no callback reaches the destroyed view.
		handler.removeCallbacksAndMessages(null);
		if (refreshTask != null) {
			refreshTask.cancel();
		}
		super.onDestroyView();
	}

	@Override
	public void refresh() {
		refresh(key);
	}

	public void refresh(String key) {
		// Stored so later invalidation-driven refreshes use the same key.
		this.key = key;
		refresh(key, true);
	}

	private void refresh(String key, boolean allowCache) {
		// cancel only detaches the old listener; its query may still complete, but fireOnFinish
		// then drops the result.
		if (refreshTask != null) {
			refreshTask.cancel();
		}
		refreshTask = new RefreshTaskAsync(getValue(), new RefreshTask.RefreshListener() {
			@Override
			public void onStart() {
				startDownload();

			}

			@Override
			public void onFinish(final SValue calculatedFieldValue) {
				setValue(calculatedFieldValue);
				stopDownload();
			}

		});
		// The only caller passes true, so the query may be answered from the cache.
		refreshTask.setAllowCache(allowCache);
		refreshTask.refresh(key);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		DataSourceManager.getInstance().unregisterInvalidateListener(this, dataSourceId);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Listening is tied to attachment so a detached view is not refreshed; this pairs with the
		// unregister in onDetachedFromWindow.
		DataSourceManager.getInstance().registerInvalidateListener(this, dataSourceId);
	}

	private void stopDownload() {
		progressBar.setVisibility(View.GONE);
	}

	private void startDownload() {
		progressBar.setVisibility(View.VISIBLE);
		// Old text is cleared while loading so a stale value is not shown beside the spinner.
		setText("");
	}


	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	public int getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(int dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	/**
	 * Loads one calculated value for a control. refresh builds the query, and a subclass's
	 * loadData runs it and must call onSuccess or onError. Those build the SValue and deliver it
	 * through the listener.
	 */
	public static abstract class RefreshTask {
		private boolean cancelled = false;
		private RefreshListener listener;
		private final String controlId;

		public boolean allowCache = true;

		private SValue initialValue;

		public RefreshTask(SValue initialValue, RefreshListener listener) {
			this.listener = listener;
			controlId = initialValue.getControlId();
			this.initialValue = initialValue;
		}

		public void setAllowCache(boolean allowCache) {
			this.allowCache = allowCache;
		}

		/**
		 * Only the listener is cleared; the load keeps running, but onStart and fireOnFinish then
		 * do nothing.
		 */
		public void cancel() {
			this.listener = null;
		}


		public interface RefreshListener {
			void onStart();

			void onFinish(SValue value);
		}

		private void fireOnFinish(final SValue value) {
			if (listener != null && ! cancelled) {
				listener.onFinish(value);
			}
		}

		public void refresh(String searchKey) {
			DSCalculatedField calculatedField = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);

			// When the filter cannot be built from the key, no query runs and onStart is not
			// called, so the progress bar stays hidden and the value is reported empty.
			if (! calculatedField.getServerFilter().isFilterReady(searchKey)) {
				Timber.d("search filter is not ready");
				// The initial value object itself is marked empty and delivered; no new value is
				// created.
				SValue value = initialValue;
				value.setEmpty(true);
				value.setTextValue("");
				fireOnFinish(value);
				return;
			}

			SelectDataQuery query = calculatedField.getSelectQuery(searchKey);

			query.setAllowSelectFromCache(allowCache);
			if (listener != null) {
				listener.onStart();
			}
			loadData(query);
		}

		abstract void loadData(SelectDataQuery query);

		/**
		 * Converts a raw result into a value for this control. Calculated-field values keep their
		 * type. With no affected field, a fresh field value is made from the text. Otherwise the
		 * text is parsed into the affected field's type through a temporary DatasourceItem and
		 * cloned under this control's id.
		 */
		private SValue getRealSValue(SValue oldValue) {
			String textValue = oldValue.getTextValue();
			SValue value = oldValue;

			DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
			DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());

			String affectedField = control.getAggregateFunction().getAffectedField();
			if (value instanceof SCalculatedFieldValue) {
				value.setControlId(control.getControlId());
			} else if (StringUtils.isEmpty(affectedField)) {
				value = SValueFactory.getDSFieldNewValue(control);
				value.setControlId(controlId);
				value.setTextValue(textValue);
				// The empty flag follows the text: null or "" text gives an empty value.
				value.setEmpty(StringUtils.isEmpty(textValue));
			} else {
				DatasourceItem item = new DatasourceItem();
				item.setDataSourceId(dataSource.getId());
				DataSourceUtils.fillDataSourceItem(dataSource, item, affectedField, textValue);
				value = item.getValues().get(affectedField).clone(controlId);
			}
			return value;
		}

		public void onSuccess(DataSourceSelectResult selectResult) {
			// With no loaded configuration the control cannot be resolved, so the result is
			// dropped without calling the listener.
			if (SnappiiApplication.getConfig() == null) {
				return;
			}
			if (! selectResult.isSuccess()) {
				onError(new Exception());
				return;
			}
			List<DatasourceItem> items = selectResult.getItems();
			SValue value;
			// No rows gives a plain new SValue, which getRealSValue then converts like any
			// non-calculated value.
			if (items == null || items.isEmpty()) {
				value = new SValue();
			} else {
				DatasourceItem item = items.get(0);
				Map<String, SValue> values = item.getValues();
				// A "result" column carries the value; otherwise the whole first row becomes a
				// calculated value whose text is the row's raw values.
				if (values.containsKey("result")) {
					value = values.get("result");
				} else {
					SCalculatedFieldValue calcValue = new SCalculatedFieldValue();
					calcValue.setEmpty(false);
					calcValue.setTextValue(item.getRawValues().toString());
					calcValue.setDatasourceItem(item);
					value = calcValue;
				}
			}
			value = getRealSValue(value);
			// Visibility and enabled state come from the value the view had before, since the new
			// value is built separately.
			doApplayOldValue(value);
			fireOnFinish(value);
		}

		public void onError(Exception e) {
			if (SnappiiApplication.getConfig() == null) {
				return;
			}
			Timber.e(e, "on refresh");
			DSCalculatedField calculatedField = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
			// Errors still deliver an empty value of the control's field type, so the view clears
			// its text and hides the progress bar.
			SValue value = SValueFactory.getDSFieldNewValue(calculatedField);
			value.setControlId(controlId);
			value.setTextValue("");
			value.setEmpty(true);
			doApplayOldValue(value);
			fireOnFinish(value);
		}

		public void doApplayOldValue(SValue value) {
			value.setVisible(initialValue.isVisible());
			value.setEnabled(initialValue.isEnabled());
		}
	}

	/**
	 * Runs selectSync off the calling thread and returns either the result or the thrown exception
	 * as its result; RefreshTaskSync tells the two apart by type.
	 */
	public static class SyncWrapper extends AsyncTask<Object, Object, Object> {
		private final SelectDataQuery query;

		public SyncWrapper(SelectDataQuery query) {
			this.query = query;
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				return DataSourceManager.getInstance().selectSync(this.query);
			} catch (Exception e) {
				return e;
			}
		}
	}

	public static class RefreshTaskSync extends RefreshTask {

		public RefreshTaskSync(SValue value, RefreshListener listener) {
			super(value, listener);
		}

		@Override
		public void loadData(SelectDataQuery query) {
			try {
				// get() blocks the calling thread until the background select finishes.
				Object response = new SyncWrapper(query).execute().get();
				if (response instanceof DataSourceSelectResult) {
					onSuccess((DataSourceSelectResult) response);
				} else {
					onError((Exception) response);
				}
			} catch (InterruptedException | ExecutionException e) {
				onError(e);
			}
		}
	}

	/**
	 * Delivers results through DataSourceManager's asynchronous select callbacks, forwarding each
	 * one to the task's own onSuccess or onError.
	 */
	public static class RefreshTaskAsync extends RefreshTask {

		public RefreshTaskAsync(SValue value, RefreshListener listener) {
			super(value, listener);
		}

		@Override
		void loadData(SelectDataQuery query) {
			final Object handlerCheckObject = new Object();

			DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
				private Object localCheckObject = handlerCheckObject;

				@Override
				public void onSuccess(DataSourceSelectResult result) {
					if (handlerCheckObject != localCheckObject) {
						return;
					}
					RefreshTaskAsync.this.onSuccess(result);
				}

				@Override
				public void onError(Exception exception) {
					if (handlerCheckObject != localCheckObject) {
						return;
					}
					RefreshTaskAsync.this.onError(exception);
				}
			});
		}

	}

}
