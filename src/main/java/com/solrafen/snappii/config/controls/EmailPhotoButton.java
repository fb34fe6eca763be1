/*
 * A button that holds the email address and subject used when sending a photo. Both start as empty
 * strings and are plain accessors. The second constructor passes its button argument on to the
 * SnappiiButton constructor.
 */
package com.solrafen.snappii.config.controls;

/**
 * Takes a photo and sends it by email to a given address.
 */
public class EmailPhotoButton extends SnappiiButton {

    private String emailAddress = "";
    private String subject = "";

    public EmailPhotoButton() {
    }

    public EmailPhotoButton(SnappiiButton button) {
        super(button);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
