/*
 * Holds one compared value as a leaf of a where expression: visitors reach it through
 * visitExpressionTerm, copies share the same value object, and equality and hashing follow the
 * value alone.
 */
package com.zenvatra.models.query;

import java.util.Objects;

/**
 * A value compared against: a String, Number, Boolean or an id string.
 */
public class Constant implements ExpressionTerm {
    private final Object value;

    public Constant(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public <R, C> R accept(AbstractExpressionVisitor<R, C> visitor, C context) {
        return visitor.visitExpressionTerm(this, context);
    }

    @Override
    public Constant deepCopy() {
        return new Constant(value);
    }

    @Override
    public boolean equals(Object o) {
        // Two constants holding equal values, both null included, are equal, in step with hashCode
        // below.
        return o instanceof Constant other && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
