/*
 * Orders HasDistance items by ascending distance using Double.compare, so NaN sorts after every
 * other value.
 */
package com.solrafen.snappii.comparators;

import com.solrafen.snappii.interfaces.HasDistance;

import java.util.Comparator;

public class DistanceComparator implements Comparator<HasDistance> {

    @Override
    public int compare(HasDistance e1, HasDistance e2) {
        return Double.compare(e1.getDistance(), e2.getDistance());
    }
}
