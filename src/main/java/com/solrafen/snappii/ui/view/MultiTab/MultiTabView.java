/*
 * Shows a multi-tab control as a sliding tab strip stacked above a view pager, measuring and
 * placing both children by hand with their margins. createViewPager inflates both from one layout
 * and keeps the strip. bindContent then either styles the strip from the control's settings and
 * links it to the pager, or hides it. visibilityOfTabChanged shows or hides pages at runtime by
 * inserting or removing them in the pager adapter in config order, then refreshes the tabs. Each
 * page's background comes from its own configured color.
 */
package com.solrafen.snappii.ui.view.MultiTab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.controls.ExpandedSnappiiPage;
import com.solrafen.snappii.config.controls.MultiTabControl;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.form.AbstractMultipageContainerView;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

public class MultiTabView extends AbstractMultipageContainerView<MultiTabControl> {

    private SlidingTabLayout slidingTabLayout;

    public MultiTabView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the spec as given. Height is the vertical padding plus each non-gone
        // child's measured height and margins, so the view wraps its children vertically.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthPadding = getPaddingRight() + getPaddingLeft();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        int height = heightPadding;
        if (slidingTabLayout != null && View.GONE != slidingTabLayout.getVisibility()) {
            // The strip is measured first; the height already used is passed in, so the pager is
            // measured against what remains.
            measureChildWithMargins(slidingTabLayout, widthMeasureSpec, widthPadding, heightMeasureSpec, height);
            height += getMeasuredHeightWithMargins(slidingTabLayout);
        }

        ViewPager viewPager = getViewPager();
        if (viewPager != null && View.GONE != viewPager.getVisibility()) {
            // height now includes the strip. For example, padding of 8 plus a 48 px strip with no
            // margins means 56 px is already used when the pager is measured.
            measureChildWithMargins(viewPager, widthMeasureSpec, widthPadding, heightMeasureSpec, height);
            height += getMeasuredHeightWithMargins(viewPager);
        }

