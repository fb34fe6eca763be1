/*
 * Opens a chooser for sending an email with a configured recipient and body, where user tags in
 * the body are replaced with the current user's info. An empty string skips its extra. Both
 * strings must be non-null, because equals is called on them.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;

public class SendEmailListener implements Executor {

    private String emailText;
    private String emailAddress;
    private Context context;

    public SendEmailListener(Context context, String text, String address) {
        this.emailText = text;
        this.emailAddress = address;
        this.context = context;
    }

    @Override
    public void execute() {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        //set addresses to email
        if (!emailAddress.equals("")) {
            // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped in a
            // one-element array.
            String[] address = {emailAddress};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, address);
        }
        //set text
        if (!emailText.equals("")) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, UserLoginInfo.replaceUserTags(emailText, SnappiiApplication.getInstance().getUserInfo()));
        }
        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

}
