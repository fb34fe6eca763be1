/*
 * Keeps the tracking tasks by data source id, along with the listeners registered for each id.
 * Adding or removing a task notifies those listeners on the thread of the handler it was given.
 * The listener lists are copy-on-write, so a notification already posted can iterate even while
 * callbacks are registered or removed.
 */
package com.solrafen.snappii.service.geotracking;

import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class TrackingTaskUpdater {

    private final Handler mainHandler;
    /**
     * Keyed by data source id, so adding a task with an id already present replaces the earlier
     * entry.
     */
    private final Map<String, TrackingTask> tasks = new HashMap<>();
    private final Map<String, List<ServiceCallback>> receivers = new ConcurrentHashMap<>();

    TrackingTaskUpdater(Handler uiHandler) {
        mainHandler = uiHandler;
    }

    void addTask(TrackingTask trackingTask) {
        String dataSourceId = trackingTask.getDataSourceId();
        tasks.put(dataSourceId, trackingTask);
        notifyUpdateState(dataSourceId, true);
    }

    TrackingTask getTask(String dataSourceId) {
        return tasks.get(dataSourceId);
    }

    Map<String, TrackingTask> getTasks() {
        return Collections.unmodifiableMap(tasks);
    }

    boolean containsTask(String dataSourceId) {
        return tasks.containsKey(dataSourceId);
    }

    boolean isEmptyTask() {
        return tasks.isEmpty();
    }

    void removeTask(String dataSourceId) {
        tasks.remove(dataSourceId);
        notifyUpdateState(dataSourceId, false);
    }

    void clearTasks() {
        // Unlike removeTask, clearing notifies no listener.
        tasks.clear();
    }

    void registerCallback(String dataSourceId, ServiceCallback receiver) {
        if (receiver == null) throw new IllegalArgumentException("Callback can't be null");
        // The lock makes looking up the list and inserting a new one atomic; a listener already in
        // the list is not added twice.
        synchronized (receivers) {
            List<ServiceCallback> states = receivers.get(dataSourceId);
            if (states == null) {
                List<ServiceCallback> list = new CopyOnWriteArrayList<>();
                list.add(receiver);
                receivers.put(dataSourceId, list);
            } else if (!states.contains(receiver)) {
                states.add(receiver);
            }
        }
    }

    void unregisterCallback(String dataSourceId, ServiceCallback callback) {
        if (callback == null) throw new IllegalArgumentException("Callbacks can't be null");
        List<ServiceCallback> callbacks = receivers.get(dataSourceId);
        // An emptied list stays in the map, so later notifications for that id simply return.
        if (callbacks == null || callbacks.isEmpty()) return;
        callbacks.remove(callback);
    }

    void clearCallbacks() {
        receivers.clear();
    }

    void notifyUpdateState(final String dataSourceId, final boolean state) {
        final List<ServiceCallback> callbacks = receivers.get(dataSourceId);
        if (callbacks == null || callbacks.isEmpty()) return;
        // Callbacks run later on the handler's thread with true for an added task and false for a
        // removed one; if the id has no listeners, nothing is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ServiceCallback callback : callbacks) {
                    callback.onStateChanged(state);
                }
            }
        });
    }

}
