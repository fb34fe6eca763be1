/*
 * Builds a bracketed one-line label from a control's class simple name, id and name for log
 * messages.
 */
package com.solrafen.snappii.utils;

import com.solrafen.snappii.config.controls.Control;

public class LogUtils {

    public static String makeLogInfoForControl(Control control) {
        return "[" + control.getClass().getSimpleName() + " id=" + control.getControlId()
                + " name=" + control.getName() + "]";
    }
}
