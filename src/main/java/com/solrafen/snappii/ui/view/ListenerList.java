/*
 * Keeps listeners in insertion order and passes an event to each through a callback. Firing walks
 * a copy, so listeners added during a fire wait for the next one.
 */
package com.solrafen.snappii.ui.view;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
    private List<L> listenerList = new ArrayList<L>();

    public void add(L listener) {
        listenerList.add(listener);
    }

    public void fireEvent(FireHandler<L> handler) {
        List<L> copy = new ArrayList<L>(listenerList);
        for (L l : copy) {
            handler.fireEvent(l);
        }
    }

    public interface FireHandler<L> {
        void fireEvent(L l);
    }
}
