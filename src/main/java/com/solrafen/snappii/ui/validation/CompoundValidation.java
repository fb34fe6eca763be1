/*
 * Combines validations into one, so a caller holding a single Validation can run a whole chain;
 * add returns the same instance so checks can be chained while building.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its validations in turn; the first failure is the result.
 */
public class CompoundValidation implements Validation {
    private final List<Validation> validations = new ArrayList<>();

    public CompoundValidation add(Validation validation) {
        validations.add(validation);
        return this;
    }

    public boolean isEmpty() {
        return validations.isEmpty();
    }

    @Override
    public ValidationResult validate(SValue value) {
        for (Validation validation : validations) {
            ValidationResult result = validation.validate(value);
            // Any non-zero status counts as a failure, so later validations are not run.
            if (result.getStatus() != 0) {
                return result;
            }
        }
        return ValidationResult.OK;
    }
}
