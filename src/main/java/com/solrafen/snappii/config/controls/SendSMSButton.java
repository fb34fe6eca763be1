/*
 * Extends SnappiiButton with four strings: a phone number and a message text, each paired with a
 * field id. All four start empty and are read and written through plain accessors.
 */
package com.solrafen.snappii.config.controls;

public class SendSMSButton extends SnappiiButton {
    private String phoneNumber = "";
    private String phoneFieldId = "";
    private String messageText = "";
    private String messageTextFieldId = "";

    public SendSMSButton() {
    }

    /**
     * Copies only what SnappiiButton's copy constructor copies, so the four strings stay empty
     * even when other is a SendSMSButton.
     */
    public SendSMSButton(SnappiiButton other) {
        super(other);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Setters store the value as given without a null check, so a getter can return null after a
     * null is set.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getMessageTextFieldId() {
        return messageTextFieldId;
    }

    public void setMessageTextFieldId(String messageTextFieldId) {
        this.messageTextFieldId = messageTextFieldId;
    }
}
