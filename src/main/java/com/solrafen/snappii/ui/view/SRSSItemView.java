/*
 * Shows one RSS feed entry as a themed card: the constructor inflates the item layout into this
 * frame and styles its title, date and description text views with the app typeface and foreground
 * color. createView sets the control id and frame, then setValue stores a copy of the value and,
 * unless that copy is empty, fills the text views through updateView. The description is parsed as
 * HTML, and its embedded images go through an image getter that shares this view's Glide requests
 * and placeholder drawable. Listener registration is ignored, so the view only displays data.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.imageloader.GlideRequests;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.ui.adapters.RSSArrayAdapter;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SRSSItemValue;

public class SRSSItemView extends FrameLayout implements SView<SRSSItemValue> {

    /**
     * Glide request manager bound to the constructing context, handed to the image getter when
     * description images are loaded.
     */
    private final GlideRequests requests;
    private SnappiiFrame frame;
    private String controlId;
    private SRSSItemValue value;

    TextView tvTitle;
    TextView tvPubDate;
    TextView tvDescription;
    private LayerDrawable imgPlaceholder;


    public SRSSItemView(Context context) {
        super(context);

        // attachToRoot is true, so the layout's views become children of this frame and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.rss_item_layout, this, true);
        Typeface appTypeFace = StylingUtils.getAppTypeFace();
        int fgColor = SnappiiApplication.getAppTheme().getForegroundColor();
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setTypeface(appTypeFace);
        tvTitle.setTextColor(fgColor);

        tvPubDate = (TextView) findViewById(R.id.tv_pub_date);
        tvPubDate.setTypeface(appTypeFace);
        tvPubDate.setTextColor(fgColor);

        tvDescription = (TextView) findViewById(R.id.tv_description);
        tvDescription.setTypeface(appTypeFace);
        tvDescription.setTextColor(fgColor);

        requests = GlideApp.with(context);
        // The resource must be a layer-list drawable; any other drawable type makes this cast
        // throw ClassCastException.
        LayerDrawable buttonDrawable = (LayerDrawable) context.getResources().getDrawable(R.drawable.img_rss_placeholder);
        imgPlaceholder = buttonDrawable;
    }

    public static SRSSItemView createView(Context context, Control control) {
        SRSSItemView sView = new SRSSItemView(context);
        sView.setControlId(control.getControlId());
        sView.setFrame(control.getFrame());
        return sView;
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
    public SRSSItemValue getValue() {
        return value;
    }



    @Override
    public void setValue(SRSSItemValue value) {
        // The clone is made with the current control id, so setControlId must run before setValue,
        // as createView does; the view holds the returned clone rather than the passed object.
        this.value = value.clone(getControlId());

        // An empty value leaves the text views showing whatever they held before.
        if (!this.value.isEmpty()) {
            updateView();
        }
    }

    private void updateView() {
        final RssItem rssItem = getValue().getRssItem();

        tvTitle.setText(rssItem.getTitle());
        tvPubDate.setText(rssItem.getPubDate());

        final String description = rssItem.getDescription();
        // An empty description leaves tvDescription with its previous text.
        if (!description.isEmpty()) {
            // Html.fromHtml asks this getter for a drawable for each img tag, so description
            // images use the shared placeholder and Glide requests.
            Html.ImageGetter error = new RSSArrayAdapter.RssImageGetter(imgPlaceholder, requests, tvDescription);
            Spanned descriptionText = Html.fromHtml(description, error, null);
            tvDescription.setText(descriptionText);
        }
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public boolean isViewEnabled() {
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        this.setEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

}
