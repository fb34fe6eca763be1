/*
 * Orders config providers so that the first one in the list is the best to load from. Newer
 * versions come first, and on equal versions local providers come before remote ones. It can also
 * filter a list down to its local providers.
 */
package com.solrafen.snappii.application.configloader;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConfigLoader {

    /**
     * The caller's list is kept by reference; sorting works on a copy, so this list is never
     * reordered.
     */
    private List<ConfigProvider> availableSources;

    public ConfigLoader(List<ConfigProvider> sources) {
        this.availableSources = sources;
    }

    public List<ConfigProvider> getSourcesSortedByVersion() {
        return getSourcesSortedByVersion(availableSources);
    }

    /**
     * Calling getVersion on a server provider during the sort may trigger a network request.
     */
    private ArrayList<ConfigProvider> getSourcesSortedByVersion(List<ConfigProvider> sources) {
        Comparator<ConfigProvider> versionComparator = new Comparator<ConfigProvider>() {

            @Override
            public int compare(ConfigProvider lhs, ConfigProvider rhs) {
                ConfigVersion lhsVersion = lhs.getVersion();
                ConfigVersion rhsVersion = rhs.getVersion();

                int result = 0;

                // isNewer(null) is true, so a provider with no version sorts after one that has a
                // version.
                if (lhsVersion == null && rhsVersion == null) {
                    return 0;
                } else if (lhsVersion != null && lhsVersion.isNewer(rhsVersion)) {
                    result = -1;
                } else if (rhsVersion != null && rhsVersion.isNewer(lhsVersion)) {
                    result = 1;
                }

                // Tie-break: with remote v5 and local v5, the local one comes first and saves a
                // download; with remote v6 and local v5, the remote one wins on version alone.
                if (result == 0) {
                    if (lhs.isRemote() && !rhs.isRemote() ) {
                        result = 1;
                    } else if (!lhs.isRemote() && rhs.isRemote() ) {
                        result = -1;
                    }
                }

                return result;
            }
        };

        ArrayList<ConfigProvider> sortedConfigs = new ArrayList<ConfigProvider>(sources);
        // Collections.sort is stable, so providers that compare equal keep their input order.
        Collections.sort(sortedConfigs, versionComparator);

        return sortedConfigs;
    }

    /**
     * Returns a new list; the input list is not changed.
     */
    public static List<ConfigProvider> getLocalProviders(List<ConfigProvider> availableProviders) {
        return Lists.newArrayList(Collections2.filter(availableProviders, new Predicate<ConfigProvider>() {
            @Override
            public boolean apply(ConfigProvider provider) {
                return !provider.isRemote();
            }
        }));
    }
}
