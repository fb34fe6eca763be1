/*
 * Scrollable detail view for one deal notification: its text with links, an optional image and an
 * optional button that opens the deal URL. The constructor inflates the layout into this view and
 * styles the text and button with the app typeface and theme color. setValue fills each part from
 * the SDealValue: Glide loads the image, or the image view is hidden, and the button opens a
 * browser through tryToParseUrl. The control id is fixed to "notification-item", and the starting
 * frame is read from the config entry with that id.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SDealValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SNotificationItemView extends ScrollView implements SView<SDealValue> {

    private TextView txtText;
    private ImageView imgLogo;
    private Button btnUrl;
    private SDealValue deal;
    private SnappiiFrame frame = SnappiiApplication.getConfig().getControlById("notification-item").getFrame();

    public SNotificationItemView(Context context) {
        super(context);
        Typeface font = StylingUtils.getAppTypeFace();

        // The cast throws if the view is created with a context that is not an Activity.
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        inflater.inflate(R.layout.notification_item_layout, this, true);

        SnappiiApplication.getConfig();

        txtText = findViewById(R.id.txt_notification_text);
        txtText.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        txtText.setLinksClickable(true);
        txtText.setTypeface(font);

        imgLogo = findViewById(R.id.img_notification_details);
        imgLogo.setAdjustViewBounds(true);

        btnUrl = findViewById(R.id.txt_notification_url);
        btnUrl.setTypeface(font);
    }

    private Uri tryToParseUrl(String urlStr) {
        Uri url = null;
        if (StringUtils.isNotBlank(urlStr)) {
            try {
                url = Uri.parse(urlStr);
                // A string without a scheme is rebuilt with "http" and its parsed path. Any query
                // or fragment of the original is dropped.
                if (url.getScheme() == null) {
                    Uri.Builder builder = new Uri.Builder();
                    builder.path(url.getPath());
                    builder.scheme("http");
                    url =  builder.build();
                }
            } catch (Exception e) {
                Timber.e("Invalid URL: " + urlStr);
            }
        } else {
            Timber.w("Blank URL!");
        }
        return url;
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public String getControlId() {
        return "notification-item";
    }

    /**
     * Ignored, because getControlId always returns the fixed id.
     */
    @Override
    public void setControlId(String controlId) {

    }

    @Override
    public SDealValue getValue() {
        return deal;
    }

    @Override
    public void setValue(SDealValue value) {
        deal = value;
        // A null value throws here, so callers must pass a deal.
        txtText.setText(deal.getNotificationText());
        // Linkify.ALL turns web URLs, email addresses, phone numbers and map addresses in the text
        // into clickable links.
        Linkify.addLinks(txtText, Linkify.ALL);

        String imageUrl = deal.getNotificationImage();
        if (StringUtils.isNotBlank(imageUrl)) {
            GlideApp.with(getContext())
                    .load(imageUrl)
                    .fitCenter()
                    .into(imgLogo);
        } else {
            // Without an image URL, the image view is removed from the layout.
            imgLogo.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(deal.getNotificationURL())) {
            String btnText = Utils.getLocalString("offersLinkText") + " " + deal.getNotificationURL();
            // Labels longer than 40 characters are cut to 37 plus "...", giving exactly 40. For
            // example, a 52-character label becomes its first 37 characters and three dots.
            if (btnText.length() > 40) {
                btnText = btnText.substring(0, 37) + "...";
            }

            btnUrl.setText(btnText);
            btnUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL is read from the current deal at click time, not when the button was
                    // set up.
                    Uri uri = tryToParseUrl(deal.getNotificationURL());
                    if (uri != null) {
                        Intent browser = new Intent(Intent.ACTION_VIEW).setData(uri);
                        getContext().startActivity(browser);
                    } else {
                        Toast.makeText(view.getContext(), Utils.getLocalString("Error", "Error"), Toast.LENGTH_LONG).show();
                    }
                }
            });
            btnUrl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enable) {
        setEnabled(enable);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }
}
