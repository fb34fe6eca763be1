/*
 * A SnappiiButton subtype with no state of its own; the id constructor only calls setControlId.
 */
package com.solrafen.snappii.config.controls;

public class CommunityQuestionControl extends SnappiiButton {

    public CommunityQuestionControl(String id) {
        setControlId(id);
    }

    public CommunityQuestionControl() {
    }
}
