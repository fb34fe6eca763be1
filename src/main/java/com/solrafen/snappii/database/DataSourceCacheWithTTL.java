package com.solrafen.snappii.database;

import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;

/**
 * Keeps select results of remote data sources for a while ({@code ttl} milliseconds).
 */
class DataSourceCacheWithTTL {

    private final long ttl;
    private final RemoteDataSourceQueriesCache<Entry> cache = new RemoteDataSourceQueriesCache<>();

    DataSourceCacheWithTTL(long ttl) {
        this.ttl = ttl;
    }

    void put(SelectDataQuery query, DataSourceSelectResult result) {
        cache.put(query, new Entry(result, System.currentTimeMillis() + ttl));
    }

    /**
     * @return the cached result of an equal query, null when there is none or it is older than the ttl
     */
    DataSourceSelectResult get(SelectDataQuery query) {
        Entry entry = cache.get(query);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt < System.currentTimeMillis()) {
            cache.remove(query);
            return null;
        }
        return entry.result;
    }

    void removeByDataSourceId(int dataSourceId) {
        cache.removeByDataSourceId(dataSourceId);
    }

    public void clear() {
        cache.clear();
    }

    private static class Entry {
        final DataSourceSelectResult result;
        final long expiresAt;

        Entry(DataSourceSelectResult result, long expiresAt) {
            this.result = result;
            this.expiresAt = expiresAt;
        }
    }
}