        setMeasuredDimension(width, height);
    }

    private int getMeasuredHeightWithMargins(View view) {
        // Children must carry FrameLayout.LayoutParams; any other type fails this cast, and the
        // same cast appears in layoutView and getHeightWithMargins.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        return view.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        if (slidingTabLayout != null && View.GONE != slidingTabLayout.getVisibility()) {
            layoutView(slidingTabLayout, paddingLeft, paddingTop, slidingTabLayout.getMeasuredWidth(), slidingTabLayout.getMeasuredHeight());
            // Moves the top past the strip's height and both of its margins, so the pager starts
            // below the strip's bottom margin.
            paddingTop += getHeightWithMargins(slidingTabLayout);
        }

        ViewPager viewPager = getViewPager();
        if (viewPager != null && View.GONE != viewPager.getVisibility()) {
            layoutView(viewPager, paddingLeft, paddingTop, viewPager.getMeasuredWidth(), viewPager.getMeasuredHeight());
        }
    }

    private void layoutView(View child, int paddingLeft, int paddingTop, int measuredWidth, int measuredHeight) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();
        int leftPosition = paddingLeft + layoutParams.leftMargin;
        int topPosition = paddingTop + layoutParams.topMargin;
        child.layout(leftPosition, topPosition, leftPosition + measuredWidth, topPosition + measuredHeight);
    }

    private int getHeightWithMargins(View child) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
    }

    @Override
    protected ViewPager createViewPager() {
        // Inflated straight into this view; the layout must contain the pager and sliding_tabs
        // ids. slidingTabLayout is set here as a side effect, and bindContent relies on it.
        LayoutInflater.from(getContext()).inflate(R.layout.multi_tab_layout, this, true);
        ViewPager viewPager = findViewById(R.id.pager);
        slidingTabLayout = findViewById(R.id.sliding_tabs);
        return viewPager;
    }

    public void visibilityOfTabChanged(String pageId, boolean isVisible) {
        // Null or empty ids, and ids that match no ExpandedSnappiiPage, change nothing and skip
        // the tab refresh.
        if (pageId == null || pageId.isEmpty()) {
            return;
        }
        SnappiiPage pageToChangeVisibility = null;
        List<SnappiiPage> pages = getControl().getPages();
        for (SnappiiPage page : pages) {
            if (page instanceof ExpandedSnappiiPage
                    && pageId.equals(((ExpandedSnappiiPage) page).getPageId())) {
                pageToChangeVisibility = page;
                break;
            }
        }

        boolean shouldUpdateTabs = pageToChangeVisibility != null;
        if (shouldUpdateTabs) {
            // Called before the adapter changes, both when showing and when hiding.
            enableValueOnPage(pageToChangeVisibility, isVisible);
            if (isVisible) {
                int indexInPagerAdapter = getPagerAdapter().indexOf(pageToChangeVisibility);
                // A page already in the adapter needs no insert, so the tab refresh is skipped.
                if (indexInPagerAdapter < 0) {
                    int indexInConfig = pages.indexOf(pageToChangeVisibility);
                    int lastVisibleIndexInAdapter = -1;
                    // Scans config pages up to and including the target; each page already in the
                    // adapter moves the insert point to just after it. For example, with config
                    // A,B,C,D where A and C sit at adapter 0 and 1, showing D gives index 2 and
                    // showing B gives index 1.
                    for (int i = 0; i <= indexInConfig; i++) {
                        SnappiiPage page = pages.get(i);
                        int indexOfAdapter = getPagerAdapter().indexOf(page);
                        if (indexOfAdapter >= 0) {
                            lastVisibleIndexInAdapter = indexOfAdapter + 1;
                        }
                    }
                    // No earlier page is visible, so the page goes to the front.
                    if (lastVisibleIndexInAdapter == -1) {
                        lastVisibleIndexInAdapter = 0;
                    }
                    getPagerAdapter().addPage(lastVisibleIndexInAdapter, pageToChangeVisibility);
                } else {
                    shouldUpdateTabs = false;
                }
            } else {
                // The removal result is not checked, so hiding always leads to a tab refresh.
                getPagerAdapter().removePage(pageToChangeVisibility);
            }
        }

        if (shouldUpdateTabs) {
            // Rebuilds the tabs so the strip matches the adapter's new page list.
            slidingTabLayout.update();
        }
    }

    @Override
    protected void bindContent(SFormValue sFormValue) {
        super.bindContent(sFormValue);
        MultiTabControl control = getControl();
        if (control.isTabsVisible()) {
            applyControlSettings(slidingTabLayout, control);
            slidingTabLayout.setViewPager(getViewPager());
        } else {
            // A gone strip is skipped by onMeasure and onLayout, so the pager takes all of the
            // height.
            slidingTabLayout.setVisibility(View.GONE);
        }
    }

    private void applyControlSettings(SlidingTabLayout tabLayout, MultiTabControl control) {
        double scale = getScale();
        // Tab height and font size are scaled the same way; for example, a tab height of 40 at
        // scale 1.5 gives 60 px.
        int tabHeight = (int) (control.getTabHeight() * scale);

        int backgroundColor = control.getTabBackgroundDefaultColor().getValue();
        int selectedIndicatorColor = control.getTabBackgroundSelectedColor().getValue();
        SimpleTabColorizer tabColorizer = new SimpleTabColorizer(selectedIndicatorColor);

        tabLayout.getLayoutParams().height = tabHeight;
        // The indicator is as thick as the tab, so the selected tab is filled with the selected
        // background color.
        tabLayout.setSelectedIndicatorThickness(tabHeight);
        tabLayout.setBackgroundColor(backgroundColor);
        tabLayout.setCustomTabColorizer(tabColorizer);
        tabLayout.setCustomTabView(getTabProvider(
                control.getTabMode(),
                (float) (control.getTabFontSize() * scale),
                StylingUtils.getTypeFaceOneOf(control.getTabFontName()),
                control.isTintedIcon(),
                createColorStateList(control),
                control.isTextBold()
        ));
    }

    private ColorStateList createColorStateList(MultiTabControl control) {
        // Two-entry state list: selected tabs use the selected content color, and every other
        // state uses the default color.
        int[][] states = new int[2][];
        int[] colors = new int[2];

        // Selected state
        states[0] = new int[]{android.R.attr.state_selected};
        colors[0] = control.getTabContentSelectedColor().getValue();

        // Default should be last
        states[1] = StateSet.WILD_CARD;
        colors[1] = control.getTabContentDefaultColor().getValue();

        return new ColorStateList(states, colors);
    }

    private SlidingTabLayout.TabProvider getTabProvider(MultiTabControl.TabMode tabMode,
                                                        float textSize,
                                                        Typeface textTypeFace,
                                                        boolean iconNeedToBeTinted,
                                                        ColorStateList contentColor,
                                                        boolean isTextBold) {
        CustomTabProvider.Builder builder;
        // ICON builds an icon-only tab, ICON_TEXT builds both, and any other mode builds a
        // text-only tab; the content color is set in every case.
        switch (tabMode) {
            case ICON:
                builder = new CustomTabProvider.Builder(R.layout.multi_tab_custom_tab_icon, R.id.custom_tab_icon)
                        .setTintedIcon(iconNeedToBeTinted);
                break;
            case ICON_TEXT:
                builder = new CustomTabProvider.Builder(R.layout.multi_tab_custom_tab_icon_and_text, R.id.custom_tab_icon, R.id.custom_tab_text)
                        .setTextSize(textSize)
                        .setTextTypeface(textTypeFace)
                        .setTintedIcon(iconNeedToBeTinted)
                        .setTextBold(isTextBold);
                break;
            default:
                builder = new CustomTabProvider.Builder()
                        .setTextSize(textSize)
                        .setTextTypeface(textTypeFace)
                        .setTextBold(isTextBold);

        }
        return builder
                .setContentColor(contentColor)
                .build();
    }

    @Override
    public ColoredFormPageAdapter createPageAdapter(SViewFactory viewFactory,
                                                    SFormValue sFormValue) {
        ColoredFormPageAdapter adapter = super.createPageAdapter(viewFactory, sFormValue);
        // Pages take their background from SimplePageColorizer.
        adapter.setPageColorizer(new SimplePageColorizer());
        return adapter;
    }

    /**
     * Uses the same indicator color for every position and hides dividers by making them
     * transparent.
     */
    private class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {

        private final int indicatorColor;

        SimpleTabColorizer(int indicatorColor) {
            this.indicatorColor = indicatorColor;
        }

        @Override
        public int getIndicatorColor(int position) {
            return indicatorColor;
        }

        @Override
        public int getDividerColor(int position) {
            return Color.TRANSPARENT;
        }
    }

    private class SimplePageColorizer implements ColoredFormPageAdapter.PageColorizer {

        @Override
        public int getPageColor(SnappiiPage page, int position) {
            // Pages that are not ExpandedSnappiiPage get a transparent background.
            int color = Color.TRANSPARENT;
            if (page instanceof ExpandedSnappiiPage) {
                color = ((ExpandedSnappiiPage) page).getBackgroundColor().getValue();
            }
            return color;
        }
    }

}
