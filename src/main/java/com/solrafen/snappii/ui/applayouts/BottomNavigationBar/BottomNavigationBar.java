package com.solrafen.snappii.ui.applayouts.BottomNavigationBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.snappii_corp.task_manager.R;

import java.util.ArrayList;
import java.util.Iterator;

public class BottomNavigationBar extends FrameLayout {

    private final TabsContainer tabContainer;
    private final ArrayList<Tab> tabs = new ArrayList<>();
    private OnTabSelectedListener onTabSelectedListener;
    private int mode;
    private Tab selectedTab;
    private View.OnClickListener tabClickListener;
    private ColorStateList tabTextColors;
    private ColorStateList tabIconTintColors;
    private StateListDrawable tabBackgroundDrawable;

    public BottomNavigationBar(Context context) {
        this(context, null);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources res = getResources();
        int navBottomHeight = res.getDimensionPixelSize(R.dimen.nav_bottom_height);
        int shadowTopBottom = res.getDimensionPixelSize(R.dimen.nav_bottom_shadow_height);

        View imageView = new View(context);
        imageView.setBackgroundResource(R.drawable.navigation_bottom_shadow);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                shadowTopBottom
        );
        layoutParams.gravity = Gravity.TOP;
        addView(imageView, layoutParams);

        tabContainer = new FixedTabContainer(context);

