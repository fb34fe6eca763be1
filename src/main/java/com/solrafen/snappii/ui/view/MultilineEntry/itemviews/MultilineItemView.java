/*
 * Inflates one list item from item_default_view and gives the root and its remove button their own
 * copies of the pressed-state background. It also tints the remove icon and sends clicks on both
 * to the base class. setValue then appends one TextView per configured line count, filled from the
 * model's text list, and an icon view when the model carries an icon URL.
 */
package com.solrafen.snappii.ui.view.MultilineEntry.itemviews;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.ui.view.MultilineEntry.DefaultItemLayout;
import com.solrafen.snappii.ui.view.MultilineEntry.viewmodels.MultilineViewModel;

import java.util.List;

public class MultilineItemView extends AbstractItemView<MultilineViewModel> {

    private final Typeface typeface;
    private final List<Integer> countLinesInText;

    private final DefaultItemLayout rootView;

    public MultilineItemView(ViewGroup container, List<Integer> countLinesInText, int foregroundColor, Typeface typeface, StateListDrawable backgroundPressedColor, int iconColor) {
        super(foregroundColor, iconColor);

        this.countLinesInText = countLinesInText;
        this.typeface = typeface;

        rootView = (DefaultItemLayout) LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_default_view, container, false);
        // newDrawable builds a separate drawable from the shared state, so each view tracks its
        // pressed state on its own instance instead of on one drawable shared by every item.
        rootView.setBackgroundDrawable(backgroundPressedColor.getConstantState().newDrawable());
        rootView.setOnClickListener(this);

        ImageButton removeButton = (ImageButton) rootView.findViewById(R.id.remove_action);
        removeButton.getDrawable().setColorFilter(getIconColor(), PorterDuff.Mode.SRC_IN);
        removeButton.setBackgroundDrawable(backgroundPressedColor.getConstantState().newDrawable());
        removeButton.setOnClickListener(this);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void setValue(MultilineViewModel multiLineViewModel) {
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        setText(multiLineViewModel.getValue(), inflater);

        // A null URL means no image control was chosen, so no icon view is added. An empty URL
        // still adds the placeholder icon.
        if (multiLineViewModel.getIconUrl() != null) {
            setImage(multiLineViewModel.getIconUrl(), inflater);
        }
    }

    private void setText(List<String> data, LayoutInflater inflater) {
        for (int i = 0; i < countLinesInText.size(); i++) {
            TextView textView = ((TextView) inflater.inflate(R.layout.view_item_text, rootView, false));
            textView.setLines(countLinesInText.get(i));
            textView.setTextColor(getForegroundColor());
            textView.setTypeface(typeface);
            // When the model has fewer texts than line slots, the extra lines stay blank. For
            // example, line counts [2, 1, 1] with texts [a, b] give a, b and an empty line.
            textView.setText(i < data.size() ? data.get(i) : "");

            rootView.addView(textView);
        }
    }

    private void setImage(String value, LayoutInflater inflater) {
        ImageView imageView = (ImageView) inflater.inflate(R.layout.view_item_icon, rootView, false);
        rootView.addView(imageView);

        // An empty URL keeps the layout's default icon, tinted with the icon colour; otherwise
        // Glide loads the URL into the view.
        if (value.isEmpty()) {
            imageView.getDrawable().setColorFilter(getIconColor(), PorterDuff.Mode.SRC_IN);
        } else {
            GlideApp.with(rootView).load(value).into(imageView);
        }
    }
}
