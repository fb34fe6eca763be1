/*
 * Generic paging contract: fetch the next page, test for more, and swap the query.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import java.util.List;

import rx.Single;

public interface DataPager<DATA, QUERY> {

    Single<List<DATA>> nextPage();

    boolean hasNextPage();

    boolean changeQuery(QUERY query);
}
