/*
 * Inflates and styles the view for each sliding tab from a layout resource. It fills a text view
 * with the pager's page title and an image view with the page's icon, which Glide loads. All
 * settings are collected by the nested Builder and copied into the provider by build(), and the
 * private constructor means instances come only from build(). A view id of -1 marks that part of
 * the tab as absent, so its styling and content are skipped.
 */
package com.solrafen.snappii.ui.view.MultiTab;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.view.styled.TintableImageView;

public class CustomTabProvider implements SlidingTabLayout.TabProvider {

    private boolean isTintedIcon;
    private ColorStateList contentColor;
    private Typeface textTypeface;
    private float textSize;
    private boolean isTextBold;

    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private int tabViewIconViewId;

    private CustomTabProvider() {
    }

    @Override
    public View createTabView(ViewGroup container, int position, PagerAdapter pagerAdapter) {
        // Inflated without attaching to the container, so the returned view is left for the caller
        // to add.
        View tabView = LayoutInflater.from(container.getContext()).inflate(tabViewLayoutId, container, false);
        if (tabView != null && tabViewTextViewId != -1) {
            TextView textView = (TextView) tabView.findViewById(tabViewTextViewId);
            // Size is applied in raw pixels, so callers pass an already scaled value, and the
            // Builder default of 14 means 14 px.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (textTypeface != null) {
                if (isTextBold) {
                    textView.setTypeface(textTypeface, Typeface.BOLD);
                } else {
                    textView.setTypeface(textTypeface);
                }
            } else if (isTextBold) {
                textView.setTypeface(null, Typeface.BOLD);
            }
            if (contentColor != null) {
                textView.setTextColor(contentColor);
            }
            textView.setText(pagerAdapter.getPageTitle(position));
        }
        // Icons load only when the adapter is a FormPageAdapter, because only that type supplies a
        // per-position icon URL here.
        if (tabView != null && tabViewIconViewId != -1 && pagerAdapter instanceof FormPageAdapter) {
            String iconUrl = ((FormPageAdapter) pagerAdapter).getPageIcon(position);
            TintableImageView imageView = (TintableImageView) tabView.findViewById(tabViewIconViewId);
            GlideApp.with(container.getContext())
                    .load(iconUrl)
                    .into(imageView);
            // Tinting needs both the flag and a content color, so the icon follows the same
            // selected and default colors as the text.
            if (isTintedIcon && contentColor != null) {
                imageView.setTintColor(contentColor);
            }
        }
        return tabView;
    }

    public static class Builder {
        private boolean isTintedIcon = false;
        private ColorStateList contentColor;
        private Typeface textTypeface;
        private float textSize = 14;
        private boolean isTextBold = false;

        private int tabViewLayoutId = -1;
        private int tabViewTextViewId = -1;
        private int tabViewIconViewId = -1;

        /**
         * Text-only tab using the built-in layout; the icon id stays -1, so no icon is loaded.
         */
        public Builder() {
            this.tabViewLayoutId = R.layout.multi_tab_custom_tab_text;
            this.tabViewTextViewId = R.id.custom_tab_text;
        }

        /**
         * Icon-only variant: the text id stays -1, so no title is shown and the text settings have
         * no effect.
         */
        public Builder(int tabViewLayoutId, int tabViewIconViewId) {
            this.tabViewLayoutId = tabViewLayoutId;
            this.tabViewIconViewId = tabViewIconViewId;
        }

        public Builder(int tabViewLayoutId, int tabViewIconViewId, int tabViewTextViewId) {
            this.tabViewLayoutId = tabViewLayoutId;
            this.tabViewIconViewId = tabViewIconViewId;
            this.tabViewTextViewId = tabViewTextViewId;
        }

        public Builder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setTextTypeface(Typeface textTypeface) {
            this.textTypeface = textTypeface;
            return this;
        }

        public Builder setContentColor(ColorStateList contentColor) {
            this.contentColor = contentColor;
            return this;
        }

        public Builder setTintedIcon(boolean tintedIcon) {
            isTintedIcon = tintedIcon;
            return this;
        }

        public Builder setTextBold(boolean textBold) {
            isTextBold = textBold;
            return this;
        }

        /**
         * Copies every setting into a new provider, so later changes to this builder do not reach
         * providers already built.
         */
        public CustomTabProvider build() {
            CustomTabProvider tabProvider = new CustomTabProvider();
            tabProvider.textSize = this.textSize;
            tabProvider.textTypeface = this.textTypeface;
            tabProvider.contentColor = this.contentColor;
            tabProvider.isTintedIcon = this.isTintedIcon;
            tabProvider.isTextBold = this.isTextBold;
            tabProvider.tabViewLayoutId = this.tabViewLayoutId;
            tabProvider.tabViewTextViewId = this.tabViewTextViewId;
            tabProvider.tabViewIconViewId = this.tabViewIconViewId;
            return tabProvider;
        }
    }
}
