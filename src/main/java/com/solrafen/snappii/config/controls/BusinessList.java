/*
 * Pairs a list of Business records with a total count passed in separately, so the count need not
 * match the list size.
 */
package com.solrafen.snappii.config.controls;

import java.util.List;

public class BusinessList {

    private int totalCount = 0;
    private List<Business> bisnesses = null;

    public BusinessList(List<Business> bizList, int total) {
        // Stores the caller's list reference as given, not a copy.
        bisnesses = bizList;
        setTotalCount(total);
    }

    public List<Business> getBisnesses() {
        return bisnesses;
    }

    @SuppressWarnings("unused")
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
