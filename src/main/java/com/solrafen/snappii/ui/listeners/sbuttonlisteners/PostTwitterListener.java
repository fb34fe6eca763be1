/*
 * Sends the shared post text as a plain-text ACTION_SEND intent restricted to the Twitter app
 * package. When that app does not resolve the intent, it falls back to a web tweet-intent URL.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.values.SFormValue;

/**
 * Posts the button's text to Twitter: through the Twitter app when it is installed, else on the web.
 */
public class PostTwitterListener implements Executor {
    private static final String TWITTER_PACKAGE = "com.twitter.android";

    private final Context context;
    private final PostTwitterButton button;
    private final SFormValue formValue;

    public PostTwitterListener(Context context, PostTwitterButton button, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        String text = PostFacebookListener.getPostText(button, formValue);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(TWITTER_PACKAGE);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // The text is URI-encoded into the query, so "hi there" becomes text=hi%20there.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text)));
        }
        context.startActivity(intent);
    }
}
