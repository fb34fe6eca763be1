/*
 * Provides the confirmation panel that sits in place of a row being removed: it inflates a layout
 * with a sub container holding a remove button and a cancel button, and reports clicks on them
 * through its Callback. Callers set the panel's background, divider tint and button texts. The
 * dismiss background color is only stored here and is read by ActionsItemHelper.
 */
package com.solrafen.snappii.ui.view.MultilineEntry;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.utils.ViewUtils;

public class ActionView extends FrameLayout implements View.OnClickListener {
    private LinearLayout subContainerView;
    private Button removeButton;
    private Button cancelButton;
    /**
     * Not applied by this view. ActionsItemHelper reads it once in its constructor, so a later
     * change does not reach a helper that already exists.
     */
    private int dismissViewBackgroundColor;
    private Callback callback;

    public ActionView(Context context) {
        super(context);

        init();
    }

    private void init() {
        // attachToRoot is true, so the inflated layout becomes a child of this frame; the
        // findViewById calls below depend on that.
        LayoutInflater.from(getContext()).inflate(R.layout.action_view, this, true);

        subContainerView = (LinearLayout) findViewById(R.id.sub_container);
        removeButton = (Button) findViewById(R.id.btn_remove);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        removeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @SuppressWarnings("deprecation")
    public void setActionViewBackgroundColor(int color) {
        ViewUtils.setBackgroundDrawable(subContainerView, new ColorDrawable(color));
    }

    public void setDismissViewBackgroundColor(int dismissViewBackgroundColor) {
        this.dismissViewBackgroundColor = dismissViewBackgroundColor;
    }

    public int getDismissViewBackgroundColor() {
        return dismissViewBackgroundColor;
    }

    public void setActionDividerColor(int color) {
        // When a divider drawable is returned, it is tinted with MULTIPLY and then given to the
        // sub container; otherwise the divider is left unchanged.
        Drawable divider = getResources().getDrawable(R.drawable.divider_vertical_1);

        if (divider != null) {
            divider.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            subContainerView.setDividerDrawable(divider);
        }
    }

    public void setTextRemove(String text, ColorStateList textColor) {
        removeButton.setText(text);
        removeButton.setTextColor(textColor);
    }

    public void setTextCancel(String text, ColorStateList textColor) {
        cancelButton.setText(text);
        cancelButton.setTextColor(textColor);
    }

    @Override
    public void onClick(View view) {
        // Clicks are dropped until setCallback has been called.
        if (callback == null) {
            return;
        }

        // Dispatches on the clicked view's id, so both buttons share this one listener.
        switch (view.getId()) {
            case R.id.btn_cancel:
                callback.onCancel();
                break;
            case R.id.btn_remove:
                callback.onRemove();
                break;
        }
    }

    public interface Callback {
        void onRemove();

        void onCancel();
    }
}
