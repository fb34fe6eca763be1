// Stand-in for the maker's ImagePdfOverlay: an image on the page (value: "drawable://<resource id>", a file path
// or a URL, loaded with Glide) with a description line under it.
package com.snappii.library.pdf.overlay;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class ImagePdfOverlay extends PdfOverlay<String> {
    private static final String DRAWABLE = "drawable://";

    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        refresh();
    }

    @Override
    protected View onCreateView(Context context) {
        FrameLayout frame = new FrameLayout(context);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        TextView descriptionView = new TextView(context);
        descriptionView.setSingleLine(true);
        frame.addView(descriptionView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return frame;
    }

    @Override
    protected void onBindView(View view) {
        FrameLayout frame = (FrameLayout) view;
        ImageView imageView = (ImageView) frame.getChildAt(0);
        ((TextView) frame.getChildAt(1)).setText(description);
        String value = getValue();
        if (value == null) {
            imageView.setImageDrawable(null);
        } else if (value.startsWith(DRAWABLE)) {
            imageView.setImageResource(Integer.parseInt(value.substring(DRAWABLE.length())));
        } else {
            Glide.with(imageView.getContext()).load(value).into(imageView);
        }
    }
}
