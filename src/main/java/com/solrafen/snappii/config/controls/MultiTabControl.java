/*
 * Configures a tabbed container control: how tabs are drawn (text, icon or both), the tab and
 * content heights, the tab font, content and background colors for selected and default tabs, and
 * flags for visibility, icon tinting and bold text. Every field starts at Java's default of null,
 * zero or false and changes only through its setter.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.themes.common.Color;

public class MultiTabControl extends SnappiiButton implements ContainerControl {
    /**
     * Null until set, as no default is assigned; code that switches on it must handle that case.
     */
    private TabMode tabMode;

    /**
     * Plain ints with no unit conversion here; both start at 0.
     */
    private int tabHeight;
    private int contentHeight;

    private String tabFontName;
    private int tabFontSize;
    /**
     * Colors use the theme Color type, not the android.graphics.Color ints used in Instructions.
     */
    private Color tabContentSelectedColor;
    private Color tabContentDefaultColor;

    private Color tabBackgroundSelectedColor;
    private Color tabBackgroundDefaultColor;

    private boolean tabsVisible;
    private boolean isTintedIcon;
    private boolean isTextBold;

    public TabMode getTabMode() {
        return tabMode;
    }

    public void setTabMode(TabMode tabsMode) {
        this.tabMode = tabsMode;
    }

    public int getTabHeight() {
        return tabHeight;
    }

    public void setTabHeight(int tabHeight) {
        this.tabHeight = tabHeight;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    public String getTabFontName() {
        return tabFontName;
    }

    public void setTabFontName(String tabFontName) {
        this.tabFontName = tabFontName;
    }

    public int getTabFontSize() {
        return tabFontSize;
    }

    public void setTabFontSize(int tabFontSize) {
        this.tabFontSize = tabFontSize;
    }

    public Color getTabContentSelectedColor() {
        return tabContentSelectedColor;
    }

    public void setTabContentSelectedColor(Color tabContentSelectedColor) {
        this.tabContentSelectedColor = tabContentSelectedColor;
    }

    public Color getTabContentDefaultColor() {
        return tabContentDefaultColor;
    }

    public void setTabContentDefaultColor(Color tabContentDefaultColor) {
        this.tabContentDefaultColor = tabContentDefaultColor;
    }

    public Color getTabBackgroundSelectedColor() {
        return tabBackgroundSelectedColor;
    }

    public void setTabBackgroundSelectedColor(Color tabBackgroundSelectedColor) {
        this.tabBackgroundSelectedColor = tabBackgroundSelectedColor;
    }

    public Color getTabBackgroundDefaultColor() {
        return tabBackgroundDefaultColor;
    }

    public void setTabBackgroundDefaultColor(Color tabBackgroundDefaultColor) {
        this.tabBackgroundDefaultColor = tabBackgroundDefaultColor;
    }

    public boolean isTabsVisible() {
        return tabsVisible;
    }

    public void setTabsVisible(boolean tabsVisible) {
        this.tabsVisible = tabsVisible;
    }

    public boolean isTintedIcon() {
        return isTintedIcon;
    }

    public void setTintedIcon(boolean tintedIcon) {
        isTintedIcon = tintedIcon;
    }

    public boolean isTextBold() {
        return isTextBold;
    }

    public void setTextBold(boolean textBold) {
        isTextBold = textBold;
    }

    public static enum TabMode {

        @SerializedName("TEXT")
        TEXT,
        @SerializedName("ICON")
        ICON,
        @SerializedName("ICON_TEXT")
        ICON_TEXT

    }
}
