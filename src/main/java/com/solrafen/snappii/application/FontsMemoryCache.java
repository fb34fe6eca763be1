/*
 * Contract for an in-memory typeface cache keyed by file, with clearing.
 */
package com.solrafen.snappii.application;

import android.graphics.Typeface;

public interface FontsMemoryCache {
    Typeface get(String file);

    void put(String file, Typeface font);

    boolean contains(String file);

    void clear();
}
