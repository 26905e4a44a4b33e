package com.zenvatra.models.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An operator applied to ordered terms. The operators are those of {@link ExpressionsFactory}:
 * EQUAL compares with its constants (several mean IN), NOT and EXISTS wrap one term, AND combines
 * several terms.
 */
public class Expression implements ExpressionTerm {
    private final String operator;
    private final List<ExpressionTerm> terms = new ArrayList<>();

    public Expression(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }

    public List<ExpressionTerm> getTerms() {
        return terms;
    }

    /**
     * @return this expression
     */
    public Expression addTerm(ExpressionTerm term) {
        terms.add(term);
        return this;
    }

    @Override
    public <R, C> R accept(AbstractExpressionVisitor<R, C> visitor, C context) {
        return visitor.visitExpression(this, context);
    }

    @Override
    public Expression deepCopy() {
        Expression copy = new Expression(operator);
        terms.forEach(term -> copy.addTerm(term.deepCopy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Expression other
                && Objects.equals(operator, other.operator)
                && terms.equals(other.terms);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, terms);
    }
}
