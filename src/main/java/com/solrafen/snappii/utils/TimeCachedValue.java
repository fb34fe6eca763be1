/*
 * Holds one value that reads as null once more than the given seconds have passed since its last
 * update, with both methods locking the instance.
 */
package com.solrafen.snappii.utils;

import java.util.concurrent.TimeUnit;

public class TimeCachedValue<T> {

    private long lifeTime;
    private long createTime;

    private T cachedValue;

    public TimeCachedValue(long lifeTimeSeconds) {
        this.lifeTime = TimeUnit.SECONDS.toNanos(lifeTimeSeconds);
    }

    public synchronized void update(T value) {
        this.cachedValue = value;
        this.createTime = System.nanoTime();
    }

    public synchronized T get() {
        if (System.nanoTime() - createTime > lifeTime) {
            // Expiry discards the value, so every later get returns null until update runs again.
            cachedValue = null;
        }
        return cachedValue;
    }
}
