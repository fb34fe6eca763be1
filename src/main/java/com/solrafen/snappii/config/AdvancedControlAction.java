/*
 * Builds the "submitByDatasource" form action for an advanced control. The user-type filter
 * chooses the update or add submission type and the matching form control id. When that form can
 * be found in the app config, its own data source action supplies the multiple-adding flag.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.utils.DataSourceEnums;

import org.apache.commons.lang3.StringUtils;

public class AdvancedControlAction {

    public static FormAction from(AdvancedControl advancedControl, int filterByUserType) {
        FormAction action = new FormAction("submitByDatasource");
        action.setDataSourceId(advancedControl.getDataSourceId());

        String formControlId;
        DataSourceEnums.SubmissionType type;
        // 2 selects the update form, every other value the add form
        switch (filterByUserType) {
            case 2:
                type = DataSourceEnums.SubmissionType.UPDATE;
                formControlId = advancedControl.getUpdateFormControlId();
                break;

            default:
                type = DataSourceEnums.SubmissionType.ADD;
                formControlId = advancedControl.getAddFormControlId();
                break;
        }
        action.setSubmissionType(type);
        // The form id is the text before the first underscore, e.g. "12_5" gives "12"; an id
        // without underscores is used whole.
        String formId = formControlId.split("_")[0];

        Config config = SnappiiApplication.getConfig();
        // Without a config, with an empty form id, or with a form that is not a UniversalForm
        // carrying a data source action, the multiple-adding flag keeps its default.
        if (config != null && StringUtils.isNotEmpty(formId)) {
            Control formControl = config.getControlById(formId);
            if (formControl != null && formControl instanceof UniversalForm) {
                FormAction dataSourceAction = ((UniversalForm) formControl).getDataSourceAction();
                if (dataSourceAction != null) {
                    action.setMultipleAdding(dataSourceAction.isMultipleAdding());
                }
            }
        }

        return action;
    }
}
