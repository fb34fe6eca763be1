/*
 * Handles a navigation button press. It resolves which configured control the button should open,
 * then does one of three things: switches to a sub-control inside the current form view, saves the
 * current form before pushing a paged control, or pushes a new form directly. Resolution and the
 * in-view switch both rely on a recursive search over the config's tab tree. That search returns
 * the id of the control holding a target id, and it can also look through advanced controls'
 * detail views and pages. Apart from the context, the button and the current form view, nothing is
 * kept between calls.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.MultiTabControl;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SNavigationButtonClick implements Executor {
    private Context context;
    private NavigationButton navigationButton;
    private FormView parentFormView;

    public SNavigationButtonClick(Context context,
                                  NavigationButton navigationButton,
                                  FormView parentFormView) {
        this.context = context;
        this.navigationButton = navigationButton;
        this.parentFormView = parentFormView;
    }

    @Override
    public void execute() {
        Config config = SnappiiApplication.getConfig();
        String referControlId = navigationButton.getReferControlId();
        // The resolved id may be the referenced control's top-level parent rather than the control
        // itself. An empty result means the referenced control is missing from the config, and the
        // press is ignored.
        String controlIdToOpen = getControlIdToOpen(referControlId);

        if (StringUtils.isEmpty(controlIdToOpen)) {
            return;
        }

        Control control = config.getControlById(controlIdToOpen);
        if (control == null) {
            Toast.makeText(context, "Control not found", Toast.LENGTH_LONG).show();
        } else if (Utils.needSubscription(control)) {
            new NeedSubscriptionListener(control.getControlId()).execute();
        } else {

            // Since && binds tighter than ||, this reads (unchanged id and not a container) or
            // (unchanged id and a multi-tab control).
            boolean navigateToSubControl =
                    (controlIdToOpen.equals(referControlId) && !isContainer(control)
                            || controlIdToOpen.equals(referControlId)
                            && config.getControlById(referControlId) instanceof MultiTabControl);
            if (navigateToSubControl) {
                if (parentFormView != null) {
                    // The switch happens only when the current form view is the direct holder of
                    // the target, found with detail-view and page lookup. Otherwise the press does
                    // nothing.
                    String parentId = findControlParent(parentFormView.getControl(), controlIdToOpen, true);
                    if (parentFormView.getControlId().equals(parentId)) {
                        parentFormView.navigateToControl(controlIdToOpen);
                    }
                }
            } else if (!control.getPages().isEmpty() && parentFormView != null) {
                // Wrapping the push in an executor lets saveFormData store the current form's data
                // first and then open the paged control under its resolved id with an empty item.
                Executor executor = () -> {
                    SFormValue sFormValue = new SFormValue(controlIdToOpen);
                    sFormValue.setDatasourceItem(DatasourceItem.createEmpty());
                    SnappiiApplication.getFormManager().pushForm(sFormValue, NavigationAction.NAVIGATION_BUTTON_CLICK);
                };
                parentFormView.saveFormData(executor, false);
            } else {
                // A paged control without a form view on screen opens under its own id. Any other
                // control opens under the button's id and is attached to the button through
                // setControl, so the pushed entry matches the button.
                SFormValue formValue;
                if (!control.getPages().isEmpty()) {
                    formValue = new SFormValue(controlIdToOpen);
                } else {
                    // set original control id to handle push/pop correctly
                    formValue = new SFormValue(navigationButton.getControlId());
                }
                formValue.setDatasourceItem(DatasourceItem.createEmpty());
                navigationButton.setControl(control);
                SnappiiApplication.getFormManager().pushForm(formValue, NavigationAction.NAVIGATION_BUTTON_CLICK);
            }
        }
    }

    /**
     * True for any non-FormInput that has child controls, is flagged as a container, or has pages.
     * A FormInput is never treated as a container, even if it has children.
     */
    private boolean isContainer(Control control) {
        List<SnappiiPage> pages = control.getPages();
        return !(control instanceof FormInput)
                && ((control.getControls() != null && !control.getControls().isEmpty())
                || control.isControlContainer() || (pages != null && !pages.isEmpty()));
    }

    /**
     * This is a depth-first search that returns the id of the control whose child list holds
     * targetControlId. When a control has no children and findTargetInParent is set, an advanced
     * control is swapped for its detail-view control (null if that id is missing from the config),
     * and the children of all its pages are searched. The returned id is that of the control whose
     * list matched, which after the swap is the detail-view control.
     */
    private String findControlParent(Control rootControl, String targetControlId, boolean findTargetInParent) {
        // control detail view target controlId
        // we try find control parent, not detail view
        List<Control> controls = rootControl.getControls();
        if ((controls == null || controls.isEmpty())
                && findTargetInParent) {
            if (rootControl instanceof AdvancedControl) {
                AdvancedControl advancedControl = (AdvancedControl) rootControl;
                if (StringUtils.isNotEmpty(advancedControl.getDetailViewControlId())) {
                    String detailViewId = advancedControl.getDetailViewControlId();
                    Control detailViewControl = SnappiiApplication.getConfig().getControlById(detailViewId);
                    if (detailViewControl == null) {
                        Timber.e("Can not find controlId - " + detailViewId);
                        return null;
                    }
                    rootControl = detailViewControl;
                }
            }
            if (rootControl.getPages() != null
                    && !rootControl.getPages().isEmpty()) {
                controls = new ArrayList<>();
                for (SnappiiPage page : rootControl.getPages()) {
                    controls.addAll(page.getControls());
                }
            }
        }
        // Children are scanned in list order, each checked directly before its own subtree, and
        // the first hit wins.
        if (controls != null && !controls.isEmpty()) {
            for (Control control : controls) {
                if (control.getControlId().equals(targetControlId)) {
                    return rootControl.getControlId();
                }

                String parentId = findControlParent(control, targetControlId, findTargetInParent);
                if (parentId != null) {
                    return parentId;
                }
            }
        }
        return null;
    }

    /**
     * The multi-tab check comes first. If the current form view directly holds the multi-tab, its
     * own id is kept so the view can switch in place. Advanced controls, PDF form controls,
     * full-screen browser buttons and multi-tabs otherwise open through their top-level holder if
     * one is found, falling back to their own id.
     */
    private String getControlIdToOpen(String controlId) {
        Config config = SnappiiApplication.getConfig();
        Control control = config.getControlById(controlId);
        if (control == null) {
            Timber.e("Trying navigate to control with id " + controlId + ". Control is not found in config");
            return "";
        }
        boolean isMultitabControl = control instanceof MultiTabControl;
        // for multitab
        if (isMultitabControl) {
            String parentId = findControlParent(controlId, false);
            if (parentFormView != null && parentFormView.getControlId().equals(parentId)) {
                // if navigation from nested multitab to parent multitab
                return controlId;
            }
        }

        if (control instanceof AdvancedControl
                || PdfFormControl.isPdfFormControl(control)
                || isFullscreenBrowserButton(control)
                || isMultitabControl) {
            String parentId = findControlParent(controlId, false);
            if (parentId != null) {
                // open top-level display detailed control
                return parentId;
            }
        }
        return controlId;
    }

    private boolean isFullscreenBrowserButton(Control control) {
        // Only a BrowserButton whose control type is FULL_SCREEN counts as a full-screen browser
        // button.
        return control instanceof BrowserButton && ControlType.FULL_SCREEN.equals(control.getControlType());
    }


    /**
     * Tabs are searched in config order, and the first tab holding the target supplies the result.
     * The result is null when no tab holds it, including when the target is itself a tab.
     */
    private String findControlParent(String controlId, boolean findTargetInParent) {
        for (Control tab : SnappiiApplication.getConfig().getTabs()) {
            String parentId = findControlParent(tab, controlId, findTargetInParent);
            if (parentId != null) {
                return parentId;
            }
        }
        return null;
    }
}
