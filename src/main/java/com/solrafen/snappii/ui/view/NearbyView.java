/*
 * Shows a list of nearby categories for one configured button and opens a follow-up form when a
 * category is tapped. setValue stores the value and asks the requestor for the categories of this
 * control id and the app's database id. On success it shows a toast with the count and swaps in a
 * new adapter over the returned items. onItemClick reads the tapped Category back from that
 * adapter and wraps its query in a form value. That form value is pushed to the form manager with
 * the near-by-category navigation action. createView is the factory that sets the control id,
 * frame and requestor, all of which setValue depends on.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.config.controls.NearbyButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NearbyCategoryArrayAdapter;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListCategoriesValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import timber.log.Timber;

/**
 * Nearby View
 */
public class NearbyView extends ListView implements AdapterView.OnItemClickListener, SView<SListCategoriesValue> {
	
	/**
	 * Id of the configured nearby button; setValue sends it to the requestor when loading
	 * categories.
	 */
	protected String controlId;

	private SnappiiFrame frame;
	private SListCategoriesValue sValue;
	/**
	 * setValue calls this directly, so it has to be set first, as createView does.
	 */
	private NewSnappiiRequestor requestor;
		
	public NearbyView(Context context) {
		super(context);
		
		// The view listens to its own rows, so every tap reaches onItemClick.
		setOnItemClickListener(this);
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
	public SListCategoriesValue getValue() {
		return sValue;
	}

	@Override
	public void setValue(SListCategoriesValue value) {
		this.sValue = value;

		// An exception thrown while starting the request is only logged, and the list keeps
		// whatever adapter it had before.
		try {
			requestor.getNearbyCategories(controlId, SnappiiApplication.getConfig().getAppDbId(), new BaseAsyncHandler<List<Category>>() {
			    @Override
				public void onSuccess(List<Category> items) {
					// For example, three items give the toast "3 categories loaded."; an empty
					// list still replaces the adapter, with zero rows.
					Toast.makeText(NearbyView.this.getContext(), items.size() + " categories loaded.", Toast.LENGTH_LONG).show();
					NearbyCategoryArrayAdapter adapter = new NearbyCategoryArrayAdapter(NearbyView.this.getContext(), items);
					NearbyView.this.setAdapter(adapter);
				}
			});
		} catch (Exception e) {
			Timber.e(e);
		}
	}

	@Override
	public void setSViewListener(SViewListener listener) {
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The cast holds because the adapter installed in setValue is built from Category items.
		Category ct = (Category) getAdapter().getItem(position);
		
		SValue v = new SValue();
		// The query travels as the text of a child value under this fixed id, used as it stands.
		v.setControlId("nearby-bisiness-list");
		v.setTextValue(ct.getQuery());
		
		// The outer form value takes its id from the stored value, so setValue must have run with
		// a non-null value.
		SFormValue value = new SFormValue(getValue().getControlId());
		
		value.addControlValue(v);
		
	    SnappiiApplication.getFormManager().pushForm(value, NavigationAction.NEAR_BY_CATEGORY_ENTER);
	}
	
	/**
	 * Wires the control id and frame from the button config, plus the shared requestor; no request
	 * is made until setValue.
	 */
	public static SView createView(Context context, NearbyButton nearbyButton, NewSnappiiRequestor requestor) {
		NearbyView view = new NearbyView(context);

		view.setControlId(nearbyButton.getControlId());
		view.setFrame(nearbyButton.getFrame());
		
		view.setRequestor(requestor);
		
		return view;
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	public NewSnappiiRequestor getRequestor() {
		return requestor;
	}

	public void setRequestor(NewSnappiiRequestor requestor) {
		this.requestor = requestor;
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
}
