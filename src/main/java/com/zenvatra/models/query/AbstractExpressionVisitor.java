package com.zenvatra.models.query;

/**
 * Visitor over where expressions. {@link Expression} is dispatched to visitExpression,
 * {@link Node} to visit(Node), and {@link Constant} and {@link SelectDistinct} to
 * visitExpressionTerm.
 */
public abstract class AbstractExpressionVisitor<R, C> {

    /**
     * By default visits the node's value.
     */
    public R visit(Node target, C context) {
        return target.getValue().accept(this, context);
    }

    protected abstract R visitExpression(Expression target, C context);

    protected abstract R visitExpressionTerm(ExpressionTerm target, C context);
}
