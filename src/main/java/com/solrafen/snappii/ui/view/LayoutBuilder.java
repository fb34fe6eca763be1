/*
 * Turns a list of control definitions into views placed in one content box, and returns them keyed
 * by control ID. Each control is first filtered by the current user's type and by whether it is
 * laid out at all. It is then built by the supplied factory, given a measure code chosen from its
 * view and control types, and added to the box. Once every control is processed, views that can
 * show a linked label are wired to the view of their linked control, so a link can point at a
 * control later in the list.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.AdvancedControlBase;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.HasLinkedLabel;
import com.solrafen.snappii.ui.mvpView.SimpleLabelViewContract;
import com.solrafen.snappii.ui.view.MultilineEntry.MultilineEntryView;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class LayoutBuilder {

    /**
     * Returns only the views that were actually added, so skipped, null or failing controls are
     * absent from the map. With duplicate control IDs the later view replaces the earlier one in
     * the map, while both stay in the content box.
     */
    public static Map<String, SView> buildLayout(List<Control> controls, ExpandableAbsoluteLayout contentBox, DatasourceItem formDataHolder,
                                                 boolean isEditable, SViewFactory viewFactory) {
        Map<String, SView> controlViews = new HashMap<>();
        for (Control control : controls) {
            try {
                if(!checkButtonOnAllowed(control)) {
                    continue;
                }
                if(isInvisibleControl(control)) {
                    continue;
                }

                SView view = viewFactory.createView(control, formDataHolder, isEditable);

                if (view == null) {
                    Timber.e("Cannot createDataHolder View");
                    continue;
                }

                //Checking some specific types of controls type to setup height of element
                int measureSpec = -1;
                if (view instanceof SimpleLabelViewContract) {
                    if (((SimpleLabelViewContract) view).isAutoHeight()) {
                        measureSpec = -3;
                    }
                } else if (view instanceof MultilineEntryView || view instanceof STableInputView) {
                    measureSpec = -3;
                } else if (ControlType.FULL_SCREEN.equals(control.getControlType())) {
                    measureSpec = -2;
                } else if (!(control instanceof AdvancedMapControl) && control instanceof AdvancedControlBase
                        && ControlType.FRAME.equals(control.getControlType())) {
                    measureSpec = -4;
                } else if (control instanceof TextInput && ((TextInput) control).getAutoExtension()) {
                    measureSpec = -3;
                }

                contentBox.addView(view, control.isAutoMoveIfHidden(), measureSpec);
                controlViews.put(control.getControlId(), view);

            } catch (Exception e) {
                Timber.e(e);
            }
        }
        try {
            linkViews(controlViews.values());
        } catch (Exception e) {
            Timber.e(e);
        }
        return controlViews;
    }

    /**
     * Every RadioGroup is kept out of the layout, but a TableSelectionControl only when its type
     * is INVISIBLE.
     */
    private static boolean isInvisibleControl(Control control) {
        boolean excludedFromLayout = false;
        excludedFromLayout |= control instanceof RadioGroup;
        excludedFromLayout |= control instanceof TableSelectionControl &&
                control.getControlType() == ControlType.INVISIBLE;
        return excludedFromLayout;
    }

    /**
     * If the control has the allowed types list specified and the current user's type is absent from it,
     * the button should not be shown.
     */
    private static boolean checkButtonOnAllowed(Control control) {
        // Without user info the check uses the type "anonymous", and a control with no
        // allowed-types setting is shown to everyone.
        String currentUserType = "anonymous";
        if (SnappiiApplication.getInstance().getUserInfo()!=null) {
            currentUserType = SnappiiApplication.getInstance().getUserInfo().getUserType();
        }
        UserTypeSettings allowed = control.getAllowedUserTypes();
        return allowed==null||allowed.isTypeAllowed(currentUserType);
    }

    /**
     * For each view that can hold a linked label and whose control names a linked control, this
     * scans all views and attaches the first one with that ID. A missing target leaves the label
     * unlinked.
     */
    private static void linkViews(Collection<SView> views) {
        for (SView view : views) {
            Control control = SnappiiApplication.getConfig().getControlById(view.getControlId());
            if (view instanceof HasLinkedLabel && StringUtils.isNotBlank(control.getLinkedControlId())) {
                for (SView linkedView : views) {
                    if (linkedView.getControlId().equals(control.getLinkedControlId())) {
                        ((HasLinkedLabel) view).setLinkedLabel(linkedView);
                        break;
                    }
                }
            }
        }
    }
}
