/*
 * Wraps one expression as a term of an enclosing Expression; visitors reach it through
 * visitExpressionTerm and unwrap getExpression themselves, since accept does not descend into it.
 */
package com.zenvatra.models.query;

import java.util.Objects;

/**
 * A filter over the values of a nested object property; its expression applies to the property's
 * range shape.
 */
public class SelectDistinct implements ExpressionTerm {
    private final ExpressionValue<?> expression;

    public SelectDistinct(ExpressionValue<?> expression) {
        this.expression = expression;
    }

    public ExpressionValue<?> getExpression() {
        return expression;
    }

    @Override
    public <R, C> R accept(AbstractExpressionVisitor<R, C> visitor, C context) {
        return visitor.visitExpressionTerm(this, context);
    }

    @Override
    public SelectDistinct deepCopy() {
        // The wrapped expression is copied too, so a copied Node changed with setSubExpression
        // leaves the original Node intact.
        return new SelectDistinct(expression.deepCopy());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectDistinct other && Objects.equals(expression, other.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(expression);
    }
}
