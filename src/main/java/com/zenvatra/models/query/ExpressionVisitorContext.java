package com.zenvatra.models.query;

/**
 * Marker for contexts passed to expression visitors.
 */
public interface ExpressionVisitorContext {
}
