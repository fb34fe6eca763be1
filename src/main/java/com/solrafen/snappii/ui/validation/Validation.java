package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.values.SValue;

public interface Validation {
    ValidationResult validate(SValue value);
}
