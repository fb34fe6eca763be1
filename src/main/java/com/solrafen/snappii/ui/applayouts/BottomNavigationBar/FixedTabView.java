/*
 * Builds one bottom-navigation item from a Tab: it inflates its layout into itself, finds the
 * label, icon and icon container, and then fills them from the tab in init. Selection drives the
 * look through Utils. Selecting lifts the icon container by paddingTopActive pixels and grows the
 * label from the inactive text size to the active one. Deselecting reverses both. Animation runs
 * only when the selected state actually changes, so repeating the same value shows nothing.
 */
package com.solrafen.snappii.ui.applayouts.BottomNavigationBar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;

final class FixedTabView extends FrameLayout {

    /**
     * The tab whose data fills this view. It is fixed at construction, and init reads it again on
     * every call.
     */
    private final BottomNavigationBar.Tab tab;

    private TextView labelView;
    private ImageView iconView;
    /**
     * Pixel sizes from getDimensionPixelSize, which changeTextSize applies in px units.
     */
    private final int textSizeActive;
    private final int textSizeInActive;
    private View containerIconView;

    private final int paddingTopActive;
    private final int paddingTopInActive;

    FixedTabView(Context context, BottomNavigationBar.Tab tab) {
        super(context);
        this.tab = tab;

        Resources res = getResources();
        paddingTopActive = res.getDimensionPixelSize(R.dimen.nav_bottom_fixed_height_top_padding_inactive);
        // Zero makes the unselected state return the container to its laid-out position, since
        // moveUpView sets translationY to the negated distance.
        paddingTopInActive = 0;
        textSizeActive = res.getDimensionPixelSize(R.dimen.nav_bottom_fixed_label_active);
        textSizeInActive = res.getDimensionPixelSize(R.dimen.nav_bottom_fixed_label_inactive);

        // With attachToRoot true, the inflated children join this FrameLayout directly, so the
        // findViewById calls below find them and must come after this line.
        LayoutInflater.from(getContext()).inflate(R.layout.navigation_bottom_fixed_item, this, true);

        labelView = (TextView) findViewById(R.id.fixed_bottom_navigation_title);
        iconView = (ImageView) findViewById(R.id.fixed_bottom_navigation_icon);
        containerIconView = findViewById(R.id.fixed_bottom_navigation_container_icon);
        // Runs last because it writes into the views found just above.
        init();
    }


    @Override
    public void setSelected(final boolean selected) {
        // Compared before super.setSelected, because after that call isSelected already returns
        // the new value.
        final boolean changed = isSelected() != selected;
        super.setSelected(selected);

        if (changed) {
            if (selected) {
                // Animate to the selected state
                select();
            } else {
                // Animate to the unselected state
                unSelect();
            }
        }
    }

    private void select() {
        // For example, a paddingTopActive of 6 px gives translationY -6, lifting the container 6
        // px.
        Utils.moveUpView(containerIconView, paddingTopActive);
        Utils.changeTextSize(labelView, textSizeInActive, textSizeActive);
    }

    private void unSelect() {
        Utils.moveUpView(containerIconView, paddingTopInActive);
        Utils.changeTextSize(labelView, textSizeActive, textSizeInActive);
    }

    final void init() {
        setIcon(tab.getIcon());
        if (tab.getTitle() != null) {
            labelView.setText(tab.getTitle());
        }

        if (tab.getTextColors() != null) {
            labelView.setTextColor(tab.getTextColors());
        }
        if (tab.getTypeface() != null) {
            labelView.setTypeface(tab.getTypeface());
        }

        if (tab.getTextColors() != null) {
            labelView.setTextColor(tab.getTextColors());
        }
        if (tab.getIcon() != null) {
            setIcon(tab.getIcon());
        }
        if (tab.getBackgroundDrawable() != null) {
            setBackgroundIcon(tab.getBackgroundDrawable());
        }
    }

    private void setIcon(Drawable icon) {
        if (icon != null) {
            // newDrawable gives a fresh instance from the shared constant state. Without a
            // constant state, the given drawable itself is tinted and shown.
            Drawable.ConstantState constantState = icon.getConstantState();
            if (constantState != null) {
                icon = constantState.newDrawable();
            }
            // wrap returns a drawable that accepts setTintList on older API levels, and that
            // wrapped drawable is the one displayed.
            DrawableCompat.setTintList(icon = DrawableCompat.wrap(icon), tab.getIconTintList());
            iconView.setImageDrawable(icon);
        }
    }

    @SuppressWarnings("deprecation")
    private void setBackgroundIcon(Drawable backgroundIcon) {
        // setBackground only exists from Jelly Bean on, so older devices take the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(backgroundIcon);
        } else {
            setBackground(backgroundIcon);
        }
    }

    public BottomNavigationBar.Tab getTab() {
        return tab;
    }

}
