/*
 * Button settings for posting to a social network: the text to post and the id of a text field,
 * both empty strings by default; subclasses add no state.
 */
package com.solrafen.snappii.config.controls;

public class PostToSocialButton extends SnappiiButton {
    /**
     * Protected so that subclasses can reach it directly.
     */
    protected String postText = "";
    protected String textFieldId = "";

    public PostToSocialButton() {
    }

    public PostToSocialButton(SnappiiButton other) {
        super(other);
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public String getTextFieldId() {
        return textFieldId;
    }

    public void setTextFieldId(String textFieldId) {
        this.textFieldId = textFieldId;
    }
}
