/*
 * Label control settings: display text or a bound field, alignment, line count, alpha, and
 * switches for HTML content, auto-height, auto-shrink and auto-link. It also carries a text theme
 * and a background theme that Jackson leaves out. Setters store values unchecked, so range rules
 * belong to whoever consumes them.
 */
package com.solrafen.snappii.config.controls;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.themes.BackgroundLabelTheme;
import com.solrafen.snappii.config.themes.TextLabelTheme;

public class AdvancedLabel extends SnappiiButton implements HasFieldId{

    private boolean autoHeight;
    private boolean isHtml;
    private int alignment;
    private boolean autoShrink;
    private boolean autoLink;
    /**
     * Starts at 0; setLines stores its argument here as is.
     */
    private int lines = 0;
    /**
     * Starts fully at 1.0; setAlpha accepts any double without clamping.
     */
    private double alpha = 1.0;
    private String text;
    /**
     * Defaults to FieldId.EMPTY, so getFieldId never returns null unless null is passed to
     * setFieldId.
     */
    private FieldId fieldId = FieldId.EMPTY;

    @JsonIgnore
    private TextLabelTheme textLabelTheme;
    /**
     * Excluded from Jackson the same way as the text theme.
     */
    @JsonIgnore
    private BackgroundLabelTheme backgroundLabelTheme;

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setAutoShrink(boolean autoShrink) {
        this.autoShrink = autoShrink;
    }

    public boolean isAutoShrink() {
        return autoShrink;
    }

    public void setAutoLink(boolean autoLink) {
        this.autoLink = autoLink;
    }

    public boolean isAutoLink() {
        return autoLink;
    }

    public int getLines() {
        return lines;
    }

    public void setLines(int visibleRowsCount) {
        this.lines = visibleRowsCount;
    }

    public boolean isHtml() {
        return isHtml;
    }

    public void setHtml(boolean html) {
        isHtml = html;
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public boolean isAutoHeight() {
        return autoHeight;
    }

    public void setAutoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public FieldId getFieldId() {
        return fieldId;
    }

    public TextLabelTheme getTextLabelTheme() {
        return textLabelTheme;
    }

    public void setTextLabelTheme(TextLabelTheme textLabelTheme) {
        this.textLabelTheme = textLabelTheme;
    }

    public BackgroundLabelTheme getBackgroundLabelTheme() {
        return backgroundLabelTheme;
    }

    public void setBackgroundLabelTheme(BackgroundLabelTheme backgroundLabelTheme) {
        this.backgroundLabelTheme = backgroundLabelTheme;
    }
}
