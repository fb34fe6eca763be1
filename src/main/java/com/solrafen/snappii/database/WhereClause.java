/*
 * build turns the flat list of where items into a tree of terms by recursive descent over a shared
 * position, and getResult evaluates that tree against one record's data map. build must run before
 * getResult, which reads the terms it leaves. Unbalanced brackets make build throw
 * IllegalArgumentException.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.orm.DataSourceRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Where items of a query matched against locally stored rows. Each item's comparator ("AND" / "OR") joins it
 * with the item after it; a bracket group is joined by the comparator of its right bracket. AND binds tighter
 * than OR.
 */
class WhereClause {

    private List<WhereItem> items;
    /**
     * Index of the next item to read, advanced by every nested parseGroup call, so a bracket group
     * resumes its caller after the right bracket.
     */
    private int position;
    private List<Term> terms;

    void build(List<WhereItem> whereItems) {
        items = whereItems;
        position = 0;
        terms = parseGroup(false);
    }

    boolean getResult(DataSourceRecord record) {
        return evaluate(terms, record.getDataMap());
    }

    /**
     * Reads terms until the list ends or a right bracket closes the group; that bracket is
     * consumed, and a stray or missing one throws.
     */
    private List<Term> parseGroup(boolean inBracket) {
        List<Term> group = new ArrayList<>();
        while (position < items.size()) {
            WhereItem item = items.get(position++);
            AdvancedSearchCondition condition = item.getCondition();
            Term term = new Term();
            if (condition == AdvancedSearchCondition.LEFT_BRACKET) {
                term.group = parseGroup(true);
                // the right bracket just read joins the group with what follows
                term.comparator = items.get(position - 1).getComparator();
            } else if (condition == AdvancedSearchCondition.RIGHT_BRACKET) {
                if (!inBracket) {
                    throw new IllegalArgumentException("Unbalanced brackets in where items");
                }
                return group;
            } else {
                term.item = item;
                term.comparator = item.getComparator();
            }
            group.add(term);
        }
        if (inBracket) {
            throw new IllegalArgumentException("Unbalanced brackets in where items");
        }
        return group;
    }

    /**
     * Sums OR-separated runs of AND-joined terms: A AND B OR C sets and to A, then A&B, which the
     * OR of B adds to anyOr, then C, being last, adds C, giving (A&B)|C. The last term's
     * comparator is never used.
     */
    private static boolean evaluate(List<Term> group, Map<String, String> data) {
        if (group.isEmpty()) {
            return true;
        }
        boolean anyOr = false;
        boolean and = true;
        for (int i = 0; i < group.size(); i++) {
            Term term = group.get(i);
            // The compound assignment evaluates the right side every time, so every item is
            // compared even after the run is already false.
            and &= term.group != null ? evaluate(term.group, data) : matches(term.item, data);
            boolean last = i == group.size() - 1;
            if (last || WhereItem.COMPARATOR_OR.equalsIgnoreCase(term.comparator)) {
                anyOr |= and;
                and = true;
            }
        }
        return anyOr;
    }

    /**
     * A field missing from the row passes null to the comparison; any runtime exception there
     * counts as no match.
     */
    private static boolean matches(WhereItem item, Map<String, String> data) {
        try {
            return LocalDSComparisonHelper.rowWasPassedFilterItem(data.get(item.getField().getId()), item);
        } catch (RuntimeException e) {
            Timber.d(e, "where item %s not comparable", item.getField().getId());
            return false;
        }
    }

    /**
     * Holds either a single item or a nested group, plus the comparator joining it to the next
     * term.
     */
    private static class Term {
        WhereItem item;
        List<Term> group;
        String comparator;
    }
}
