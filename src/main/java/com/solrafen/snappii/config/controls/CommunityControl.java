/*
 * Extends SnappiiButton with two text settings and a flag, each kept in its own field behind a
 * plain getter and setter, with nothing here reading or combining them.
 */
package com.solrafen.snappii.config.controls;

public class CommunityControl extends SnappiiButton {
    /**
     * Both strings start empty rather than null, so the getters return an empty string until a
     * setter replaces it.
     */
    private String explainCommunityMessage = "";
    private String explainCommunityTitle = "";
    private boolean disableAddDiscussions = false;

    public CommunityControl() {
    }

    /**
     * Passes the id to the inherited setControlId; the no-argument constructor sets none here.
     */
    public CommunityControl(String id) {
        setControlId(id);
    }

    public String getExplainCommunityMessage() {
        return explainCommunityMessage;
    }

    public void setExplainCommunityMessage(String explainCommunityMessage) {
        this.explainCommunityMessage = explainCommunityMessage;
    }

    public String getExplainCommunityTitle() {
        return explainCommunityTitle;
    }

    public void setExplainCommunityTitle(String explainCommunityTitle) {
        this.explainCommunityTitle = explainCommunityTitle;
    }

    public void setDisableAddDiscussions(boolean disableAddDiscussions){
        this.disableAddDiscussions = disableAddDiscussions;
    }

    public boolean getDisableAddDiscussions(){
        return this.disableAddDiscussions;
    }
}
