/*
 * Describes which app and branch to load, plus flags set while loading, and travels between
 * components as a serializable Intent extra under one fixed key. putExtra stores it, hasResult
 * checks for the key and extractResult casts it back. appId and branch are fixed at construction;
 * updateState, branchSelected and notCheckUpdate stay mutable.
 */
package com.solrafen.snappii.application;

import android.content.Intent;

import java.io.Serializable;

public class AppLoadRequest implements Serializable {
    private static final String EXTRA_KEY = "appLoadRequest";

    private final long appId;
    private final int branch;
    private int updateState;
    private boolean branchSelected;
    /**
     * When true, AppLoader.loadConfig narrows its providers with ConfigLoader.getLocalProviders
     * before asking any of them.
     */
    private boolean notCheckUpdate;

    public AppLoadRequest(long appId, int branch) {
        this.appId = appId;
        this.branch = branch;
    }

    public static void putExtra(Intent intent, AppLoadRequest request) {
        intent.putExtra(EXTRA_KEY, request);
    }

    public static boolean hasResult(Intent intent) {
        return intent.hasExtra(EXTRA_KEY);
    }

    /**
     * Returns null when the extra is absent, so check hasResult first.
     */
    public static AppLoadRequest extractResult(Intent intent) {
        return (AppLoadRequest) intent.getSerializableExtra(EXTRA_KEY);
    }

    public long getAppId() {
        return appId;
    }

    public int getBranch() {
        return branch;
    }

    public int getUpdateState() {
        return updateState;
    }

    public void setUpdateState(int updateState) {
        this.updateState = updateState;
    }

    public void setBranchSelected(boolean branchSelected) {
        this.branchSelected = branchSelected;
    }

    public boolean isNotCheckUpdate() {
        return notCheckUpdate;
    }

    public void setNotCheckUpdate(boolean notCheckUpdate) {
        this.notCheckUpdate = notCheckUpdate;
    }

    @Override
    public String toString() {
        return "[appId = " + appId + ", branch = " + branch + ", updateState = " + updateState
                + ", branchSelected = " + branchSelected + ", notCheckUpdate = " + notCheckUpdate + "]";
    }
}
