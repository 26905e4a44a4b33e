package com.zenvatra.models;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * An access constraint: the shape allowed, optionally narrowed by a filter. Equal on (shapeId,
 * filter).
 */
public class Constraint {
    private final String shapeId;
    private final ActionFilter filter;

    public Constraint(String shapeId) {
        this(shapeId, null);
    }

    public Constraint(String shapeId, ActionFilter filter) {
        this.shapeId = shapeId;
        this.filter = filter;
    }

    public static Predicate<Constraint> byShapeId(String shapeId) {
        return constraint -> shapeId.equals(constraint.getShapeId());
    }

    public String getShapeId() {
        return shapeId;
    }

    /**
     * Null for a pure type constraint.
     */
    public ActionFilter getFilter() {
        return filter;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Constraint other
                && Objects.equals(shapeId, other.shapeId)
                && Objects.equals(filter, other.filter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shapeId, filter);
    }
}