        FrameLayout.LayoutParams selectedTabViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navBottomHeight);
        selectedTabViewParams.gravity = Gravity.BOTTOM; //BOTTOM
        selectedTabViewParams.topMargin = shadowTopBottom;

        addView(tabContainer.getView(), selectedTabViewParams);
    }

    /**
     * Add a tab to this layout. The tab will be added at the end of the list.
     *
     * @param tab Tab to add
     */
    public void addTab(Tab tab) {
        addTab(tab, false);
    }

    /**
     * Add a tab to this layout. The tab will be added at the end of the list.
     *
     * @param tab         Tab to add
     * @param setSelected True if the added tab should become the selected tab.
     */
    public void addTab(Tab tab, boolean setSelected) {
        if (tab.parent != this) {
            throw new IllegalArgumentException("Tab belongs to a different BottomNavigationBar.");
        }
        addTabView(tab, -1, setSelected);
        configureTab(tab, tabs.size());
        if (setSelected) {
            tab.select();
        }
    }

    /**
     * Add a {@link OnTabSelectedListener} that will be invoked when tab selection changes.
     *
     * @param onTabSelectedListener Listener to notify when tab selection changes
     */
    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        this.onTabSelectedListener = onTabSelectedListener;
    }

    /**
     * Create and return a new {@link Tab}. You need to manually add this using
     * {@link #addTab(Tab)} or a related method.
     *
     * @return A new Tab
     * @see #addTab(Tab)
     */
    public Tab newTab() {
        return new Tab(this);
    }

    /**
     * Returns the number of tabs currently registered with the bar.
     *
     * @return Tab count
     */
    public int getTabCount() {
        return tabs.size();
    }

    /**
     * Returns the tab at the specified index.
     */
    public Tab getTabAt(int index) {
        return tabs.get(index);
    }

    /**
     * Get the position of the currently selected tab.
     *
     * @return position of the current selected tab.
     */
    public int getSelectedTabPosition() {
        return selectedTab != null ? selectedTab.getPosition() : -1;
    }

    /**
     * Remove all tabs from the bar and deselect the current tab.
     */
    public void removeAllTabs() {
        // Remove all the views
        removeAllTabView();

        for (Iterator<Tab> i = tabs.iterator(); i.hasNext(); ) {
            final Tab tab = i.next();
            tab.setPosition(-1);
            i.remove();
        }

        selectedTab = null;
    }

    public void setTabMode(int mode) {
        if (mode != this.mode) {
            this.mode = mode;
        }
    }

    public int getTabMode() {
        return mode;
    }

    private void configureTab(Tab tab, int position) {
        tab.setPosition(position);
        tabs.add(position, tab);

        final int count = tabs.size();
        for (int i = position + 1; i < count; i++) {
            tabs.get(i).setPosition(i);
        }
    }

    private void addTabView(Tab tab, int position, boolean setSelected) {
        if (tabClickListener == null) {
            tabClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FixedTabView tabView = (FixedTabView) view;
                    tabView.getTab().select();
                }
            };
        }
        tabContainer.addTabView(tab, tabClickListener, setSelected, position);
    }

    private void removeAllTabView() {
        tabContainer.removeAllViews();
        requestLayout();
    }

    private void setSelectedTabView(int position) {
        final int tabCount = tabContainer.getChildViewCount();
        if (position < tabCount && !tabContainer.getChildViewAt(position).isSelected()) {
            for (int i = 0; i < tabCount; i++) {
                final View child = tabContainer.getChildViewAt(i);
                child.setSelected(i == position);
            }
        }
    }

    void selectTab(Tab tab) {
        if (selectedTab == tab) {
            if (selectedTab != null && onTabSelectedListener != null) {
                onTabSelectedListener.onTabReselected(selectedTab);
            }
        } else {
            setSelectedTabView(tab != null ? tab.getPosition() : -1);
            if (selectedTab != null && onTabSelectedListener != null) {
                onTabSelectedListener.onTabUnselected(selectedTab);
            }
            selectedTab = tab;
            if (selectedTab != null && onTabSelectedListener != null) {
                onTabSelectedListener.onTabSelected(selectedTab);
            }
        }
    }

    public void setTabTextColors(ColorStateList textColor) {
        tabTextColors = textColor;
    }

    public void setTabIconTintColors(ColorStateList iconTintColors) {
        tabIconTintColors = iconTintColors;
    }

    public void setTabBackground(StateListDrawable tabBackgroundDrawable) {
        this.tabBackgroundDrawable = tabBackgroundDrawable;
    }

    public static final class Tab {

        private final BottomNavigationBar parent;
        private Object tag;
        private Drawable icon;
        private String title;
        private int position = -1;
        private Typeface typeface;
        private ColorStateList iconTintColors;
        private ColorStateList textColors;
        private StateListDrawable backgroundDrawable;

        Tab(BottomNavigationBar parent) {
            this.parent = parent;
            this.iconTintColors = parent.tabIconTintColors;
            this.textColors = parent.tabTextColors;
            this.backgroundDrawable = parent.tabBackgroundDrawable;
        }

        public Object getTag() {
            return tag;
        }

        public Tab setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Return the icon associated with this tab.
         *
         * @return The tab's icon
         */
        public Drawable getIcon() {
            return icon;
        }

        /**
         * Return the current position of this tab in the bar.
         *
         * @return Current position, or -1 if this tab is not currently in the bar.
         */
        public int getPosition() {
            return position;
        }

        void setPosition(int position) {
            this.position = position;
        }

        /**
         * Return the title associated with this tab.
         *
         * @return The tab's title
         */
        public String getTitle() {
            return title;
        }

        /**
         * Set the icon displayed on this tab.
         *
         * @param icon The drawable to use as an icon
         * @return The current instance for call chaining
         */
        public Tab setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Tab setTitle(String title) {
            this.title = title;
            return this;
        }

        public Tab setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public void select() {
            parent.selectTab(this);
        }

        public Drawable getBackgroundDrawable() {
            return backgroundDrawable == null ? null : backgroundDrawable.getConstantState().newDrawable();
        }

        public ColorStateList getTextColors() {
            return textColors;
        }

        public ColorStateList getIconTintList() {
            return iconTintColors;
        }

        public Typeface getTypeface() {
            return typeface;
        }
    }

    public interface OnTabSelectedListener {

        /**
         * Called when a tab enters the selected state.
         *
         * @param tab The tab that was selected
         */
        void onTabSelected(Tab tab);

        /**
         * Called when a tab exits the selected state.
         *
         * @param tab The tab that was unselected
         */
        void onTabUnselected(Tab tab);

        /**
         * Called when a tab that is already selected is chosen again by the user.
         *
         * @param tab The tab that was reselected.
         */
        void onTabReselected(Tab tab);
    }

}
