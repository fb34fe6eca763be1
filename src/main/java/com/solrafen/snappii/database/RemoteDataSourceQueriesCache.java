/*
 * Caches query responses in an LruCache keyed by SelectDataQuery. A parallel synchronized set of
 * the same keys lets entries be dropped by data source id. LruCache's default sizeOf counts each
 * entry as one, so the 1024 * 1024 limit caps the number of entries. Every removal path updates
 * both structures.
 */
package com.solrafen.snappii.database;

import android.support.v4.util.LruCache;

import com.solrafen.snappii.database.query.SelectDataQuery;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RemoteDataSourceQueriesCache<T> {

    private final LruCache<SelectDataQuery, T> responseCache = new LruCache<SelectDataQuery, T>(1024 * 1024) {
        @Override
        protected void entryRemoved(boolean evicted, SelectDataQuery key, T oldValue, T newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // keep the key index in sync when the LRU evicts an entry on its own
            if (evicted && newValue == null) {
                cachedQueries.remove(key);
            }
        }
    };

    private Set<SelectDataQuery> cachedQueries = Collections.synchronizedSet(new HashSet<SelectDataQuery>());

    public void put(SelectDataQuery query, T item) {
        // The key stored is a new SelectDataQuery built from the caller's query, so the lookup no
        // longer depends on the caller's object.
        SelectDataQuery cp = new SelectDataQuery(query);
        responseCache.put(cp, item);
        cachedQueries.add(cp);
    }

    public T get(SelectDataQuery query) {
        return responseCache.get(query);
    }

    public void remove(SelectDataQuery query) {
        responseCache.remove(query);
        cachedQueries.remove(query);
    }

    public void removeByDataSourceId(int dataSourceId) {
        // Walks the key set rather than the LRU and removes each match from both. itr.remove
        // updates the set, and the LRU removal reports evicted false, so entryRemoved leaves the
        // set alone.
        final Iterator<SelectDataQuery> itr = cachedQueries.iterator();
        while (itr.hasNext()) {
            SelectDataQuery query = itr.next();
            if (query.getDataSourceId() == dataSourceId) {
                responseCache.remove(query);
                itr.remove();
            }
        }
    }

    public void clear() {
        responseCache.evictAll();
        cachedQueries.clear();
    }

}
