/*
 * Builds the dialog shown when a subscription or trial has ended, with contact details and texts
 * that depend on whether the viewer is an owner. newInstance puts phone, email, color and the
 * owner flag into the arguments bundle, swapping in a fixed sales contact for owners. The isOwner
 * field stays false until initControlIdFromBundle reads the flag back, and getTitle and
 * getSubtitle branch on it.
 */
package com.solrafen.snappii.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.utils.Utils;

public class SnappiiSubscriptionsDialogFragment extends AbstractSubscriptionsDialogFragment {

    public static final String TAG = "SnappiiSubscriptionsDialogFragment";

    private boolean isOwner;

    public static SnappiiSubscriptionsDialogFragment newInstance(String phone, String email, int color, boolean isOwner) {
        Bundle args = new Bundle();
        // Owners are pointed to the sales contact instead of the given one
        if (isOwner) {
            phone = "+1 555 010 0199";
            email = "sales@vendor.example";
        }
        args.putString("phone", phone);
        args.putString("email", email);
        args.putInt("primaryColor", color);
        // This key must match the one read in initControlIdFromBundle, or the flag silently comes
        // back as false.
        args.putBoolean("isOwner", isOwner);
        SnappiiSubscriptionsDialogFragment dialogFragment = new SnappiiSubscriptionsDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View ok = view.findViewById(R.id.sub_btn_ok);
        // INVISIBLE rather than GONE keeps the OK button's layout space while hiding it, so the
        // user cannot tap it.
        ok.setVisibility(View.INVISIBLE);
    }

    @Override
    protected String getTitle() {
        return isOwner ? Utils.getLocalString("subscriptionExpiredTitle", "Your subscription is expired") : Utils.getLocalString("inAppPurchaseTitle", "Your App trial is over");
    }

    @Override
    protected String getSubtitle() {
        // Owners see the base class subtitle, and everyone else is told to contact an app owner.
        return isOwner ? super.getSubtitle() : Utils.getLocalString("inAppPurchaseOwnerSubtitleCompany", "Please contact an app owner");
    }

    @Override
    protected void initControlIdFromBundle(Bundle bundle) {
        super.initControlIdFromBundle(bundle);
        // Defaults to false when the key is absent, so a fragment built without newInstance shows
        // the non-owner texts.
        isOwner = bundle.getBoolean("isOwner", false);
    }
}
