/*
 * Builds one row of a table-input list: child views are inflated into this layout, the delete,
 * edit, photo, text and cell-container views are looked up once, and callers fill and wire them
 * through the getters. The row's height is capped at its layout-params height times the app's
 * resource scale. Enabling or disabling the row switches the buttons and text together and dims
 * the button icons.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.ui.SnappiiContext;

public class TableInputItemView extends RelativeLayout {

    private final ImageView deleteButton;
    private final ImageView editButton;
    private final ImageView photoView;
    private final TextView textView;
    private final ExpandableAbsoluteLayout expandableAbsoluteLayout;

    /**
     * Inflates against parent without attaching, so parent's layout params apply; the cast
     * requires that layout's root to be this class.
     */
    public static TableInputItemView inflate(ViewGroup parent) {
        return (TableInputItemView)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.table_input_item_layout, parent, false);
    }

    public TableInputItemView(Context context) {
        this(context, null);
    }

    public TableInputItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TableInputItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Children are attached directly to this view before the lookups below, which would
        // otherwise return null.
        LayoutInflater.from(context).inflate(R.layout.table_input_item_layout_children, this, true);
        deleteButton = (ImageView)findViewById(R.id.btn_remove);
        editButton = (ImageView)findViewById(R.id.btn_edit);
        photoView = (ImageView)findViewById(R.id.img_item_photo);
        textView = (TextView)findViewById(R.id.txt_item_text);
        expandableAbsoluteLayout = (ExpandableAbsoluteLayout)findViewById(R.id.table_cell_container);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The context must be a SnappiiContext, and layout params must already be set before
        // measuring.
        double scale = ((SnappiiContext)getContext()).getSnappiiResources().getScale();

        // For example, a params height of 50 with scale 2.0 allows at most 100 px; the product is
        // truncated to an int.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                (int)(getLayoutParams().height * scale), View.MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setEnabled(boolean enabled) {

        // Calls that leave the state unchanged do nothing.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);

            editButton.setEnabled(enabled);
            // mutate() keeps the alpha change on this view's drawable instead of on drawables that
            // share its state; 70 of 255 dims the icon.
            editButton.getDrawable().mutate().setAlpha(enabled ? 255 : 70);
            // The delete button only changes whether it is clickable, so its enabled state is left
            // unchanged.
            deleteButton.setClickable(enabled);
            deleteButton.getDrawable().mutate().setAlpha(enabled ? 255 : 70);
            textView.setEnabled(enabled);
        }
    }

    public ImageView getDeleteButton() {
        return deleteButton;
    }

    public ImageView getEditButton() {
        return editButton;
    }

    public ImageView getPhotoView() {
        return photoView;
    }

    public TextView getTextView() {
        return textView;
    }

    public ExpandableAbsoluteLayout getExpandableAbsoluteLayout() {
        return expandableAbsoluteLayout;
    }
}
