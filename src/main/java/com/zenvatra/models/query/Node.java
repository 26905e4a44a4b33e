package com.zenvatra.models.query;

import com.zenvatra.models.PropertyShape;

import java.util.Objects;

/**
 * A condition on a property: the where argument {@code {name: {EQUAL: ["a"]}}} is
 * {@code new Node(nameProperty, ExpressionsFactory.equal().addTerm(new Constant("a")))}. For an
 * object property the value may be another Node (or an AND of Nodes) on the range shape.
 */
public class Node implements ExpressionTerm {
    private final PropertyShape property;
    private ExpressionValue<?> value;

    public Node(PropertyShape property, ExpressionValue<?> value) {
        this.property = property;
        this.value = value;
    }

    public PropertyShape getPropertyShape() {
        return property;
    }

    public ExpressionValue<?> getValue() {
        return value;
    }

    /**
     * Replaces the value.
     */
    public void setSubExpression(Expression subExpression) {
        this.value = subExpression;
    }

    @Override
    public <R, C> R accept(AbstractExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    /**
     * The property is shared, the value deep-copied.
     */
    @Override
    public Node deepCopy() {
        return new Node(property, value.deepCopy());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node other
                && Objects.equals(property, other.property)
                && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(property, value);
    }
}
