/*
 * Settings for a submit button: a submit mode that is checked against "General", flags for
 * skipping validation and showing messages, and an optional custom command. All of them are filled
 * through setters.
 */
package com.solrafen.snappii.config.controls;

public class SubmitButton extends SnappiiButton {
    private String submitMode;
    private boolean ignoreValidation = false;
    private boolean showMessages;
    private String customCommand;

    public SubmitButton() {
    }

    public SubmitButton(SnappiiButton self) {
        super(self);
    }

    public boolean isGeneralMode() {
        // Calling equals on the literal gives false, not an exception, when no mode is set. The
        // match is exact, so "general" also gives false.
        return "General".equals(submitMode);
    }

    public void setSubmitMode(String submitMode) {
        this.submitMode = submitMode;
    }

    public void setIgnoreValidation(boolean ignoreValidation) {
        this.ignoreValidation = ignoreValidation;
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    public String getCustomCommand() {
        return customCommand;
    }

    public void setCustomCommand(String customCommand) {
        this.customCommand = customCommand;
    }
}
