package com.zenvatra.models.query;

/**
 * A part of a where expression. Implementations compare structurally.
 */
public interface ExpressionValue<T> {
    <R, C> R accept(AbstractExpressionVisitor<R, C> visitor, C context);

    ExpressionValue<T> deepCopy();
}
