package com.zenvatra.models.query;

import com.zenvatra.models.Selectable;

/**
 * A filter expression with the selection that gives it its context.
 */
public class FilteredSelection {
    private final ExpressionValue<?> expression;
    private final Selectable selection;

    public FilteredSelection(ExpressionValue<?> expression, Selectable selection) {
        this.expression = expression;
        this.selection = selection;
    }

    public ExpressionValue<?> getExpression() {
        return expression;
    }

    public Selectable getSelection() {
        return selection;
    }
}
