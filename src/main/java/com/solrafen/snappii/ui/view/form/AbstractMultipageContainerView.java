/*
 * A form control that shows its own pages of controls in a ViewPager, reading and writing their
 * values in the enclosing form value. init must come first, since building the adapter reads the
 * control's pages. setValue stores the value and binds: the first bind creates the pager and
 * adapter, and later binds refresh the children already attached. Each page, once created, gets
 * its values and has this view set as the listener of its children, so their changes, clicks and
 * input pass through here to this view's own listeners. Changes from the form arrive through the
 * ContainerDataObserver methods and reach the matching attached child by control id.
 */
package com.solrafen.snappii.ui.view.form;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.interfaces.ActivityLifecycleListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.BaseFormPageAdapter;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.MultiTab.ColoredFormPageAdapter;
import com.solrafen.snappii.ui.view.RadioInputManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.Collections;
import java.util.List;

/**
 * A control of a form that shows its own pages of controls in a pager. The values of those controls belong to the
 * form around it (the parent of this view's value): the children show them, their changes, clicks and user input
 * go up to the form, and the form's formula results come down to the children.
 */
public abstract class AbstractMultipageContainerView<C extends Control> extends FrameLayout
        implements SView<SFormValue>, ContainerView, ContainerDataObserver, SViewListener, SClickable,
        SButtonListener, SCanBeChanged, UserInputListener, WaitActivityResult, ActivityLifecycleListener,
        ViewLifecycleListener, BaseFormPageAdapter.Listener {

    /**
     * Set by init; read when the page adapter is built.
     */
    private C control;
    private double scale;
    /**
     * Taken from the control in init, but setControlId and setFrame may replace it and the frame.
     */
    private String controlId;
    private SnappiiFrame frame;
    private SFormValue value;
    private ViewPager viewPager;
    private ColoredFormPageAdapter pagerAdapter;
    /**
     * Starts as DUMMY and setSViewListener turns null into DUMMY, so calls on it need no null
     * check; the button and input listeners may be null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SButtonListener sButtonListener;
    private UserInputListener userInputListener;

    public AbstractMultipageContainerView(Context context) {
        super(context);
    }

    /**
     * Must run before the first setValue; a null control fails here on getControlId.
     */
    public void init(C control, double scale) {
        this.control = control;
        this.scale = scale;
        this.controlId = control.getControlId();
        this.frame = control.getFrame();
    }

    /**
     * Called once, on the first bind; the result is given the page adapter.
     */
    protected abstract ViewPager createViewPager();

    protected C getControl() {
        return control;
    }

    protected double getScale() {
        return scale;
    }

    protected ViewPager getViewPager() {
        return viewPager;
    }

    protected ColoredFormPageAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Registers this view as the adapter's listener, so each page created later goes through
     * onPageCreated.
     */
    public ColoredFormPageAdapter createPageAdapter(SViewFactory viewFactory, SFormValue sFormValue) {
        ColoredFormPageAdapter adapter = new ColoredFormPageAdapter(viewFactory);
        adapter.addPageAll(control.getPages());
        adapter.setFormValue(sFormValue);
        adapter.setListener(this);
        return adapter;
    }

    /** Builds the pages the first time, and shows the form's values in the children every time. */
    protected void bindContent(SFormValue sFormValue) {
        // A null adapter marks the first bind. Later binds refresh only attached views; pages
        // created afterwards get their values in onPageCreated.
        if (pagerAdapter == null) {
            viewPager = createViewPager();
            pagerAdapter = createPageAdapter(new SViewFactory(getContext(), NewSnappiiRequestor.getSharedInstance()), sFormValue);
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.setFormValue(sFormValue);
            for (SView view : pagerAdapter.getAttachedViews()) {
                showValue(view);
            }
        }
    }

    /** Enables or disables the form values of the controls on a page (a hidden page's values do not count). */
    protected void enableValueOnPage(SnappiiPage page, boolean enabled) {
        // Before any value is bound there is nothing to change.
        SFormValue formValue = getFormValue();
        if (formValue == null) {
            return;
        }
        for (Control pageControl : page.getControls()) {
            SValue controlValue = formValue.getValueByControlId(pageControl.getControlId());
            // Controls without a value in the form are skipped.
            if (controlValue != null) {
                controlValue.setEnabled(enabled);
            }
        }
    }

    /** The value of the form this view is part of, which holds the values of this view's controls. */
    private SFormValue getFormValue() {
        if (value == null) {
            return null;
        }
        // When this view's value has a parent, the children's values are looked up there;
        // otherwise in the value itself.
        return value.getParentValue() != null ? value.getParentValue() : value;
    }

    @SuppressWarnings("unchecked")
    private void showValue(SView view) {
        SFormValue formValue = getFormValue();
        SValue childValue = formValue != null ? formValue.getValueByControlId(view.getControlId()) : null;
        // A child whose control has no value in the form keeps what it shows.
        if (childValue == null) {
            return;
        }
        view.setVisible(childValue.isVisible());
        view.setViewEnabled(childValue.isEnabled());
        // The parent is set before setValue, so the child gets a value already tied to the form.
        childValue.setParentValue(formValue);
        view.setValue(childValue);
    }

    /**
     * A linear search over the views the adapter reports as attached; children of pages not
     * attached are not found, so changes sent to them are dropped here.
     */
    private SView findChild(String childControlId) {
        if (pagerAdapter == null) {
            return null;
        }
        for (SView view : pagerAdapter.getAttachedViews()) {
            if (view.getControlId().equals(childControlId)) {
                return view;
            }
        }
        return null;
    }

    @Override
    public void onPageCreationStarted(BaseFormPageAdapter adapter, int position) {
    }

    @Override
    public void onPageCreated(BaseFormPageAdapter adapter, int position, FormLayout formLayout) {
        // Each view gets its value first, then this view as its listener, so its changes go up
        // through this container.
        for (SView view : adapter.getViewsOnPage(position)) {
            showValue(view);
            view.setSViewListener(this);
            if (view instanceof SClickable) {
                ((SClickable) view).setSButtonClickListener(this);
            }
            if (view instanceof SCanBeChanged) {
                ((SCanBeChanged) view).setUserInputListener(this);
            }
        }
    }

    /* changes made by the children go up to the form */

    @Override
    public void onValueChanged(SValue changed) {
        // Forwards only when the outer listener wants updates.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(changed);
        }
    }

    @Override
    public boolean wantReceive() {
        return sViewListener.wantReceive();
    }

    @Override
    public boolean onSButtonClick(SView sView) {
        // False when no button listener is set.
        return sButtonListener != null && sButtonListener.onSButtonClick(sView);
    }

    @Override
    public void onUserInput() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // The |= does not stop early, so every attached child gets the bundle even after one has
        // handled it.
        boolean handled = false;
        if (pagerAdapter != null) {
            for (SView view : pagerAdapter.getAttachedViews()) {
                if (view instanceof WaitActivityResult) {
                    handled |= ((WaitActivityResult) view).onActivityResult(bundle);
                }
            }
        }
        return handled;
    }

    @Override
    public void onPause() {
        // Forwarded only to attached children; before the first bind the list is empty.
        for (SView view : getChildViews()) {
            if (view instanceof ActivityLifecycleListener) {
                ((ActivityLifecycleListener) view).onPause();
            }
        }
    }

    @Override
    public void onResume() {
        for (SView view : getChildViews()) {
            if (view instanceof ActivityLifecycleListener) {
                ((ActivityLifecycleListener) view).onResume();
            }
        }
    }

    @Override
    public void onDestroyView() {
        for (SView view : getChildViews()) {
            if (view instanceof ViewLifecycleListener) {
                ((ViewLifecycleListener) view).onDestroyView();
            }
        }
    }

    private List<SView> getChildViews() {
        return pagerAdapter != null ? pagerAdapter.getAttachedViews() : Collections.<SView>emptyList();
    }

    /* changes made by the form come down to the children */

    @Override
    @SuppressWarnings("unchecked")
    public void valueChanged(SValue changed) {
        SView view = findChild(changed.getControlId());
        if (view != null) {
            // The value is tied to the form before the child takes it, as showValue does.
            changed.setParentValue(getFormValue());
            view.setValue(changed);
        }
    }

    @Override
    public void enableChanged(String childControlId, boolean enabled) {
        SView view = findChild(childControlId);
        if (view != null) {
            view.setViewEnabled(enabled);
        }
    }

    @Override
    public void visibleChanged(String childControlId, boolean visible) {
        SView view = findChild(childControlId);
        if (view != null) {
            view.setVisible(visible);
        }
    }

    @Override
    public void updateRadioInputValue(String groupId, String passedControlId, boolean isChecked) {
        // Does nothing before the first bind.
        if (pagerAdapter != null) {
            RadioInputManager.updateRadioInputValue(pagerAdapter.getAttachedViews(), groupId, passedControlId, isChecked);
        }
    }

    @Override
    public boolean isRadioGroupEnabled(String groupId) {
        // False before the first bind, when there are no children.
        return pagerAdapter != null && RadioInputManager.isRadioGroupEnabled(groupId, pagerAdapter.getAttachedViews());
    }

    /* SView */

    @Override
    public SFormValue getValue() {
        return value;
    }

    @Override
    public void setValue(SFormValue value) {
        // The value must be stored before binding, as showValue reads it through getFormValue.
        this.value = value;
        bindContent(value);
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
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // A null listener is replaced by DUMMY.
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        this.sButtonListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
        SFormValue formValue = getFormValue();
        if (pagerAdapter != null) {
            List<SView> views = pagerAdapter.getAttachedViews();
            for (SView view : views) {
                SValue childValue = formValue != null ? formValue.getValueByControlId(view.getControlId()) : null;
                // A child is enabled only if this view is and its own value, if it has one, is:
                // e.g. container on and value off gives off, container off gives off for all.
                view.setViewEnabled(enabled && (childValue == null || childValue.isEnabled()));
            }
        }
    }
}
