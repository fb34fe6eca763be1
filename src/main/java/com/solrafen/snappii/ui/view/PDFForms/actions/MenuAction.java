/*
 * Titled, serializable menu entry whose run step passes itself to an optional listener. Subclasses
 * supply an icon and may override run.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import java.io.Serializable;

public abstract class MenuAction implements Serializable {
    private static final long serialVersionUID = -558533715683850613L;
    private String title;
    /**
     * Transient, so a deserialized action has no listener until setListener is called again; until
     * then run does nothing.
     */
    private transient RunActionListener listener;

    public MenuAction(String title) {
        this.title = title;
    }

    public MenuAction(String title, RunActionListener listener) {
        this(title);
        this.listener = listener;
    }

    public abstract int getIcon();

    public void setListener(RunActionListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        return title;
    }

    public void run() {
        if (listener != null) {
            listener.onRun(this);
        }
    }


    public interface RunActionListener {
        void onRun(MenuAction action);
    }
}
