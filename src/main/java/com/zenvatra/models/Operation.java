package com.zenvatra.models;

import java.util.Optional;

/**
 * A top-level operation: a query, a subscription or a mutation.
 */
public interface Operation {
    /**
     * The shape counted by a count query; empty otherwise.
     */
    Optional<Shape> getCountedType();

    <R, C> R accept(OperationVisitor<R, C> visitor, C context);
}
