/*
 * Binds the recycler and progress bar of the photo view by id from a source view, and clears both
 * again on unbind.
 */
package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.snappii_corp.task_manager.R;

public class SMultiplePhotoView_ViewBinding implements Unbinder {
    private SMultiplePhotoView target;

    public SMultiplePhotoView_ViewBinding(SMultiplePhotoView target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if either id is missing or the view has another type, so a
        // layout mismatch fails at bind time.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.multiple_photo_recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.multiple_photo_progress_bar, "field 'progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        SMultiplePhotoView target = this.target;
        // A second unbind throws, because the first one already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.progressBar = null;
    }
}
