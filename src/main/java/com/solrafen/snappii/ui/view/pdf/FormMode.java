package com.solrafen.snappii.ui.view.pdf;

/**
 * How a PDF form is shown: laid over its PDF template, or as an ordinary form.
 */
public enum FormMode {
    PDF,
    FORM
}
