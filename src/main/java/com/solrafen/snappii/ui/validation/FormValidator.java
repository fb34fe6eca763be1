/*
 * validateForm walks the inputs in list order, looks up each one's value in the form value by
 * control id and passes it to validateInput, which runs the required check before the input's own
 * checks. On the first failure, findPage searches the form's pages, recursing into the pages of
 * nested controls, to attach a page index to the result. The page lookup reads the form control
 * from the application config.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

/**
 * Checks a form's inputs in order: a required input needs a value, a filled input must pass its own validations.
 * Hidden and disabled inputs are not checked. The first failure is returned with the input and its page.
 */
public class FormValidator {

    public ValidationResult validateForm(List<FormInput> inputs, SFormValue formValue) {
        for (FormInput input : inputs) {
            SValue value = formValue.getValueByControlId(input.getControlId());
            // A missing value is not skipped: it still goes through validateInput, so a required
            // input with no value fails.
            if (value != null && (!value.isVisible() || !value.isEnabled())) {
                continue;
            }
            ValidationResult result = validateInput(input, value);
            if (result.getStatus() != 0) {
                return result.at(input.getControlId(), findPage(formValue.getControlId(), input.getControlId()));
            }
        }
        return ValidationResult.OK;
    }

    private ValidationResult validateInput(FormInput input, SValue value) {
        if (input.isRequired()) {
            ValidationResult result = ValidationsFactory.empty().validate(value);
            if (result.getStatus() != 0) {
                return result;
            }
        }
        // An input's own validations run only on a filled value, so an optional empty input
        // passes.
        if (value != null && !value.isEmpty()) {
            for (Validation validation : input.getValidations()) {
                ValidationResult result = validation.validate(value);
                if (result.getStatus() != 0) {
                    return result;
                }
            }
        }
        return ValidationResult.OK;
    }

    private int findPage(String formControlId, String controlId) {
        Control form = SnappiiApplication.getConfig().getControlById(formControlId);
        // A form missing from the config, or a form without pages, reports page 0.
        List<SnappiiPage> pages = form != null ? form.getPages() : null;
        if (pages == null) {
            return 0;
        }
        for (int i = 0; i < pages.size(); i++) {
            if (contains(pages.get(i).getControls(), controlId)) {
                return i;
            }
        }
        // A control found on no page also falls back to page 0.
        return 0;
    }

    private boolean contains(List<Control> controls, String controlId) {
        for (Control control : controls) {
            if (control.getControlId().equals(controlId)) {
                return true;
            }
            // A control with its own pages is searched as well, so a match inside it reports the
            // index of the outer page that holds it.
            List<SnappiiPage> pages = control.getPages();
            if (pages != null) {
                for (SnappiiPage page : pages) {
                    if (contains(page.getControls(), controlId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
