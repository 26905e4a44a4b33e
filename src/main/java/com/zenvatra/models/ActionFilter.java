/*
 * Pairs a filter expression with its selections and compares by both, so equal pairs collapse in
 * hash sets such as a Constraint set.
 */
package com.zenvatra.models;

import com.zenvatra.models.query.ExpressionValue;

import java.util.List;
import java.util.Objects;

/**
 * The filter of a constraint. Only the first selection serves as the filter's context.
 */
public class ActionFilter {
    private final ExpressionValue<?> filter;
    private final List<Selectable> selections;

    public ActionFilter(ExpressionValue<?> filter, List<Selectable> selections) {
        this.filter = filter;
        // Stored as given, not copied, so caller changes show here and in hashCode.
        this.selections = selections;
    }

    public ExpressionValue<?> getFilter() {
        return filter;
    }

    public List<Selectable> getSelections() {
        return selections;
    }

    @Override
    public boolean equals(Object o) {
        // List equality is order-sensitive, and null fields compare equal only to null.
        return o instanceof ActionFilter other
                && Objects.equals(filter, other.filter)
                && Objects.equals(selections, other.selections);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filter, selections);
    }
}
