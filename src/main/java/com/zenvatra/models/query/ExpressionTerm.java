package com.zenvatra.models.query;

/**
 * A term of an {@link Expression}.
 */
public interface ExpressionTerm extends ExpressionValue<Object> {
    @Override
    ExpressionTerm deepCopy();
}
