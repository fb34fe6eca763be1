package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares the form (by the given share options: email, sms...).
 */
public class ShareButton extends SnappiiButton {

    private String emailAddress = "";
    private String subject = "";
    private String message = "";
    private List<String> shareOptions = new ArrayList<>();
    private boolean attachScreenshot;
    private boolean sharePredefinedOnly;

    public ShareButton() {
    }

    public ShareButton(SnappiiButton button) {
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getShareOptions() {
        return shareOptions;
    }

    public boolean isAttachScreenshot() {
        return attachScreenshot;
    }

    public void setAttachScreenshot(boolean attachScreenshot) {
        this.attachScreenshot = attachScreenshot;
    }

    public boolean isSharePredefinedOnly() {
        return sharePredefinedOnly;
    }

    public void setSharePredefinedOnly(boolean sharePredefinedOnly) {
        this.sharePredefinedOnly = sharePredefinedOnly;
    }
}
