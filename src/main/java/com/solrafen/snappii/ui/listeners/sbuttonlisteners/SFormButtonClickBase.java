/*
 * Shared base for button executors that open a form. It holds the button's control, the parent
 * form value, an optional parent key and an optional parent view, each set once through the
 * constructor chain. Subclasses call createFormValue to build the value for the form about to
 * open, and updateBoundsCount to advance the app-wide interstitial ad counter, before pushing it.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.values.SFormValue;

abstract class SFormButtonClickBase implements Executor {
    private Control control;
    private SFormValue parentFormValue;
    private View parentView;
    private String key;

    /**
     * Each constructor delegates to the next shorter one, so key and parentView stay null when a
     * shorter form is used; with a null parentView the list-item copy in createFormValue never
     * runs.
     */
    SFormButtonClickBase(Control control, SFormValue parentFormValue, String prentControlKey, View parentView) {
        this(control, parentFormValue, prentControlKey);
        this.parentView = parentView;
    }

    SFormButtonClickBase(Control control, SFormValue parentFormValue, String parentControlKey) {
        this(control, parentFormValue);
        this.key = parentControlKey;
    }

    SFormButtonClickBase(Control control, SFormValue parentFormValue) {
        this.control = control;
        this.parentFormValue = parentFormValue;
    }

    protected Control getControl() {
        return control;
    }

    protected SFormValue getParentFormValue() {
        return parentFormValue;
    }

    /**
     * Adds one to the application's ad bounds count, for example 3 becomes 4. This happens only
     * for plain controls (not a UniversalForm and not a control container), and only when the
     * config has interstitial settings with ads on custom button views enabled.
     */
    void updateBoundsCount() {
        if (!(control instanceof UniversalForm) && !control.isControlContainer()) {
            InterstitialAdSettings interstitialAdSettings = SnappiiApplication.getConfig().getInterstitialAdSettings();
            if (interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnCustomButtonViews()) {
                int boundsCountToChangeFormsAds = SnappiiApplication.getInstance().getAdBoundsCount() + 1;
                SnappiiApplication.getInstance().setAdBoundsCount(boundsCountToChangeFormsAds);
            }
        }
    }

    /**
     * The value is keyed by the button control's id. When there is a parent, the new form is
     * linked to it as both its parent value and a control value, and it inherits the parent's
     * control id and this executor's key.
     */
    SFormValue createFormValue() {
        SFormValue formValue = new SFormValue(control.getControlId());
        if (parentFormValue != null) {
            if (parentFormValue.getDatasourceItem() != null) {
                // A container shares the parent's very datasource item, so edits land on the
                // parent's record. Other controls get an empty child of that item, and a parent
                // with no item yields a fresh empty one.
                if (control.isControlContainer()) {
                    formValue.setDatasourceItem(parentFormValue.getDatasourceItem());
                } else {
                    formValue.setDatasourceItem(DatasourceItem.createEmptyChild(parentFormValue.getDatasourceItem(), null));
                }
            } else {
                formValue.setDatasourceItem(DatasourceItem.createEmpty());
            }
            // add for nested, for detailed view
            formValue.setParentValue(parentFormValue);
            formValue.addControlValue(parentFormValue);
            formValue.setParentControlId(parentFormValue.getControlId());
            formValue.setKey(key);
        }
        // A universal form with a datasource action tags its item with that action's datasource
        // id.
        if (control instanceof UniversalForm) {
            UniversalForm universalForm = (UniversalForm) control;
            FormAction dataSourceAction = universalForm.getDataSourceAction();
            if (dataSourceAction != null) {
                int dataSourceId = dataSourceAction.getDataSourceId();
                formValue.getDatasourceItem().setDataSourceId(dataSourceId);
                // Only when opened from an advanced list with an ADD submission, and only when the
                // parent item belongs to the same datasource, are the selected item's values
                // copied in. The new record therefore starts prefilled with that item's fields.
                if (parentView instanceof SAdvancedListView) {
                    if (DataSourceEnums.SubmissionType.ADD.equals(dataSourceAction.getSubmissionType())) {
                        // for ADD type of submission transfer values from selected item
                        if (parentFormValue.getDatasourceItem() != null) {
                            if (dataSourceId == parentFormValue.getDatasourceItem().getDataSourceId()) {
                                formValue.getDatasourceItem().getValues()
                                        .putAll(parentFormValue.getDatasourceItem().getValues());
                            }
                        }
                    }
                }
            }
        }
        return formValue;
    }

}
