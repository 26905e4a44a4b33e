/*
 * Names the four operator strings and builds a new Expression with no terms for each; callers add
 * terms afterwards through addTerm.
 */
package com.zenvatra.models.query;

/**
 * The expression operators, and fresh, empty expressions for each.
 */
public final class ExpressionsFactory {
    public static final String NOT = "NOT";
    public static final String EXISTS = "EXISTS";
    public static final String EQUAL = "EQUAL";
    public static final String AND = "AND";

    private ExpressionsFactory() {
    }

    /**
     * Each call returns a fresh instance, so terms added to one expression never reach another.
     */
    public static Expression not() {
        return new Expression(NOT);
    }

    public static Expression exists() {
        return new Expression(EXISTS);
    }

    public static Expression equal() {
        return new Expression(EQUAL);
    }

    public static Expression and() {
        return new Expression(AND);
    }
}
