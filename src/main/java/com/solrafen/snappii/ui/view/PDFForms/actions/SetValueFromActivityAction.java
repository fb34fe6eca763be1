/*
 * Base for field actions whose value is produced by another activity. Subclasses launch that
 * activity through getActivityStarter, which by default calls startActivityForResult on the
 * constructor's context. They receive the outcome through setExternalValue, which is called from
 * outside this class.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;

public abstract class SetValueFromActivityAction extends SetItemValueAction {
    private String parentControlId;
    private Context context;
    private SetValueFromActivityAction.ActivityStarter activityStarter;

    public SetValueFromActivityAction(Context context, String filedName, PdfField itemOptions,
                                      String parentControlId) {
        super(filedName, itemOptions);
        this.context = context;
        this.parentControlId = parentControlId;
        // The context must be a TabBottomAppActivity or this cast throws; setActivityStarter can
        // replace the starter afterwards, for example with the Fragment overload so that results
        // return to a fragment.
        this.activityStarter = SetValueFromActivityAction.activityStarter(((TabBottomAppActivity) context));
    }

    /**
     * Each factory wraps its target, so startActivityForResult goes to that Fragment or Activity.
     */
    public static ActivityStarter activityStarter(final Fragment f) {
        return new ActivityStarter() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                f.startActivityForResult(intent, requestCode);
            }
        };
    }

    public static ActivityStarter activityStarter(final Activity a) {
        return new ActivityStarter() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                a.startActivityForResult(intent, requestCode);
            }
        };
    }

    @Override
    public void run() {
        super.run();
    }

    /**
     * Subclasses cast the argument themselves: the map action expects an SLocationValue and the
     * photo action a String.
     */
    public abstract void setExternalValue(Object object);

    protected String getParentControlId() {
        return parentControlId;
    }

    protected Context getContext() {
        return context;
    }

    SetValueFromActivityAction.ActivityStarter getActivityStarter() {
        return activityStarter;
    }

    public void setActivityStarter(SetValueFromActivityAction.ActivityStarter activityStarter) {
        this.activityStarter = activityStarter;
    }

    public interface ActivityStarter {
        void startActivityForResult(Intent intent, int requestCode);
    }
}
