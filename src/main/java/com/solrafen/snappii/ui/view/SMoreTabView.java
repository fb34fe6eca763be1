/*
 * Shows the child controls of a more-tab control as a vertical RecyclerView list with dividers.
 * The constructor takes the control id and children from the MoreTabControl and builds a
 * MoreTabAdapter with a layout provider based on the app theme. Tapping an item passes that item's
 * control id to a new TabChanger to switch tabs. The view carries no value: getValue returns null,
 * and setValue and setSViewListener do nothing. Frame, visibility and enabled state are passed
 * through to meet the SView interface.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.MoreTabControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.adapters.MoreTabAdapter;
import com.solrafen.snappii.ui.applayouts.BottomDecorationLayoutProvider;
import com.solrafen.snappii.ui.listeners.TabChanger;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

public class SMoreTabView extends RecyclerView implements MoreTabAdapter.ItemListener, SView<SValue> {

    private String controlId;
    private SnappiiFrame frame;

    /**
     * The frame is set here, not in the constructor, so a view built directly has a null frame
     * until setFrame is called.
     */
    public static SMoreTabView createView(Context context, MoreTabControl control) {
        SMoreTabView view = new SMoreTabView(context, control);
        view.setFrame(control.getFrame());
        return view;
    }

    public SMoreTabView(Context context, MoreTabControl tabControl) {
        super(context);
        controlId = tabControl.getControlId();

        BottomDecorationLayoutProvider layoutProvider = new BottomDecorationLayoutProvider(SnappiiApplication.getConfig().getAppTheme());

        MoreTabAdapter adapter = new MoreTabAdapter(tabControl.getControls(), layoutProvider);
        // Registers this view so item clicks reach onItemClick.
        adapter.setItemListener(this);
        setAdapter(adapter);
        setLayoutManager(new LinearLayoutManager(context));
        addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onItemClick(String controlId) {
        // The clicked item's control id names the tab to open, and the second argument is passed
        // as null.
        new TabChanger().changeTab(controlId, null);
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {

    }

    @Override
    public void setSViewListener(SViewListener listener) {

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
}
