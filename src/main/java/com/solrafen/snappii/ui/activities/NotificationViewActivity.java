/*
 * Shows an opened notification as a padded, vertical, scrolling column built in code: the text
 * with its links made clickable, then a picture if the "image" extra isn't blank, then a button if
 * the "url" extra isn't blank. Every part comes from the launching intent's extras, so a blank
 * picture or link extra leaves its view out. The button's click goes to openUrl, which hands the
 * link to another app.
 */
package com.solrafen.snappii.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * A push notification the user opened: its text ("text"), picture ("image") and link ("url").
 */
public class NotificationViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp is converted to pixels for the current screen density and used on all four sides.
        int padding = Utils.getPixelsFromDp(this, 16);
        content.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(this);
        text.setText(intent.getStringExtra("text"));
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // text into links.
        Linkify.addLinks(text, Linkify.ALL);
        content.addView(text);

        String image = intent.getStringExtra("image");
        if (StringUtils.isNotBlank(image)) {
            ImageView imageView = new ImageView(this);
            // Lets the picture's height follow its aspect ratio at full width.
            imageView.setAdjustViewBounds(true);
            content.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // Glide loads the picture in the background, tied to the view's lifecycle.
            Glide.with(imageView).load(image).into(imageView);
        }

        // final so that the click listener below can capture it.
        final String url = intent.getStringExtra("url");
        if (StringUtils.isNotBlank(url)) {
            Button link = new Button(this);
            link.setText(Utils.getLocalString("offersLinkText", "Open") + " " + url);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(url);
                }
            });
            content.addView(link);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + url);
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Timber.e(e, "No application opens %s", url);
        }
    }
}
