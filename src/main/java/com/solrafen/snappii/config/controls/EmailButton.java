/*
 * Button configuration that carries an email's text and address, each given both as a fixed value
 * and as a field id string. All four values start empty. The one-argument constructor builds the
 * button from an existing SnappiiButton through the parent constructor.
 */
package com.solrafen.snappii.config.controls;

public class EmailButton extends SnappiiButton {

    private String emailText = "";
    /**
     * Field ids are plain strings here, not FieldId objects as in the input controls.
     */
    private String emailTextFieldId = "";
    private String emailAddress = "";
    private String emailFieldId = "";

    public EmailButton(SnappiiButton me) {
        super(me);
    }

    public EmailButton() {
    }

    public String getEmailText() {
        return emailText;
    }

    public void setEmailText(String emailText) {
        this.emailText = emailText;
    }

    public String getEmailTextFieldId() {
        return emailTextFieldId;
    }

    public void setEmailTextFieldId(String emailTextFieldId) {
        this.emailTextFieldId = emailTextFieldId;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailFieldId(String emailFieldId) {
        this.emailFieldId = emailFieldId;
    }

    public String getEmailFieldId() {
        return emailFieldId;
    }
}
