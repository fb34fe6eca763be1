/*
 * Holds a label's colour, font size, alignment, bound field id and text, and resolves placeholder
 * tags in the text each time it is read. getTitle and setTitle are aliases for the text accessors,
 * so both return the resolved form of the same stored text.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.utils.Utils;

public class Label extends SnappiiButton implements HasFieldId {

    private int color;
    private double fontSize;
    private String text = "";
    private String textAlignment = "";
    private String verticalAlign = "";
    /**
     * Starts as FieldId.EMPTY rather than null; getFieldId returns it for HasFieldId.
     */
    private FieldId textFieldId = FieldId.EMPTY;
    private boolean isForButton;

    private int dataSourceId = -1;	// id of the data source to be connected with this text field

    public Label() {

    }

    public Label(SnappiiButton parent) {
        super(parent);
        // The label copies its parent's frame when it is created.
        setFrame(parent.getFrame());
    }

    public void setDataSourceId(int id) {
        dataSourceId = id;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    public double getFontSize() {
        return fontSize;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        // Tags are replaced in a fixed chain, purchases, user login, device and then subscription,
        // each step working on the previous step's output. The stored text itself is left
        // unchanged.
        String resolvePurchasesText = PurchaseHelper.replacePurchasesInfo(text);
        String resolveLoginText = UserLoginInfo.replaceUserTags(resolvePurchasesText, SnappiiApplication.getInstance().getUserInfo());
        String resolveDeviceTagsText = Utils.replaceDeviceTags(resolveLoginText);
        return Utils.replaceSubscriptionTags(resolveDeviceTagsText);
    }

    public void setTextAlignment(String a) {
        this.textAlignment = a;
    }

    public String getTextAlignment() {
        return textAlignment;
    }

    public void setTextFieldId(FieldId fieldId) {
        textFieldId = fieldId;
    }

    public FieldId getFieldId() {
        return textFieldId;
    }

    public boolean isForButton() {
        return isForButton;
    }

    public void setForButton(boolean isForButton) {
        this.isForButton = isForButton;
    }

    public String getTitle() {
        return getText();
    }

    public void setTitle(String title) {
        setText(title);
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }
}
